/*
 * Lets the user add a spell by name to one of the character's visible spell levels, chosen from a
 * spinner of level titles, or hand off to a spell list through SpellListener. The caller sets the
 * listener, the indices and an optional preselected level title before the dialog shows.
 * setupViews builds the spinner and button only when a sheet is present. getSelectedSpell turns
 * the chosen title back into a level object for both the add path and the hand-off path.
 */
package com.calletor.second_character_sheet;

import android.text.InputType;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpellSelectionDialog extends BaseDialog {

    BasicSpinner spellLevelSpinner;
    StyledButton openSpellListButton;
    SpellListener spellListener;
    int spellLevel;
    int spellIndex;
    /**
     * Despite its name, this is matched against spell level titles, not spell names. An empty
     * value leaves the spinner on its default row.
     */
    String preselectedSpell = "";

    public SpellSelectionDialog() {
        this.layoutRes = R.layout.dialog_add_spell;
        this.closeResultCode = 520;
    }

    @Override
    public void bindViews() {
        super.bindViews();

        spellLevelSpinner = (BasicSpinner) dialogView.findViewById(R.id.spell_level_spinner);
        openSpellListButton = (StyledButton) dialogView.findViewById(R.id.open_spell_list_button);

        // Capitalizes each word of the typed spell name.
        editText.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }

    @Override
    public void setupViews() {
        if (sheet != null) {
            List<String> levelOptions = new ArrayList<>();
            for (Character.Spellcasting.SpellLevel level: sheet.spellcasting.getAllSpells()) {
                if (!level.hidden) {
                    levelOptions.add(level.title);
                }
            }
            PopupSpinnerAdapter spinnerAdapter = new PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, levelOptions);
            spellLevelSpinner.setAdapter(spinnerAdapter);
            // A title matching ignoring case selects its row; a value with no match selects row 0.
            if (preselectedSpell != null && !preselectedSpell.isEmpty()) {
                int preselectedLevelIndex = 0;
                for (int i = 0; i < levelOptions.size(); ++i) {
                    if (preselectedSpell.equalsIgnoreCase(levelOptions.get(i))) {
                        preselectedLevelIndex = i;
                        i = levelOptions.size();
                    }
                }
                spellLevelSpinner.setSelection(preselectedLevelIndex);
            }

            // Passes the stored spellIndex and spellLevel fields, not the spinner's position,
            // along with the chosen level object, then closes this dialog.
            openSpellListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (spellListener != null) {
                        spellListener.openSpellList(spellIndex, spellLevel, getSelectedSpell(), false, null);
                    }
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onAccept() {
        // This local shadows the int field of the same name and holds the level object chosen in
        // the spinner. Nothing is added when the title cannot be resolved.
        Character.Spellcasting.SpellLevel spellLevel = getSelectedSpell();
        if (spellLevel != null) {
            String spellTitle = editText.editText.getText().toString();
            spellLevel.addSpellByName(spellTitle);
        }
    }


    /**
     * Resolves the spinner's current title through the sheet; returns null when there is no sheet
     * or no selected item.
     */
    public Character.Spellcasting.SpellLevel getSelectedSpell() {
        if (sheet != null) {
            String selectedLevelTitle = (String) spellLevelSpinner.getSelectedItem();
            if (selectedLevelTitle != null) {
                return sheet.spellcasting.findLevelByTitle(selectedLevelTitle);
            }
        }
        return null;
    }

    public void setSpellLevel(int spellLevel) {
        this.spellLevel = spellLevel;
    }

    public void setSpellListener(SpellListener spellListener) {
        this.spellListener = spellListener;
    }

    public void setSpellIndex(int spellIndex) {
        this.spellIndex = spellIndex;
    }
}
