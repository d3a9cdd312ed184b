/*
 * Lists the store's characters for choosing. Tapping a name switches to that character and closes
 * the dialog, the edit button opens a delete prompt, and the positive button saves the current
 * character and creates a new one. The store must be set before showing: each store-backed action
 * is skipped without it. The adapter shares the names list, which reloadCharacters refills in
 * place.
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

/**
 * Lists stored character entries in store order, so list position i is entries[i] directly.
 */
public class NewCharacterDialog extends BaseDialog {

    private List<String> names = new ArrayList<>();
    private List<Pair<String,Integer>> entries = new ArrayList<>();

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CharacterAdapter adapter;
    /**
     * This is checked for null before each use, so a dialog without a store shows an empty list
     * and its buttons do nothing.
     */
    CharacterStorageController store;

    private void editCharacter(int index)
    {
        if(store != null)
        {
            DialogInterface.OnDismissListener afterDelete = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // This runs whenever the prompt closes, including a cancel, and rebuilds both
                    // lists from the store.
                    reloadCharacters();
                    // Deleting the last character closes this dialog.
                    if(names.size() == 0) dismiss();
                    else {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            // The second value of the pair is the store's own character number, which is passed on
            // instead of the list position.
            int charIndex = entries.get(index).second;
            store.confirmDeleteCharacter(charIndex, names.get(index),afterDelete);
        }
    }

    private void selectCharacter(int index)
    {
        if(store != null)
        {
            int charIndex = entries.get(index).second;
            store.switchCharacter(charIndex, true);
            dismiss();
        }
    }

    /**
     * The lists are cleared and refilled in place, not replaced, because the adapter keeps a
     * reference to names.
     */
    private void reloadCharacters()
    {
        if(store != null)
        {
            entries.clear();
            entries.addAll(store.getCharacterEntries());
            names.clear();
            for(int i = 0; i < entries.size(); i++)
                names.add(entries.get(i).first);
        }
    }

    @Override
    public void bindViews() {
        recyclerView = (RecyclerView)dialogView.findViewById(R.id.recycler_view);
    }

    @Override
    public void setupViews() {


        // Loaded before the adapter is created, so the first bind already has the entries.
        reloadCharacters();
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CharacterAdapter(names);
        recyclerView.setAdapter(adapter);
    }

    public NewCharacterDialog()
    {
        super();
        closeResultCode = 0;
        layoutRes = R.layout.dialog_recyclerview;
        cancelable = true;
        positiveLabel = "New Character";
        negativeLabel = "";
    }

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
            // Rows use the same select-button layout, with the name text at child 0 and the edit
            // button at child 1.
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.button_character_select, parent, false);
            return new CharacterViewHolder(view);
        }

        public CharacterAdapter(List<String> data) {
            names = data;
        }
    }

    @Override
    public void onAccept() {
        if(store != null)
        {
            // The save runs before createNewCharacter, so it applies to the character loaded when
            // the button was pressed.
            store.saveCharacter();
            store.createNewCharacter();
        }
    }
}
