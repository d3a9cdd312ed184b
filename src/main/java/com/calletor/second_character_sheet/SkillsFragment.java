/*
 * Skills page of the character sheet. onCreateView loads a row container and a label for each
 * ability except index 2. buildSkillRows relabels each ability with its modifier and then adds a
 * SkillRow for every skill that is not hidden and has a container. The row shows the skill's total
 * bonus, with the armor check penalty added for ability codes 0 to 2. A long press opens a
 * LoreDialog for that skill. enableCapture rebuilds the rows and the notes. The scroll view height
 * follows viewPager layout changes and updateScale, converted through fitScale.
 */
package com.calletor.second_character_sheet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Main character sheet fragment page, showing skill modifiers and custom notes. */
public class SkillsFragment extends ScaledPageFragment
{
    //view references
    FeatNoteButton skillNotesButton;
    ScrollView scrollView;
    /**
     * Indexed by ability code; index 2 is never loaded and stays null, so skills of that ability
     * get no rows.
     */
    BorderedLinearLayout[] skillLayouts = new BorderedLinearLayout[6];
    FrontTextView[] skillTexts = new FrontTextView[6];



    public SkillsFragment()
    {
        pageIndex = 2;
    }


    @Override
    public void setSheet(Character character)
    {
        super.setSheet(character);
    }

    @Override
    public void onPageChanged(int newHeight)
    {
        //update scroll view size
        if (scrollView != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)(scrollView.getLayoutParams());
            // The height arrives already divided by fitScale by both callers.
            layoutParams.height = newHeight;
            scrollView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void enableCapture()
    {
        super.enableCapture();

        //update entries
        buildSkillRows();
        updateNotes();
    }

    /** Populate skill list items. */
    public void buildSkillRows()
    {
        if (sheet != null)
        {
            //set ability names
            for (char i = 0; i < 6; ++i)
            {
                // Index 2 is skipped to match the container that is never loaded.
                if (i != 2)
                    updateSkillLabel(i);
            }

            //clear previous skill rows
            clearSkillRows();

            //layout params
            LinearLayout.LayoutParams skillLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // One params object is shared by every row: equal weight, centered, with a 12 dp
            // bottom margin, e.g. 24 px at density 2.
            skillLayoutParams.weight = 1f;
            skillLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            skillLayoutParams.setMargins(0, 0, 0, Math.round(12f * density));


            //create skill entries
            for (final Character.Skills.Skill skill : sheet.skills.skillList)
            {
                //skip hidden skills
                if (skill.hidden)
                    continue;

                //get parent ability layout
                int abilityIndex = skill.getAbilityCode();

                //skip invisible skills
                if (skillLayouts[abilityIndex] == null)
                    continue;

                SkillRow skillRow = new SkillRow(getContext());
                skillRow.setSkillName(skill.getDisplayName());

                //get total modifier
                int modifier = skill.getTotalBonus();
                int abilIndex = skill.getAbilityCode();

                //add armor if necessary
                if (abilIndex >= 0 && abilIndex < 3)
                    modifier += sheet.armor.getArmorCheckPenalty();

                skillRow.setSkillValue(modifier);


                skillLayouts[abilIndex].addView(skillRow);
                skillRow.setLayoutParams(skillLayoutParams);

                skillRow.button.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Returning true consumes the long press, so no regular click follows it.
                        showSetSkillDialog(skill);
                        return true;
                    }
                });
            }
        }
    }

    /** Remove all skill rows except the original. */
    public void clearSkillRows()
    {
        for (int i = 0; i < 6; ++i)
        {
            if (i == 2)
                continue;

            LinearLayout layout = skillLayouts[i];
            // Only containers holding more than the first child are reset; e.g. [filler, rowA,
            // rowB] becomes [filler].
            if (layout != null && layout.getChildCount() > 1)
            {
                View filler = layout.getChildAt(0);
                layout.removeAllViews();

                layout.addView(filler);
            }
        }
    }

    public void clearNotes()
    {
        if (skillNotesButton != null)
            skillNotesButton.hideNote();
    }

    /** Display the dialog for editing a skill. */
    public void showSetSkillDialog(final Character.Skills.Skill skill)
    {
        LoreDialog dialog = new LoreDialog();
        dialog.setCharacter(sheet);
        dialog.loadSkill(skill);
        dialog.show(getFragmentManager(), "set_skill_dialog");
    }


    /** Update an ability title with modifier. */
    public void updateSkillLabel(int index)
    {
        // Out-of-range indexes and index 2 are ignored, as is any ability whose label was not
        // found.
        if (sheet != null && index >= 0 && index < 6 && index != 2)
        {
            if (skillTexts[index] != null)
            {
                int modifier = sheet.abilities.getModifier(index);
                // Produces the ability name, three spaces, and a signed modifier, e.g. a modifier
                // of 2 gives the name followed by "   +2".
                String label = Character.ABILITY_NAMES[index] + "   " + ((modifier >= 0) ? "+" : "") + Integer.toString(modifier);
                skillTexts[index].setText(label);
            }
        }
    }

    /** Update the notes button with full text. */
    public void updateNotes()
    {
        if (sheet != null && skillNotesButton != null)
        {
            // If no section has this title, the notes button keeps whatever it showed before.
            Character.Notes.Section section = sheet.notes.getSectionByTitle("Skill Features");
            if (section != null)
                skillNotesButton.setNoteSection(section);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //inflate view
        pageView = (ViewGroup)inflater.inflate(R.layout.fragment_skills, container, false);

        scrollView = pageView.findViewById(R.id.scroll_view);
        skillNotesButton = pageView.findViewById(R.id.skill_notes_button);

        //load skill layouts and titles
        for (char i = 0; i < 6; ++i)
        {
            if (i == 2)
                continue;

            // Ids are built from the index, e.g. "skill1_layout" and "skill1_text", running
            // through skill6 without skill3.
            int layoutResId = getResources().getIdentifier(("skill" + Integer.toString(i + 1) + "_layout"), "id", getActivity().getPackageName());
            skillLayouts[i] = pageView.findViewById(layoutResId);

            int textResId = getResources().getIdentifier(("skill" + Integer.toString(i + 1) + "_text"), "id", getActivity().getPackageName());
            skillTexts[i] = pageView.findViewById(textResId);
        }

        //set sheet if it exists
        if (sheet != null)
            setSheet(sheet);


        //update views
        buildSkillRows();


        //layout callbacks
        if (viewPager != null)
        {
            viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Reacts only when the bottom edge moves. The height is converted by fitScale,
                    // e.g. 1200 px at fitScale 1.5 gives 800.
                    if (oldBottom != bottom)
                    {
                        int height = Math.round(v.getHeight() / fitScale);
                        onPageChanged(height);
                    }
                }
            });
        }

        //apply capture
        if (sheet != null)
            enableCapture();

        updateScale();

        return framePage();
    }

    @Override
    public void hideKeyboard()
    {
        super.hideKeyboard();

        //and hide notes
        clearNotes();
    }


    @Override
    public void updateScale()
    {
        super.updateScale();

        try
        {
            // Uses the screen height scaled by density and divided by fitScale; any failure here
            // leaves the scroll view size unchanged.
            int height = Math.round((screenHeight * density) / fitScale);
            onPageChanged(height);
        } catch (Throwable ignore) {}
    }
}
