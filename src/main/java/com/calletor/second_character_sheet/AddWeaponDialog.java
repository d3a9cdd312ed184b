/*
 * Dialog that adds a weapon to the current sheet, either as an empty custom entry or as one chosen
 * from the controller's weapon list. Weapons are sorted into eight buckets indexed by 2 × category
 * + range type. The category and range spinners together pick a bucket, and that bucket's sorted
 * names fill the choice spinner. Each spinner or radio change re-runs refreshChoices or
 * updateDetails, which show the picked weapon's damage, range and properties and dim or disable
 * the controls that do not apply. On accept the sheet's weapon list gains either an empty
 * container or one built from the selected weapon.
 */
package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddWeaponDialog extends BaseDialog {

    RadioGroup typeRadioGroup;
    BasicRadioButton customRadio;
    BasicRadioButton selectRadio;
    BasicSpinner categorySpinner;
    BasicSpinner rangeSpinner;
    BasicSpinner choiceSpinner;
    FrontTextView damageText;
    FrontTextView rangeText;
    FrontTextView propertiesText;
    LinearLayout selectLayout;
    LinearLayout weaponInfoLayout;

    /**
     * Eight buckets, row = 2 × category + rangeType, so rows 0–7 cover the four category entries
     * times the two range entries; loadWeapons replaces this list with a fresh one.
     */
    List<List<Weapon2>> weaponsByCategory = new ArrayList<>(8);
    /**
     * Indexed by damageType - 1, so damageType 1 is bludgeoning and a damageType of 0 appends no
     * type name.
     */
    String[] damageTypes = new String[] {
            "bludgeoning", "piercing", "slashing"
    };
    List<Weapon2> weapons = new ArrayList<>();
    /**
     * Labels shown by choiceAdapter; refreshChoices clears and refills this same list for the
     * current bucket.
     */
    List<String> choiceLabels;
    PopupSpinnerAdapter choiceAdapter;


    public AddWeaponDialog() {
        super();
        this.layoutRes = R.layout.dialog_add_weapon;
        this.closeResultCode = 516;
        this.positiveLabel = "Done";
    }

    @Override
    public void bindViews() {
        super.bindViews();
        typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.add_weapon_radioGroup);
        customRadio = (BasicRadioButton) dialogView.findViewById(R.id.custom_radioButton);
        selectRadio = (BasicRadioButton) dialogView.findViewById(R.id.select_radioButton);
        categorySpinner = (BasicSpinner) dialogView.findViewById(R.id.weapon_category_spinner);
        rangeSpinner = (BasicSpinner) dialogView.findViewById(R.id.weapon_range_spinner);
        choiceSpinner = (BasicSpinner) dialogView.findViewById(R.id.weapon_choice_spinner);
        damageText = (FrontTextView) dialogView.findViewById(R.id.damage_textView);
        rangeText = (FrontTextView) dialogView.findViewById(R.id.range_textView);
        propertiesText = (FrontTextView) dialogView.findViewById(R.id.properties_textView);
        selectLayout = (LinearLayout) dialogView.findViewById(R.id.select_layout);
        weaponInfoLayout = (LinearLayout) dialogView.findViewById(R.id.weapon_info_layout);
    }

    @Override
    public void setupViews() {
        // Order matters: the buckets must be filled before refreshChoices reads them, and the
        // choice adapter must exist first because refreshChoices does nothing while choiceAdapter
        // is null.
        loadWeapons();
        setUpCategorySpinner();
        setUpRangeSpinner();
        setUpChoiceSpinner();
        refreshChoices();
        // A new category or range selects a different bucket, so the choice labels are rebuilt and
        // refreshChoices then updates the details.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                refreshChoices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                refreshChoices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Picking a different weapon in the same bucket only changes the detail texts.
        choiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateDetails();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Switching between custom and select re-runs updateDetails, which toggles which controls
        // are enabled and dimmed.
        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateDetails();
            }
        });
        updateDetails();
    }

    @Override
    public void onAccept() {
        // Without a sheet nothing is added. For the select option the container is built from
        // getSelectedWeapon's result, which is null when no valid choice exists.
        if (sheet != null) {
            if (customRadio.isChecked()) {
                 sheet.weapons.addEmptyWeaponContainer();
            }
            else if (selectRadio.isChecked()) {
                sheet.weapons.addWeaponContainerFromItem(getSelectedWeapon(), controller);
            }
        }
    }

    /**
     * Returns a weapon only when the select option is checked and all views exist. Example:
     * Martial (1) with Ranged (1) gives row 3. The bucket's size must equal the choice adapter's
     * count, so a choice position from a different bucket is not used.
     */
    public Weapon2 getSelectedWeapon() {
        Weapon2 weapon = null;
        if (categorySpinner != null && rangeSpinner != null && choiceSpinner != null && weaponsByCategory != null && selectRadio != null && selectRadio.isChecked()) {
            int row = 2 * categorySpinner.getSelectedItemPosition() + rangeSpinner.getSelectedItemPosition();
            List<Weapon2> choices = weaponsByCategory.get(row);
            if (choices.size() == choiceSpinner.getAdapter().getCount()) {
                int pos = choiceSpinner.getSelectedItemPosition();
                if (pos >= 0 && pos < choices.size()) {
                    weapon = choices.get(pos);
                }
            }
        }
        return weapon;
    }

    /**
     * Entry order matters: position p is used as category p in the row formula, matching
     * Weapon2.category values 0–3.
     */
    public void setUpCategorySpinner() {
        if (categorySpinner != null) {
            List<String> cats = new ArrayList<String>();
            cats.add("Simple");
            cats.add("Martial");
            cats.add("Advanced");
            cats.add("Unarmed");
            PopupSpinnerAdapter adapter =
                    new PopupSpinnerAdapter(getContext(),
                            R.layout.spinner_custom_item, cats);
            categorySpinner.setAdapter(adapter);
        }
    }

    /**
     * Position 0 is melee and 1 is ranged, matching rangeType == 1 in loadWeapons.
     */
    public void setUpRangeSpinner() {
        if (rangeSpinner != null) {
            List<String> ranges = new ArrayList<String>();
            ranges.add("Melee");
            ranges.add("Ranged");
            PopupSpinnerAdapter adapter =
                    new PopupSpinnerAdapter(getContext(),
                            R.layout.spinner_custom_item, ranges);
            rangeSpinner.setAdapter(adapter);
        }
    }

    public void setUpChoiceSpinner() {
        if (choiceSpinner != null) {
            choiceLabels = new ArrayList<String>();
            choiceAdapter =
                    new PopupSpinnerAdapter(getContext(),
                            R.layout.spinner_custom_item, choiceLabels);
            choiceSpinner.setAdapter(choiceAdapter);
        }
    }

    /**
     * Refreshes weapons and sheet from the controller when one is set, then rebuilds all eight
     * buckets. If there is no sheet the buckets stay empty, so the choice spinner lists nothing.
     */
    public void loadWeapons() {
        if (controller != null) {
            weapons = controller.getWeapons();
            sheet = controller.getCurrentSheet();
        }
        this.weaponsByCategory = new ArrayList<>();
        for (int i = 0; i < 8; ++ i) {
            weaponsByCategory.add(new ArrayList<Weapon2>());
        }
        if (sheet != null) {
            for (Weapon2 w : weapons) {
                // Weapons whose category is outside 0–3 are skipped.
                if (w.category >= 0 && w.category < 4) {
                    int index = w.category * 2;
                    // A racial weapon of the sheet's own ancestry moves one category
                    // down. Category 0 is never moved. Example: a ranged martial weapon (category
                    // 1, rangeType 1) goes to 1*2 - 2 + 1 = row 1, the ranged simple bucket.
                    if (w.category > 0 && !w.racial.isEmpty()) {
                        if (sheet.hasAncestryName(w.racial)) {
                            index -= 2;
                        }
                    }
                    // Only rangeType 1 counts as ranged; any other value lands in the melee row.
                    if (w.rangeType == 1) {
                        index++;
                    }
                    weaponsByCategory.get(index).add(w);
                }
            }
            // Each bucket is sorted by Weapon2.NameComparator, and refreshChoices builds labels in
            // this same order so spinner positions line up with list positions.
            for (List<Weapon2> list : weaponsByCategory) {
                Collections.sort(list, new Weapon2.NameComparator());
            }
        }
    }

    public void refreshChoices() {
        if (categorySpinner != null && rangeSpinner != null && choiceSpinner != null && choiceAdapter != null) {
            // Same row formula as getSelectedWeapon; e.g. Unarmed (3) with Melee (0) gives row 6.
            int row = 2 * categorySpinner.getSelectedItemPosition() + rangeSpinner.getSelectedItemPosition();
            choiceLabels.clear();

            for (Weapon2 w : weaponsByCategory.get(row)) {
                choiceLabels.add(w.getSortName());
            }
            choiceAdapter.notifyDataSetChanged();
            updateDetails();
        }
    }

    /**
     * Reads the check state and the selection anew on each call, so any listener can call it.
     */
    public void updateDetails() {
        final boolean isCustomWeapon = typeRadioGroup.getCheckedRadioButtonId() == customRadio.getId();
        final Weapon2 selected = getSelectedWeapon();
        // These blank strings of spaces stay in place for a custom weapon or when nothing is
        // selected.
        String damage = "             ";
        String range = "             ";
        String props = "             ";
        if (!isCustomWeapon && selected != null) {
            damage = selected.dieText();
            // A weapon named fist, in any letter case, takes its die from the sheet instead of
            // dieText: an unarmed die of 4 gives 1d4.
            if (selected.name.equalsIgnoreCase("fist") && sheet != null) {
                damage = "1d" + Integer.toString(sheet.getUnarmedDamageDie());
            }
            // Only types 1–3 get a name; e.g. damageType 3 appends " slashing" to the die text.
            if (selected.damageType >= 1 && selected.damageType < damageTypes.length + 1) {
                damage = damage + " " + damageTypes[selected.damageType - 1];
            }
            range = selected.rangeText();
            props = selected.getProperties();
        }
        damageText.setText(damage);
        rangeText.setText(range);
        propertiesText.setText(props);
        // The info block is dimmed only when the select option has no weapon, while the selection
        // block is dimmed for a custom weapon. The choice spinner is also disabled whenever its
        // bucket yields no weapon.
        weaponInfoLayout.setAlpha(selected == null && !isCustomWeapon ? 0.5f : 1f);
        selectLayout.setAlpha(!isCustomWeapon ? 1f : 0.5f);
        choiceSpinner.setEnabled(selected != null && !isCustomWeapon);
        rangeSpinner.setEnabled(!isCustomWeapon);
        categorySpinner.setEnabled(!isCustomWeapon);
    }


}
