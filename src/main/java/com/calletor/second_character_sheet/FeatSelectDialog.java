/*
 * Presents a filterable list of feats to choose exactly one, for a mode set before display.
 * setupViews builds the candidate list from the controller for that mode, then narrows it with the
 * group, search, trait and visibility filters. The result is held in the feats field. refreshList
 * copies the entries that pass the checkbox and spinner filters into filteredFeats, which
 * FeatAdapter displays. A tap stores selectedFeat and shows its description. Accepting passes the
 * selected name to the controller, and cancelling records it in the creation state; both give an
 * empty list when the selection is invalid.
 */
package com.calletor.second_character_sheet;

import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calletor.second_character_sheet.model.Feat;
import com.calletor.second_character_sheet.model.NamedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FeatSelectDialog extends StepDialog {
    /**
     * Built in setupViews, and only when a controller is present and the mode is positive.
     */
    RecyclerView.LayoutManager layoutManager;
    FeatAdapter adapter;
    String headerTitle = "";
    BasicCheckBox requirementsCheckBox;
    BasicSpinner categorySpinner;
    BasicSpinner levelSpinner;
    RecyclerView featRecyclerView;
    FrontTextView entryInfoText;

    /**
     * Working candidate list. The filter methods replace it with new lists, so a reference taken
     * before filtering becomes stale.
     */
    List<Feat> feats;
    List<String> categoryOptions = new ArrayList<>();
    List<String> levelOptions = new ArrayList<>();
    /**
     * Compared case-insensitively against feat names, not traits, in filterByTraits.
     */
    List<String> traitFilters = new ArrayList<>();
    /**
     * Same list object the adapter holds. It is only cleared and refilled, never reassigned, so
     * the adapter always sees the current rows.
     */
    List<Feat> filteredFeats = new ArrayList<>();
    /**
     * Modes used here are 1, 2, 3, 4, 6 and 7. At 0 setupViews builds no list, adapter or filters.
     */
    private int featMode = 0;
    String className = "";
    String searchText = "";
    String groupKey = "";
    /**
     * Negative means no override. A positive value replaces the sheet level as the level cap.
     */
    int levelOverride = -1;
    /**
     * Names already on the sheet for this mode. A selected feat in this list is valid only when it
     * can be reselected.
     */
    List<String> knownFeatNames = new ArrayList<>();
    List<String> preselectedNames = new ArrayList<>();
    Feat selectedFeat = null;
    boolean allowDedications = false;
    boolean ignorePrereqs = false;

    public FeatSelectDialog() {
        layoutRes = R.layout.dialog_creation_feat;
        positiveLabel = "Select";
    }

    // Keeps only feats whose group is listed for groupKey, in that order, then sorts them
    private void sortByGroup() {
        // Requires a controller, since the group order comes from the current sheet's menu
        // entries.
        if (feats == null || feats.size() <= 0
                || groupKey == null || groupKey.isEmpty()
                || controller == null) {
            return;
        }
        List<String> groupHosts = controller.getCurrentSheet().getMenuEntries(groupKey);
        if (groupHosts == null || groupHosts.isEmpty()) {
            return;
        }
        HashMap<String, List<Feat>> featGroups = new HashMap<>();
        String groupName;
        for (Feat f : feats) {
            // A feat's group is read from getSkill; feats with an empty value are never grouped.
            groupName = f.getSkill();
            if (!groupName.isEmpty()) {
                if (featGroups.containsKey(groupName)) {
                    featGroups.get(groupName).add(f);
                } else {
                    List<Feat> group = new ArrayList<>();
                    group.add(f);
                    featGroups.put(groupName, group);
                }
            }
        }
        List<Feat> sorted = new ArrayList<>();
        for (String s : groupHosts) {
            if (featGroups.containsKey(s)) {
                sorted.addAll(featGroups.get(s));
            }
        }
        // If no group matches, the unfiltered list is kept rather than emptying the dialog.
        if (sorted.isEmpty()) {
            return;
        }
        feats.clear();
        feats.addAll(sorted);
        // The final sort overrides the group order built above; the group step only decides
        // membership.
        Collections.sort(feats);
    }

    private void filterByName() {
        if (feats == null || feats.size() <= 0
                || searchText == null || searchText.isEmpty()) {
            return;
        }
        // Local list shadowing the field of the same name, so the adapter's list is untouched.
        List<Feat> filteredFeats = new ArrayList<>();
        for (int i = 0; i < feats.size(); i++) {
            // The search text is tested with hasTrait, so a feat passes when it carries that text
            // as a trait.
            if (feats.get(i).hasTrait(searchText)) {
                filteredFeats.add(feats.get(i));
            }
        }
        feats = filteredFeats;
    }

    private void filterHidden() {
        if (feats == null || feats.size() <= 0) {
            return;
        }
        List<Feat> filteredFeats = new ArrayList<>();
        for (int i = 0; i < feats.size(); i++) {
            // Feats not flagged hideIfNotEligible always stay. Flagged ones stay only while
            // isVisibleFeat accepts them.
            if (!feats.get(i).hideIfNotEligible
                    || isVisibleFeat(feats.get(i))) {
                filteredFeats.add(feats.get(i));
            }
        }
        feats = filteredFeats;
    }

    private void filterByTraits() {
        if (feats == null || feats.size() <= 0) {
            return;
        }
        if (traitFilters == null || traitFilters.size() <= 0) {
            return;
        }
        // Output keeps the order of feats, not of traitFilters. A feat matching several filters is
        // still added once, because of the break.
        List<Feat> orderedFeats = new ArrayList<>();
        for (int i = 0; i < feats.size(); i++) {
            for (String filter : traitFilters) {
                if (filter.equalsIgnoreCase(feats.get(i).name)) {
                    orderedFeats.add(feats.get(i));
                    break;
                }
            }
        }
        feats = orderedFeats;
    }

    @Override
    public void onInvalid() {
        Toast.makeText(getContext(),
                "Select a feat",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bindViews() {
        // Must run before setupViews, which reads every view bound here.
        titleView = dialogView.findViewById(R.id.dialog_title_textView);
        requirementsCheckBox =
                dialogView.findViewById(R.id.requirements_met_checkbox);
        categorySpinner =
                dialogView.findViewById(R.id.category_spinner);
        levelSpinner =
                dialogView.findViewById(R.id.level_spinner);
        featRecyclerView =
                dialogView.findViewById(R.id.feat_recyclerview);
        entryInfoText =
                dialogView.findViewById(R.id.entry_info_textView);
    }

    @Override
    public void setupViews() {
        if (controller != null && (featMode > 0)) {
            feats = new ArrayList<>();
            // Example: a level 9 sheet with levelOverride 4 searches up to level 4; with -1 it
            // searches up to 9.
            int levelCap = controller.getCurrentSheet().getLevel();
            if (levelOverride > 0) {
                levelCap = levelOverride;
            }
            switch (featMode) {
                case 1:
                    headerTitle = "Select a General Feat";
                    feats = controller.findFeatsForTrait("general", "", levelCap);
                    knownFeatNames =
                            controller.getCurrentSheet().findFeatNames("general");
                    break;
                case 2:
                    headerTitle = "Select a Skill Feat";
                    feats = controller.findFeatsForTrait("general", "skill", levelCap);
                    knownFeatNames =
                            controller.getCurrentSheet().findFeatNames("general", "skill");
                    break;
                case 3:
                    headerTitle = "Select an Ancestry Feat";
                    List<Feat> ancestryFeats;
                    List<String> ancestryNames = controller.getCurrentSheet().getAncestryFeatCategories();
                    for (String s : ancestryNames) {
                        ancestryFeats =
                                controller.findFeatsForTrait("ancestry", s, levelCap);
                        if (ancestryFeats != null && !ancestryFeats.isEmpty()) {
                            // Lineage feats are offered only when the cap is 1.
                            if (levelCap > 1) {
                                List<Feat> filteredFeats = new ArrayList<>();
                                for (Feat f : ancestryFeats) {
                                    if (!f.hasTrait("lineage")) {
                                        filteredFeats.add(f);
                                    }
                                }
                                ancestryFeats = filteredFeats;
                            }
                            feats.addAll(ancestryFeats);
                        }
                    }
                    knownFeatNames =
                            controller.getCurrentSheet().findFeatNames("ancestry");
                    break;
                case 4:
                    headerTitle =
                            "Select one " + controller.getCurrentClassName() + " Feat";
                    feats = controller.findFeatsForTrait("class",
                            controller.getCurrentSheet().getClassName(), levelCap);
                    // This appends to the list returned by findFeatsForTrait, so that list must be
                    // mutable.
                    feats.addAll(
                            controller.findFeatsForTrait("dedication", "", levelCap));
                    List<String> allArchetypes =
                            controller.getCurrentSheet().feats.getDedications();
                    if (allArchetypes != null && allArchetypes.size() > 0) {
                        for (int i = 0; i < allArchetypes.size(); i++) {
                            feats.addAll(
                                    controller.findFeatsForTrait("archetype",
                                            allArchetypes.get(i), levelCap));
                        }
                    }
                    knownFeatNames =
                            controller.getCurrentSheet().findFeatNames("class",
                                    controller.getCurrentSheet().getClassName());
                    // This appends to the list returned by findFeatNames, so that list
                    // must be mutable.
                    knownFeatNames.addAll(
                            controller.getCurrentSheet().findFeatNames("dedication"));
                    knownFeatNames.addAll(
                            controller.getCurrentSheet().findFeatNames("archetype"));
                    break;
                case 6:
                    headerTitle = "Select a Dedication Feat";
                    // Cap is fixed at 2, whatever the sheet level or override.
                    feats = controller.findFeatsForTrait("dedication", "multiclass", 2);
                    knownFeatNames =
                            controller.getCurrentSheet().findFeatNames("dedication", "multiclass");
                    break;
                case 7:
                    headerTitle = "Select a Multiclass Feat";
                    // Halved only when no override was set. Integer division means level 9 gives
                    // cap 4 and level 1 gives 0.
                    if (levelOverride == -1) {
                        levelCap = levelCap / 2;
                    }
                    feats = controller.findFeatsForTrait("class", className, levelCap);
                    break;
            }
            // Filter order matters: grouping and the name search run on the full list, trait
            // matching next, and visibility last.
            if (groupKey != null && !groupKey.isEmpty()) {
                sortByGroup();
            }
            filterByName();
            filterByTraits();
            filterHidden();

            featRecyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext());
            featRecyclerView.setLayoutManager(layoutManager);
            // filteredFeats is still empty here; refreshList fills it.
            adapter = new FeatAdapter(filteredFeats, this);
            featRecyclerView.setAdapter(adapter);
            // Must precede refreshList, which reads categoryOptions, levelOptions and both
            // spinners set up here.
            setupFilters();
            refreshList();
            // Runs after refreshList because it searches the displayed rows, not the full list.
            selectPreselected();
        }
        // Runs even when no list was built, so the text stays scrollable. headerTitle is then its
        // empty default.
        entryInfoText.setMovementMethod(new ScrollingMovementMethod());
        setDialogTitle(headerTitle);
    }

    @Override
    public void onCancel() {
        if (controller != null) {
            // Empty when nothing valid is selected, so an invalid pick is recorded as no choice.
            List<String> selections = getSelectedNames();
            controller.getCreationState().recordChoice("featmenu",
                    selections,
                    Collections.emptyList(), true);
        }
        super.onCancel();
    }

    @Override
    public void onAccept() {
        if (controller != null && feats != null) {
            List<String> selections = getSelectedNames();
            // The list holds zero or one name, depending on isSelectionValid.
            controller.chooseFeat(selections);
        }
    }
    //validates current selections and returns true if
    //dialog can be accepted
    @Override
    public boolean isValid() {
        return isSelectionValid();
    }

    public static class FeatAdapter
            extends RecyclerView.Adapter<FeatAdapter.FeatViewHolder> {
        /**
         * Shared with the dialog's filteredFeats, so refreshList changes the rows without a new
         * adapter.
         */
        private List<Feat> feats;
        private FeatSelectDialog owner;

        //provide a reference to the views for each data item
        //complex data items may need more than one view per item, and
        //you provide access to all the views for a data item in a view holder
        public static class FeatViewHolder extends RecyclerView.ViewHolder {
            public FeatLayout layout;

            public FeatViewHolder(FeatLayout l) {
                super(l);
                layout = l;
            }
        }

        public FeatAdapter(List<Feat> f,
                           FeatSelectDialog callingDialog) {
            feats = f;
            owner = callingDialog;
        }

        //create new views (invoked by the layout manager)
        @Override
        public FeatViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            //create a new view
            FeatLayout featLayout =
                    new FeatLayout(parent.getContext());
            return new FeatViewHolder(featLayout);
        }

        //replace the contents of a view (invoked by the
        //layout manager)
        @Override
        public void onBindViewHolder(FeatViewHolder holder,
                                     int position) {
            holder.layout.setName(getFeatSummary(position));
            holder.layout.setLevel(feats.get(position).getLevel());
            holder.layout.setKnown(isKnown(position));
            // The layout is told whether prerequisites are unmet, hence the negation.
            holder.layout.setPrereqs(!isFeatAllowed(position));
            // Rows match the selection by case-insensitive name, not by object identity.
            holder.layout.setChosen((owner.selectedFeat != null)
                    && feats.get(position).name.equalsIgnoreCase(owner.selectedFeat.name));
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time indexes filteredFeats.
                    // notifyDataSetChanged rebinds every row so only the new choice is marked
                    // chosen.
                    onFeatClicked(position);
                    holder.layout.onSelected();
                    notifyDataSetChanged();
                }
            });
        }

        public void onFeatClicked(int position) {
            owner.selectFeat(position);
        }

        //return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return feats.size();
        }

        public String getFeatName(int position) {
            if (feats == null || position < 0 || position >= feats.size())
                return "";
            return feats.get(position).name;
        }

        public String getFeatSummary(int position) {
            if (feats == null || position < 0 || position >= feats.size())
                return "";
            return feats.get(position).getSortName();
        }

        public boolean isKnown(int position) {
            if (owner.knownFeatNames != null)
                return owner.knownFeatNames.contains(getFeatName(position));
            return false;
        }

        public boolean isFeatAllowed(int position) {
            if (feats == null || position < 0 || position >= feats.size())
                return false;
            return canTakeFeat(feats.get(position));
        }

        /**
         * Dedication feats are refused unless the sheet meets multiclass requirements or
         * allowDedications is set. All other feats pass when prerequisites are ignored or the feat
         * is eligible under the controller's flow.
         */
        public boolean canTakeFeat(Feat question) {
            if (question.getCategory().equalsIgnoreCase("dedication")) {
                if (!owner.controller.getCurrentSheet().meetsMulticlassRequirements() && !owner.allowDedications) {
                    return false;
                }
            }
            return owner.ignorePrereqs || question.isEligible(owner.controller.getFlow());
        }
    }

    public List<String> getCategoryOptions() {
        List<String> optionList = new ArrayList<>();
        String formatSpecific = "";
        // A search text replaces every mode option with a single entry, the search text itself.
        if (!searchText.isEmpty()) {
            formatSpecific = searchText;
        } else {
            switch (featMode) {
                case 1:
                    optionList.add("All");
                    optionList.add("General");
                    formatSpecific = "Skill";
                    break;
                case 2:
                    optionList.add("All");
                    break;
                case 3:
                    List<String> allAncestries =
                            controller.getCurrentSheet().getAncestryFeatCategories();
                    // With one ancestry only its name is offered, without "All". With none the
                    // list stays empty.
                    if (allAncestries.size() == 1) {
                        optionList.addAll(allAncestries);
                        break;
                    }
                    if (allAncestries.size() > 0) {
                        optionList.add("All");
                        optionList.addAll(allAncestries);
                    }
                    break;
                case 4:
                    NamedItem charClass = controller.findClass(controller.getCurrentSheet().getClassName());
                    // An unknown class leaves the category list empty.
                    if (charClass == null) { break; }
                    optionList.add(charClass.getSortName());
                    // Example: a level 5 sheet with one dedication gets its class name, then
                    // "Dedication", then "Archetype". A level 1 sheet gets only the class name.
                    if (controller.getCurrentSheet().getLevel() <= 1) {
                        break;
                    }
                    optionList.add("Dedication");
                    if (controller.getCurrentSheet().feats.getDedications().size() <= 0) {
                        break;
                    }
                    formatSpecific = "Archetype";
                    break;
                case 6:
                    optionList.add("Dedication");
                    break;
                case 7:
                    optionList.add(className);
                    break;
            }
            if (formatSpecific.isEmpty()) {
                return optionList;
            }
        }
        optionList.add(formatSpecific);
        return optionList;
    }

    public List<String> getLevelOptions() {
        List<String> optionList = new ArrayList<>();
        // Index is level minus one, so each feat level must lie between 1 and 20.
        boolean[] presentOptions = new boolean[20];
        for (int i = 0; i < feats.size(); i++) {
            presentOptions[feats.get(i).getLevel() - 1] = true;
        }
        optionList.add("All");
        for (int i = 0; i < 20; i++) {
            if (presentOptions[i]) {
                optionList.add(Integer.toString(i + 1));
            }
        }
        // Example: feats at levels 1 and 3 give "All", "1", "3". Feats all at level 2 give only
        // "2", because a lone level makes "All" redundant.
        if (optionList.size() == 2) {
            optionList.remove("All");
        }
        return optionList;
    }

    public boolean isSelectionValid() {
        if (selectedFeat == null) {
            return false;
        }
        // Depends on the adapter, so it is only meaningful after setupViews has built it.
        if (!adapter.canTakeFeat(selectedFeat)) {
            return false;
        }
        // Known names are matched case-sensitively here, though rows are matched
        // case-insensitively.
        if (knownFeatNames.contains(selectedFeat.name)) {
            return selectedFeat.isReselect();
        }
        return true;
    }

    public Spanned buildDescriptionHtml() {
        String bufferString = "";
        if (selectedFeat != null) {
            bufferString = selectedFeat.getInfoText();
            String requirements = selectedFeat.getPrerequisiteText();
            if (!requirements.isEmpty()) {
                // The prerequisites line goes in front of the info text, shown in red when the
                // feat cannot be taken.
                if (adapter.canTakeFeat(selectedFeat)) {
                    bufferString =
                            "<b>Prerequisites: </b>" + requirements + "<br>"
                                    + bufferString;
                } else {
                    bufferString =
                            "<font color='red'><b>Prerequisites: </b>"
                                    + requirements + "</font><br>"
                                    + bufferString;
                }
            }
        }
        return Html.fromHtml(bufferString);
    }

    public List<String> getSelectedNames() {
        List<String> result = new ArrayList<>();
        if (isSelectionValid()) {
            result.add(selectedFeat.name);
        }
        return result;
    }

    public void setupFilters() {
        requirementsCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                refreshList();
            }
        });
        // Cached because matchesCategory maps the spinner position back to this list.
        categoryOptions = getCategoryOptions();
        BaseDialog.PopupSpinnerAdapter spinnerAdapter =
                new BaseDialog.PopupSpinnerAdapter(getContext(), categoryOptions);
        categorySpinner.setAdapter(spinnerAdapter);
        categorySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int i, long l) {
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Cached because refreshList reads the level text at the spinner position.
        levelOptions = getLevelOptions();
        BaseDialog.PopupSpinnerAdapter levelAdapter =
                new BaseDialog.PopupSpinnerAdapter(getContext(), getLevelOptions());
        levelSpinner.setAdapter(levelAdapter);
        levelSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int i, long l) {
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads the feat from feats, not filteredFeats, so position must index the full list as
     * refreshList supplies it.
     */
    public boolean matchesCategory(int position) {
        String selectedCategory = "";
        if (categorySpinner.getSelectedItemPosition() >= 0) {
            selectedCategory =
                    categoryOptions.get(categorySpinner.getSelectedItemPosition());
        }
        Feat featOption = feats.get(position);
        // While a search text is set, the category spinner holds only that text and every feat
        // passes.
        if (searchText != null && !searchText.isEmpty()) {
            return true;
        }
        boolean itemPassesFilter = false;
        switch (selectedCategory) {
            case "All":
                itemPassesFilter = true;
                break;
            case "General":
                // General excludes feats with a subtype, so skill feats appear only under "Skill".
                itemPassesFilter =
                        featOption.getCategory().equalsIgnoreCase("General")
                                && featOption.getSubtype().isEmpty();
                break;
            case "Dedication":
                itemPassesFilter =
                    featOption.getCategory().equalsIgnoreCase("Dedication");
                break;
            case "Archetype":
                itemPassesFilter =
                        featOption.getCategory().equalsIgnoreCase("Archetype");
                break;
            default:
                // Other options, such as "Skill", an ancestry or a class name, compare against the
                // feat's subtype. With no spinner selection the option is empty, so only feats
                // without a subtype pass.
                itemPassesFilter =
                        featOption.getSubtype().equalsIgnoreCase(selectedCategory);
                break;
        }
        return itemPassesFilter;
    }

    /**
     * Applies the same rules as FeatAdapter.canTakeFeat, but can run before the adapter exists.
     */
    public boolean isVisibleFeat(Feat testFeat) {
        if (testFeat.getCategory().equalsIgnoreCase("dedication")) {
            if (!controller.getCurrentSheet().meetsMulticlassRequirements() && !allowDedications) {
                return false;
            }
        }
        if (ignorePrereqs || testFeat.isEligible(controller.getFlow())) {
            return true;
        }
        return false;
    }

    /**
     * A feat is listed only if it passes the level spinner, the requirements checkbox and the
     * category spinner, checked in that order.
     */
    public void refreshList() {
        filteredFeats.clear();
        for (int i = 0; i < feats.size(); i++) {
            Feat currentFeat = feats.get(i);

            int selectionIndex = levelSpinner.getSelectedItemPosition();
            // Position 0 is "All" or, when "All" was removed, the only level present, so skipping
            // the check is correct either way.
            if (selectionIndex != 0) {
                if (BaseDialog.parseIntOrZero(
                        levelOptions.get(selectionIndex))
                        != currentFeat.getLevel()) {
                    continue;
                }
            }
            boolean shouldBeListed = true;
            if (requirementsCheckBox.isChecked()) {
                shouldBeListed =
                        adapter.canTakeFeat(currentFeat);
                if (!shouldBeListed) { continue; }
            }
            if (!matchesCategory(i)) {
                continue;
            }
            filteredFeats.add(currentFeat);
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * The caller's list is kept by reference, not copied.
     */
    public void setTraitFilters(List<String> traits) {
        traitFilters = traits;
    }
    public void setFeatMode(int newMode) {
        featMode = newMode;
    }
    public void setClassName(String newClassName) {
        className = newClassName;
    }
    public void setPreselected(List<String> names) {
        if (names != null) {
            preselectedNames = names;
        }
    }
    public void setGroupKey(String newKey) {
        // The guard tests searchText, not newKey, so a null key can still be stored; sortByGroup
        // treats null as no grouping.
        if (searchText != null) {
            groupKey = newKey;
        }
    }
    public void setSearchText(String newText) {
        if (newText != null) {
            searchText = newText;
        }
    }
    public void setLevelFilter(int newLevel) {
        levelOverride = newLevel;
    }

    public void setIgnorePrereqs(boolean ignore) {
        ignorePrereqs = ignore;
    }
    public void setAllowDedications(boolean allow) {
        allowDedications = allow;
    }
    public void updateDescription() {
        if (selectedFeat != null) {
            entryInfoText.setText(buildDescriptionHtml());
            // Resets the scroll so a newly selected feat's text starts at the top.
            entryInfoText.scrollTo(0, 0);
        }
    }
    public void selectFeat(int position) {
        // Position indexes the displayed list, not the full feats list.
        selectedFeat = filteredFeats.get(position);
        updateDescription();
    }
    public void selectPreselected() {
        // Only the first preselected name is used. It is selected only if that feat survived every
        // filter.
        if (preselectedNames != null && preselectedNames.size() > 0) {
            for (int i = 0; i < filteredFeats.size(); i++) {
                if (filteredFeats.get(i).name.equalsIgnoreCase(
                        preselectedNames.get(0))) {
                    selectFeat(i);
                    break;
                }
            }
        }
    }
}
