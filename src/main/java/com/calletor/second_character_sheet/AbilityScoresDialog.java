/*
 * Lets the player pick exactly four of the six ability scores to boost during a creation step.
 * setupViews copies the sheet's current scores from the controller into baseScores. Each checkbox
 * toggle runs updateCheckStates, which locks the unchecked boxes once four are checked and redraws
 * the previewed scores through refreshScores. Next is accepted only when isValid counts four
 * checks; otherwise the rules message is shown. onAccept passes the six checked states to
 * controller.applyBoosts.
 */
package com.calletor.second_character_sheet;

import android.content.res.Resources;
import android.widget.CompoundButton;

/** Dialog for selecting ability score boosts on level up. */
public class AbilityScoresDialog extends StepDialog
{
    //views
    FrontTextView[] abilityTexts = new FrontTextView[6];
    /**
     * Index 0 to 5 of abilityTexts, abilityChecks and baseScores refer to the same ability;
     * bindViews fills both view arrays.
     */
    BasicCheckBox[] abilityChecks = new BasicCheckBox[6];

    //state
    int[] baseScores = new int[6];

    //listeners
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            updateCheckStates();
        }
    };


    public AbilityScoresDialog()
    {
        layoutRes = R.layout.dialog_leveling_ability_scores;
    }

    @Override
    public void onInvalid()
    {
        showRulesDialog();
    }

    @Override
    public void bindViews()
    {
        for (char i = 0; i < 6; ++i)
        {
            Resources resources = getResources();
            // The ids are built from the index, e.g. i = 0 gives "ability1_textView" and
            // "select1_checkbox", so the layout must define ability1 to ability6 and select1 to
            // select6.
            int baseResId = resources.getIdentifier(("ability" + Integer.toString(i + 1) + "_textView"), "id", getActivity().getPackageName());
            abilityTexts[i] = dialogView.findViewById(baseResId);
            int checkResId = getResources().getIdentifier(("select" + Integer.toString(i + 1) + "_checkbox"), "id", getActivity().getPackageName());
            abilityChecks[i] = dialogView.findViewById(checkResId);
            abilityChecks[i].setOnCheckedChangeListener(checkListener);
        }
    }

    @Override
    public void setupViews()
    {
        // With no controller, baseScores keep their default of zero and the texts show 0 or the
        // boosted value.
        if (controller != null)
        {
            for (char i = 0; i < 6; ++i)
                baseScores[i] = controller.getCurrentSheet().getAbilityScore(i);
        }

        refreshScores();
    }

    @Override
    public void onAccept()
    {
        if (controller != null)
        {
            boolean[] boosts = new boolean[6];
            for (char i = 0; i < 6; ++i)
                boosts[i] = abilityChecks[i].isChecked();
            controller.applyBoosts(boosts);
        }
    }

    @Override
    public boolean isValid()
    {
        int checkCount = 0;
        for (char i = 0; i < 6; ++i)
        {
            if (abilityChecks[i].isChecked())
                ++checkCount;
        }

        // Exactly four is required; fewer keeps the dialog open, and more cannot be reached
        // because updateCheckStates disables the remaining boxes at four.
        return (checkCount == 4);
    }

    /** Explain level up ability boost rules. */
    public void showRulesDialog()
    {
        MessageDialog explain = new MessageDialog();
        explain.title = "Ability Boosts";
        explain.message = "Select four boosts.";
        explain.positiveLabel = "Okay";
        explain.show(getFragmentManager(), "message_dialog");
    }

    /** Update view state based on checks. */
    public void updateCheckStates()
    {
        //disable unchecked boxes if 4 are checked
        int checkCount = 0;
        for (char i = 0; i < 6; ++i)
        {
            if (abilityChecks[i].isChecked())
                ++checkCount;
        }

        for (char i = 0; i < 6; ++i)
            abilityChecks[i].setEnabled((checkCount < 4) || abilityChecks[i].isChecked());

        //refresh
        refreshScores();
    }

    /** Update ability score text from bonuses. */
    public void refreshScores()
    {
        for (char i = 0; i < 6; ++i)
        {
            //add boost
            int newScore = baseScores[i];
            if (abilityChecks[i].isChecked())
                newScore += (baseScores[i] < 18) ? 2 : 1;

            //set text
            abilityTexts[i].setText(Integer.toString(newScore));
        }
    }
}
