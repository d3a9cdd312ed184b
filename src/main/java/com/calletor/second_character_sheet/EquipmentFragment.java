/*
 * Shows the current sheet's equipment as one scrolling list and runs the purchase flow from it.
 * The list has a currency row first, then the flattened entries and container headers, then a bulk
 * row, and, while equipment.transactionState is above 0, a purchase row. Popup menus and
 * MessageDialog confirmations change the sheet's equipment and then rebind the whole adapter.
 * Purchases are turned on by setting the state to 1. They are then cancelled, restarted or
 * confirmed from the purchase row's buttons. The list height comes from updateScale through
 * onPageChanged.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calletor.second_character_sheet.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Page that lists the sheet's equipment. It also drives the purchase flow, which is controlled by
 * equipment.transactionState.
 */
public class EquipmentFragment extends ScaledPageFragment {

    public EquipmentFragment() {pageIndex = 32;}

    /**
     * Receives the list height computed in updateScale and applies it through the layout params.
     * The params have to be reassigned for the new height to take effect.
     */
    @Override
    public void onPageChanged(int height) {
        //if we don't have equipmentList yet, we shouldn't reposition them
        if(equipmentList != null) {
            //make sure we are setting the equipment list up properly
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) equipmentList.getLayoutParams();

            params.height = height;

            equipmentList.setLayoutParams(params);
        }
    }

    RecyclerView equipmentList;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Rebinds every row so that values changed on other pages show when this page returns.
     * onCreateView also calls this directly.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshList();
    }

    @Override
    public void updateContent() {
        super.updateContent();
        refreshList();
    }

    /**
     * Puts the current sheet's equipment into purchase mode (state 1). After that, the add button
     * skips its menu and opens item selection, and the list gains a purchase row once it is
     * notified.
     */
    public void enablePurchases() {
        if(character != null)
            character.getCurrentSheet().equipment.transactionState = 1;
    }

    /**
     * shows the edit menu for an item
     * @param v the view to use as an anchor for the popup
     * @param entry the entry corresponding to view.
     */
    public void showItemMenu(View v, Character.Equipment.EquipmentEntry entry) {
        PopupMenu menu = new PopupMenu(getContext(), v);
        menu.getMenu().add(Menu.NONE, 1, 1, "Edit Item");
        menu.getMenu().add(Menu.NONE, 2, 2, "Remove Item");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 1) {
                }else if( item.getItemId() == 2) {
                    //confirm removal of item
                    confirmRemoveItem(entry);
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * The index is passed on as the item selection dialog's selected index; group headers pass
     * their container position plus one. In state 1 the menu is skipped. In state 0 the menu
     * offers Add, Custom and Enable Purchases. With no character, or in any other state, it offers
     * only Add.
     */
    public void showAddMenu(View v, int index) {
        if(character != null && character.getCurrentSheet().equipment.transactionState == 1) {
            openEquipmentSelect(index);
            return;
        }

        PopupMenu menu = new PopupMenu(getContext(), v);
        menu.getMenu().add(Menu.NONE, 1, 1, "Add Item");
        if(character != null && character.getCurrentSheet().equipment.transactionState == 0){
            menu.getMenu().add(Menu.NONE, 2, 2, "Custom Item");
            menu.getMenu().add(Menu.NONE, 3, 3, "Enable Purchases");
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == 1) {
                    openEquipmentSelect(index);
                }else if(item.getItemId() ==2) {
                    //custom item
                }else if(item.getItemId() == 3) {
                    enablePurchases();
                    // The purchase row is counted only once transactionState is above 0, so the
                    // whole list is rebound.
                    if(adapter != null) adapter.notifyDataSetChanged();
                }

                return true;
            }
        });
        menu.show();
    }

    /**
     * The positive button (Cancel) calls finishTurn(false) and the neutral button (Restart) calls
     * finishTurn(true). Back has no listener and leaves the state as it is. Both listeners then
     * rebind every row so the list reflects the new state.
     */
    public void confirmCancelPurchases() {
        if(sheet == null) return;

            MessageDialog dialog = new MessageDialog();
            dialog.title = "Cancel Purchases?";
            dialog.message = "Cancel without making any purchases?";
            dialog.positiveLabel = "Cancel";
            dialog.neutralLabel = "Restart";
            dialog.negativeLabel = "Back";
            dialog.okDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    sheet.equipment.finishTurn(false);
                    adapter.notifyDataSetChanged();
                }
            };
        dialog.neutralDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                //restart the purchases
                sheet.equipment.finishTurn(true);
                adapter.notifyDataSetChanged();
            }
        };

            dialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * Copies character.getEquipment() into a new list before handing it to the dialog, so the
     * dialog holds its own list object. character must be non-null when this is called.
     */
    public void openEquipmentSelect(int index) {
        ItemSelectDialog dialog = new ItemSelectDialog();
        dialog.setController(character);

        List<Item> items = new ArrayList<>();
        items.addAll(character.getEquipment());
        dialog.setItems(items);
        dialog.setSelectedIndex(index);

        dialog.show(getFragmentManager(), "equipment_select");
    }

    /**
     * message is the purchase row's price text and is placed as it is into the prompt. On Yes, the
     * code calls sheet.applyFeatures(true, character), rebinds the list, and tells the activity to
     * update the fragments selected by the flag mask.
     */
    public void confirmPurchase(String message) {
        if(sheet == null || message == null) return;

            MessageDialog dialog = new MessageDialog();
            dialog.title = "Purchase Equipment?";
            dialog.message = "Spend " + message + " on equipment?";
            dialog.positiveLabel = "Yes";
            dialog.okDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    sheet.applyFeatures(true, character);
                    adapter.notifyDataSetChanged();
                    if(character != null && character.getActivity() != null) {
                        character.getActivity().updateFragmentFlags(0x3FF);
                    }
                }
            };

            dialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * Returns without a dialog when the sheet, the entry or its item is missing, because the
     * prompt needs the item's display name. The removal and the rebind happen only on the positive
     * button.
     */
    public void confirmRemoveItem(final Character.Equipment.EquipmentEntry entry) {
        if(sheet == null || entry == null || entry.item == null) return;

        MessageDialog dialog = new MessageDialog();
        dialog.title = "Remove Item?";
        dialog.message = "Remove "+entry.item.getDisplayName() +"?";
        dialog.positiveLabel = "Remove";
        dialog.negativeLabel = "Cancel";
        dialog.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sheet.equipment.removeEntry(entry);
                adapter.notifyDataSetChanged();
            }
        };
        dialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * Does nothing until onCreateView has built the adapter.
     */
    public void refreshList() {
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup topLayout = (ViewGroup) inflater.inflate(R.layout.fragment_equipment, container, false);
        pageView = topLayout;

        equipmentList = (RecyclerView) topLayout.findViewById(R.id.equipment_recyclerview);
        equipmentList.setHasFixedSize(true);
        //use linear layout manager
        layoutManager = new LinearLayoutManager(getContext());
        equipmentList.setLayoutManager(layoutManager);

        // The adapter is bound to sheet as it stands now, and a null sheet gives zero rows.
        adapter = new EquipmentAdapter(sheet);
        equipmentList.setAdapter(adapter);

        if(sheet != null) {
            // Calling onResume here refreshes the rows now that the adapter exists. It also runs
            // the superclass's resume logic.
            onResume();
        }

        // Sizes the list now that it exists, through updateScale and then onPageChanged.
        updateScale();

        return framePage();
    }

    /**
     * Converts the screen height into page units. For example, screenHeight 800, density 2 and
     * fitScale 1.6 give round(1000.0), which is 1000, as the list height.
     */
    @Override
    public void updateScale() {
        super.updateScale();

        int y = Math.round(screenHeight*density/fitScale);

        onPageChanged(y);
    }

    /**
     * Renders the flattened equipment as one row list. Row 0 is currency, and rows 1 to flatSize
     * are entries and containers read at position minus one. The bulk row follows, then the
     * purchase row while purchasing. The view type is worked out again from the position on every
     * call.
     */
    public class EquipmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Character character;

        public EquipmentAdapter(Character sheet) {
            character = sheet;
        }

        @Override
        public int getItemCount() {
            // For example, 5 flat entries give 7 rows in state 0 and 8 rows when transactionState
            // is above 0. A missing sheet or equipment gives 0 rows.
            int length = 0;
            if(character != null && character.equipment != null) {
                length = character.equipment.flatSize();
                length += 2; //currency row at the top and bulk row at the bottom
                if(character.equipment.transactionState > 0) length++;
            }

            return length;
        }

        @Override
        public int getItemViewType(int position) {
            // View types are 0 item, 1 group, 2 bulk, 3 currency and 4 purchase. They must match
            // onCreateViewHolder. These calls only happen when the count is above 0, so
            // character.equipment is non-null here.
            if(position == 0) return 3;
            if(position == (getItemCount()-1) && character.equipment.transactionState == 0)
                return 2;
            if(position == (getItemCount()-2) && character.equipment.transactionState > 0)
                return 2;
            if(position == (getItemCount()-1) && character.equipment.transactionState > 0)
                return 4;
            // Position 1 maps to flat index 0 because the currency row takes position 0. For
            // example, 5 entries in state 1 give a count of 8: positions 1 to 5 are entries, 6 is
            // bulk and 7 is purchase.
            return character.equipment.isGroupIndex(position - 1) ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each branch casts to the holder that onCreateViewHolder builds for the same view
            // type, so the two methods have to agree on the type numbers.
            if(getItemViewType(position) == 0) {
                ItemHolder itemHolder = (ItemHolder) holder;
                Object o = character.equipment.getEntry(position - 1);
                if(!(o instanceof  Character.Equipment.EquipmentEntry)) return;
                final Character.Equipment.EquipmentEntry equipmentEntry = (Character.Equipment.EquipmentEntry) o;
                itemHolder.row.setName(equipmentEntry.item.getDisplayName());
                itemHolder.row.setBulk(equipmentEntry.item.bulk);
                itemHolder.row.setValue(equipmentEntry.item.cost);
                itemHolder.row.setCount(equipmentEntry.count);
                itemHolder.row.setPurchase(equipmentEntry.status);
                // Returning false leaves the long click unconsumed; the menu is still shown first.
                itemHolder.row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showItemMenu(view, equipmentEntry);
                        return false;
                    }
                });
            }else if (getItemViewType(position) == 1) {
                GroupHolder groupholder = (GroupHolder) holder;
                Object o = character.equipment.getEntry(position - 1);
                if(!(o instanceof Character.Equipment.Container)) return;
                final Character.Equipment.Container container = (Character.Equipment.Container) o;
                groupholder.row.setName(container.name);
                groupholder.row.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Container positions are offset by one for the add menu. If indexOf
                        // returns -1, for a container no longer in the list, the index passed is
                        // 0.
                        getOuter().showAddMenu(view, character.equipment.containers.indexOf(container)+1);
                    }
                });
                groupholder.row.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collapsing changes flatSize and which flat indices are groups, so the
                        // whole list is rebound rather than just this row.
                        container.toggleCollapsed();
                        notifyDataSetChanged();
                    }
                });
            } else if (getItemViewType(position) == 2) {
                EncumbranceHolder encumbranceHolder = (EncumbranceHolder) holder;
                // The ability score at index 0 is passed as the strength value, next to the
                // equipment's total bulk.
                encumbranceHolder.row.setStrength(character.getAbilityScore(0));
                encumbranceHolder.row.setCurrentBulk(character.equipment.totalBulk());
            }else if (getItemViewType(position) == 3) {
                CharacterHolder characterHolder = (CharacterHolder) holder;
                characterHolder.row.setCharacter(character);
            }else {
                // Only type 4 reaches here: the purchase row, shown while transactionState is
                // above 0.
                PurchaseHolder purchaseHolder = (PurchaseHolder) holder;
                purchaseHolder.row.setCharacter(character);
                purchaseHolder.row.decreaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(character != null) {
                            confirmCancelPurchases();
                        }
                    }
                });
                purchaseHolder.row.increaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(character != null) {
                            // The price currently shown on the row is passed as the amount to
                            // confirm.
                            confirmPurchase(purchaseHolder.row.priceText.getText().toString());
                        }
                    }
                });
            }
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            public EquipmentItemView row;
            public ItemHolder(EquipmentItemView v) {
                super(v);
                row = v;
            }
        }

        public class GroupHolder extends RecyclerView.ViewHolder {
            public EquipmentHeaderView row;
            public GroupHolder(EquipmentHeaderView v) {
                super(v);
                row = v;
            }
        }

        public class EncumbranceHolder extends RecyclerView.ViewHolder {
            public BulkView row;
            public EncumbranceHolder(BulkView v) {
                super(v);
                row = v;
            }
        }

        public class CharacterHolder extends RecyclerView.ViewHolder {
            public CurrencyView row;
            public CharacterHolder(CurrencyView v) {
                super(v);
                row = v;
            }
        }

        public class PurchaseHolder extends RecyclerView.ViewHolder {
            public PurchaseItemView row;
            public PurchaseHolder(PurchaseItemView v) {
                super(v);
                row = v;
            }
        }

        /**
         * Views are built in code for each view type, numbered as in getItemViewType. Any other
         * type falls back to an item row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 4) {
                PurchaseItemView view = new PurchaseItemView(parent.getContext());
                return new PurchaseHolder(view);
            }else if(viewType == 3) {
                CurrencyView view = new CurrencyView(parent.getContext());
                return new CharacterHolder(view);
            }else if(viewType == 2) {
                BulkView view = new BulkView(parent.getContext());
                return new EncumbranceHolder(view);
            } else if(viewType == 1) {
                EquipmentHeaderView view = new EquipmentHeaderView(parent.getContext());
                return new GroupHolder(view);
            } else {
                //create a new view
                EquipmentItemView view = new EquipmentItemView(getContext());
                return new ItemHolder(view);
            }
        }

        /**
         * Gives inner listeners the enclosing fragment, because a bare this there would refer to
         * the listener.
         */
        final EquipmentFragment getOuter() {
            return EquipmentFragment.this;
        }
    }
}
