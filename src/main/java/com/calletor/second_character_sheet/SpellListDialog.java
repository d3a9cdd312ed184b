/*
 * Lets the user pick a spell for a SpellLevel, or rename or remove an existing entry. Callers set
 * the listener, removal target, select mode and initial spinner indexes before the views are set
 * up. setupViews then loads the source list, installs the adapter over filteredSpells and calls
 * refreshList, which every spinner or filter change repeats. A row tap reaches selectSpell through
 * selectSpellAt, which fills the detail text and switches views. showDetail keeps the button
 * labels in step with inDetailView and selectMode, and onAccept hands the chosen name to the
 * listener or writes it into the removal target.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calletor.second_character_sheet.model.Spell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a filterable spell list and a detail view of one spell. inDetailView decides which one is
 * visible and how the cancel, neutral and ok buttons behave.
 */
public class SpellListDialog extends StepDialog {
    /**
     * Binds each filtered spell to a FeatLayout row and forwards taps to the owning dialog.
     */
    public static class SpellAdapter extends RecyclerView.Adapter<SpellAdapter.SpellViewHolder> {

        public static class SpellViewHolder extends RecyclerView.ViewHolder {
            public FeatLayout featLayout;
            public SpellViewHolder(FeatLayout fl) {
                super(fl);
                featLayout = fl;
            }
        }
        /**
         * This is the dialog's own filteredSpells list (see setupViews), so refreshList refills it
         * in place and then only needs notifyDataSetChanged.
         */
        private List<Spell> spells;
        /**
         * Read for selectedSpell while binding and called back when a row is tapped.
         */
        private SpellListDialog owner;

        public SpellAdapter(List<Spell> _spells, SpellListDialog d) {
            spells = _spells;
            owner = d;
        }

        @Override
        public int getItemCount() { return spells.size(); }

        /**
         * An out-of-range index or a missing list gives an empty name instead of throwing.
         */
        public String getSpellName(int index) {
            if (spells == null || index < 0 || index >= spells.size()) {
                return "";
            }
            // Rows show the sort name, while matching against selectedSpell uses name.
            return spells.get(index).getSortName();
        }

        @Override
        public void onBindViewHolder(final SpellViewHolder holder, final int position) {
            holder.featLayout.setName(getSpellName(position));
            holder.featLayout.setLevel(spells.get(position).level);
            // Rows are matched by name, ignoring case, not by identity, so any spell with an equal
            // name shows as chosen.
            holder.featLayout.setChosen(owner.selectedSpell != null &&
                    spells.get(position).name.equalsIgnoreCase(owner.selectedSpell.name));
            holder.featLayout.setOnClickListener(new View.OnClickListener()
            {
                // position is the one captured at bind time. selectSpellAt switches to the detail
                // view, and the full rebind then resets every row's chosen state from
                // selectedSpell, so the toggle only lasts until that rebind.
                public void onClick(View v) {
                    onSpellClicked(position);
                    holder.featLayout.toggleChosen();
                    notifyDataSetChanged();
                }}
            );
        }
        @Override
        public SpellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are built in code, and a FeatLayout made without attributes gives itself full
            // width.
            FeatLayout v = new FeatLayout(parent.getContext());
            return new SpellViewHolder(v);
        }

