/*
 * Fills a SelectionDialog with Feat2 entries for one Action.FeatList. The entries are the list's
 * own feats plus what the controller returns for the list's label and for each of its options
 * kinds, merged without duplicates and sorted by sort name. onBeforeBuild rebuilds the entries,
 * the limits and the initial selections each time, and leaves the list empty until setParams has
 * run. onAccept sends the chosen and replacement values back to the controller together with
 * params.
 */
package com.calletor.second_character_sheet;

import com.calletor.second_character_sheet.model.Action;
import com.calletor.second_character_sheet.model.Feat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterableListFragment extends  SelectionDialog {

    List<Feat2> entries;
    Action.FeatList params;

    /**
     * A null or empty filter list accepts every item; otherwise an item passes only when its name
     * equals one filter, ignoring case.
     */
    private boolean matchesFilter(Feat2 item, List<String> filters) {
        if (filters == null || filters.size() == 0) {
            return true;
        }

        for (String filter : filters) {
            if (filter.equalsIgnoreCase(item.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when entries or source is null. An equal item already in the list is replaced in
     * place, so each entry appears once. The whole list is re-sorted by sort name, ignoring case,
     * after every call.
     */
    private void addItems(List<Feat2> source, List<String> filters) {
        if (entries == null || source == null) {
            return;
        }
        for (Feat2 item : source) {
            if (matchesFilter(item, filters)) {
                if (entries.contains(item)) {
                    entries.set(entries.indexOf(item), item);
                } else {
                    entries.add(item);
                }
            }
        }
        Collections.sort(entries, new Comparator<Feat2>() {
            @Override
            public int compare(Feat2 o1, Feat2 o2) {
                return o1.getSortName().compareToIgnoreCase(o2.getSortName());
            }
        });
    }

    @Override
    public void onAccept() {
        if (controller == null || params == null) {
            return;
        }
        List<String> selectedOptions = getSelectedValues();
        List<String> replaceOptions = getReplacementValues();
        controller.applyCustomMenuSelection(params, selectedOptions, replaceOptions);
    }


    @Override
    public int getItemCount() {
        return (entries != null) ? entries.size() : 0;
    }

    @Override
    public String getDetailText(int position) {
        // An out-of-range position gives an empty string rather than an exception.
        if (entries == null || position < 0 || position >= entries.size()) {
            return "";
        }
        return entries.get(position).infoText;
    }

    @Override
    public String getItemText(int position) {
        if (entries == null || position < 0 || position >= entries.size()) {
            return "";
        }
        return entries.get(position).name;
    }

    /**
     * When params.enabled is set, the selection limit, the replace limit and the name filters come
     * from the controller, keyed by minLevel and maxLevel. Otherwise minLevel and maxLevel are the
     * limits themselves and the filter list stays empty, so every fetched entry is added.
     * params.feats go in unfiltered, and the sort in addItems may reorder them.
     */
    @Override
    public void onBeforeBuild() {
        entries = new ArrayList<Feat2>();
        if (params == null) {
            return;
        }
        List<String> optionFilters = new ArrayList<String>();
        description = params.description;
        readOnly = params.required;
        radioMode = params.hidden;

        if (params.enabled == true) {
            maxSelections = controller.getSelectionCount(params.minLevel);
            replaceCount = controller.getReplaceCount(params.maxLevel);
            optionFilters = controller.getOptions();
        } else {
            maxSelections = params.minLevel;
            replaceCount = params.maxLevel;
        }

        // Cleared so that selections from an earlier build do not carry over; it is then refilled
        // from the current sheet for each kind that is fetched.
        initialSelections.clear();
        entries.addAll(params.feats);
        if (controller == null) {
            return;
        }
        addItems(controller.getMenuEntriesByKind(params.label), optionFilters);
        initialSelections.addAll(controller.getCurrentSheet().getMenuEntries(params.label));
        if (params.options == null) {
            return;
        }
        for (String type : params.options) {
            addItems(controller.getMenuEntriesByKind(type), optionFilters);
            initialSelections.addAll(controller.getCurrentSheet().getMenuEntries(type));
        }
    }

    @Override
    public boolean isItemSelectable(int position) {
        if (controller == null) {
            return false;
        }
        // Unlike the text getters, there is no range check here, so position must index entries.
        return entries.get(position).isEligible(controller.getFlow());
    }

    public void setParams(Action.FeatList params) {
        this.params = params;
    }
}
