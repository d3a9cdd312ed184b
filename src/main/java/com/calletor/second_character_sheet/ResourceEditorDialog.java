/*
 * Lets the user browse, add, remove and edit the sheet's resources in one form. The spinner lists
 * names from sheet.resources, and picking one calls showResource, which copies that entry into the
 * fields and checkboxes and records it as currentResource. The checkboxes decide which fields are
 * visible through updateVisibility. Adding or removing a resource reloads the name list and
 * notifies the spinner adapter. isValid rejects an empty name or one that isNameTaken reports.
 */
package com.calletor.second_character_sheet;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.calletor.second_character_sheet.Character.Resources2.Resource;

import java.util.List;

/**
 * Edits one Resource of sheet.resources, picked in the spinner. Field values reach the entry
 * only in onAccept.
 */
public class ResourceEditorDialog extends BaseDialog {

    BaseDialog.PopupSpinnerAdapter spinnerAdapter;
    BasicSpinner resourceSpinner;
    ImageButton newResourceButton;
    ImageButton removeResourceButton;

    LabeledEditText displayNameField;
    LabeledEditText totalValueField;
    LabeledEditText maxValueField;
    LabeledEditText minValueField;
    LabeledEditText dieSizeField;
    BasicCheckBox showDiceBox;
    BasicCheckBox staticBox;
    BasicCheckBox showMinBox;
    BasicCheckBox countUpBox;
    BasicCheckBox showBonusesBox;
    StyledButton advancedBonusesButton;
    /**
     * Handed to the spinner adapter in setupViews and later refilled in place by loadResourceNames
     * before notifyDataSetChanged.
     */
    List<String> resourceNames;
    /**
     * The entry shown in the form, set by showResource; onAccept and onRemoveResourceClick do
     * nothing while it is null.
     */
    Character.Resources2.Resource currentResource;
    /**
     * The resource id that picks the first resource shown in setupViews; onAccept passes it to
     * linkResourceId with the accepted name.
     */
    int resourceIndex;

