/*
 * Edits the character's armor in a dialog: it fills the fields from the sheet's current armor,
 * recomputes a live armor class total as the user types, and writes every field back to the sheet
 * on accept. setupViews works on the fields that bindViews looks up. The inherited tabSpinner
 * becomes the armor type picker, and choosing a type moves the inherited proficiency spinner to
 * the proficiency the sheet stores for that type. The total is 10 plus armor, potency, misc,
 * proficiency (plus level when trained) and the ability modifier capped by max dex.
 */
package com.calletor.second_character_sheet;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class ArmorClassFragment extends LoreDialog {
    List<String> armorTypes;
    BaseDialog.PopupSpinnerAdapter armorTypeAdapter;
    LabeledEditText armorBonus;
    LabeledEditText maxDexBonus;
    LabeledEditText resilientBonus;
    LabeledEditText checkPenalty;
    LabeledEditText shieldBonus;

    /**
     * Sets only the inherited layout and result code; the views are looked up later in bindViews.
     */
    public ArmorClassFragment() {
        super();
        layoutRes = R.layout.dialog_armor_class;
        closeResultCode = 515;
    }
    @Override
    public void bindViews() {
        super.bindViews();
        armorBonus = (LabeledEditText) dialogView.findViewById(R.id.armor_bonus_editText);
        maxDexBonus = (LabeledEditText) dialogView.findViewById(R.id.max_dex_editText);
        resilientBonus = (LabeledEditText) dialogView.findViewById(R.id.resilient_editText);
        checkPenalty = (LabeledEditText) dialogView.findViewById(R.id.check_penalty_editText);
        shieldBonus = (LabeledEditText) dialogView.findViewById(R.id.shield_editText);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // Armor bonus feeds straight into the total, so each text change recomputes it.
        armorBonus.editText.addTextChangedListener(new TextWatcher() {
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

        // Max dex caps the ability modifier, so editing it can change the total as well.
        maxDexBonus.editText.addTextChangedListener(new TextWatcher() {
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

        // Without a sheet the fields keep their layout defaults, but the armor type spinner is
        // still built below.
        if (sheet != null) {
            String ac, dex, potency;

            ac = Integer.toString(sheet.armor.getArmor().armorBonus);
            armorBonus.editText.setText(ac);

            // The ability used for armor class comes from the armor settings rather than being
            // fixed; its modifier and name fill the inherited ability field and label.
            int ability_index = sheet.armor.armorSettings.getEffectiveAbility();
            dex = Integer.toString(sheet.abilities.getModifier(ability_index));
            setEditText(dex);
            setLabel(sheet.abilities.getName(ability_index));

            potency = Integer.toString(sheet.armor.getArmor().potency);
            potencyEditText.editText.setText(potency);

            String shield = Integer.toString(sheet.armor.armorSettings.bonuses.miscBonus);
            setMiscBonusText(shield);

            // The signed flag lets negative misc bonuses be typed.
            miscBonusEditText.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

            String dexCap = Integer.toString(sheet.armor.getArmor().maxDex);
            maxDexBonus.editText.setText(dexCap);

            String resilient = Integer.toString(sheet.armor.getArmor().resilient);
            resilientBonus.editText.setText(resilient);

            String checkPen = Integer.toString(sheet.armor.getArmor().armorCheck);
            checkPenalty.editText.setText(checkPen);

            // Check penalties are usually negative, so this field also accepts a minus sign.
            checkPenalty.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        setupArmorTypeSpinner();
    }

    @Override
    public void onAccept() {
        if(sheet != null) {
            // Level is saved here too, because proficiency in the total adds the level.
            sheet.setLevel(BaseDialog.parseIntOrZero(levelEditText.getText()));
            Character.ArmorData.Armor armor = sheet.armor.getArmor();
            armor.armorBonus = BaseDialog.parseIntOrZero(armorBonus.getText());
            armor.maxDex = BaseDialog.parseIntOrZero(maxDexBonus.getText());
            armor.potency = BaseDialog.parseIntOrZero(potencyEditText.getText());
            armor.resilient = BaseDialog.parseIntOrZero(resilientBonus.getText());
            armor.armorCheck = BaseDialog.parseIntOrZero(checkPenalty.getText());
            int misc = BaseDialog.parseIntOrZero(miscBonusEditText.getText());
            sheet.armor.armorSettings.bonuses.miscBonus = misc;
            // The spinner position is the stored armor type: 0 None, 1 Light, 2 Medium, 3 Heavy.
            armor.armorType = tabSpinner.getSelectedItemPosition();
            // Proficiency is recorded against the selected armor type index, so each type keeps
            // its own value.
            sheet.armor.setProficiency(armor.armorType, getProficiencyBonus());
        }
    }

    @Override
    public void updateBonusTotal() {
        int result = 0, prof;
        // If any inherited field is not created yet, the total shown is 0.
        if (editText != null && miscBonusEditText != null && levelEditText != null) {
            int abil, mod;

            abil = BaseDialog.parseIntOrZero(editText.getText());
            mod = BaseDialog.parseIntOrZero(maxDexBonus.getText());

            // The ability bonus is capped by the armor's max dex
            if (abil > mod) {
                // For example, ability modifier 4 with max dex 2 counts as 2.
                abil = mod;
            }

            prof = getProficiencyBonus();
            // Level is added only when trained, so an untrained proficiency of 0 contributes
            // nothing.
            if (prof > 0) {
                prof += BaseDialog.parseIntOrZero(levelEditText.getText());
            }

            int armor = BaseDialog.parseIntOrZero(armorBonus.getText());
            int potency = BaseDialog.parseIntOrZero(potencyEditText.getText());
            int misc = BaseDialog.parseIntOrZero(miscBonusEditText.getText());

            // Example: armor 5, potency 1, misc 2, proficiency 2 at level 3 (5), ability min(4, 2)
            // = 2 gives 5 + 1 + 2 + 5 + 2 + 10 = 25.
            result = armor + potency + misc + prof + abil + 10;
        }

        setBonusTotalText(Integer.toString(result));
    }
    public void setupArmorTypeSpinner() {
        // The inherited tabSpinner is made visible here to serve as the armor type picker.
        tabSpinner.setVisibility(View.VISIBLE);

        populateArmorTypes();
        armorTypeAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, armorTypes);
        tabSpinner.setAdapter(armorTypeAdapter);
        // Each selection moves the proficiency spinner to what the sheet stores for that armor
        // type.
        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateShieldType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Runs after the adapter is set, so the stored type can be selected among the four
        // entries.
        selectArmorType();
    }

    public void selectArmorType() {
        if(sheet != null) {
            int armor_type = sheet.armor.getArmor().armorType;
            // The adapter has four entries, so a stored type outside 0 to 3 falls back to None.
            if(armor_type < 0 || armor_type > 3) {
                armor_type = 0;
            }
            tabSpinner.setSelection(armor_type);
        }
    }

    /**
     * List order defines the saved armorType values, so reordering would change what stored
     * characters mean.
     */
    public void populateArmorTypes() {
        armorTypes = new ArrayList<>();
        armorTypes.add("None");
        armorTypes.add("Light");
        armorTypes.add("Medium");
        armorTypes.add("Heavy");
    }

    public void updateShieldType() {
        if(sheet != null) {
            int index = tabSpinner.getSelectedItemPosition();
            // The stored proficiency is halved to get the spinner position; for example 4 gives
            // position 2, and with integer division 5 also gives 2.
            int prof = (sheet.armor.getProficiency(index) / 2);
            // Positions outside 0 to 8 are reset to the first entry.
            if (prof < 0 || prof > 8) {
                prof = 0;
            }
            proficiencySpinner.setSelection(prof);
        }
    }
}
