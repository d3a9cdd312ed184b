/*
 * Wraps a Drive client and a ContentResolver in Play services Tasks. createFile makes a new empty
 * JSON file and yields its id, and saveFile later needs that id to name and fill the file.
 * readFile loads a document the user picked through the intent from createFilePickerIntent. Calls
 * share no state except the Drive client, so they can run in any order once an id or uri is known.
 */
package com.calletor.second_character_sheet;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File work for DriveManager: Drive files for export, picked documents for import. Every task
 * runs its work on the main thread (the files are small) and reports back there.
 */
public class DriveHelper {
    /**
     * Only createFile and saveFile use this; reading goes through the ContentResolver instead.
     */
    private final Drive driveService;

    public DriveHelper(Drive driveService) {
        this.driveService = driveService;
    }

    /** Creates an empty JSON file on Drive. The task's result is the new file's id. */
    public Task<String> createFile() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            File metadata = new File().setMimeType("application/json").setName("character.json");
            // Only metadata is sent, so the file stays empty until saveFile uploads content to
            // this id.
            return driveService.files().create(metadata).execute().getId();
        });
    }

    /** Gives the Drive file fileId the name name and the text content. */
    public Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            File metadata = new File().setName(name);
            // Name and content are replaced in one request, and an exception from execute fails
            // the returned task.
            driveService.files().update(fileId, metadata, ByteArrayContent.fromString("application/json", content)).execute();
            return null;
        });
    }

    /**
     * Reads a document picked through createFilePickerIntent: first is its display name (the
     * last part of its path when the provider gives none), second its whole text as UTF-8.
     */
    public Task<Pair<String, String>> readFile(ContentResolver contentResolver, Uri uri) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            // Kept as the name when the query gives no cursor or no first row.
            String name = uri.getLastPathSegment();
            try (Cursor cursor = contentResolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    name = cursor.getString(0);
            }

            // A null stream becomes an IOException, so the task fails instead of yielding empty
            // text.
            try (InputStream in = contentResolver.openInputStream(uri)) {
                if (in == null)
                    throw new IOException("Unable to open " + uri);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    text.write(buffer, 0, count);
                // Decoding once after all reads keeps a multi-byte character split across two
                // buffers intact.
                return Pair.create(name, text.toString("UTF-8"));
            }
        });
    }

    /** The system picker for one openable JSON document. */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        return intent;
    }
}
