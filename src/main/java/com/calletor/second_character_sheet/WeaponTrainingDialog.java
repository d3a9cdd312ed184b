/*
 * Groups the controller's weapons into eight lists by category and melee or ranged, lets the two
 * upper spinners pick a list and the third pick a weapon from it, and shows that weapon's damage,
 * range and properties. onCreateDialog inflates layoutRes, then bindViews finds the views and
 * setupViews loads the groups, fills the spinners and wires their listeners. A change of category
 * or range refills the shared choice-name list in place, and a change of choice only redraws the
 * info fields. Presets and the note take effect only if they are set before the dialog is created.
 * Done hands selectedWeapon's result, which may be null, and the note to the controller.
 */
package com.calletor.second_character_sheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers weapons grouped by category and range type; the chosen one is passed to
 * controller.grantWeaponTraining together with the note when Done is pressed.
 */
public class WeaponTrainingDialog extends SelectionDialog{
    /**
     * Eight groups: four categories times two range types.
     */
    List<List<Weapon2>> weaponGroups = new ArrayList<List<Weapon2>>(8);
    RadioGroup typeRadioGroup;
    BasicSpinner categorySpinner;
    BasicSpinner rangeSpinner;
    BasicSpinner choiceSpinner;
    /**
     * Names shown in choiceSpinner, in the same order as the selected group, so a choice position
     * indexes straight into that group.
     */
    List<String> choiceNames;
    PopupSpinnerAdapter choiceAdapter;
    /**
     * Labels that updateWeaponInfo appends to the die text.
     */
    String[] damageTypes = {"bludgeoning", "piercing", "slashing"};
    FrontTextView damageTextView;
    FrontTextView rangeTextView;
    FrontTextView propertiesTextView;
    LinearLayout weaponInfoLayout;

    /**
     * Replaced by the controller's list in loadWeapons; with no controller it stays empty, and
     * every group ends up empty.
     */
    List<Weapon2> weapons = new ArrayList<Weapon2>();
    /**
     * -1 means no fixed range; 0 or 1 preselects that range and locks its spinner.
     */
    int rangeIndex = -1;
    /**
     * -1 means no fixed category; 0 to 3 preselects that category and locks its spinner.
     */
    int categoryIndex = -1;
    /**
     * Passed unchanged to grantWeaponTraining; setNote ignores null, so this is never null.
     */
    String note = "";

    /**
     * Views do not exist yet; layoutRes is inflated later in onCreateDialog.
     */
    public WeaponTrainingDialog() {
        layoutRes = R.layout.dialog_add_weapon;
        closeResultCode = 516;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        typeRadioGroup = dialogView.findViewById(R.id.add_weapon_radioGroup);
        categorySpinner = dialogView.findViewById(R.id.weapon_category_spinner);
        rangeSpinner = dialogView.findViewById(R.id.weapon_range_spinner);
        choiceSpinner = dialogView.findViewById(R.id.weapon_choice_spinner);
        damageTextView = dialogView.findViewById(R.id.damage_textView);
        rangeTextView = dialogView.findViewById(R.id.range_textView);
        propertiesTextView = dialogView.findViewById(R.id.properties_textView);
        weaponInfoLayout = dialogView.findViewById(R.id.weapon_info_layout);
    }

    @Override
    public void setupViews() {
        // The order matters: groups must be loaded before choices are listed, and refreshChoices
        // does nothing until populateChoiceSpinner has created choiceAdapter.
        typeRadioGroup.setVisibility(View.GONE);
        loadWeapons();
        populateCategorySpinner();
        populateRangeSpinner();
        populateChoiceSpinner();
        refreshChoices();
        // Either upper spinner rebuilds the choice list, which in turn redraws the weapon info.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                refreshChoices();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                refreshChoices();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only the info panel depends on the choice, so the group is not rebuilt here.
        choiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                updateWeaponInfo();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Makes the info fields match the first choice before any listener has fired.
        updateWeaponInfo();
    }

    /**
     * Returns null when the views or groups are not ready or no valid choice is selected.
     */
    public Weapon2 selectedWeapon(){
        if(categorySpinner != null && rangeSpinner != null && choiceSpinner != null && weaponGroups != null){
            // Same index as in loadWeapons, e.g. Advanced (2) and Ranged (1) give group 5.
            int selectedIndex = categorySpinner.getSelectedItemPosition() * 2
                    + rangeSpinner.getSelectedItemPosition();
            List<Weapon2> group = weaponGroups.get(selectedIndex);
            // If the choice list does not match this group's size, it still holds another group's
            // names, so its position cannot be used here.
            if(group.size() == choiceSpinner.getAdapter().getCount()){
                int listIndex = choiceSpinner.getSelectedItemPosition();
                // Guards the -1 position a spinner reports when nothing is selected, e.g. an empty
                // group, where size and count are both 0.
                if(listIndex >= 0 && listIndex < group.size()){
                    return group.get(listIndex);
                }
            }
        }
        return null;
    }

