/*
 * Lists the store's backup entries in reverse store order. Tapping a name restores that backup and
 * closes the dialog, and the edit button opens a delete prompt for it. The names and entries lists
 * run in parallel, with list position i matching entries[size - 1 - i]. The adapter holds the same
 * names list, so changes made here show after notifyDataSetChanged.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CharacterSelectDialog extends BaseDialog {
    /**
     * This must be set before the dialog is shown. Without it the list stays empty and taps do
     * nothing.
     */
    CharacterStorageController store;
    private List<String> names = new ArrayList<>();
    private List<Pair<String,Integer>> entries = new ArrayList<>();

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CharacterAdapter adapter;

    private void editCharacter(int index)
    {
       if(store != null)
       {
           // Runs when the delete prompt closes. It drops the name locally and rereads the entries
           // from the store.
           DialogInterface.OnDismissListener afterDelete = new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                   // The store shifts the ids above the deleted backup down by one, so the
                   // entries are read anew; both lists lose one item and keep the reversed pairing.
                   names.remove(index);
                   entries.clear();
                   entries.addAll(store.getBackupEntries());
                   // When the last backup is deleted, the dialog closes instead of showing an
                   // empty list.
                   if(names.size() == 0) dismiss();
                   else {
                       adapter.notifyDataSetChanged();
                   }
               }
           };
           // names are listed in reverse order of entries
           int backupNumber = entries.get(entries.size() - index - 1).second;
           // For example, with 3 entries, list position 0 maps to entries[2], the last entry in
           // store order.
           store.confirmDeleteBackup(backupNumber, names.get(index),afterDelete);
       }
    }

    private void selectCharacter(int index)
    {
       if(store != null)
       {
           // Uses the same reversed mapping as deletion. With 4 entries, position 1 restores
           // entries[2].
           int backupNumber = entries.get(entries.size() - index - 1).second;
           store.restoreBackup(backupNumber);
           dismiss();
       }
    }

    @Override
    public void bindViews() {
        recyclerView = (RecyclerView)dialogView.findViewById(R.id.recycler_view);
    }

    @Override
    public void setupViews() {
        if(store != null)
        {
            entries.clear();
            entries.addAll(store.getBackupEntries());
            names.clear();
            // Walks the entries backwards, so the last store entry becomes the first row.
            for(int i = entries.size() - 1; i >= 0; i--)
                names.add(entries.get(i).first);

        }
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CharacterAdapter(names);
        recyclerView.setAdapter(adapter);
    }

    public CharacterSelectDialog()
    {
        super();
        closeResultCode = 0;
        layoutRes = R.layout.dialog_recyclerview;
        // The dialog can be dismissed without choosing. Only the Cancel label is set, and the
        // positive label is empty.
        cancelable = true;
        positiveLabel = "";
        negativeLabel = "Cancel";
    }

    /**
     * Each row is inflated from a layout whose child 0 is the name text and child 1 is the edit
     * button. The view holder casts them by position.
     */
    public class CharacterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private List<String> names;

        public class CharacterViewHolder extends  RecyclerView.ViewHolder{
            FrontTextView nameView;
            StyledButton editButton;
            public CharacterViewHolder(ViewGroup view)
            {
                super(view);
                nameView = (FrontTextView)view.getChildAt(0);
                editButton = (StyledButton)view.getChildAt(1);
            }
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CharacterViewHolder charHolder = (CharacterViewHolder)holder;
            charHolder.nameView.setText(names.get(position));
            charHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the row is bound. After a delete,
                    // notifyDataSetChanged rebinds every row, so the captured positions match the
                    // shortened list.
                    selectCharacter(position);
                }
            });
            charHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   editCharacter(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.button_character_select, parent, false);
            return new CharacterViewHolder(view);
        }

        public CharacterAdapter(List<String> data) {
            // Keeps the outer list by reference rather than copying it, so the clear and refill in
            // setupViews and the removal in the delete callback are what the adapter shows.
            names = data;
        }
    }

}
