/*
 * Runs a dialog that lets the user pick one item from a supplied list and add it to the current
 * sheet's equipment on accept. The caller passes the list to setItems before the views are set up;
 * bindViews looks up the widgets, and setupViews wires the spinners and text fields so that any
 * change reruns applyFilters. applyFilters refills filteredItems in place, and the nested
 * ItemAdapter draws that same list. A row click calls back into selectItem, which stores
 * selectedItem and shows its description. onAccept then copies that selection into the sheet.
 */
package com.calletor.second_character_sheet;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calletor.second_character_sheet.model.Activatable;
import com.calletor.second_character_sheet.model.Armor;
import com.calletor.second_character_sheet.model.Item;
import com.calletor.second_character_sheet.model.Shield;
import com.calletor.second_character_sheet.model.Weapon;
import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemSelectDialog extends StepDialog
{
    /**
     * Index 0 is the name filter and index 1 the gold limit; both report to applyFilters through
     * one shared TextWatcher.
     */
    FrontEditText [] filterEdits = new FrontEditText [2];
    FrontTextView [] sortHeaders = new FrontTextView [3];
    BasicSpinner [] spinners = new BasicSpinner [2];
    RecyclerView.LayoutManager layoutManager;
    ItemAdapter adapter;
    RecyclerView itemRecycler;
    FrontTextView descriptionView;

    /**
     * Must be set through setItems before setupViews runs, because applyFilters walks this list at
     * once and has no null check.
     */
    List<Item> allItems;
    /**
     * The adapter is given this same list object, so applyFilters clears and refills it rather
     * than replacing it; a new list would leave the adapter drawing stale rows.
     */
    List<Item> filteredItems;
    List<String> categories;
    List<String> miscCategories;

    /**
     * Kept when the filters change, so an item hidden by a later filter is still the one added on
     * accept.
     */
    Item selectedItem = null;
    /**
     * Read only by setupSpinners, so set it with setSelectedIndex before the views are set up;
     * values outside the category list are ignored there.
     */
    int selectedCategoryIndex = 0;

    public ItemSelectDialog()
    {
        layoutRes = R.layout.dialog_item_select;
        closeResultCode = 32;
        positiveLabel = "Select";
        title = "Select Equipment";
    }

    @Override
    public void bindViews()
    {
        spinners[0] = dialogView.findViewById(R.id.category_spinner);
        spinners[1] = dialogView.findViewById(R.id.misc_spinner);
        filterEdits[0] = dialogView.findViewById(R.id.item_filter_edittext);
        filterEdits[1] = dialogView.findViewById(R.id.gold_filter_edittext);
        sortHeaders[0] = dialogView.findViewById(R.id.sort_name_textView);
        sortHeaders[1] = dialogView.findViewById(R.id.sort_bulk_textView);
        sortHeaders[2] = dialogView.findViewById(R.id.sort_cost_textView);
        itemRecycler = dialogView.findViewById(R.id.item_recyclerview);
        descriptionView = dialogView.findViewById(R.id.entry_info_textView);
    }

    @Override
    public void setupViews()
    {
        filteredItems = new ArrayList<>();
        setupSpinners();
        addFilterListeners();
        // Runs before the adapter exists; applyFilters skips its notify step while adapter is
        // null, and the adapter built below reads the list it has already filled.
        applyFilters();

        itemRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager((getContext()));
        itemRecycler.setLayoutManager(layoutManager);
        adapter = new ItemAdapter(filteredItems, this);
        itemRecycler.setAdapter(adapter);
        descriptionView.setMovementMethod(new ScrollingMovementMethod ());
    }

    @Override
    public void onAccept ()
    {
        // Nothing is added when no row has been clicked or when no controller is attached.
        if (selectedItem != null && controller != null)
        {
            controller.getCurrentSheet().equipment.addItem(selectedItem);
        }
    }

    public List<String> getCategories ()
    {
        // List positions are the switch cases in matchesCategory, so reordering or inserting an
        // entry changes which instanceof test each label runs.
        return Arrays.asList("Any", "Weapons", "Armor", "Gear", "Consumables");
    }

    public Spanned getDescriptionHtml ()
    {
        if (selectedItem != null)
            return selectedItem.describe();
        // Fallback for no selection; updateDescription never reaches it because it checks
        // selectedItem first.
        return Html.fromHtml("");
    }

    public void addFilterListeners ()
    {
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // The filters are recomputed on every keystroke in either field.
                applyFilters();
            }

            @Override
            public void afterTextChanged (Editable s) {}
        };

        filterEdits[0].addTextChangedListener(watcher);
        filterEdits[1].addTextChangedListener(watcher);
    }

    public void setupSpinners ()
    {
        categories = getCategories();
        BaseDialog.PopupSpinnerAdapter categoryAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(), categories );
        spinners[0].setAdapter(categoryAdapter);
        spinners[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row)
            {
                applyFilters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        miscCategories = new ArrayList<>();
        clearMiscCategories();
        BaseDialog.PopupSpinnerAdapter miscAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(), miscCategories);
        spinners[1].setAdapter(miscAdapter);
        spinners[1].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row)
            {
                applyFilters ();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // An out-of-range index leaves the category spinner at its default position.
        if (selectedCategoryIndex >=0 && selectedCategoryIndex < categories.size())
        {
            spinners[0].setSelection(selectedCategoryIndex);
        }
    }

    public boolean matchesName (Item item)
    {
        // This is a case-insensitive substring test on the summary text. An empty filter matches
        // every item, since every string contains the empty string.
        boolean matchesName = item.toSummary().toLowerCase().contains(
                filterEdits[0].getText().toString().toLowerCase());
        return matchesName;
    }

    public boolean matchesCategory (Item item)
    {
        boolean matchesCategory = false;
        // Each spinner position picks one instanceof test. Position 0 keeps everything, and any
        // position outside 0 to 4 keeps nothing.
        switch (spinners[0].getSelectedItemPosition())
        {
            case 0:
                matchesCategory = true;
                break;
            case 1:
                if (item instanceof Weapon2)
                {
                    matchesCategory = true;
                }
                break;
            case 2:
                if (item instanceof Armor || item instanceof Shield)
                {
                    matchesCategory = true;
                }
                break;
            case 3:
                if (item instanceof Weapon)
                {
                    matchesCategory = true;
                }
                break;
            case 4:
                if (item instanceof Activatable)
                {
                    matchesCategory = true;
                }
                break;
        }
        return matchesCategory;
    }

    /**
     * Returns true for every item, so only price, validity, name and category decide whether a row
     * is shown.
     */
    public boolean passesExtraFilter (Item item)
    {
        return true;
    }

    public void setSelectedIndex (int i)
    {
        selectedCategoryIndex = i;
    }

    public void setItems (List<Item> items)
    {
        allItems = items;
    }

    public void updateDescription ()
    {
        if (selectedItem != null)
        {
            descriptionView.setText(getDescriptionHtml());
            // Resets the scroll position left over from the previous, possibly longer,
            // description.
            descriptionView.scrollTo(0,0);
        }
    }

    public void clearMiscCategories ()
    {
        miscCategories.clear();
    }

    public void selectItem (int position)
    {
        // position indexes filteredItems, the list the adapter draws, so it is only meaningful for
        // the current filtering.
        selectedItem = filteredItems.get(position);
        updateDescription();
    }

    public void applyFilters ()
    {
        filteredItems.clear();

        for (int index = 0; index < allItems.size(); index++)
        {
            Item item = allItems.get(index);

            // There is no price limit unless the gold field holds an integer. Empty or non-numeric
            // text makes parseInt throw, and cash stays at Integer.MAX_VALUE.
            int cash = Integer.MAX_VALUE;
            try
            {
                // Gold is converted to copper so it can be compared with priceInCopper. Entering 5
                // gives 500, so an item priced 501 copper is dropped and one priced 500 stays.
                cash = Integer.parseInt(filterEdits[1].getText().toString()) * 100;
            }
            catch (Throwable t) {}

            // Price and validity are checked first; an item failing either never reaches the name
            // and category tests.
            if (item.priceInCopper > cash || !item.isValid())
                continue;

            if (matchesName (item) && matchesCategory(item) && passesExtraFilter(item))
            {
                filteredItems.add(item);
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Draws one EquipmentItemView per entry of the list it was given, which is the dialog's
     * filteredItems. Clicks are reported back to the dialog by position.
     */
    public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder>
    {
        public static class ItemViewHolder extends RecyclerView.ViewHolder
        {
            public EquipmentItemView entryView;

            public ItemViewHolder(EquipmentItemView v) {
                super(v);
                entryView = v;
            }
        }

        private List<Item> items;
        private ItemSelectDialog dialog;

        public ItemAdapter(List<Item> entries, ItemSelectDialog dialog)
        {
            items = entries;
            this.dialog = dialog;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            EquipmentItemView view = new EquipmentItemView(parent.getContext());
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position)
        {
            Item item = items.get(position);
            holder.entryView.setName(item.getSortName());
            holder.entryView.setBulk(item.bulk);
            holder.entryView.setValue(item.priceInCopper);
            holder.entryView.setCount(item.getMultiple());

            boolean selected = false;
            // Rows are matched to the selection by name, ignoring case, so every row whose name
            // equals the selected item's name is highlighted.
            if (dialog != null && dialog.selectedItem != null)
            {
                if (item.name.equalsIgnoreCase(dialog.selectedItem.name))
                {
                    selected = true;
                }
            }
            holder.entryView.setSelected(selected);

            // position is fixed when the row is bound. Each filter run calls notifyDataSetChanged,
            // which rebinds every row, so the captured index stays in step with filteredItems.
            holder.entryView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null)
                    {
                        dialog.selectItem(position);
                        holder.entryView.setSelected(true);
                        // Rebinds all rows so that the previously selected row loses its
                        // highlight.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }
}
