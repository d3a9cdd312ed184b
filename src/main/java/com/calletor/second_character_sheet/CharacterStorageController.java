/*
 * Ties the in-memory Character sheet, the database helper and MainActivity together to save, load,
 * create, delete and back up characters. character.selectedIndex names the database row the sheet
 * belongs to, and the create, load and delete paths store it through setCharacterNumber. Deletes
 * go through confirmation dialogs whose accept listener does the work and then calls the caller's
 * dismiss listener. Several entry points return quietly when activity, database or character is
 * null.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.util.Pair;

import java.util.List;

import org.json.JSONObject;

public class CharacterStorageController {

    MainActivity activity;
    Character character;
    CharacterDatabaseHelper database;

    public CharacterStorageController(MainActivity activity, CharacterDatabaseHelper database, Character sheet) {
        this.activity = activity;
        this.database = database;
        this.character = sheet;
    }

    /**
     * Passes a limit of 50, so saveBackup drops the oldest backups once the table grows past it.
     */
    public void backupCharacter() {
        database.saveBackup(character.toJson().toString(), 50);
    }

    public void deleteBackup(int rowNumber) {
        if (database != null) {
            database.deleteBackup(rowNumber);
        }
    }

    /**
     * The sheet is saved first only when it is not the row being deleted, and the save must come
     * before the shift renumbers rows. Afterwards the selection follows the shift: with
     * selectedIndex 4 and row 2 deleted, the sheet's row becomes 3, so selectedIndex drops to 3. A
     * selection below the deleted row stays as it is, and an emptied table gets a fresh character.
     */
    public void deleteCharacter(int rowNumber) {
        if (activity == null || database == null || character == null) {
            return;
        }
        if (rowNumber != character.selectedIndex) {
            saveCharacter();
        }
        database.deleteCharacter(rowNumber);
        database.shiftCharacterIds(rowNumber);
        if ((getCharacterCount() <= 0)) {
            createNewCharacter();
        } else if (character.selectedIndex == rowNumber) {
            // Set before loading so that selectedIndex no longer names the deleted row, even if
            // row 1 cannot be read and loadCharacter changes nothing.
            character.selectedIndex = 1;
            loadCharacter(1);
        } else if (character.selectedIndex > rowNumber) {
            character.selectedIndex--;
            database.setCharacterNumber(character.selectedIndex);
        }
    }

    public List<Pair<String, Integer>> getBackupEntries() {
        return database.getBackupList();
    }

    public List<Pair<String, Integer>> getCharacterEntries() {
        return database.getCharacterList();
    }

    public int getCharacterCount() {
        return database.getCharacterCount();
    }

    public void createNewCharacter() {
        createCharacter(true);
    }

    /**
     * With clearAll false, the sheet's current contents are inserted as a copy and the selection
     * moves to that copy; refreshCharacter runs only after a reset.
     */
    public void createCharacter(boolean clearAll) {
        if (activity == null || database == null || character == null) {
            return;
        }
        if (clearAll) {
            character.resetAll();
        }
        String jsonString = character.toJson().toString();
        character.selectedIndex = database.insertCharacter(jsonString);
        database.setCharacterNumber(character.selectedIndex);
        activity.updateFragmentFlags(1023);
        if (clearAll) {
            activity.refreshCharacter();
        }
    }

    /**
     * Adds a row without touching the sheet or the selection; returns -1 when no database is set.
     */
    public int insertCharacter(String charData) {
        if (database == null) {
            return -1;
        }
        return database.insertCharacter(charData);
    }

    public void loadCharacter(int rowNumber) {
        String jsonString = database.getCharacterJson(rowNumber);
        // Unreadable JSON, including the TABLE_IS_EMPTY marker, leaves the sheet, selectedIndex
        // and the stored character number unchanged.
        try {
            JSONObject json = new JSONObject(jsonString);
            character.loadFromJson(json);
            character.selectedIndex = rowNumber;
            database.setCharacterNumber(rowNumber);
            activity.updateFragmentFlags(1023);
        } catch (Exception e) {
            // unreadable data is ignored
        }
    }

    /**
     * Saving first writes the sheet to its own row before loadCharacter replaces it in memory;
     * with false, edits not yet saved are lost once the load succeeds.
     */
    public void switchCharacter(int rowNumber, boolean saveFirst) {
        if (saveFirst == true) {
            saveCharacter();
        }
        loadCharacter(rowNumber);
    }

    /**
     * The backup becomes a new character row, and the existing characters and the selection stay
     * untouched.
     */
    public void restoreBackup(int rowNumber) {
        String jsonString = database.getBackupJson(rowNumber);
        database.insertCharacter(jsonString);
        showCharacterSelector();
    }


    public void saveCharacter() {
        if (activity == null || database == null || character == null) {
            return;
        }
        String jsonString = character.toJson().toString();
        database.updateCharacter(character.selectedIndex, jsonString);
    }

    /**
     * The delete runs in the dialog's ok-dismiss listener, and the caller's listener is called
     * after it.
     */
    public void confirmDeleteBackup(final int backupNumber, String backupTitle, final DialogInterface.OnDismissListener dismissListener) {
        if (activity == null) {
            return;
        }

        MessageDialog deleteBackupDialog = new MessageDialog();
        deleteBackupDialog.title = "Delete Backup";
        deleteBackupDialog.message = "Delete " + backupTitle + "?";
        deleteBackupDialog.positiveLabel = "Delete";
        deleteBackupDialog.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deleteBackup(backupNumber);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        };
        deleteBackupDialog.show(activity.getSupportFragmentManager(), "message_dialog");
    }

    public void confirmDeleteCharacter(final int characterNumber, String characterTitle, final DialogInterface.OnDismissListener dismissListener) {
        if (activity == null) {
            return;
        }

        MessageDialog deleteCharacterDialog = new MessageDialog();
        deleteCharacterDialog.title = "Delete Character";
        deleteCharacterDialog.message = "Delete " + characterTitle + "?";
        deleteCharacterDialog.positiveLabel = "Delete";
        deleteCharacterDialog.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The character being deleted is backed up before the delete runs.
                if (characterNumber == character.selectedIndex) {
                    // The selected character is backed up from the in-memory sheet, so edits not
                    // yet saved are kept; any other character is backed up from its stored row.
                    backupCharacter();
                } else {
                    database.saveBackup(database.getCharacterJson(characterNumber), 50);
                }
                deleteCharacter(characterNumber);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        };
        deleteCharacterDialog.show(activity.getSupportFragmentManager(), "message_dialog");
    }

    public void showBackupSelector() {
        CharacterSelectDialog selectDialog = new CharacterSelectDialog();
        selectDialog.store = this;
        selectDialog.show(activity.getSupportFragmentManager(), "select_backup");

    }

    public void showCharacterSelector() {
        // Writes the sheet's edits to its row so the stored copy is current while the dialog is
        // open.
        saveCharacter();

        NewCharacterDialog newCharacterDialog = new NewCharacterDialog();
        newCharacterDialog.store = this;
        newCharacterDialog.show(activity.getSupportFragmentManager(), "select_character");
    }

}
