/*
 * Edits one of six ability scores in a spinner-driven dialog. The spinner position is the ability
 * index into the sheet's arrays. onSpinnerChanged loads that ability's stored score and misc bonus
 * into the two fields. Each keystroke in either field recomputes a live total, and onAccept writes
 * both values back to the sheet.
 */
package com.calletor.second_character_sheet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;

/**
 * Reuses the saving-throw editor layout. The first field edits the base score and the second the
 * misc bonus, while the proficiency and level fields are turned off.
 */
public class AbilityScoreDialog extends SaveThrowEditFragment {
    /**
     * The caller sets this before showing the dialog, and restoreSelection applies it. A value
     * outside 0..5 leaves the spinner at its default position.
     */
    int selectedAbilityIndex;

    @Override
    public void setupViews() {
        closeResultCode = 1023;
        titleView.setText("Set Ability Score");
        proficiencySpinner.setVisibility(View.GONE);
        // Both fields get a watcher, so editing either one refreshes the total straight away, not
        // only on accept.
        editText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        miscBonusEditText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // With proficiency and level hidden, the only editable inputs are the base score and the
        // misc bonus.
        levelEditText.setVisibility(View.GONE);
        advancedBonusesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvancedBonusesClick();
            }
        });

        setupSpinner();
    }

    @Override
    public void onAccept() {
        int val;
        // Nothing is written unless a sheet and spinner exist and the position is 0..5. An
        // unselected spinner reports -1, so it fails this check.
        if(sheet != null && tabSpinner != null)
        {
           int index = tabSpinner.getSelectedItemPosition();
           if(index >= 0 && index <= 5)
           {
               val = parseIntOrZero(editText.editText.getText().toString());
               // The score goes through setScore, while the misc bonus is assigned straight to the
               // ability's bonuses field.
               sheet.abilities.setScore(index,val);
               val = parseIntOrZero(miscBonusEditText.editText.getText().toString());
               sheet.abilities.abilityValues[index].bonuses.miscBonus = val;
           }
        }
    }

    @Override
    public void updateBonusTotal()
    {
        int total = 0;
        int baseScore = 0, miscBonus = 0;
        // If the fields are not bound yet, the total stays 0 and "0" is shown.
        if(editText != null && miscBonusEditText != null)
        {
            baseScore = parseIntOrZero(editText.editText.getText().toString());
            miscBonus = parseIntOrZero(miscBonusEditText.editText.getText().toString());
            // For example, a base score of 14 and a misc bonus of 2 show a total of 16.
            total = baseScore + miscBonus;
        }
        setBonusTotalText(Integer.toString(total));
    }

    @Override
    public void restoreSelection() {
        if(selectedAbilityIndex >= 0 && selectedAbilityIndex <= 5)
            tabSpinner.setSelection(selectedAbilityIndex);
    }

    @Override
    public void fillChoices()
    {
        // The spinner position doubles as the ability index, so this order fixes which index each
        // name reads and writes (Strength 0 … Charisma 5).
        choices = new ArrayList<>();
        choices.add("Strength");
        choices.add("Dexterity");
        choices.add("Constitution");
        choices.add("Intelligence");
        choices.add("Wisdom");
        choices.add("Charisma");
    }

    @Override
    public void onSpinnerChanged() {
       if(tabSpinner != null && sheet != null)
       {
           int index = tabSpinner.getSelectedItemPosition();
           if(index >= 0 && index <= 5)
           {
               // Setting these texts fires the watchers added in setupViews, so the total updates
               // to match the loaded values.
               setEditText(Integer.toString(sheet.abilities.scores[index]));
               setLabel(Character.ABILITY_NAMES[index]);
               int bonus = sheet.abilities.abilityValues[index].bonuses.miscBonus;
               miscBonusEditText.setEditTextString(Integer.toString(bonus));
           }
       }
    }
}