        public void onSpellClicked(int position) {
            owner.selectSpellAt(position);
        }

    }

    RecyclerView spellRecyclerView;
    SpellAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    BasicSpinner traditionSpinner;
    BasicSpinner levelSpinner;
    /**
     * Source list, set only in setupViews when a controller exists; refreshList and onAccept read
     * it.
     */
    List<Spell> spells;
    FrontEditText filterEditText;
    FrontTextView spellInfoTextView;
    FeatLayout selectedFeatLayout;
    LinearLayout spellListLayout;
    ScrollView spellInfoScrollView;

    /**
     * Position 0 is "Any"; matchesTradition compares the others with a spell's tradition strings,
     * ignoring case.
     */
    final List<String> traditionNames = Arrays.asList("Any","Arcane","Divine","Occult","Primal");
    /**
     * Any position p above 0 stands for spell level p - 1, which refreshList depends on.
     */
    List<String> levelNames = Arrays.asList("Any","0","1","2","3","4","5","6","7","8","9","10");
    /**
     * Replacing this list instead of clearing it would leave the adapter bound to the old list.
     */
    List<Spell> filteredSpells = new ArrayList<Spell>();
    /**
     * Drives row highlighting, the detail text and the remove prompt's message; only selectSpell
     * changes it.
     */
    Spell selectedSpell = null;
    boolean inDetailView = false;
    /**
     * Values outside -1..4 are ignored by setupSpinners.
     */
    int initialTraditionIndex = -1;
    /**
     * Values outside -1..10 are ignored by setupSpinners.
     */
    int initialLevelIndex = -1;
    /**
     * Also picks the source list: a focus level makes setupViews load focus spells.
     */
    Character.Spellcasting.SpellLevel selectionListener = null;
    /**
     * The entry being renamed or removed; in select mode refreshList preselects its spell.
     */
    Character.Spellcasting.SpellEntry removalTarget = null;
    /**
     * Changes the detail view's labels and makes cancel there prompt for removal.
     */
    boolean selectMode = false;
    /**
     * Only setSelectionListener sets this, and only to true.
     */
    boolean showAllSpells = false;

    public SpellListDialog() {
        layoutRes = R.layout.dialog_spell_list;
        // The remove prompt in showRemoveDialog uses the same result code.
        closeResultCode = 520;
        // Defaults; showDetail overwrites the cancel and ok texts whenever the view switches.
        positiveLabel = "Select";
        negativeLabel = "Cancel";
        neutralLabel = "Edit";
    }

    /**
     * While the detail view is up, cancel is blocked and onCancelBlocked handles the press instead
     * of closing the dialog.
     */
    @Override
    public boolean canCancel() {
        return !inDetailView;
    }

    @Override
    public boolean canNeutral() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Accept is never blocked; with no selection onAccept changes nothing.
        return true;
    }

    @Override
    public void onCancelBlocked() {
        // In select mode the cancel press prompts for removal; otherwise it goes back to the list.
        if (selectMode) {
            showRemoveDialog();
        } else {
            showDetail(false);
        }
    }

    @Override
    public void onInvalid() {
    }

    /**
     * canNeutral is always false, so every neutral ("Edit") press arrives here. It leaves select
     * mode and returns to the list so another spell can be picked.
     */
    @Override
    public void onNeutralBlocked() {
        selectMode = false;
        showDetail(false);
    }

    @Override
    public void bindViews() {
        // Only looks up views; setupViews and showDetail use them, so this must have run first.
        titleView = (FrontTextView) dialogView.findViewById(R.id.dialog_title_textView);
        traditionSpinner = (BasicSpinner) dialogView.findViewById(R.id.tradition_spinner);
        levelSpinner = (BasicSpinner) dialogView.findViewById(R.id.level_spinner);
        filterEditText = (FrontEditText) dialogView.findViewById(R.id.spell_filter_edittext);
        spellRecyclerView = (RecyclerView) dialogView.findViewById(R.id.spell_recyclerview);
        spellListLayout = (LinearLayout) dialogView.findViewById(R.id.spell_list_layout);
        spellInfoScrollView = (ScrollView) dialogView.findViewById(R.id.spell_info_scrollview);
        selectedFeatLayout = (FeatLayout) dialogView.findViewById(R.id.selected_feat_layout);
        spellInfoTextView = (FrontTextView) dialogView.findViewById(R.id.spell_info_textview);
    }

    @Override
    public void setupViews() {
        // Without a controller, spells stays unset and no list is built; only the neutral button
        // visibility is applied.
        if (controller != null) {
            // showAllSpells is set by setSelectionListener, so that call must happen before this
            // runs.
            if (showAllSpells) {
                spells = controller.getAvailableFocusSpells();
                Log.i("SPELLLIST",""+spells.size());
            } else {
                spells = controller.getAvailableSpells();
            }
            // The list's own size does not depend on its contents, which lets RecyclerView skip
            // relayout on updates.
            spellRecyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext());
            spellRecyclerView.setLayoutManager(layoutManager);
            // setupSpinners runs before refreshList so both spinners have their entries and
            // initial positions when refreshList reads them.
            adapter = new SpellAdapter(filteredSpells, this);
            spellRecyclerView.setAdapter(adapter);
            setupSpinners();
            refreshList();
        }
        // This runs after refreshList, so it overrides what showDetail set. The two agree whenever
        // refreshList opened the detail view, because that happens only in select mode.
        neutralButton.setVisibility((selectMode) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onAccept() {
        // Only the first selected name is used. With a removal target, the existing entry's spell
        // is renamed in place; otherwise a new spell is added through the listener.
        if (controller != null && spells != null) {
            List<String> names = getSelectedSpellNames();
            if (selectionListener != null && names.size() > 0) {
                if (removalTarget != null) {
                    // This branch also needs selectionListener to be set, even though the listener
                    // is not called; the entry keeps everything but its name.
                    removalTarget.spell.spellName = names.get(0);
                } else {
                    selectionListener.addSpellByName(names.get(0));
                }
            }
        }
    }

    // Bolds each "Heightened ... )" heading; text before the first heading is skipped.
    public Spanned boldHeightened(String s) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (s == null || s.isEmpty()) {
            return sb;
        }
        String rem = s;
        int hStart;
        int hEnd;
        // Example: "Heightened (3rd) X Heightened (5th) Y" yields bold "Heightened (3rd)", then "
        // X ", then bold "Heightened (5th)", then " Y".
        while ((hStart = rem.indexOf("Heightened")) >= 0) {
            hEnd = rem.indexOf(")",hStart);
            // hEnd cannot be 0 here, because "Heightened" comes before it, so this only tests that
            // ")" was found. A heading with no ")" ends the output at that point.
            if (hEnd > 0) {
                int sb0 = sb.length();
                // hEnd + 1 as the end bound keeps the closing parenthesis inside the bold span.
                sb.append(rem.substring(hStart,hEnd+1));
                sb.setSpan(new StyleSpan(Typeface.BOLD),sb0,sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching from hEnd skips the heading just bolded, since its "Heightened" starts
                // before hEnd.
                int next = rem.indexOf("Heightened",hEnd);
                // When found, next is at least hEnd, which is at least 10, so only a result of -1
                // fails this test; then the rest is appended as the last piece.
                if (next > 0) {
                    sb.append(rem.substring(hEnd + 1, next));
                    // rem now starts at the next heading, so the loop's indexOf finds it at 0.
                    rem = rem.substring(next);
                } else {
                    sb.append(rem.substring(hEnd + 1));
                    break;
                }
            } else {
                break;
            }
        }
        return sb;
    }

    /**
     * Lines in order: italic traits; bold-labelled traditions; cast/trigger/requirements/cost;
     * range/area/targets; saving throw/duration; info text; the four outcomes; heightened text.
     * The three middle groups each share one line joined by "; ". Empty fields are left out, and
     * no selection gives empty text.
     */
    public Spanned buildSpellDescription() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Spell spell = selectedSpell;
        if (spell != null) {
            // Traits form one italic span, e.g. traits Fire and Attack give "Fire | Attack".
            if (spell.traits.size() > 0) {
                int sb0 = sb.length();
                for (int i = 0; i < spell.traits.size(); ++i) {
                    if (i > 0) {
                        sb.append(" | ");
                    }
                    sb.append(spell.traits.get(i));
                }
                sb.setSpan(new StyleSpan(Typeface.ITALIC),sb0,sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append('\n');
            }
            if (spell.traditions.size() > 0) {
                int sb0 = sb.length();
                sb.append("Traditions ");
                // The span ends before the names are appended, so only the label is bold.
                sb.setSpan(new StyleSpan(Typeface.BOLD),sb0,sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i = 0; i < spell.traditions.size(); ++i) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(spell.traditions.get(i));
                }
                sb.append("\n");
            }
            // This is true once the current line holds a field. That way "; " goes only between
            // fields, and a line break is added only after a non-empty line.
            boolean needsAppend = false;
            // These fields must be non-null, since isEmpty is called on each of them.
            if (!spell.cast.isEmpty()) {
                sb.append(formatLabeled("Cast", spell.cast));
                needsAppend = true;
            }
            if (!spell.trigger.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Trigger", spell.trigger));
                needsAppend = true;
            }
            if (!spell.requirements.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Requirements", spell.requirements));
                needsAppend = true;
            }
            if (!spell.cost.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Cost", spell.cost));
                needsAppend = true;
            }
            // Resetting the flag starts the next group on a fresh line without a leading "; ".
            if (needsAppend) {
                needsAppend = false;
                sb.append("\n");
            }
            if (!spell.range.isEmpty()) {
                sb.append(formatLabeled("Range", spell.range));
                needsAppend = true;
            }
            if (!spell.area.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Area", spell.area));
                needsAppend = true;
            }
            if (!spell.targets.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Targets", spell.targets));
                needsAppend = true;
            }
            if (needsAppend) {
                needsAppend = false;
                sb.append("\n");
            }
            if (!spell.savingThrow.isEmpty()) {
                sb.append(formatLabeled("Saving Throw", spell.savingThrow));
                needsAppend = true;
            }
            if (!spell.duration.isEmpty()) {
                if (needsAppend) {
                    sb.append("; ");
                }
                sb.append(formatLabeled("Duration", spell.duration));
                needsAppend = true;
            }
            if (needsAppend) {
                sb.append("\n");
            }
            // Info text is appended as is, unlike labelled fields, which go through Html.fromHtml.
            if (!spell.infoText.isEmpty()) {
                sb.append(spell.infoText);
                sb.append("\n");
            }
            if (!spell.criticalSuccess.isEmpty()) {
                sb.append(formatLabeled("Critical Success", spell.criticalSuccess));
                sb.append("\n");
            }
            if (!spell.success.isEmpty()) {
                sb.append(formatLabeled("Success", spell.success));
                sb.append("\n");
            }
            if (!spell.failure.isEmpty()) {
                sb.append(formatLabeled("Failure", spell.failure));
                sb.append("\n");
            }
            if (!spell.criticalFailure.isEmpty()) {
                sb.append(formatLabeled("Critical Failure", spell.criticalFailure));
                sb.append("\n");
            }
            if (!spell.heightenedText.isEmpty()) {
                // No newline follows, so the text ends with the heightened part or with the
                // previous line's newline.
                sb.append(boldHeightened(spell.heightenedText));
            }
        }
        return sb;
    }

    /**
     * Both parts are parsed as HTML, so tags in the text render and plain newlines in it do not
     * break the line.
     */
    public Spanned formatLabeled(String label, String infoText) {
        // Example: ("Range", "30 feet") gives a bold "Range" label followed by "30 feet".
        return Html.fromHtml("<b>"+label +" </b>"+infoText);
    }

    /**
     * Holds at most one name.
     */
    public List<String> getSelectedSpellNames() {
        List<String> result = new ArrayList<String>();
        if (selectedSpell != null) {
            result.add(selectedSpell.name);
        }
        return result;
    }

    /**
     * Spinner positions index traditionNames and levelNames, with position 0 being "Any". Initial
     * indexes outside -1..4 and -1..10 leave the spinner's default selection. Every spinner or
     * filter change rebuilds the list.
     */
    public void setupSpinners() {
        PopupSpinnerAdapter tAdapter = new PopupSpinnerAdapter(getContext(), traditionNames);
        traditionSpinner.setAdapter(tAdapter);
        // refreshList reads both spinners and the filter, so one listener serves every change.
        traditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                refreshList();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        PopupSpinnerAdapter lAdapter = new PopupSpinnerAdapter(getContext(), levelNames);
        levelSpinner.setAdapter(lAdapter);
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                refreshList();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        filterEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int cnt, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshList();
            }
            public void afterTextChanged(Editable s) {}
        });
        // Index -1 selects "Any", hence the offset of one.
        if (initialTraditionIndex >= -1 && initialTraditionIndex <= 4) {
            // Example: index 2 gives position 3, "Occult".
            traditionSpinner.setSelection(initialTraditionIndex+1);
        }
        if (initialLevelIndex >= -1 && initialLevelIndex <= 10) {
            // Example: index 0 gives position 1, the "0" level entry.
            levelSpinner.setSelection(initialLevelIndex+1);
        }
    }

    public void setSelectMode(boolean mode) {
        selectMode = mode;
    }

    /**
     * s must not be null. This always switches to the detail view.
     */
    public void selectSpell(Spell s) {
        selectedSpell = s;
        // The header row above the details repeats the selection and is always shown as chosen.
        selectedFeatLayout.setName(s.getSortName());
        selectedFeatLayout.setLevel(selectedSpell.level);
        selectedFeatLayout.setChosen(true);
        // The text is rebuilt before the view switches, so the detail view opens with this spell's
        // description.
        updateInfoText();
        showDetail(true);
    }

    public void setRemovalTarget(Character.Spellcasting.SpellEntry e) {
        removalTarget = e;
    }

    /**
     * A focus level lists the focus spells instead of the available ones.
     */
    public void setSelectionListener(Character.Spellcasting.SpellLevel s) {
        selectionListener = s;
        if (selectionListener != null && selectionListener.isFocus()) {
            // Nothing here sets it back, so a later non-focus level still lists focus spells.
            showAllSpells = true;
        }
    }

    public void setInitialLevelIndex(int i) {
        initialLevelIndex = i;
    }

    public void setInitialTraditionIndex(int i) {
        initialTraditionIndex = i;
    }

    public void showRemoveDialog() {
        // A separate prompt; this dialog stays open beneath it until the listener below calls
        // dismiss.
        final MessageDialog md = new MessageDialog();
        md.closeResultCode = 520;
        md.title = "Remove spell?";
        if (selectedSpell != null) {
            md.message = "Remove " + selectedSpell.getSortName() + "?";
        }
        md.positiveLabel = "Remove";
        md.negativeLabel = "Cancel";
        md.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removal needs all three to be set. Either way, this dialog closes once the
                // prompt's confirm listener runs.
                if (controller != null && removalTarget != null && selectionListener != null) {
                    // The entry is removed through the listener, though a controller must also
                    // exist.
                    selectionListener.removeSpellEntry(removalTarget);
                }
                dismiss();
            }
        };
        md.show(getFragmentManager(), "message_dialog");
    }

    /**
     * List view shows Cancel and Select, with neutral hidden. Detail view shows Back, or Remove in
     * select mode with a removal target; Edit and Done appear only in select mode.
     */
    public void showDetail(boolean detail) {
        inDetailView = detail;
        spellListLayout.setVisibility(inDetailView ? View.GONE : View.VISIBLE);
        spellInfoScrollView.setVisibility(inDetailView ? View.VISIBLE : View.GONE);
        // Example: detail view in select mode without a removal target shows "Back", with Edit
        // visible and ok labelled "Done".
        String backText = inDetailView && selectMode && removalTarget != null ? "Remove" : "Back";
        cancelButton.setText(inDetailView ? backText : "Cancel");
        neutralButton.setVisibility(inDetailView && selectMode ? View.VISIBLE : View.GONE);
        okButton.setText(inDetailView && selectMode ? "Done" : "Select");
    }

    /**
     * Before the filter field is bound, nothing matches. An empty filter matches everything, and
     * matching ignores case.
     */
    public boolean matchesText(Spell s) {
        if (filterEditText == null) {
            return false;
        }
        // Lowercased once here; containsText lowercases the spell text, so both sides are compared
        // in lower case.
        String filter = filterEditText.getText().toString().toLowerCase();
        if (filter.isEmpty()) {
            return true;
        }
        return containsText(s, filter);
    }
    public boolean containsText(Spell spell, String filter) {
        // Fields are joined by newlines, so a filter cannot match text spanning two adjacent
        // fields unless it contains a newline. Traits and traditions must be non-null.
        StringBuilder sb = new StringBuilder();
        // Both name and displayName go in, so either form matches.
        sb.append(spell.name).append('\n');
        sb.append(spell.displayName).append('\n');
        if (spell.traits.size() > 0) {
            sb.append(TextUtils.join("\n", spell.traits)).append('\n');
        }
        if (spell.traditions.size() > 0) {
            sb.append(TextUtils.join("\n", spell.traditions)).append('\n');
        }
        sb.append(spell.cast).append('\n');
        sb.append(spell.trigger).append('\n');
        sb.append(spell.requirements).append('\n');
        sb.append(spell.cost).append('\n');
        sb.append(spell.range).append('\n');
        sb.append(spell.area).append('\n');
        sb.append(spell.targets).append('\n');
        sb.append(spell.duration).append('\n');
        sb.append(spell.savingThrow).append('\n');
        sb.append(spell.infoText).append('\n');
        sb.append(spell.criticalSuccess).append('\n');
        sb.append(spell.success).append('\n');
        sb.append(spell.failure).append('\n');
        sb.append(spell.criticalFailure).append('\n');
        sb.append(spell.heightenedText);
        // Example: the filter "fire" matches a spell whose traits include "Fire".
        return sb.toString().toLowerCase().contains(filter);
    }

    public boolean matchesTradition(Spell s) {
        // The spinner position indexes traditionNames, and the comparison ignores case. A spell
        // without traditions matches only "Any".
        if (traditionSpinner.getSelectedItemPosition() == 0) {
            return true;
        }
        if (s.traditions != null) {
            for (int t = 0; t < s.traditions.size(); ++t) {
                String sTrad = s.traditions.get(t);
                // Example: position 2 compares against "Divine".
                if (sTrad.equalsIgnoreCase(traditionNames.get(traditionSpinner.getSelectedItemPosition()))) {
                    return true;
                }
            }
        }
        return false;
    }
    public void selectSpellAt(int position) {
        // position indexes the filtered list, not spells.
        selectSpell(filteredSpells.get(position));
    }

    public void refreshList() {
        // Cleared in place, so the adapter, which holds this same list, sees the new contents
        // after notifyDataSetChanged.
        filteredSpells.clear();
        Spell initialSelection = null;
        for (int i = 0; i < spells.size(); ++i) {
            Spell spell = spells.get(i);
            // The level position minus one is the spell level, so the "0" entry (position 1)
            // matches level 0 spells.
            if (levelSpinner.getSelectedItemPosition() == 0 ||
                    levelSpinner.getSelectedItemPosition() - 1 == spell.level) {
                // Both tests read the tradition spinner and filter field directly, so they always
                // use what is shown.
                if (matchesTradition(spell) && matchesText(spell)) {
                    filteredSpells.add(spell);
                }
            }
            // This searches all spells, not just the filtered ones, so the entry being edited is
            // found even when it is hidden. The last name match wins.
            if (selectMode && removalTarget != null &&
                    removalTarget.getSpellName().equalsIgnoreCase(spell.name)) {
                initialSelection = spell;
            }
        }
        // Every refresh in select mode with a removal target reselects that spell and shows its
        // detail view.
        if (initialSelection != null) {
            // Runs before notifyDataSetChanged, so the rows rebind with this spell already chosen.
            selectSpell(initialSelection);
        }
        // The list was refilled in place and no row ranges are tracked, so every row is rebound.
        adapter.notifyDataSetChanged();
    }
    public void updateInfoText() {
        // With no selection, the previous text stays.
        if (selectedSpell != null) {
            spellInfoTextView.setText(buildSpellDescription());
        }
    }

}
