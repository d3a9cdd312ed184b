/*
 * Shows a dropdown of leveled items as one step of a dialog sequence, with the selected item's
 * info text in a scrollable view below it. setOptions must run before setupViews, because
 * setupViews hands the current optionNames list to the spinner adapter and looks up the
 * preselected name in options. After that, each spinner change refreshes the description.
 * Accepting or cancelling passes the selected item's name, or on accept with applyImmediately off
 * the whole item, to the controller.
 */
package com.calletor.second_character_sheet;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;

import com.calletor.second_character_sheet.model.LeveledItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropdownSelectionDialog extends StepDialog {
    /**
     * Kept sorted by setOptions, so position i here matches name i in optionNames and row i in the
     * spinner.
     */
    List<LeveledItem> options;
    FrontTextView descriptionTextView;
    BasicSpinner choiceSpinner;
    List<String> optionNames =  new ArrayList<String>();
    PopupSpinnerAdapter choiceAdapter;
    /**
     * Row shown first, 0 unless a preselected name matches an item.
     */
    int selectedIndex = 0;
    String preselectedName = "";
    /**
     * True sends the name to the controller and advances the step on accept; false hands the whole
     * item to applyEntry instead.
     */
    boolean applyImmediately = true;

    public DropdownSelectionDialog() {
        layoutRes = R.layout.dialog_creation_dropdown_selection;
    }

    private LeveledItem selectedOption(){
        return options.get(choiceSpinner.getSelectedItemPosition());
    }

    @Override
    public void bindViews() {
        titleView = dialogView.findViewById(R.id.dialog_title_textView);
        descriptionTextView = dialogView.findViewById(R.id.info_textView);
        choiceSpinner = dialogView.findViewById(R.id.choice_spinner);
    }

    @Override
    public void setupViews() {
        descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
        setDialogTitle(title);
        choiceAdapter = new PopupSpinnerAdapter(getActivity(),
                R.layout.spinner_custom_item,
                optionNames);
        choiceSpinner.setAdapter(choiceAdapter);
        choiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Descriptions are shown only while names and items line up one to one, so a
                // position is never read from a list of a different length.
                if(optionNames != null && options != null
                        && optionNames.size() == options.size()){
                    showDescription(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Finds the first item whose name equals preselectedName, ignoring case, and selects it;
        // setting i to the size ends the loop. With no match the first row stays selected.
        if(preselectedName != null && !preselectedName.isEmpty()){
            for(int i = 0; i < options.size(); i++){
                LeveledItem item = options.get(i);
                if(item.name.equalsIgnoreCase(preselectedName)){
                    selectedIndex = i;
                    choiceSpinner.setSelection(selectedIndex);
                    i = options.size();
                }
            }
        }
        // Fills the description for the starting row right away.
        showDescription(selectedIndex);
    }

    public void setOptions(List<LeveledItem> options){
        if(options != null){
            this.options = options;
            // Collections.sort orders the caller's list in place, using the items' own ordering,
            // before the names are copied in that order.
            Collections.sort(this.options);
            // A new list is built, so a call after setupViews does not reach the adapter, which
            // keeps the earlier list object.
            optionNames = new ArrayList<String>();
            for(LeveledItem item : options){
                optionNames.add(item.getSortName());
            }
        }
    }

    public void setPreselectedName(String name){
        preselectedName = name;
    }

    @Override
    public void onCancel() {
        // A cancel still records the currently selected name with the controller before the base
        // class handles the cancel.
        String name = selectedOption().getName();
        if(name != null){
            if(controller != null){
                controller.setCreationChoice(name);
            }
        }
        super.onCancel();
    }

    @Override
    public void onAccept() {
        LeveledItem option = selectedOption();
        String name = option.getName();
        if(name != null) {
            if(controller != null){
                if(applyImmediately) {
                    controller.setCreationChoice(name);
                    controller.advanceStep();
                }else{
                    controller.applyEntry(option);
                }
            }
        }
    }

    public void setApplyImmediately(boolean applyImmediately) {
        this.applyImmediately = applyImmediately;
    }

    /**
     * Positions outside the item list are ignored; scrollTo(0,0) starts each new text from its top
     * instead of keeping the previous scroll offset.
     */
    public void showDescription(int pos){
        if(descriptionTextView != null && options != null
                && pos >= 0 && pos < options.size()){
            LeveledItem item = options.get(pos);
            String description = item.getInfoText();
            descriptionTextView.setText(description);
            descriptionTextView.scrollTo(0,0);
        }
    }

}
