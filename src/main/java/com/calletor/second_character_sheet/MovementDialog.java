/*
 * Reuses the skill dialog's layout and fields to edit a movement value. The proficiency spinner
 * instead chooses among Speed, Climb, Swim and Fly, the base field holds that movement's value,
 * and the total is base plus the miscellaneous bonus. Choosing a row loads that resource from the
 * sheet into the fields. Accepting writes the selected row back and links it under id 3, the same
 * id loadMovement reads to preselect a row when the dialog opens.
 */
package com.calletor.second_character_sheet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class MovementDialog extends LoreDialog {
    public MovementDialog() {
        super();
        this.closeResultCode = 513;
    }

    /**
     * Replaces the parent's setup entirely rather than calling it. As a result the base field
     * stays editable, no skill is loaded, and the level field is hidden.
     */
    @Override
    public void setupViews() {
        setDialogTitle("Set Movement");
        editText.setLabelText("Base");
        editText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        levelEditText.setVisibility(View.GONE);


        miscBonusEditText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        populateProficiencies();
        proficiencyAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, proficiencyNames);
        proficiencySpinner.setAdapter(proficiencyAdapter);
        proficiencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting a row overwrites the base and misc fields with that movement's stored
                // values. Edits made before switching rows are lost, since onAccept saves only the
                // row selected at that moment.
                onMovementSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Runs after the listener is attached, so the selection it makes is handled by
        // onMovementSelected just like a user's choice.
        loadMovement();

        advancedBonusesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdvancedBonusesClick();
            }
        });
    }

    /**
     * Does not call the parent's onAccept, so no skill or level values are written. The selected
     * name is linked under id 3 even when no resource matches it.
     */
    @Override
    public void onAccept() {
        if (sheet != null && proficiencySpinner != null) {
            String movementName = (String) proficiencySpinner.getSelectedItem();
            if (movementName != null) {
                Character.Resources2.Resource mv = sheet.resources.findByName(movementName);
                if (mv != null) {
                    mv.maxValue = parseIntOrZero(editText.editText.getText().toString());
                    mv.valueSettings.bonuses.miscBonus = parseIntOrZero(miscBonusEditText.editText.getText().toString());
                }
                sheet.resources.linkResourceId(movementName, 3);
            }
        }
    }


    @Override
    public void populateProficiencies() {
        proficiencyNames = new ArrayList<>();
        proficiencyNames.add("Speed");
        proficiencyNames.add("Climb");
        proficiencyNames.add("Swim");
        proficiencyNames.add("Fly");
    }

    /**
     * Example: base 25 and misc bonus 5 show 30; proficiency and level play no part here.
     */
    @Override
    public void updateBonusTotal() {
        int bonusTotal = 0;
        if (editText != null && miscBonusEditText != null) {
            bonusTotal = parseIntOrZero(editText.editText.getText().toString()) +
                    parseIntOrZero(miscBonusEditText.editText.getText().toString());
        }
        setBonusTotalText(Integer.toString(bonusTotal));
    }

    /**
     * Matching ignores case, and the loop ends early by jumping i to the list size. A name with no
     * match selects row 0 (Speed).
     */
    public void selectMovement(String movementName) {
        if (proficiencySpinner != null && movementName != null && proficiencyNames != null && !proficiencyNames.isEmpty()) {
            int profIndex = 0;
            for (int i = 0; i < proficiencyNames.size(); ++i) {
                if (proficiencyNames.get(i).equalsIgnoreCase(movementName)) {
                    profIndex = i;
                    i = proficiencyNames.size();
                }
            }
            proficiencySpinner.setSelection(profIndex, false);
        }
    }

    public void onMovementSelected() {
        if (sheet != null && proficiencySpinner != null) {
            String movementName = (String) proficiencySpinner.getSelectedItem();
            if (movementName != null) {
                Character.Resources2.Resource mv = sheet.resources.findByName(movementName);
                if (mv != null) {
                    setEditText(Integer.toString(mv.maxValue));
                    miscBonusEditText.setEditTextString(Integer.toString(mv.valueSettings.bonuses.miscBonus));
                }
            }
        }
    }

    /**
     * The resource linked under id 3 is matched by its display name, so that name must equal one
     * of the spinner rows, ignoring case; otherwise Speed is selected.
     */
    public void loadMovement() {
        if (sheet != null && proficiencySpinner != null) {
            Character.Resources2.Resource mv = sheet.getSpellSlot(3);
            if (mv != null) {
                selectMovement(mv.getDisplayName());
            }
        }
    }
}
