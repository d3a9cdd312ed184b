/*
 * Checks CharacterDatabaseHelper's character and backup tables under Robolectric; each test starts
 * from a new helper on the test application. The first test covers dense ids after delete and
 * shift, and the second covers trimming backups to a limit.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CharacterDatabaseHelperTest {

    private final CharacterDatabaseHelper store =
            new CharacterDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void deleteAndShiftKeepsIdsDense() {
        // Ids start at 1 and follow insertion order, so the three heroes get 1, 2 and 3.
        for (int i = 1; i <= 3; i++)
            assertEquals(i, store.insertCharacter("{\"characterinfo\":\"Hero " + i + "\"}"));
        // Row 4 holds text that is not JSON; it counts in getCharacterCount but is left out of the
        // list.
        store.insertCharacter("not json");
        store.deleteCharacter(2);
        // Deleting id 2 and then shifting from 2 moves Hero 3 down to id 2 and the non-JSON row to
        // 3, so no gap remains.
        store.shiftCharacterIds(2);

        List<Pair<String, Integer>> list = store.getCharacterList();
        assertEquals(2, list.size());
        assertEquals("Hero 1", list.get(0).first);
        assertEquals("Hero 3", list.get(1).first);
        assertEquals(2, (int) list.get(1).second);
        assertEquals(3, store.getCharacterCount());
        // Id 4 is now past the end, so the lookup returns the TABLE_IS_EMPTY marker instead of
        // data.
        assertEquals("TABLE_IS_EMPTY", store.getCharacterJson(4));

        store.updateCharacter(2, "{\"characterinfo\":\"Renamed\"}");
        assertEquals("{\"characterinfo\":\"Renamed\"}", store.getCharacterJson(2));
    }

    @Test
    public void backupsAreTrimmedToTheNewest() {
        SQLiteDatabase db = store.getWritableDatabase();
        // Fifty rows with rising timestamps fill the table to the limit before the save.
        for (int i = 0; i < 50; i++)
            db.execSQL("INSERT INTO characterbackupdata (jsonString, timestamp) VALUES (?, ?)",
                    new Object[] {"{\"characterinfo\":\"Old " + i + "\"}",
                            String.format("2020-01-01 10:%02d:00", i)});
        db.close();
        // Saving a 51st row with a limit of 50 drops the oldest one, Old 0.
        store.saveBackup("{\"characterinfo\":\"Newest\"}", 50);

        List<Pair<String, Integer>> backups = store.getBackupList();
        assertEquals(50, backups.size());
        // Labels end with the character name and are listed oldest first.
        assertEquals(true, backups.get(0).first.endsWith(" Old 1"));
        assertEquals(true, backups.get(49).first.endsWith(" Newest"));

        int first = backups.get(0).second;
        store.deleteBackup(first);
        assertEquals(49, store.getBackupList().size());
        // After the first backup is deleted, the same id reads Old 2, so backup ids shift down as
        // well.
        assertEquals(true, store.getBackupJson(first).contains("Old 2"));
    }
}
