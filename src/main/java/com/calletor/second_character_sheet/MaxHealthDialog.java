/*
 * Edits a character's maximum hit points through the sheet's "Hit Points" resource. populateFields
 * shows the resource's computed maximum and the sheet level, and puts 0 in the four breakdown
 * fields. onAccept reads only the main field and shifts the stored maximum by its difference from
 * the computed one. Both do nothing when there is no sheet or no such resource.
 */
package com.calletor.second_character_sheet;

public class MaxHealthDialog extends BaseDialog {

    public MaxHealthDialog() {
        layoutRes = R.layout.dialog_max_health;
        closeResultCode = 513;
    }

    LabeledEditText levelEditText;
    LabeledEditText perLevelBonusEditText;
    LabeledEditText perLevelClassEditText;
    LabeledEditText ancestryHealthEditText;
    LabeledEditText miscBonusEditText;
    StyledButton advancedBonusesButton;

    @Override
    public void bindViews() {
        super.bindViews();

        levelEditText = (LabeledEditText)dialogView.findViewById(R.id.level_editText);
        perLevelBonusEditText = (LabeledEditText)dialogView.findViewById(R.id.per_level_bonus_editText);
        perLevelClassEditText = (LabeledEditText)dialogView.findViewById(R.id.per_level_class_editText);
        ancestryHealthEditText = (LabeledEditText)dialogView.findViewById(R.id.ancestry_health_editText);
        miscBonusEditText = (LabeledEditText)dialogView.findViewById(R.id.misc_bonus_editText);
        advancedBonusesButton = (StyledButton)dialogView.findViewById(R.id.advanced_bonuses_button);
    }

    @Override
    public void setupViews() {
        populateFields();
    }

    @Override
    public void onAccept() {
        if (sheet != null && editText != null) {
            Character.Resources2.Resource res =
                    sheet.resources.findByName("Hit Points");
            // The field shows computeMax(), so the stored maximum moves by the difference. Marking
            // it as set by hand keeps clampHitPoints from lowering it when the character reloads.
            if (res != null) {
                // Example: computeMax 40 with maxValue 30 and 45 typed sets maxValue to 35, and 35
                // is also stored as the override.
                res.maxValue += parseIntOrZero(editText.editText.getText().toString()) - res.computeMax();
                sheet.feats.hitPointOverride = res.maxValue;
            }
        }
    }

    /**
     * Called from setupViews, after bindViews has found the fields it writes.
     */
    public void populateFields() {
        if (sheet == null)
            return;

        Character.Resources2.Resource hitPoints =
                sheet.resources.findByName("Hit Points");
        if (hitPoints == null)
            return;

        setEditText(Integer.toString(hitPoints.computeMax()));
        levelEditText.setEditTextString(Integer.toString(sheet.getLevel()));
        perLevelBonusEditText.setEditTextString("0");
        perLevelClassEditText.setEditTextString("0");
        ancestryHealthEditText.setEditTextString("0");
        miscBonusEditText.setEditTextString("0");
    }
}