    /**
     * Attached to four of the checkboxes; countUpBox does not use it because updateVisibility does
     * not read that box.
     */
    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateVisibility();
        }
    };

    public ResourceEditorDialog() {
        layoutRes = R.layout.dialog_resource;
        closeResultCode = 525;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        resourceSpinner = (BasicSpinner)dialogView.findViewById(R.id.resource_spinner);
        newResourceButton = (ImageButton) dialogView.findViewById(R.id.new_resource_button);
        removeResourceButton = (ImageButton) dialogView.findViewById(R.id.remove_resource_button);

        displayNameField = (LabeledEditText)dialogView.findViewById(R.id.display_name_editText);
        totalValueField = (LabeledEditText) dialogView.findViewById(R.id.total_value_editText);
        maxValueField = (LabeledEditText) dialogView.findViewById(R.id.max_value_editText);
        minValueField = (LabeledEditText) dialogView.findViewById(R.id.min_value_editText);
        dieSizeField = (LabeledEditText) dialogView.findViewById(R.id.die_size_editText);

        showDiceBox = (BasicCheckBox) dialogView.findViewById(R.id.show_dice_checkbox);
        staticBox = (BasicCheckBox) dialogView.findViewById(R.id.static_checkbox);
        showMinBox = (BasicCheckBox) dialogView.findViewById(R.id.show_min_checkbox);
        countUpBox = (BasicCheckBox) dialogView.findViewById(R.id.count_up_checkbox);
        showBonusesBox = (BasicCheckBox) dialogView.findViewById(R.id.show_bonuses_checkbox);
        advancedBonusesButton = (StyledButton) dialogView.findViewById(R.id.advanced_bonuses_button);
    }

    @Override
    public void setupViews() {
        // Names must be loaded before the adapter is built from resourceNames. The name field and
        // the display-name field both capitalize each word.
        loadResourceNames();
        editText.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        displayNameField.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        spinnerAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(),
                R.layout.spinner_custom_item, resourceNames);

        resourceSpinner.setAdapter(spinnerAdapter);
        resourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (sheet == null) {
                    return;
                }
                String name = (String) resourceSpinner.getSelectedItem();
                if (name == null) {
                    return;
                }
                Resource entry = sheet.resources.findByName(name);
                if (entry == null) {
                    return;
                }
                showResource(entry);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Preselects the resource whose id is resourceIndex; if findById finds none, the spinner
        // keeps its position.
        if (sheet != null) {
            Resource resource = sheet.resources.findById(resourceIndex);
            if (resource != null) {
                selectResource(resource.name);
            }
        }
        // Runs once for the initial checkbox states before the listeners are attached; after that,
        // each check change runs it again.
        updateVisibility();
        showDiceBox.setOnCheckedChangeListener(checkedListener);
        staticBox.setOnCheckedChangeListener(checkedListener);
        showMinBox.setOnCheckedChangeListener(checkedListener);
        showBonusesBox.setOnCheckedChangeListener(checkedListener);
        advancedBonusesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvancedBonusesClick();
            }
        });
        newResourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewResourceClick();
            }
        });
        removeResourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveResourceClick();
            }
        });
    }

    @Override
    public void onAccept() {
        if (currentResource == null || sheet == null) {
            return;
        }

        // typeCode bits: 1 show dice, 2 count up, 4 static, 0x20 show bonuses
        currentResource.name = editText.getText();
        // The name and display name are copied as they are; totalValueField is never read back.
        currentResource.displayName = displayNameField.getText();
        currentResource.maxValue = parseIntOrZero(maxValueField.getText());
        // A hidden minimum or die size is stored as 0, which showResource in turn shows as an
        // empty field with its box unchecked.
        currentResource.minValue = (showMinBox.isChecked() == true) ? parseIntOrZero(minValueField.getText()) : 0;
        // Each bit is set or cleared on its own, so other typeCode bits survive: 0x25 with dice
        // off, static on, count up off and bonuses on becomes 0x24.
        if (showDiceBox.isChecked() == true) {
            currentResource.typeCode = currentResource.typeCode | 1;
        } else {
            currentResource.typeCode = currentResource.typeCode & ~1;
        }
        currentResource.secondaryValue = (showDiceBox.isChecked() == true) ? parseIntOrZero(dieSizeField.getText()) : 0;
        if (staticBox.isChecked() == true) {
            currentResource.typeCode = currentResource.typeCode | 4;
        } else {
            currentResource.typeCode = currentResource.typeCode & (~(4));
        }
        if (countUpBox.isChecked() == true) {
            currentResource.typeCode = currentResource.typeCode | 2;
        } else {
            currentResource.typeCode = currentResource.typeCode & ~2;
        }
        if (showBonusesBox.isChecked() == true) {
            currentResource.typeCode = currentResource.typeCode | 0x20;
        } else {
            currentResource.typeCode = currentResource.typeCode & ~0x20;
        }
        sheet.resources.linkResourceId(currentResource.name, resourceIndex);
    }

    @Override
    public boolean isValid() {
        // Only the first failing check puts an error on the name field.
        if (editText.getText().isEmpty() == true) {
            editText.editText.setError("Name is required");
            return false;
        }
        if (sheet != null && sheet.resources.isNameTaken(editText.getText(), currentResource) == true) {
            editText.editText.setError("A resource with that name already exists");
            return false;
        }
        return true;
    }

    public void onAdvancedBonusesClick() {
    }

    /**
     * Without a sheet the list is left as it is, possibly null. Once the list exists it is
     * refilled rather than replaced, so the object given to the adapter stays the same.
     */
    public void loadResourceNames() {
        if (sheet == null) {
            return;
        }
        List<String> updatedNames = sheet.resources.getResourceNames();
        if (resourceNames == null) {
            resourceNames = updatedNames;
        } else {
            resourceNames.clear();
            resourceNames.addAll(updatedNames);
        }
    }

    public void onNewResourceClick() {
        if (sheet == null) {
            return;
        }
        // refreshResources must come first: selectResource looks the new name up in resourceNames
        // and falls back to position 0 when it is not there.
        Resource newResource = sheet.resources.addNewResource();
        refreshResources();
        selectResource(newResource.name);
    }

    public void onRemoveResourceClick() {
        // Default resources stay; the first remaining name is shown in place of the removed one.
        if (sheet == null || currentResource == null || currentResource.defaultResource == true) {
            return;
        }
        sheet.resources.resources.remove(currentResource);
        refreshResources();
        selectResource(resourceNames.get(0));
        showResource(sheet.resources.findByName(resourceNames.get(0)));
    }

    /**
     * Stops at the first exact match by setting i to the size; a name that does not match selects
     * position 0. The selection is set without animation.
     */
    public void selectResource(String name) {
        if (resourceSpinner == null || name == null || resourceNames == null || resourceNames.isEmpty() == true) {
            return;
        }
        int selectedIndex = 0;
        for (int i = 0; i < resourceNames.size(); i++) {
            if (resourceNames.get(i).equals(name)) {
                selectedIndex = i;
                i = resourceNames.size();
            }
        }
        resourceSpinner.setSelection(selectedIndex, false);
    }

    public void showResource(Resource currentResource) {
        // Assigned before the null check, so passing null clears the current resource and leaves
        // the fields unchanged.
        this.currentResource = currentResource;
        int total;
        if (currentResource == null) {
            return;
        }
        editText.setEditTextString(currentResource.name);
        displayNameField.setEditTextString(currentResource.displayName);
        total = currentResource.computeMax();
        totalValueField.setEditTextString(Integer.toString(total));
        maxValueField.setEditTextString(Integer.toString(currentResource.maxValue));
        // A minimum of 0 is shown as an empty field with its box unchecked; the die size is shown
        // only when hasDice is true and secondaryValue is positive.
        minValueField.setEditTextString((currentResource.minValue != 0) ? Integer.toString(currentResource.minValue) : "");
        showMinBox.setChecked(currentResource.minValue != 0);
        boolean hasDice = currentResource.hasDice();
        dieSizeField.setEditTextString((hasDice && (currentResource.secondaryValue > 0)) ? Integer.toString(currentResource.secondaryValue) : "");
        showDiceBox.setChecked(hasDice);
        staticBox.setChecked(currentResource.isManual());
        countUpBox.setChecked(currentResource.isDerived());
        showBonusesBox.setChecked(currentResource.usesLevel());

        // Default resources get a disabled, nearly transparent remove button, matching the guard
        // in onRemoveResourceClick.
        removeResourceButton.setEnabled(currentResource.defaultResource == false);
        removeResourceButton.setAlpha((currentResource.defaultResource == false) ? 1.0f : 0.1f);
    }

    public void updateVisibility() {
        dieSizeField.setVisibility((showDiceBox.isChecked() == true) ? View.VISIBLE : View.GONE);
        // Checking static disables the min and count-up boxes without unchecking them, so onAccept
        // still reads their checked state.
        showMinBox.setEnabled(staticBox.isChecked() == false);
        countUpBox.setEnabled(staticBox.isChecked() == false);
        minValueField.setVisibility((showMinBox.isChecked() == true) ? View.VISIBLE : View.GONE);
        advancedBonusesButton.setVisibility((showBonusesBox.isChecked() == true) ? View.VISIBLE : View.GONE);
        totalValueField.setVisibility((showBonusesBox.isChecked() == true) ? View.VISIBLE : View.GONE);
    }

    public void refreshResources() {
        loadResourceNames();
        // The names are reloaded before notifying, so the adapter redraws from the new list.
        spinnerAdapter.notifyDataSetChanged();
    }

}
