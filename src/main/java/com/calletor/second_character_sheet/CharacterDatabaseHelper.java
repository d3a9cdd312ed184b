/*
 * Stores character sheets as JSON text in a local SQLite database, along with timestamped backups
 * and a small index table whose row 1 holds the selected character number. onCreate builds five
 * tables and seeds indexdata. Every public method opens its own handle, runs one or two statements
 * and closes the handle before returning. deleteBackup shifts higher backup ids down by itself,
 * while deleteCharacter leaves that step to a separate shiftCharacterIds call. Lookups that find
 * no row return the text "TABLE_IS_EMPTY" rather than null.
 */
package com.calletor.second_character_sheet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CharacterDatabaseHelper extends SQLiteOpenHelper {

    public CharacterDatabaseHelper(Context context) {
        // Opens characterdata.db at schema version 1; onUpgrade is empty, so raising the version
        // runs no migration.
        super(context, "characterdata.db", null, 1);

    }

    /**
     * CURRENT_TIMESTAMP writes UTC, but Timestamp.valueOf reads the text as local time, so the
     * zone offset is added to get local wall-clock time; at UTC-5 the offset is -18,000,000 ms,
     * turning 15:00 into 10:00. The output is the abbreviated month, day, year and 12-hour time
     * with AM or PM.
     */
    private String formatTimestamp(Timestamp timestamp) {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getDefault();

        calendar.setTimeInMillis(timestamp.getTime());
        calendar.add(Calendar.MILLISECOND,
                timeZone.getOffset(calendar.getTimeInMillis()));

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm a");
        return formatter.format(calendar.getTime());
    }

    /**
     * Decrements every id above beginNumber to close the hole left by deleteCharacter: after
     * deleting 3 from ids 1,2,4,5 the rows become 1,2,3,4. The quoted number compares as an
     * integer because dataId has integer affinity.
     */
    public void shiftCharacterIds(int beginNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "UPDATE characterdata SET dataId = dataId - 1 where dataId>'";
        query += Integer.toString(beginNumber) + "'";
        db.execSQL(query);
        db.close();
    }

    /**
     * The delete must run before the shift; reversed, the shift would try to move row
     * entryNumber+1 onto the id still held by the row being deleted.
     */
    public void deleteBackup(int entryNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM characterbackupdata where dataId='";
        query += Integer.toString(entryNumber) + "'";
        String shiftQuery = "UPDATE characterbackupdata SET dataId = dataId - 1 where dataId>'";
        shiftQuery += Integer.toString(entryNumber) + "'";
        db.execSQL(query);
        db.execSQL(shiftQuery);
        db.close();
    }


    /**
     * Only removes the row; the ids above it keep their gap until shiftCharacterIds runs.
     */
    public void deleteCharacter(int entryNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM characterdata where dataId='";
        query += Integer.toString(entryNumber) + "'";
        db.execSQL(query);
        db.close();
    }

    /**
     * Columns are read by position in onCreate's order (0 dataId, 1 jsonString, 2 timestamp). Each
     * label is the local time, a space and the characterinfo value, which is empty when the key is
     * absent. Rows whose JSON does not parse or whose timestamp Timestamp.valueOf rejects are
     * dropped, so a list position can differ from a dataId and callers must use the Integer.
     */
    public List<Pair<String, Integer>> getBackupList() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Pair<String, Integer>> backupList = new ArrayList<Pair<String, Integer>>();
        String query = "SELECT * FROM characterbackupdata";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int dataId = cursor.getInt(0);
                String jsonString = cursor.getString(1);
                String timestamp = cursor.getString(2);

                try {
                    JSONObject json = new JSONObject(jsonString);
                    String name = json.optString("characterinfo");
                    String timestampString = formatTimestamp(Timestamp.valueOf(timestamp));
                    backupList.add(new Pair<>(timestampString + " " + name, dataId));
                } catch (Exception e) {
                    // skip unreadable entries
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return backupList;
    }

    /**
     * Same scan as getBackupList without the timestamp. Each name is paired with its row's dataId,
     * and rows with unparsable JSON are left out. There is no ORDER BY, so the order is whatever
     * SQLite returns.
     */
    public List<Pair<String, Integer>> getCharacterList() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Pair<String, Integer>> characterList = new ArrayList<Pair<String, Integer>>();
        String query = "SELECT * FROM characterdata";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int dataId = cursor.getInt(0);
                String jsonString = cursor.getString(1);

                try {
                    JSONObject json = new JSONObject(jsonString);
                    String name = json.optString("characterinfo");
                    characterList.add(new Pair<>(name, dataId));
                } catch (Exception e) {
                    // skip unreadable entries
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return characterList;
    }

    /**
     * An id with no row yields the "TABLE_IS_EMPTY" marker, which is not valid JSON, so parsing it
     * throws.
     */
    public String getBackupJson(int entryNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM characterbackupdata where dataId='";
        query += Integer.toString(entryNumber) + "'";
        Cursor cursor = db.rawQuery(query, null);
        String json = "TABLE_IS_EMPTY";

        if (cursor.moveToFirst()) {
            json = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return json;
    }

    /**
     * Count(*) always yields one row, so an empty table gives 0.
     */
    public int getCharacterCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT Count(*) FROM characterdata";
        Cursor cursor = db.rawQuery(query, null);
        int count = 0;

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Returns the character number stored in indexdata, or -1 if it is missing or not a number.
     */
    public int getCharacterNumber() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Row 1 is the first indexdata row inserted by onCreate, so it holds '-1' until
        // setCharacterNumber changes it.
        String query = "SELECT * FROM indexdata where dataId='1'";
        Cursor cursor = db.rawQuery(query, null);
        int entryId = -1;

        if (cursor.moveToFirst()) {
            try {
                entryId = Integer.parseInt(cursor.getString(1));
            } catch (Exception e) {
                // keep -1
            }
        }
        cursor.close();
        db.close();
        return entryId;
    }

    public String getCharacterJson(int entryNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM characterdata where dataId='";
        query += Integer.toString(entryNumber) + "'";
        Cursor cursor = db.rawQuery(query, null);
        String json = "TABLE_IS_EMPTY";

        if (cursor.moveToFirst()) {
            json = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return json;
    }

    /**
     * The table is pruned by at most one DELETE per call. With a limit of 50, the 51st row removes
     * every row that shares the oldest timestamp. CURRENT_TIMESTAMP has one-second resolution, so
     * backups saved in the same second as the oldest one are removed together. Pruning does not
     * renumber the remaining ids.
     */
    public void saveBackup(String jsonString, int backupLimit) {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("jsonString", jsonString);

        db.insert("characterbackupdata", null, values);
        long entryCount = DatabaseUtils.queryNumEntries(db, "characterbackupdata");
        if (entryCount > backupLimit) {
            db.execSQL("DELETE FROM characterbackupdata where timestamp= (SELECT MIN(timestamp) FROM characterbackupdata)");
        }
        db.close();
    }

    /**
     * SQLiteDatabase.insert returns the new rowid, which equals dataId for an INTEGER PRIMARY KEY
     * column, or -1 on failure; the long is narrowed to int.
     */
    public int insertCharacter(String jsonString) {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("jsonString", jsonString);

        long index = db.insert("characterdata", null, values);
        db.close();
        return (int)index;
    }

    /**
     * Stores the number as text in indexdata row 1, the row that getCharacterNumber parses.
     */
    public void setCharacterNumber(int newCharacterNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "UPDATE indexdata SET characterNumber = '";
        query += Integer.toString(newCharacterNumber) + "' where dataId = '1'";
        db.execSQL(query);
        db.close();
    }

    /**
     * The column order here fixes the positional indexes the getters use: jsonString is column 1
     * and the backup timestamp is column 2. indexdata gets rows 1 to 3, and only row 1, seeded
     * with '-1', is read or written in this class.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE indexdata ( " +
                "dataId INTEGER PRIMARY KEY, " +
                "characterNumber TEXT)");

        db.execSQL("CREATE TABLE characterdata ( " +
                "dataId INTEGER PRIMARY KEY, " +
                "jsonString TEXT NOT NULL DEFAULT '', " +
                "creationTimestamp DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "updateTimestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");

        db.execSQL("CREATE TABLE characterbackupdata ( " +
                "dataId INTEGER PRIMARY KEY, " +
                "jsonString TEXT NOT NULL DEFAULT '', " +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");

        db.execSQL("CREATE TABLE spelldata ( " +
                "dataId INTEGER PRIMARY KEY, " +
                "jsonString TEXT NOT NULL DEFAULT '')");

        db.execSQL("CREATE TABLE customimportdata ( " +
                "dataId INTEGER PRIMARY KEY, " +
                "jsonString TEXT NOT NULL DEFAULT '')");


        db.execSQL("INSERT INTO indexdata VALUES (null, '-1')");
        db.execSQL("INSERT INTO indexdata VALUES (null, '')");
        db.execSQL("INSERT INTO indexdata VALUES (null, '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces only jsonString; updateTimestamp keeps its insert-time default because nothing sets
     * it. An id with no row updates nothing.
     */
    public void updateCharacter(int characterId, String jsonString) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("jsonString", jsonString);

        db.update("characterdata", values, "dataId = '" + Integer.toString(characterId) + "'", null);
        db.close();
    }
}
