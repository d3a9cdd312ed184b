package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Dialog for choosing the skill the sheet uses for initiative. The choice is applied to the sheet
 * only in onAccept.
 */
public class InitiativeDialog extends BaseDialog {
    /**
     * Stores the initiative skill spinner
     */
    BasicSpinner skillSpinner;

    /**
     * Stores the edit button
     */
    StyledButton editButton;

    /**
     * Stores the skill value text view
     */
    FrontTextView valueText;

    // Names of the skills shown in the spinner
    List<String> skillNames;

    public InitiativeDialog() {
        this.layoutRes = R.layout.dialog_init;
        this.closeResultCode = 513;
    }

    @Override
    public void bindViews() {
        this.skillSpinner = (BasicSpinner) this.dialogView.findViewById(R.id.init_spinner);
        this.editButton = (StyledButton) this.dialogView.findViewById(R.id.edit_init_button);
        this.valueText = (FrontTextView) this.dialogView.findViewById(R.id.value_textView);
    }

    @Override
    public void setupViews() {
        // Set up the initiative spinner
        this.populateSkills();
        // Set up the edit button
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSelectedSkill();
            }
        });
    }

    @Override
    public void onAccept() {
        // The base accept runs before the chosen skill is applied.
        super.onAccept();
        // Update the character's initiative proficiency
        if (this.sheet != null && skillSpinner != null) {
            String selectedSkill = (String) this.skillSpinner.getSelectedItem();
            if (selectedSkill != null) {
                Character.Skills.Skill skill = this.sheet.findSkill(selectedSkill);
                if (skill != null) {
                    // A name that findSkill no longer resolves is ignored.
                    this.sheet.setInitiativeSkill(skill);
                }
            }
        }
    }

    /**
     * Populates the skills spinner with matching skills, and selects the right one
     */
    public void populateSkills() {
        // Only actually populate when we have a valid sheet and a skill spinner
        if (this.sheet != null && this.skillSpinner != null) {
            // Get the list of skill names
            this.skillNames = this.sheet.skills.getSkillDisplayNames();
            // Set the adapter
            PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(this.getActivity(), R.layout.spinner_custom_item, this.skillNames);
            // The adapter shows the same list that selectSkill searches, so list indexes are
            // spinner positions.
            this.skillSpinner.setAdapter(adapter);
            this.skillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateValueText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Determine the current initiative skill
            String selectedSkill = this.sheet.getInitiativeSkillName();
            // A missing or empty initiative skill falls back to "Perception". If that name is not
            // in the list, selectSkill picks the first entry.
            if (selectedSkill == null || selectedSkill.length() <= 0) {
                selectedSkill = "Perception";
            }
            // Set the selection
            this.selectSkill(selectedSkill);
        }
    }

    /**
     * Shows the edit skill dialog for the selected item
     */
    public void editSelectedSkill() {
        if (this.skillSpinner != null && this.sheet != null) {
            // Get selected item
            String selectedSkill = (String) this.skillSpinner.getSelectedItem();
            if (selectedSkill != null) {
                Character.Skills.Skill skillEntry = this.sheet.findSkill(selectedSkill);
                if (skillEntry != null) {
                    this.showSkillDialog(skillEntry);

                }
            }
        }
    }

    /**
     * Selects the skill with the given name, if it is in the list
     */
    public void selectSkill(String selectedSkill) {
        if (this.skillSpinner != null
                && selectedSkill != null
                && this.skillNames != null && !this.skillNames.isEmpty()) {
            // Iterate to find the val
            int skillNameIndex = 0;
            // Matching is exact and case-sensitive. The first match wins, and setting i to size
            // ends the loop. With no match, index 0 is selected.
            for (int i = 0; i < this.skillNames.size(); i++) {
                if (this.skillNames.get(i).equals(selectedSkill)) {
                    skillNameIndex = i;
                    i = this.skillNames.size();
                }
            }
            // Set the selection
            this.skillSpinner.setSelection(skillNameIndex, false);
        }
    }

    /**
     * Shows an edit dialog on top of this dialog
     */
    public void showSkillDialog(Character.Skills.Skill skill) {
        // The skill editor opens over this dialog through the parent fragment manager and works on
        // the same sheet.
        LoreDialog dialog = new LoreDialog();
        dialog.setCharacter(this.sheet);
        dialog.loadSkill(skill);
        dialog.show(this.getFragmentManager(), "set_skill_dialog");
    }

    /**
     * Updates the current value of the selected skill
     */
    public void updateValueText() {
        if (this.valueText != null && this.skillSpinner != null && this.sheet != null) {
            String selectedSkillName = (String) this.skillSpinner.getSelectedItem();
            if (selectedSkillName != null) {
                // Grab the selected field
                Character.Skills.Skill skill = this.sheet.findSkill(selectedSkillName);
                if (skill != null) {
                    // A skill that cannot be found leaves the previous value on screen.
                    this.valueText.setText(Integer.toString(skill.getTotalBonus()));
                }
            }
        }
    }
}
