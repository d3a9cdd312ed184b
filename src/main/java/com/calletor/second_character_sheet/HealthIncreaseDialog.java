/*
 * Lets the player pick the hit points gained for a new level, or for first level while creating,
 * and previews the resulting maximum. setupViews reads from the controller the class hit die, the
 * level, the current or ancestry hit points and the stored constitution and bonus figures. It then
 * removes the existing per-level constitution share from baseHp, fills the fields and attaches one
 * shared text watcher. Every edit to the roll, constitution or misc field reruns updateNextHp,
 * which rebuilds the preview from baseHp. onAccept hands the final total, roll and misc bonus back
 * to the controller, and bindViews must run before setupViews because setupViews writes into the
 * bound views.
 */
package com.calletor.second_character_sheet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.calletor.second_character_sheet.model.CharacterClass;

import java.util.Random;

public class HealthIncreaseDialog extends StepDialog {
    public HealthIncreaseDialog() {
        positiveLabel = "Next";
        layoutRes = R.layout.dialog_health_increase;
    }

    FrontTextView currentHpText;
    FrontTextView nextHpText;
    FrontTextView currentTitleText;
    FrontTextView nextTitleText;
    BasicButton maxHpButton;
    BasicButton avgHpButton;
    BasicButton rollHpButton;
    LabeledEditText conModEditText;
    LabeledEditText miscBonusEditText;

    /**
     * True when levelling an existing character and false while creating; it picks the "Current"
     * or "Ancestry" titles and which hit point total becomes baseHp.
     */
    boolean isCurrentLevel = true;
    /**
     * Any value below -10 means no saved choice, so setupViews defaults the roll to the full hit
     * die and the misc bonus to the sheet's bonus points.
     */
    public int savedRoll = -11;
    public int savedMisc = -11;

    int hitDie = 0;
    int baseHp = 0;
    int level = 0;

    int baseConMod = 0;
    int nextBaseConMod = 0;
    int miscBase = 0;
    int conScore = 0;

    Random random = new Random();

    /**
     * One watcher serves the roll, constitution and misc fields, and only onTextChanged acts.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            updateNextHp();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Rebuilds the preview from scratch as baseHp + roll + conMod + miscBonus, plus (conMod -
     * baseConMod) and (miscBonus - nextBaseConMod), each times level - 1. Example: baseHp 28, roll
     * 8, level 3, baseConMod 2, con field 3, misc 0 and nextBaseConMod 0 give 28 + 8 + 3 + (3 - 2)
     * * 2 = 41.
     */
    private void updateNextHp() {
        int fullHp = baseHp;

        // Set the roll in die units:
        int dieRoll = getRollValue();
        fullHp += dieRoll;

        // Get the value of the current constitution modifier:
        try {
            // A blank or non-numeric constitution field skips both constitution terms, so the
            // preview then carries no constitution at all.
            int conMod = Integer.parseInt(conModEditText.getText());

            if (conMod != baseConMod)
                fullHp += (conMod - baseConMod) * (level - 1);
            fullHp += conMod;
        }
        catch (Exception e) {
            // Don't bother.
        }
        int miscBonus = getMiscBonus();
        // Multiply the misc bonus if necessary.
        if (miscBonus != nextBaseConMod)
            fullHp += (miscBonus - nextBaseConMod) * (level - 1);
        fullHp += miscBonus;

        nextHpText.setText(Integer.toString(fullHp));
    }

    /**
     * Reads the hit die field; blank or non-numeric text counts as 0, and so does the misc field
     * below.
     */
    private int getRollValue() {
        try {
            return Integer.parseInt(editText.getText());
        }
        catch (Exception e) {
            // Don't bother.
        }
        return 0;
    }

    private int getMiscBonus() {
        try {
            return Integer.parseInt(miscBonusEditText.getText());
        }
        catch (Exception e) {
            // Don't bother.
        }
        return 0;
    }

    /**
     * Recomputes first so the value read back matches the current fields, and falls back to baseHp
     * only if the preview text cannot be parsed.
     */
    private int getNextHp() {
        updateNextHp();
        try {
            return Integer.parseInt(nextHpText.getText().toString());
        }
        catch (Exception e) {
            // Do nothing.
        }

        return baseHp;
    }