    /**
     * Takes the weapon list and sheet from the controller when one is set; otherwise uses the
     * current weapons list, which starts empty.
     */
    public void loadWeapons(){
        if(controller != null){
            weapons = controller.getWeapons();
            sheet = controller.getCurrentSheet();
        }
        // The groups are rebuilt from scratch each time, so repeated calls never add a weapon
        // twice.
        weaponGroups = new ArrayList<List<Weapon2>>();
        for(int i = 0; i < 8; i++){
            weaponGroups.add(new ArrayList<Weapon2>());
        }
        // Groups are indexed by category * 2 + range type (melee or ranged)
        for(Weapon2 w : weapons){
            int column = w.category;
            // Weapons with a category outside 0 to 3 are left out of every group.
            if(column >= 0 && column < 4){
                // For example, category 1 with rangeType 1 lands in group 3.
                int group = column *2;
                // Any range type other than 1 is filed as melee.
                if(w.rangeType == 1){
                    group += 1;
                }
                weaponGroups.get(group).add(w);
            }
        }
        for(List<Weapon2> g : weaponGroups){
            // Sorted so each group's order matches the choice names that refreshChoices builds
            // from it.
            Collections.sort(g,new Weapon2.NameComparator());
        }
    }

    /**
     * The names are in the order 0 to 3 of Weapon2.category as loadWeapons groups it, so a spinner
     * position is a category index.
     */
    public void populateCategorySpinner(){
        if(categorySpinner != null){
            List<String> categoryNames = new ArrayList<String>();
            categoryNames.add("Simple");
            categoryNames.add("Martial");
            categoryNames.add("Advanced");
            categoryNames.add("Unarmed");
            PopupSpinnerAdapter catAdapt = new PopupSpinnerAdapter(
                    getContext(),
                    R.layout.spinner_custom_item,
                    categoryNames);
            categorySpinner.setAdapter(catAdapt);
            // categoryIndex must be set before setupViews for the preset and lock to take effect.
            if(categoryIndex >= 0 && categoryIndex < 4){
                categorySpinner.setSelection(categoryIndex);
                categorySpinner.setEnabled(false);
            }
        }
    }
    /**
     * Position 0 is melee and 1 is ranged, the same split loadWeapons makes on rangeType.
     */
    public void populateRangeSpinner(){
        if(rangeSpinner != null){
            List<String> rangeNames = new ArrayList<String>();
            rangeNames.add("Melee");
            rangeNames.add("Ranged");
            PopupSpinnerAdapter rangeAdapt = new PopupSpinnerAdapter(
                    getContext(),
                    R.layout.spinner_custom_item,
                    rangeNames);
            rangeSpinner.setAdapter(rangeAdapt);
            if(rangeIndex >= 0 && rangeIndex < 2){
                rangeSpinner.setSelection(rangeIndex);
                rangeSpinner.setEnabled(false);
            }
        }
    }
    /**
     * Starts empty, and refreshChoices fills it; making a new list and adapter here drops any
     * names shown before.
     */
    public void populateChoiceSpinner(){
        if(choiceSpinner != null){
            choiceNames = new ArrayList<String>();
            choiceAdapter = new PopupSpinnerAdapter(
                    getContext(),
                    R.layout.spinner_custom_item,
                    choiceNames);
            choiceSpinner.setAdapter(choiceAdapter);
        }
    }

    /**
     * Values outside 0 to 3 leave the category free to choose.
     */
    public void setCategoryIndex(int index){
        categoryIndex = index;
    }

    /**
     * Values other than 0 or 1 leave the range free to choose.
     */
    public void setRangeIndex(int index){
        rangeIndex = index;
    }

    /**
     * Null is ignored, keeping the previous note, which is empty by default.
     */
    public void setNote(String note){
        if(note != null){
            this.note = note;
        }
    }

    /**
     * Reads the selection through selectedWeapon, so all three fields are blanked while the choice
     * list is stale or empty.
     */
    public void updateWeaponInfo(){
        Weapon2 weapon = selectedWeapon();
        if(weapon != null){
            String dmg = weapon.dieText();
            int typeIndex = weapon.damageType;
            // damageType is 1-based: 2 shows "piercing". Zero or out-of-range values show only the
            // die text.
            if(typeIndex >= 1 && typeIndex < damageTypes.length + 1){
                dmg += " " + damageTypes[weapon.damageType - 1];
            }
            damageTextView.setText(dmg);
            rangeTextView.setText(weapon.rangeText());
            propertiesTextView.setText(weapon.getProperties());
        }else{
            damageTextView.setText("");
            rangeTextView.setText("");
            propertiesTextView.setText("");
        }
    }

    /**
     * Uses the same category * 2 + range index as selectedWeapon; after notifyDataSetChanged the
     * adapter count equals the group size, which is what lets selectedWeapon trust the choice
     * position.
     */
    public void refreshChoices(){
        if(categorySpinner != null && rangeSpinner != null
                && choiceSpinner != null && choiceAdapter != null){
            int selectedIndex = categorySpinner.getSelectedItemPosition() * 2
                    + rangeSpinner.getSelectedItemPosition();
            // The adapter was built on this list, so it is refilled in place rather than replaced.
            choiceNames.clear();
            for(Weapon2 w : weaponGroups.get(selectedIndex)){
                choiceNames.add(w.getSortName());
            }
            choiceAdapter.notifyDataSetChanged();
            updateWeaponInfo();
        }
    }
    @Override
    public void onAccept() {
        if(controller != null) {
            controller.grantWeaponTraining(selectedWeapon(), note);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAccept();
            }
        });
        // Inflated before setView so dialogView exists when it is attached.
        inflateContent(layoutRes);
        builder.setView(dialogView);
        // bindViews and setupViews run only after inflation, so every findViewById searches the
        // inflated layout.
        bindViews();
        setupViews();
        return builder.create();
    }


}
