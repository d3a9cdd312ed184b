/*
 * Edits a single weapon entry of a character sheet in a dialog whose three tabs each show one
 * content panel. bindViews caches the views. setupViews then wires the tab clicks, gives each
 * spinner its adapter, copies the weapon and sheet values into the fields, and only after that
 * attaches the text and checkbox listeners. While the user edits, those listeners rebuild a signed
 * attack total and a dice-expression damage total from what the fields hold. onAccept reads every
 * field back into the weapon container and also writes the level into the sheet. When sheet or
 * weapon is null, the refresh steps and onAccept skip their work.
 */
package com.calletor.second_character_sheet;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WeaponDialogFragment extends BaseDialog {
    /**
     * The entry being edited; loadWeapon, the refresh methods and onAccept all read or write it.
     * It must be assigned before setupViews runs, or the fields keep their layout defaults.
     */
    Character.WeaponProficiencies.WeaponContainer weapon;

    /**
     * Index i belongs to tab i + 1 in the layout ids; the three tab arrays are looked up together
     * in bindViews and are always updated together by selectTab.
     */
    LinearLayout[] tabLayouts = new LinearLayout[3];
    LinearLayout[] contentLayouts = new LinearLayout[3];
    View[] tabBottomViews = new View[3];

    LabeledEditText rangeEditText;
    /**
     * Index 0 is damage type, 1 is melee/ranged and 2 is one/two handed; for 1 and 2, position 1
     * means true when saved.
     */
    BasicSpinner[] optionSpinners = new BasicSpinner[3];

    FrontTextView attackTotalView;
    /**
     * Index 0 is level, 1 is the read-only ability modifier, 2 is potency and 3 is the misc bonus;
     * updateAttackTotal relies on this order.
     */
    LabeledEditText[] attackEditTexts = new LabeledEditText[4];
    /**
     * Index 0 picks proficiency and index 1 picks the attack ability.
     */
    BasicSpinner[] attackSpinners = new BasicSpinner[2];
    StyledButton advancedAttackButton;

    FrontTextView damageTotalView;
    /**
     * Index 0 is the read-only ability modifier, 1 is striking and 2 is the misc bonus.
     */
    LabeledEditText[] damageEditTexts = new LabeledEditText[3];
    BasicSpinner damageAbilitySpinner;
    // Slots 0 and 1 hold the main damage die, followed by a number/size pair for each extra die.
    FrontEditText[] dieEditTexts = new FrontEditText[8];
    BasicCheckBox halfAbilityCheckBox;
    /**
     * Checkbox i and layout i control extra die i, whose fields sit at dieEditTexts 2 + 2i and 3 +
     * 2i.
     */
    BasicCheckBox[] extraDieCheckBoxes = new BasicCheckBox[3];
    LinearLayout[] extraDieLayouts = new LinearLayout[3];
    StyledButton advancedDamageButton;

    int selectedTab = 0;

    /**
     * Position 0 is "None" and positions 1 to 6 map to sheet ability index position - 1; both
     * ability spinners share this list.
     */
    List<String> abilityNames;

    public WeaponDialogFragment()
    {
        layoutRes = R.layout.dialog_weapon;
        // Fields such as layoutRes, closeResultCode, dialogView, editText and sheet are not
        // declared here, so they come from BaseDialog.
        closeResultCode = 516;
    }

    @Override
    public void bindViews()
    {
        // The base class is called first because dialogView must exist before any findViewById
        // below.
        super.bindViews();

        for (int i = 0; i < 3; i ++) {
            // The ids are built by name, so loop index i resolves views named with i + 1, such as
            // "tab1_layout" for i = 0.
            int resID = getResources().getIdentifier("tab" + Integer.toString(i + 1) + "_layout", "id", getActivity().getPackageName());
            tabLayouts[i] = (LinearLayout) dialogView.findViewById(resID);

            resID = getResources().getIdentifier("tab" + Integer.toString(i + 1) + "_bottom_view", "id", getActivity().getPackageName());
            tabBottomViews[i] = dialogView.findViewById(resID);

            resID = getResources().getIdentifier("content" + Integer.toString(i + 1) + "_layout", "id", getActivity().getPackageName());
            contentLayouts[i] = (LinearLayout) dialogView.findViewById(resID);

            resID = getResources().getIdentifier("extra_die" + Integer.toString(i + 1) + "_layout", "id", getActivity().getPackageName());
            extraDieLayouts[i] = (LinearLayout) dialogView.findViewById(resID);

            resID = getResources().getIdentifier("extra_die" + Integer.toString(i + 1) + "_checkbox", "id", getActivity().getPackageName());
            extraDieCheckBoxes[i] = (BasicCheckBox) dialogView.findViewById(resID);

            resID = getResources().getIdentifier("extra_die" + Integer.toString(i + 1) + "_number_editText", "id", getActivity().getPackageName());
            // Extra die i fills the slot pair right after the main die, so i = 1 lands in slots 4
            // and 5.
            dieEditTexts[2 + (2*i)] = (FrontEditText) dialogView.findViewById(resID);

            resID = getResources().getIdentifier("extra_die" + Integer.toString(i + 1) + "_size_editText", "id", getActivity().getPackageName());
            dieEditTexts[2 + (2*i) + 1] = (FrontEditText) dialogView.findViewById(resID);
        }

        rangeEditText = dialogView.findViewById(R.id.range_editText);
        optionSpinners[0] = dialogView.findViewById(R.id.damage_type_spinner);
        optionSpinners[1] = dialogView.findViewById(R.id.ranged_type_spinner);
        optionSpinners[2] = dialogView.findViewById(R.id.handed_type_spinner);

        attackTotalView = dialogView.findViewById(R.id.attack_total_textView);
        attackEditTexts[0] = dialogView.findViewById(R.id.level_editText);
        attackEditTexts[1] = dialogView.findViewById(R.id.attack_ability_mod_editText);
        attackEditTexts[2] = dialogView.findViewById(R.id.attack_potency_editText);
        attackEditTexts[3] = dialogView.findViewById(R.id.misc_attack_bonus_editText);
        attackSpinners[0] = dialogView.findViewById(R.id.proficiency_spinner);
        attackSpinners[1] = dialogView.findViewById(R.id.attack_ability_spinner);
        advancedAttackButton = dialogView.findViewById(R.id.advanced_attack_bonuses_button);

        damageTotalView = dialogView.findViewById(R.id.damage_total_textView);
        damageEditTexts[0] = dialogView.findViewById(R.id.damage_ability_mod_editText);
        damageEditTexts[1] = dialogView.findViewById(R.id.damage_potency_editText);
        damageEditTexts[2] = dialogView.findViewById(R.id.misc_damage_bonus_editText);
        damageAbilitySpinner = dialogView.findViewById(R.id.damage_ability_spinner);
        dieEditTexts[0] = dialogView.findViewById(R.id.damage_die_number_editText);
        dieEditTexts[1] = dialogView.findViewById(R.id.damage_die_size_editText);
        halfAbilityCheckBox = dialogView.findViewById(R.id.half_ability_checkbox);
        advancedDamageButton = dialogView.findViewById(R.id.advanced_damage_bonuses_button);
    }

    @Override
    public void setupViews()
    {
        tabLayouts[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                selectTab(0);
            }
        });

        tabLayouts[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                selectTab(1);
            }
        });

        tabLayouts[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                selectTab(2);
            }
        });

        // selectTab is called once here so the panel stored in selectedTab is the only one showing
        // when the dialog opens.
        selectTab(selectedTab);

        // Plain text input is set because the name and range fields hold free text.
        editText.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        rangeEditText.editText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Ability names must exist before the two ability spinner adapters are built from them.
        initAbilityNames();
        setUpDamageTypeSpinner();
        setUpRangedSpinner();
        setUpHandedSpinner();
        setUpProficiencySpinner();
        setUpAttackAbilitySpinner();
        setUpDamageAbilitySpinner();
        // loadWeapon must follow the spinner setup, because it reads the damage type adapter's
        // count and sets selections on the spinners.
        loadWeapon();
        refreshAttackFields();
        refreshDamageFields();
        // Watchers are attached last so that the refresh calls above fill the fields without each
        // change firing a total update.
        addTextWatchers();
    }

    @Override
    public void onAccept()
    {
        // Nothing is saved, and the dialog result is left to the base class, when sheet or weapon
        // is missing.
        if (sheet == null || weapon == null || weapon.weapon == null) {
            return;
        }

        // Save everything
        weapon.weapon.name = editText.editText.getText().toString();
        weapon.weapon.range = rangeEditText.editText.getText().toString();
        weapon.weapon.damageType = optionSpinners[0].getSelectedItemPosition();
        // The spinner position is turned into a boolean: position 1 ("Ranged") means true, and the
        // same rule is used for two handed.
        weapon.weapon.ranged = optionSpinners[1].getSelectedItemPosition() == 1;
        weapon.weapon.twoHanded = optionSpinners[2].getSelectedItemPosition() == 1;
        // Level lives on the sheet rather than the weapon, so accepting this dialog changes the
        // character's level too.
        sheet.setLevel(parseIntOrZero(attackEditTexts[0].editText.getText().toString()));
        weapon.weaponPotency = parseIntOrZero(attackEditTexts[2].editText.getText().toString());
        weapon.attackValueSettings.bonuses.miscBonus = parseIntOrZero(attackEditTexts[3].editText.getText().toString());
        // Stores the bonus rather than the spinner position; for example, Master at position 3 is
        // saved as 6.
        weapon.weaponProficiency = getProficiencyBonus();
        // The "None" entry at position 0 is saved as base -1, and the other positions shift down
        // by one.
        weapon.setAttackValueBase(attackSpinners[1].getSelectedItemPosition() - 1);
        weapon.weaponStriking = parseIntOrZero(damageEditTexts[1].editText.getText().toString());
        weapon.damageValueSettings.bonuses.miscBonus = parseIntOrZero(damageEditTexts[2].editText.getText().toString());
        weapon.setDamageValueBase(damageAbilitySpinner.getSelectedItemPosition() - 1);

        int n = parseIntOrZero(dieEditTexts[0].getText().toString());
        int s = parseIntOrZero(dieEditTexts[1].getText().toString());
        weapon.setFirstDamageDice(n, s);

        weapon.weapon.halfAbilityDamage = halfAbilityCheckBox.isChecked();
        // The page's damage bonus halves the ability through the damage settings.
        weapon.damageValueSettings.halfAbility = weapon.weapon.halfAbilityDamage;

        List<Character.WeaponProficiencies.Dice> diceList = new ArrayList<>();
        // Saving stops at the first unchecked box, so with boxes checked, unchecked, checked only
        // the first extra die is kept, even though the third box stays checked.
        for (int i = 0; i < 3; i ++) {
            if (!extraDieCheckBoxes[i].isChecked()) {
                break;
            }
            n = parseIntOrZero(dieEditTexts[2 + (2*i)].getText().toString());
            s = parseIntOrZero(dieEditTexts[2 + (2*i) + 1].getText().toString());
            diceList.add(weapon.newDiceRoll(n, s));
        }
        weapon.setDamageDice(diceList);
    }

    public void onAdvancedAttackClick()
    {
    }

    public void onAdvancedDamageClick()
    {
    }

    /**
     * Each proficiency step is worth 2: Untrained 0, Trained 2, Expert 4, Master 6, Legendary 8.
     * The null check returns 0 when views are not bound yet.
     */
    public int getProficiencyBonus()
    {
        if (attackSpinners[0] != null) {
            return attackSpinners[0].getSelectedItemPosition() * 2;
        }
        return 0;
    }

    public void refreshAttackFields()
    {
        if (sheet == null || weapon == null || weapon.weapon == null) {
            return;
        }

        attackEditTexts[0].setEditTextString(Integer.toString(sheet.getLevel()));
        attackEditTexts[2].setEditTextString(Integer.toString(weapon.weaponPotency));
        attackEditTexts[3].setEditTextString(Integer.toString(weapon.attackValueSettings.bonuses.miscBonus));

        // The ability modifier is derived from the selected ability, so the field is locked and dimmed.
        attackEditTexts[1].editText.setEnabled(false);
        attackEditTexts[1].setAlpha(0.4f);

        // Reverses the times-two mapping used on save; for example, 6 selects position 3, and an
        // odd 5 rounds down to position 2.
        int profPos = weapon.weaponProficiency / 2;
        // Values outside 0 to 8 fall back to Untrained rather than selecting an index the
        // five-entry spinner lacks.
        if (profPos < 0 || profPos > 4) {
            profPos = 0;
        }
        attackSpinners[0].setSelection(profPos);

        // A stored base of -1 becomes position 0 ("None"); anything outside 0 to 6 after the shift
        // also becomes "None".
        int abilityPos = weapon.getAttackValueBase() + 1;
        if (abilityPos < 0 || abilityPos > 6) {
            abilityPos = 0;
        }
        attackSpinners[1].setSelection(abilityPos);
    }

    public void setUpAttackAbilitySpinner()
    {
        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, abilityNames);
        attackSpinners[1].setAdapter(adapter);
        attackSpinners[1].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
            {
                // The label and value are filled first, so that the total read right after
                // includes the new ability modifier.
                updateAttackAbilityLabel();
                updateAttackTotal();
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
                return;
            }
        });
    }

    public void refreshDamageFields()
    {
        if (sheet == null || weapon == null || weapon.weapon == null) {
            return;
        }

        int weaponStriking = weapon.weaponStriking;
        damageEditTexts[1].setEditTextString(Integer.toString(weaponStriking));
        damageEditTexts[2].setEditTextString(Integer.toString(weapon.damageValueSettings.bonuses.miscBonus));

        // The ability modifier is derived from the selected ability, so the field is locked and dimmed.
        damageEditTexts[0].editText.setEnabled(false);
        damageEditTexts[0].setAlpha(0.4f);

        // Uses the same -1 to 5 base range and "None" fallback as the attack ability.
        int abilityPos = weapon.getDamageValueBase() + 1;
        if (abilityPos < 0 || abilityPos > 6) {
            abilityPos = 0;
        }
        damageAbilitySpinner.setSelection(abilityPos);

        Character.WeaponProficiencies.Dice die = weapon.getFirstDamageDice();

        // Without a stored main die the fields show 1 and 6, a 1d6 default.
        int diceCount = 1;
        int diceSize = 6;

        if (die != null) {
            diceCount = die.count;
            diceSize = die.size;
        }

        dieEditTexts[0].setText(Integer.toString(diceCount));
        dieEditTexts[1].setText(Integer.toString(diceSize));

        for (int i = 0; i < 3; i ++) {
            Character.WeaponProficiencies.Dice extraDie = weapon.getDamageDice(i);
            int extraDiceCount = 1;
            int extraDiceSize = 6;

            if (extraDie != null) {
                extraDiceCount = extraDie.count;
                extraDiceSize = extraDie.size;
            }

            dieEditTexts[2 + (2*i)].setText(Integer.toString(extraDiceCount));
            dieEditTexts[2 + (2*i) + 1].setText(Integer.toString(extraDiceSize));
            // Each unused extra die gets 1d6 in its fields but stays unchecked, so it is neither
            // shown in the total nor saved unless the user checks it.
            extraDieCheckBoxes[i].setChecked(extraDie != null);
        }

        // Called directly because the checkbox listeners are not attached yet, so the setChecked
        // calls above did not update the layouts.
        updateExtraDieViews();

        halfAbilityCheckBox.setChecked(weapon.weapon.halfAbilityDamage);
    }

    public void setUpDamageAbilitySpinner()
    {
        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, abilityNames);
        damageAbilitySpinner.setAdapter(adapter);
        damageAbilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
            {
                updateDamageAbilityLabel();
                updateDamageTotal();
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
                return;
            }
        });
    }

    public void setUpDamageTypeSpinner()
    {
        List<String> options = new ArrayList<String>();
        options.add("Bludgeoning");
        options.add("Piercing");
        options.add("Slashing");

        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, options);
        optionSpinners[0].setAdapter(adapter);
    }

    public void setUpHandedSpinner()
    {
        List<String> options = new ArrayList<String>();
        options.add("One Handed");
        options.add("Two Handed");

        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, options);
        optionSpinners[2].setAdapter(adapter);
    }

    public void loadWeapon()
    {
        if (weapon == null || weapon.weapon == null) {
            return;
        }

        setEditText(weapon.weapon.getName());
        rangeEditText.setEditTextString(weapon.weapon.range);

        int damageType = weapon.weapon.damageType;
        // An out-of-range stored damage type leaves the spinner on its current selection instead
        // of failing on a missing item.
        if (damageType >= 0 && damageType < optionSpinners[0].getAdapter().getCount()) {
            optionSpinners[0].setSelection(weapon.weapon.damageType);
        }

        // The booleans map back to positions 1 and 0, mirroring the comparison in onAccept.
        optionSpinners[1].setSelection(weapon.weapon.ranged ? 1 : 0);
        optionSpinners[2].setSelection(weapon.weapon.twoHanded ? 1 : 0);
    }

    public void setUpProficiencySpinner()
    {
        List<String> options = new ArrayList<String>();
        // List order matters: getProficiencyBonus doubles the position, so these five entries must
        // stay in rising order.
        options.add("Untrained");
        options.add("Trained");
        options.add("Expert");
        options.add("Master");
        options.add("Legendary");

        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, options);
        attackSpinners[0].setAdapter(adapter);
        attackSpinners[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
            {
                updateAttackTotal();
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
                return;
            }
        });
    }

    public void setUpRangedSpinner()
    {
        List<String> options = new ArrayList<String>();
        options.add("Melee");
        options.add("Ranged");

        PopupSpinnerAdapter adapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, options);
        optionSpinners[1].setAdapter(adapter);
    }

    public void initAbilityNames()
    {
        abilityNames = new ArrayList<String>();
        abilityNames.add("None");
        abilityNames.add("Strength");
        abilityNames.add("Dexterity");
        abilityNames.add("Constitution");
        abilityNames.add("Intelligence");
        abilityNames.add("Wisdom");
        abilityNames.add("Charisma");
    }

    public void updateAttackAbilityLabel()
    {
        if (sheet == null || attackSpinners[1] == null) {
            return;
        }

        int position = attackSpinners[1].getSelectedItemPosition();
        String value = "";
        String label = "Ability\nMod";

        // For "None" the field is emptied and given the generic label; otherwise the sheet
        // supplies both the modifier and the ability name at position - 1.
        if (position > 0) {
            value = Integer.toString(sheet.abilities.getModifier(position - 1));
            label = sheet.abilities.getName(position - 1) + "\nMod";
        }

        attackEditTexts[1].setEditTextString(value);
        attackEditTexts[1].setLabelText(label);
    }

    public void updateDamageAbilityLabel()
    {
        if (sheet == null || damageAbilitySpinner == null) {
            return;
        }

        int position = damageAbilitySpinner.getSelectedItemPosition();
        String value = "";
        String label = "Ability\nMod";

        if (position > 0) {
            value = Integer.toString(sheet.abilities.getModifier(position - 1));
            label = sheet.abilities.getName(position - 1) + "\nMod";
        }

        damageEditTexts[0].setEditTextString(value);
        damageEditTexts[0].setLabelText(label);
    }

    public void addTextWatchers()
    {
        // All four attack fields are watched, including level and the locked ability field, so
        // both typing and programmatic changes update the total.
        for (LabeledEditText editText : attackEditTexts) {
            editText.editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    updateAttackTotal();
                }

                public void afterTextChanged(Editable s) {}
            });
        }

        for (LabeledEditText editText : damageEditTexts) {
            editText.editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    updateDamageTotal();
                }

                public void afterTextChanged(Editable s) {}
            });
        }

        // Each of the eight die fields is watched, including those of unchecked extra dice.
        for (FrontEditText editText : dieEditTexts) {
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    updateDamageTotal();
                }

                public void afterTextChanged(Editable s) {}
            });
        }

        for (BasicCheckBox checkBox : extraDieCheckBoxes) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Layouts are updated before the total so a newly revealed or disabled die row
                    // is in its final state.
                    updateExtraDieViews();
                    updateDamageTotal();
                }
            });
        }

        halfAbilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateDamageTotal();
            }
        });

        advancedAttackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                onAdvancedAttackClick();
            }
        });

        advancedDamageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                onAdvancedDamageClick();
            }
        });
    }

    public void selectTab(int selection)
    {
        // Values outside 0 to 2 are ignored, leaving the current tab shown.
        if (selection < 0 || selection >= 3) {
            return;
        }

        for (int i = 0; i < 3; i ++) {
            // The selected tab hides its bottom line and goes transparent, while the others keep a
            // white background and a visible line. Unselected panels are GONE so they take no
            // space.
            tabBottomViews[i].setVisibility(i == selection ? View.INVISIBLE : View.VISIBLE);
            contentLayouts[i].setVisibility(i == selection ? View.VISIBLE : View.GONE);
            tabLayouts[i].setBackgroundColor(Color.parseColor(i == selection ? "#00000000" : "#ffffffff"));
        }
    }

    public void updateAttackTotal()
    {
        if (attackTotalView == null) {
            return;
        }

        int total = getProficiencyBonus();
        // Level counts only when trained or better; at Untrained the proficiency is 0, so level is
        // skipped.
        if (total > 0) {
            total += parseIntOrZero(attackEditTexts[0].editText.getText().toString());
        }

        // The loop starts at 1 because index 0 (level) was handled above. For example, Expert 4,
        // level 5, mod 3, potency 1, misc 0 gives 13, shown as "+13".
        for (int i = 1; i < 4; i ++) {
            total += parseIntOrZero(attackEditTexts[i].editText.getText().toString());
        }

        String value = Integer.toString(total);
        // A non-negative total gets a plus sign, so 0 shows as "+0", while a negative total
        // already carries its minus sign.
        if (total >= 0) {
            value = "+" + value;
        }
        attackTotalView.setText(value);
    }

    public void updateDamageTotal()
    {
        if (damageTotalView == null) {
            return;
        }

        int n1 = parseIntOrZero(dieEditTexts[0].getText().toString());
        int s1 = parseIntOrZero(dieEditTexts[1].getText().toString());
        int striking = parseIntOrZero(damageEditTexts[1].editText.getText().toString());

        // Striking adds one extra set of main dice per point; for example, 1d8 with striking 2
        // becomes 3d8.
        if (n1 > 0 && s1 > 0 && striking > 0) {
            n1 *= (striking + 1);
        }

        StringBuilder sb = new StringBuilder();
        // The main die is written only when both count and size are positive; otherwise the
        // expression starts with the extra dice or the bonus.
        if (n1 > 0 && s1 > 0) {
            sb.append(Integer.toString(n1));
            sb.append("d");
            sb.append(Integer.toString(s1));
        }

        // Like onAccept, the total stops at the first unchecked box.
        for (int i = 0; i < 3 && extraDieCheckBoxes[i].isChecked(); i ++) {
            if (extraDieCheckBoxes[i].isChecked()) {
                // (i + 1) * 2 is the same slot as 2 + 2i used elsewhere, so extra die 0 reads
                // slots 2 and 3.
                int n = parseIntOrZero(dieEditTexts[(i + 1) * 2].getText().toString());
                int s = parseIntOrZero(dieEditTexts[((i + 1) * 2) + 1].getText().toString());
                if (n > 0 && s > 0) {
                    // A "+" separator is added only when something precedes this term, so the
                    // expression never starts with "+".
                    if (sb.length() > 0) {
                        sb.append("+");
                    }
                    sb.append(Integer.toString(n));
                    sb.append("d");
                    sb.append(Integer.toString(s));
                }
            }
        }

        // The flat bonus is ability mod plus misc. Striking (field 1) only scales dice and is not
        // added here. Half ability halves only a positive modifier, as the page does.
        int abilityMod = parseIntOrZero(damageEditTexts[0].editText.getText().toString());
        // Integer division rounds down, so a modifier of 3 becomes 1.
        if (halfAbilityCheckBox.isChecked() && abilityMod > 0) abilityMod /= 2;
        int bonus = abilityMod
                + parseIntOrZero(damageEditTexts[2].editText.getText().toString());

        // A zero bonus is left out. A negative bonus needs no separator because its minus sign
        // serves as one, so 2d6 with -1 shows as "2d6-1". With no dice and no bonus, the text is
        // empty.
        if (bonus != 0) {
            if (bonus > 0 && sb.length() > 0) {
                sb.append("+");
            }
            sb.append(Integer.toString(bonus));
        }

        damageTotalView.setText(sb.toString());
    }

    public void updateExtraDieViews()
    {
        for (int i = 0; i < 3; i ++) {
            // Row 0 is always shown, and each later row appears only while the previous box is
            // checked. A hidden row keeps its own checkbox state.
            boolean shouldDisable = (i != 0) && !extraDieCheckBoxes[i - 1].isChecked();

            extraDieLayouts[i].setVisibility(shouldDisable ? View.GONE : View.VISIBLE);

            // A row that is shown but unchecked keeps its fields disabled and dimmed to 0.4 alpha,
            // the same dimming used for the locked ability fields.
            dieEditTexts[2 + (i * 2)].setEnabled(extraDieCheckBoxes[i].isChecked());
            dieEditTexts[2 + (i * 2) + 1].setEnabled(extraDieCheckBoxes[i].isChecked());
            dieEditTexts[2 + (i * 2)].setAlpha(extraDieCheckBoxes[i].isChecked() ? 1.0f : 0.4f);
            dieEditTexts[2 + (i * 2) + 1].setAlpha(extraDieCheckBoxes[i].isChecked() ? 1.0f : 0.4f);
        }
    }
}
