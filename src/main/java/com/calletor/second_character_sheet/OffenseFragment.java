/*
 * Builds the offense page: three buttons bound to the sheet's special resources and a scrolling
 * list with one view per weapon on the sheet. enableCapture refreshes both parts and runs from
 * onCreateView when a sheet is already set. Each weapon view gets click and long-click handlers
 * that open editor dialogs, cycle the attack mode or confirm removal, and any change that alters
 * the list rebuilds the whole list from sheet.weapons. The scroll view's height is set from the
 * screen size in updateScale and from the page scroll in onPageChanged.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class OffenseFragment extends ScaledPageFragment {
    TitledButton[] offenseButtons = new TitledButton[3];
    LinearLayout weaponLayout;
    StyledButton newWeaponButton;
    ScrollView scrollView;

    public OffenseFragment() {
        pageIndex = 4;
    }

    @Override
    public void onPageChanged(int scroll) {
        if(scrollView != null){
            // The 195 units held back for the content above the list are scaled and rounded like
            // the layout, then turned into pixels. With fitScale 1 and density 2 this is 390, so a
            // scroll value of 1000 gives the list a height of 610.
            float screenDiff = Math.round(fitScale * 195.0F) * density / fitScale;

            int adjustedHeight = Math.round(scroll - screenDiff);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    scrollView.getLayoutParams();
            params.height = adjustedHeight;
            scrollView.setLayoutParams(params);
        }
    }

    @Override
    public void enableCapture() {
        super.enableCapture();
        updateOffenseButtons();
        rebuildWeaponList();
    }

    public void clearWeaponList(){
        if(weaponLayout != null){
            weaponLayout.removeAllViews();
        }
    }
    public void rebuildWeaponList(){
        if(sheet != null && weaponLayout != null){
            // Every weapon view is removed and recreated, so no view outlives a change to the
            // weapon list.
            clearWeaponList();
            // One params object is shared by all weapon views, each taking a 12 dp bottom margin,
            // converted to pixels through density.
            LinearLayout.LayoutParams weaponParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            weaponParams.weight = 1f;
            weaponParams.gravity = Gravity.CENTER_HORIZONTAL;
            weaponParams.setMargins(0,0,0,Math.round(12 * density));

            // Each listener captures its own weapon container, so the handlers act on the weapon
            // shown in that view.
            for(final Character.WeaponProficiencies.WeaponContainer weapon :
                    sheet.weapons.weaponContainers){
                WeaponView weaponView = new WeaponView(getContext());
                weaponView.setWeaponContainer(weapon);
                weaponLayout.addView(weaponView);
                weaponView.setLayoutParams(weaponParams);
                weaponView.nameButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing name, range or type opens the weapon dialog on tab 0,
                        // attack on tab 1 and damage on tab 2.
                        showWeaponDialog(weapon,0);
                        return true;
                    }
                });
                weaponView.rangeButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showWeaponDialog(weapon,0);
                        return true;
                    }
                });
                weaponView.typeButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showWeaponDialog(weapon,0);
                        return true;
                    }
                });
                weaponView.attackButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showWeaponDialog(weapon,1);
                        return true;
                    }
                });
                weaponView.damageButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showWeaponDialog(weapon,2);
                        return true;
                    }
                });
                weaponView.attackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The attack mode is changed on the container, and the list is rebuilt so
                        // the view shows it.
                        weapon.advanceAttackMode();
                        rebuildWeaponList();
                    }
                });
                weaponView.extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRemoveWeapon(weapon);
                    }
                });
            }

        }
    }
    public void confirmRemoveWeapon(final Character.WeaponProficiencies.WeaponContainer weapon){
        if(weapon != null){
            MessageDialog dialog = new MessageDialog();
            dialog.title = "Remove Weapon";
            dialog.message = "Remove " + weapon.weapon.name + "?";
            dialog.positiveLabel = "Remove";
            // The weapon is removed and the list rebuilt in the dialog's okDismissListener, so
            // nothing changes until that listener runs.
            dialog.okDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(sheet != null){
                        sheet.weapons.weaponContainers.remove(weapon);
                        rebuildWeaponList();
                    }
                }
            };
            dialog.show(getFragmentManager(),"message_dialog");
        }
    }

    /**
     * The dialog gets the sheet and the container itself, so edits made there apply directly to
     * the sheet's weapon.
     */
    public void showWeaponDialog(Character.WeaponProficiencies.WeaponContainer weapon,int tab){
        WeaponDialogFragment dialog = new WeaponDialogFragment();
        dialog.sheet = sheet;
        dialog.weapon = weapon;
        dialog.selectedTab = tab;
        dialog.show(getFragmentManager(),"set_weapon_dialog");
    }
    public void showAddWeaponDialog(){
        AddWeaponDialog dialog = new AddWeaponDialog();
        if(character != null) {
            // The fragment's character is passed as the controller only when one exists; otherwise
            // the dialog opens without one.
            dialog.setController(character);
        }
        dialog.show(getFragmentManager(),"add_weapon_dialog");
    }

    /**
     * Maps the pressed button to resource index 201, 202 or 203; setting i to 3 ends the search. A
     * view that is none of the three buttons leaves the index at 0.
     */
    public void showResourceDialog(View v){
        int resourceIndex = 0;
        for(int i = 0; i < 3; i++){
            if(v == offenseButtons[i]){
                resourceIndex = i + 201;
                i = 3;
            }
        }
        ResourceEditorDialog dialog = new ResourceEditorDialog();
        dialog.setCharacter(sheet);
        dialog.resourceIndex = resourceIndex;
        dialog.show(getFragmentManager(),"set_resource_dialog");
    }

    public void showResourceValueDialog(View v){
        ResourceDialog dialog = new ResourceDialog();
        Character.Resources2.Resource resource = null;
        for(int i = 0; i < 3; i++){
            if (v == offenseButtons[i]) {
                // The three buttons map to sheet resources 201 to 203, as in showResourceDialog.
                resource = sheet.getSpecialResource(i + 1);
                i = 3;
            }
        }
        // Manual resources, and a removed one, open no value dialog.
        if(resource == null || resource.isManual()){
            return;
        }
        dialog.resource = resource;
        dialog.show(getFragmentManager(),"set_resource_value_dialog");
    }

    public void updateOffenseButtons(){
        if(sheet != null) {
            for (int i = 0; i < 3; i++) {
                if (offenseButtons[i] != null) {
                    // Button i shows special resource i + 1, the same mapping used by the click
                    // handlers.
                    Character.Resources2.Resource resource = sheet.getSpecialResource(i + 1);
                    offenseButtons[i].setTitledButtonWithResource(resource);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        pageView = (ViewGroup)inflater.inflate(
                R.layout.fragment_offense, container, false);
        scrollView = pageView.findViewById(R.id.scroll_view);
        weaponLayout = pageView.findViewById(R.id.weapon_layout);
        newWeaponButton = pageView.findViewById(R.id.new_weapon_button);
        for(int i = 0; i < 3; i++){
            // Button ids are looked up by name, offense1_button to offense3_button, so the layout
            // must define all three.
            int buttonId = getResources().getIdentifier(
                    "offense" + Integer.toString(i+1)+"_button",
                    "id",
                    getActivity().getPackageName());
            offenseButtons[i] = (TitledButton)pageView.findViewById(buttonId);
            // A tap edits the resource's value, and a long press opens the editor for the resource
            // itself.
            offenseButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResourceValueDialog(v);
                }
            });
            offenseButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showResourceDialog(v);
                    return true;
                }
            });
        }

        newWeaponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddWeaponDialog();
            }
        });
        // Without a sheet the buttons and list stay empty until enableCapture is called later.
        if(sheet != null){
            enableCapture();
        }
        updateScale();
        return framePage();
    }

    @Override
    public void updateScale() {
        super.updateScale();
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    scrollView.getLayoutParams();
            // Height is the screen height less a 195 unit buffer scaled by fitScale, converted
            // through density. With screenHeight 800, fitScale 1 and density 2 this gives (800 -
            // 195) * 2 = 1210.
            int buffer = Math.round(195 * fitScale);
            float size = screenHeight - buffer;
            params.height = Math.round(size * density/fitScale);
            scrollView.setLayoutParams(params);
        }catch(Throwable e){
        }
    }
}
