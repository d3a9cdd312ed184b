/*
 * Edits one of three saving throws (Fort, Reflex or Will), reusing the LoreDialog fields.
 * setupViews shows the potency field, filled from the armor's resilient value, and fills the save
 * spinner. Each spinner change loads that save's ability modifier, label, misc bonus and
 * proficiency into the fields. onAccept writes the proficiency, the misc bonus and the potency
 * value back to the sheet.
 */
package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class SaveThrowEditFragment extends LoreDialog {

    public SaveThrowEditFragment() {
        closeResultCode = 0x201;
    }

    BaseDialog.PopupSpinnerAdapter adapter;
    int selectedIndex;
    List<String> choices;

    @Override
    public void setupViews() {
        super.setupViews();

        titleView.setText("Set Save");

        potencyEditText.setVisibility(View.VISIBLE);
        if(sheet != null) {
            String text = Integer.toString(sheet.armor.getArmor().resilient);
            potencyEditText.editText.setText(text);
        }
        setupSpinner();
    }

    @Override
    public void onAccept() {
        if(sheet != null && proficiencySpinner != null && tabSpinner != null) {
            int index = tabSpinner.getSelectedItemPosition();
            // Nothing is written unless one of the three saves is selected.
            if(index < 0 || index >= 3) return;

            int bonus = getProficiencyBonus();
            sheet.abilities.setSaveProficiency(index, bonus);
            sheet.abilities.saveValues[index].bonuses.miscBonus = BaseDialog.parseIntOrZero(miscBonusEditText.getText());
            // The potency value is stored on the armor, not on the chosen save, so it is one value
            // shared by every save.
            sheet.armor.getArmor().resilient = BaseDialog.parseIntOrZero(potencyEditText.getText());
        }
    }

    /**
     * Overridden with an empty body, so the base dialog's behavior does not run here.
     */
    @Override
    public void selectProficiency() {
    }

    @Override
    public void updateBonusTotal() {
        int bonus = 0;
        if(editText != null && miscBonusEditText != null && levelEditText != null) {

            // The level counts only while proficiency is above 0. A proficiency of 2 with level 5
            // adds 7, while a proficiency of 0 adds nothing from the level.
            int level = getProficiencyBonus();
            if (level > 0)
                level += BaseDialog.parseIntOrZero(levelEditText.editText.getText().toString());

            bonus = BaseDialog.parseIntOrZero(editText.editText.getText().toString());
            bonus += BaseDialog.parseIntOrZero(potencyEditText.editText.getText().toString());
            bonus += BaseDialog.parseIntOrZero(miscBonusEditText.editText.getText().toString());
            bonus += level;

        }

        // The text is set even when a field is missing, and it then shows 0.
        setBonusTotalText(Integer.toString(bonus));
    }

    public void setupSpinner() {
        tabSpinner.setVisibility(View.VISIBLE);

        fillChoices();
        adapter = new BaseDialog.PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, choices);
        tabSpinner.setAdapter(adapter);

        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                onSpinnerChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        restoreSelection();
    }

    /**
     * selectedIndex defaults to 0, so Fort is selected when no other value has been set.
     */
    public void restoreSelection() {
        if(selectedIndex >= 0 && selectedIndex <= 2)
            tabSpinner.setSelection(selectedIndex);
    }

    public void fillChoices() {
        choices = new ArrayList<String>();
        choices.add("Fort");
        choices.add("Reflex");
        choices.add("Will");
    }

    public void onSpinnerChanged() {
        if(tabSpinner == null || sheet == null) return;
        int index = tabSpinner.getSelectedItemPosition();
        if(index < 0 || index > 2) return;

        //ability indices for the Fort, Reflex and Will saves
        int aIndex[] = {2, 1, 4};

        // getModifier and getSaveName take the mapped ability index, while saveValues[] and
        // getSaveProficiency take the save index 0 to 2.
        setEditText(Integer.toString(sheet.abilities.getModifier(aIndex[index])));
        setLabel(sheet.abilities.getSaveName(aIndex[index]));
        miscBonusEditText.setEditTextString(Integer.toString(sheet.abilities.saveValues[index].bonuses.miscBonus));

        int p = sheet.abilities.getSaveProficiency(index);
        // Stored proficiency runs from 0 to 8 and maps to spinner position p/2. For example, 4
        // selects position 2, and values out of range fall back to 0.
        if(p < 0 || p > 8) p =0;

        proficiencySpinner.setSelection(p/2);
    }

}