    @Override
    public void bindViews() {
        super.bindViews();

        currentHpText = (FrontTextView)dialogView.findViewById(R.id.current_hp_textView);
        nextHpText = (FrontTextView)dialogView.findViewById(R.id.next_hp_textView);
        currentTitleText = (FrontTextView)dialogView.findViewById(R.id.current_title_textView);
        nextTitleText = (FrontTextView)dialogView.findViewById(R.id.next_title_textView);
        maxHpButton = (BasicButton)dialogView.findViewById(R.id.max_hp_button);
        avgHpButton = (BasicButton)dialogView.findViewById(R.id.avg_hp_button);
        rollHpButton = (BasicButton)dialogView.findViewById(R.id.roll_hp_button);
        conModEditText = (LabeledEditText)dialogView.findViewById(R.id.con_mod_editText);
        miscBonusEditText = (LabeledEditText)dialogView.findViewById(R.id.misc_bonus_editText);
    }

    @Override
    public void setupViews() {
        if (controller != null) {
            CharacterClass theClass = controller.findClass(
                    controller.getCurrentSheet().getClassName());
            if (theClass != null)
                hitDie = theClass.hitPoints;

            isCurrentLevel = !controller.isCreating();
            level = controller.getCurrentSheet().getLevel();

            currentTitleText.setText(isCurrentLevel ? "Current" : "Ancestry");
            nextTitleText.setText(isCurrentLevel ? "Next Level" : "First Level");

            String hitLabel = "d" + Integer.toString(hitDie) + " Hit Die";
            editText.setLabelText(hitLabel);

            baseHp = isCurrentLevel ? controller.getCurrentSheet().getComputedMaxHitPoints() :
                    controller.getCurrentSheet().feats.ancestryHitPoints;

            miscBase = controller.getCurrentSheet().getBonusPoints();

            conScore = controller.getCurrentSheet().getAbilityMod(2);
            conModEditText.setEditTextString(Integer.toString(conScore));

            baseConMod = controller.levelHitPoints;
            nextBaseConMod = controller.levelBonusPoints;
        }

        // Takes out the constitution share already inside the computed maximum so updateNextHp can
        // add it back with the chosen modifier. Example: max 30, conScore 2, baseConMod 2 and
        // level 3 leave 30 - (2 + 0 * 2) = 28. This is skipped while creating, where baseHp is the
        // ancestry hit points.
        if (isCurrentLevel) {
            // Subtract the base level and stats from the current hit points:
            baseHp -= conScore +
                    (conScore - baseConMod) * (level - 1);
        }

        currentHpText.setText(Integer.toString(baseHp));

        if (savedRoll < -10) {
            setMaxHp();
        } else {
            editText.setEditTextString(Integer.toString(savedRoll));
        }

        miscBonusEditText.setEditTextString(Integer.toString(
                savedMisc < -10 ? miscBase : savedMisc));

        // The watchers are attached only at the end, so the field writes above do not fire them;
        // this call fills the preview once.
        updateNextHp();

        maxHpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMaxHp();
            }
        });

        avgHpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAverageHp();
            }
        });

        rollHpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollHitDie();
            }
        });

        editText.addTextWatcher(textWatcher);
        conModEditText.addTextWatcher(textWatcher);
        miscBonusEditText.addTextWatcher(textWatcher);
    }

    /**
     * Half the die plus one, rounded down: d8 gives (8 + 2) / 2 = 5 and d6 gives 4.
     */
    private void setAverageHp() {
        int avgHp = (hitDie + 2) / 2;
        editText.setEditTextString(Integer.toString(avgHp));
    }

    private void setMaxHp() {
        editText.setEditTextString(Integer.toString(hitDie));
    }

    /**
     * With no known hit die (0) it rolls a d4; nextInt(dieSize) + 1 yields 1 to dieSize inclusive.
     */
    private void rollHitDie() {
        int dieSize = hitDie > 0 ? hitDie : 4;
        int roll = random.nextInt(dieSize) + 1;
        editText.setEditTextString(Integer.toString(roll));
    }

    @Override
    public void onAccept() {
        // Without a controller the choice is not applied.
        if (controller != null)
            controller.applyHitPointChoice(getNextHp(), getRollValue(), getMiscBonus());
    }
}
