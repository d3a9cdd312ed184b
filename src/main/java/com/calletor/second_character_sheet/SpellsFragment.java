/*
 * Shows the character's spell book as a scrolling list and wires the page's buttons to the spell
 * dialogs. SpellAdapter asks the sheet for a flat list in which spell level headers and spell
 * entries share one run of positions. Taps toggle an entry's prepared state or collapse a level
 * and then redraw the whole list, while long presses open dialogs. Three resource buttons show the
 * sheet's slot resources 1 to 3: a tap opens a value dialog and a long press an editor.
 * onCreateView must run first, because it finds every view, builds the adapter around the sheet
 * and, when a sheet exists, calls enableCapture to fill the buttons and the list.
 */
package com.calletor.second_character_sheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpellsFragment extends ScaledPageFragment implements SpellListener {
    public SpellsFragment() {
        pageIndex = 8;
    }

    /**
     * Sizes the list to the visible area minus a header band of round(fitScale * 160) scaled by
     * density / fitScale. Example: visibleBottom 1500, fitScale 0.5 and density 2 give 1500 - 80 *
     * 2 / 0.5 = 1180. The same params object goes to the scroll view and the recycler view, so
     * both get this height.
     */
    @Override
    public void onPageChanged(int visibleBottom)
    {
        if (scrollView != null) {
            int scrollHeight = Math.round(visibleBottom - Math.round(fitScale * 160.0f) * density / fitScale);
            RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
            scrollParams.height = scrollHeight;
            scrollView.setLayoutParams(scrollParams);
            recyclerView.setLayoutParams(scrollParams);
        }
    }

    /**
     * Refreshes everything that reads from the sheet: the three resource buttons, then every list
     * row.
     */
    @Override
    public void enableCapture()
    {
        super.enableCapture();
        refreshResourceButtons();
        notifyAdapter();
    }

    /**
     * Keeps the sheet passed at construction, and a null sheet yields an empty list. View type 1
     * is a spell level header and any other type is a spell entry.
     */
    public class SpellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Character sheet;

        /**
         * The inflated slot layout is a container whose first child is the button, and the holder
         * keeps that button.
         */
        public class SlotViewHolder extends RecyclerView.ViewHolder {
            public StyledButton button;
            public SlotViewHolder(ViewGroup button) {
                super(button);
                this.button = (StyledButton)button.getChildAt(0);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public DoubleButtonView header;

            public HeaderViewHolder(DoubleButtonView header) {
                super(header);
                this.header = header;
            }
        }

        // Set character sheet.
        public SpellAdapter(Character sheet) {
            super();
            this.sheet = sheet;
        }

        /**
         * Headers are built in code. Entries are inflated from button_spell_slot without
         * attaching, since RecyclerView attaches the row itself.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == 1) {
                DoubleButtonView header = new DoubleButtonView(parent.getContext());
                viewHolder = new HeaderViewHolder(header);
            } else {
                ViewGroup layout =
                        (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.button_spell_slot, parent, false);
                viewHolder = new SlotViewHolder(layout);
            }

            return viewHolder;
        }

        /**
         * Holders are reused for other positions, so each bind sets the row's text, look and
         * listeners again. Both kinds of row are fetched by position from sheet.getSpellListItem
         * and cast by view type, so the sheet's list and isSpellLevelStart must agree on which
         * positions are headers.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == -1)
                ((SlotViewHolder) holder).button.setVisibility(View.INVISIBLE);
            else if (getItemViewType(position) == 0)
            {
                Character.Spellcasting.SpellEntry entry = (Character.Spellcasting.SpellEntry)
                        sheet.getSpellListItem(position);

                SlotViewHolder slot = ((SlotViewHolder) holder);
                slot.button.setText(entry.getSpellDisplayName());
                // Unprepared spells are drawn at half opacity.
                slot.button.setAlpha(entry.prepared ? 1.0f : 0.5f);
                slot.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this entry changes, but every row is redrawn through the fragment's
                        // adapter.
                        entry.togglePrepared();
                        adapter.notifyDataSetChanged();
                    }
                });

                final Character.Spellcasting.SpellLevel spellLevel = sheet.getSpellLevelAt(position);

                slot.button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) { // Launch the edit dialog.
                        // A locked entry opens the add-spell dialog for its level. Otherwise the
                        // spell list opens in select mode with this entry as the removal target.
                        if (entry.locked) {
                            showAddSpellDialog(spellLevel);
                        }
                        else {
                            showSpellListForSlot(spellLevel, true, entry);
                        }
                        return true;
                    }
                });
            }
            else { // This is a header.
                final Character.Spellcasting.SpellLevel level =
                        (Character.Spellcasting.SpellLevel)
                                sheet.getSpellListItem(position);

                HeaderViewHolder header = (HeaderViewHolder)holder;
                header.header.setMainButtonText(level.title);
                header.header.setSecondButtonVisible(level.showSlots);
                header.header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        level.toggleCollapsed();
                        adapter.notifyDataSetChanged();
                    }
                });
                header.header.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) { // Launch the edit dialog.
                        showSpellcastingDialog();
                        return true;
                    }
                });

                // Slot counts show as "current / max", such as "2 / 3", and tapping them opens the
                // slot editor for this level.
                if (level.showSlots) {
                    String slots = Integer.toString(level.currentSlots) + " / " +
                            Integer.toString(level.maxSlots);
                    header.header.setSecondButtonText(slots);
                    header.header.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSpellSlotsDialog(level);
                        }
                    });
                }
            }
        }

        /**
         * RecyclerView asks for view types only at positions below this count, so getItemViewType
         * is not reached with a null sheet.
         */
        @Override
        public int getItemCount() {
            return sheet != null ? sheet.countSpellEntries() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return sheet.isSpellLevelStart(position) ? 1 : 0;
        }
    }

    /**
     * The label and opacity follow activeSpell's own state: "Prepared" at full opacity, or
     * "Prepare" at half.
     */
    public void updatePreparedButton(boolean prepared) {
        preparedButton.setAlpha(activeSpell.prepared ? 1.0f : 0.5f);
        preparedButton.setText(activeSpell.prepared ? "Prepared" : "Prepare");
    }

    /**
     * Opens spell selection for this level and its tradition code, with the level's title
     * preselected; the dialog gets this fragment as its SpellListener.
     */
    public void showAddSpellDialog(Character.Spellcasting.SpellLevel spell) {
        if (sheet != null && spell != null) {
            SpellSelectionDialog dialog = new SpellSelectionDialog();
            dialog.setCharacter(sheet);
            dialog.setSpellListener(this);
            dialog.setSpellLevel(spell.level);
            dialog.setSpellIndex(spell.getTraditionCode());
            dialog.preselectedSpell = spell.title;
            dialog.show(getFragmentManager(), "add_spell_dialog");
        }
    }

    public void showSpellSlotsDialog(Character.Spellcasting.SpellLevel slots) {
        SpellSlotsDialog dialog = new SpellSlotsDialog();
        dialog.setCharacter(sheet);
        dialog.spellSlots = slots;
        dialog.show(getFragmentManager(), "set_spell_slots_dialog");
    }

    public void showSpellcastingDialog() {
        SpellcastingDialog dialog = new SpellcastingDialog();
        dialog.setCharacter(sheet);
        dialog.show(getFragmentManager(), "set_spellcasting_dialog");
    }

    public void onBackClicked(boolean longPress) {
        showSpellList();
    }

    public void onMenuClicked() {
    }

    public void showSpellList() {
        showSpellListDialog(-1, -1, null, false,
                null);
    }
    /**
     * Tradition is applied only when above 0 and spell level only when 0 or more, so the -1 values
     * from showSpellList leave the dialog's own defaults. activeSlot becomes the selection
     * listener, updateSlot turns on select mode and slot is the entry marked for removal.
     */
    public void showSpellListDialog(int tradition, int spellLevel,
                                    Character.Spellcasting.SpellLevel activeSlot,
                                    boolean updateSlot, Character.Spellcasting.SpellEntry slot) {
        SpellListDialog dialog = new SpellListDialog();
        dialog.setController(character);
        if (tradition > 0) {
            dialog.setInitialTraditionIndex(tradition);
        }

        if (spellLevel >= 0) {
            dialog.setInitialLevelIndex(spellLevel);
        }
        dialog.setSelectionListener(activeSlot);
        dialog.setSelectMode(updateSlot);
        dialog.setRemovalTarget(slot);
        dialog.show(getFragmentManager(), "spell_list_dialog");
    }

    /**
     * SpellListener callback that passes its arguments on unchanged.
     */
    @Override
    public void openSpellList(int tradition, int spellLevel,
                              Character.Spellcasting.SpellLevel activeSlot,
                              boolean updateSlot, Character.Spellcasting.SpellEntry slot) {
        showSpellListDialog(tradition, spellLevel, activeSlot, updateSlot, slot);
    }

    /**
     * Uses the slot's tradition code and level as the dialog's starting filters; nothing opens
     * without a sheet and a slot.
     */
    public void showSpellListForSlot(Character.Spellcasting.SpellLevel slot, boolean select,
                              Character.Spellcasting.SpellEntry slotToRemove) {
        if (sheet != null && slot != null) {
            showSpellListDialog(slot.getTraditionCode(), slot.level,
                    slot, select, slotToRemove);
        }
    }

    /**
     * Gives the pressed button an editor index of 301 plus its position, so the third button gives
     * 303; a view outside resourceButtons leaves the index at 0.
     */
    public void showResourceDialog(View v) {
        int resourceIndex = 0;
        for (int i = 0; i < 3; i++) {
            if (v == resourceButtons[i]) {
                resourceIndex = 301 + i;
                break;
            }
        }

        ResourceEditorDialog dialog = new ResourceEditorDialog();
        dialog.setCharacter(sheet);
        dialog.resourceIndex = resourceIndex;
        dialog.show(getFragmentManager(), "set_resource_dialog");
    }

    public void showResourceValueDialog(View v) {
        ResourceDialog dialog = new ResourceDialog();
        Character.Resources2.Resource resource = null;

        // Buttons count from 0 while sheet slot resources count from 1.
        for (int i = 0; i < 3; i++) {
            if (v == resourceButtons[i]) {
                resource = sheet.getSlotResource(i + 1);
                break;
            }
        }

        // Requires v to be one of resourceButtons. Resources set manually, or removed, get no value dialog.
        if (resource == null || resource.isManual())
            return;

        dialog.resource = resource;
        dialog.show(getFragmentManager(), "set_resource_value_dialog");
    }

    /**
     * Filled in onCreateView from the ids spell_display1_button to spell_display3_button, which
     * the layout must define.
     */
    TitledButton[] resourceButtons = new TitledButton[3];
    ImageButton[] navButtons = new ImageButton[2];
    FrontEditText[] spellEditTexts = new FrontEditText[2];
    /**
     * Nine layouts, found by the ids spell_edit_1_layout to spell_edit_9_layout.
     */
    SpellEditLayout[] spellEditLayouts = new SpellEditLayout[9];
    ScrollView scrollView;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Shared by every row listener and by the prepared button to redraw the list.
     */
    RecyclerView.Adapter adapter;

    StyledButton preparedButton;

    /**
     * Slot i + 1 of the sheet feeds button i. Buttons not yet found are skipped, so a call before
     * onCreateView does nothing.
     */
    public void refreshResourceButtons() {
        if (sheet == null)
            return;
        for (int i = 0; i < 3; i++) {
            if (resourceButtons[i] == null)
                continue;

            Character.Resources2.Resource resource = sheet.getSlotResource(i + 1);
            resourceButtons[i].setTitledButtonWithResource(resource);
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        pageView = (ViewGroup) inflater.inflate(R.layout.fragment_spells, container, false);
        scrollView = (ScrollView)pageView.findViewById(R.id.scroll_view);

        navButtons[0] = (ImageButton)pageView.findViewById(R.id.spell_back_button);
        navButtons[1] = (ImageButton)pageView.findViewById(R.id.spell_menu_button);

        recyclerView = (RecyclerView)pageView.findViewById(R.id.recycler_view);
        // The list's height is set only by updateScale and onPageChanged, not by its content.
        recyclerView.setHasFixedSize(true);

        for (int i = 0; i < 3; i++) {
            // Ids are resolved by name at run time, so each built name must match an id in
            // fragment_spells.
            int id = getResources().getIdentifier("spell_display" +
                            Integer.toString(i + 1) + "_button", "id",
                    getActivity().getPackageName());
            resourceButtons[i] = (TitledButton)pageView.findViewById(id);
            resourceButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResourceValueDialog(v);
                }
            });

            resourceButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showResourceDialog(v);
                    return true;
                }
            });
        }

        for (int i = 0; i < 2; i++) {
            int id = getResources().getIdentifier("spell" +
                            Integer.toString(i + 1) + "_editText", "id",
                    getActivity().getPackageName());
            spellEditTexts[i] = (FrontEditText)pageView.findViewById(id);
        }

        preparedButton = (StyledButton)pageView.findViewById(R.id.prepared_button);

        for (int i = 0; i < 9; i++) {
            int id = getResources().getIdentifier("spell_edit_" +
                            Integer.toString(i + 1) + "_layout", "id",
                    getActivity().getPackageName());
            spellEditLayouts[i] = (SpellEditLayout)pageView.findViewById(id);
        }

        navButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackClicked(false); }
        });
        navButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onMenuClicked(); }
        });

        // Does nothing until activeSpell is set. After toggling, it updates this button and
        // redraws the list so the entry's row opacity matches.
        preparedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeSpell != null) {
                    activeSpell.togglePrepared();
                    updatePreparedButton(activeSpell.prepared);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        navButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackClicked(false); }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps the sheet as it is at this point; if the sheet is null here, the list
        // stays empty.
        adapter = new SpellAdapter(sheet);
        recyclerView.setAdapter(adapter);

        // With no sheet yet, the buttons and list are not filled here.
        if (sheet != null) {
            enableCapture();
        }

        // Runs after recyclerView and scrollView are found, since updateScale sizes them.
        updateScale();
        return framePage();
    }

    /**
     * The spell the prepared button acts on; while it is null, the button does nothing.
     */
    Character.Spellcasting.SpellEntry activeSpell;

    /**
     * Sets the list height to (screenHeight - round(fitScale * 160)) * density / fitScale,
     * rounded. Example: screenHeight 1200, fitScale 0.5 and density 2 give (1200 - 80) * 2 / 0.5 =
     * 4480. Both views share the params object. Any failure, such as a call before the views
     * exist, is ignored and leaves the old size.
     */
    @Override
    public void updateScale() {
        super.updateScale();
        // Resize the spell book:
        try {
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)
                    recyclerView.getLayoutParams();
            int headerSize = Math.round(fitScale * 160);
            int recyclerHeight = Math.round(screenHeight - headerSize);

            listParams.height = Math.round(recyclerHeight * density / fitScale);
            recyclerView.setLayoutParams(listParams);
            scrollView.setLayoutParams(listParams);
        }
        catch (Throwable e) {
        }
    }
}
