/*
 * Exercises the export and import dialog opened from the menu, together with sign-in, against
 * files the app writes under its own files directory. Requests that the app starts for a result
 * are answered through the shadow activity with RESULT_OK, so sign-in and file picking run without
 * another app. alerts() reads and dismisses message dialogs so each call sees only new ones, and
 * driveFiles() maps every saved file's name to its content. Tests must open the dialog with open()
 * or menuExport() before using it.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: import and export (jobs 15 to 18), from menu Export through ImportExportDialog. */
public class ImportExportTest extends AppTest {

    /**
     * Replaced on every menuExport(), since each menu use opens a new dialog.
     */
    ImportExportDialog dialog;

    /** Starts, names the character Valeros and opens menu Export. */
    private void open() {
        start();
        activity.characterData.setCharacterName("Valeros");
        menuExport();
    }

    private void menuExport() {
        menu(R.id.action_export);
        dialog = dialog(ImportExportDialog.class);
    }

    /** Answers the request the app started (its code must be code) as the host would. */
    private void answer(int code, Intent result) {
        // Takes the next pending request, so answers must come in the order the requests were
        // started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        // Delivers the result to the started intent and then idles so the dialog can react.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    private void signIn() {
        click(dialog.signInButton);
        answer(101, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "hero@example.com"));
    }

    /** The messages of the alerts shown since the last call. */
    private List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(android.R.id.message) != null) {
                messages.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
                d.dismiss();
            }
        idle();
        return messages;
    }

    /** Drive file name to content, as the Drive stand-in keeps them. */
    private Map<String, String> driveFiles() throws Exception {
        Map<String, String> files = new HashMap<>();
        // Each saved file is a folder holding a name file and a content file; a missing drive
        // folder means no files.
        File[] folders = new File(activity.getFilesDir(), "drive").listFiles();
        for (File folder : folders == null ? new File[0] : folders)
            files.put(read(new File(folder, "name")), read(new File(folder, "content")));
        return files;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Imports the text as the picked document. */
    private void importText(String text) throws Exception {
        // The file goes in the cache directory and its file URI is handed back as the picked
        // document.
        File file = new File(activity.getCacheDir(), "picked.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        click(dialog.importRadio);
        ok(dialog);
        answer(102, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void job15_showsTheFileNameAndSwitchesMode() {
        open();
        // The default name is the character name, an underscore and the data's file suffix.
        assertEquals("Valeros_" + activity.characterData.getFileSuffix(), dialog.fileNameEdit.getText().toString());
        assertTrue(dialog.exportRadio.isChecked());
        click(dialog.importRadio);
        // Import mode disables the name field and dims its layout to 0.3 alpha; export mode
        // restores both.
        assertFalse(dialog.fileNameEdit.isEnabled());
        assertEquals(0.3f, dialog.exportNameLayout.getAlpha(), 0.001f);
        click(dialog.exportRadio);
        assertTrue(dialog.fileNameEdit.isEnabled());
        assertEquals(1f, dialog.exportNameLayout.getAlpha(), 0.001f);
    }

    @Test
    public void job16_signsInAndOut() {
        open();
        assertEquals(View.VISIBLE, dialog.signInButton.getVisibility());
        assertEquals(View.GONE, dialog.logOutButton.getVisibility());
        signIn();
        assertEquals(View.GONE, dialog.signInButton.getVisibility());
        assertEquals(View.VISIBLE, dialog.logOutButton.getVisibility());
        assertEquals("hero@example.com", dialog.driveEmailText.getText().toString());
        click(dialog.logOutButton);
        assertEquals(View.VISIBLE, dialog.signInButton.getVisibility());
        assertEquals(View.GONE, dialog.driveEmailText.getVisibility());
    }

    @Test
    public void job17_exportsToTheNamedFile() throws Exception {
        open();
        ok(dialog);
        // Exporting while signed out shows a toast and leaves the same dialog open.
        assertEquals("Must be signed in", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, dialog(ImportExportDialog.class));
        signIn();
        type(dialog.fileNameEdit, "hero");
        ok(dialog);
        // ".json" is appended to the typed name.
        assertEquals("[Character Export Complete:\nhero.json saved.]", alerts().toString());
        assertEquals(activity.characterData.toJsonString(), driveFiles().get("hero.json"));
        // An empty name is saved as character.json, so three distinct files remain.
        for (String name : new String[] {"", "party.json"}) {
            menuExport();
            type(dialog.fileNameEdit, name);
            ok(dialog);
        }
        assertEquals(2, alerts().size());
        assertEquals(new HashSet<>(Arrays.asList("hero.json", "character.json", "party.json")), driveFiles().keySet());
    }

    @Test
    public void job18_importsAnExportedFileAsNewCharacters() throws Exception {
        open();
        signIn();
        ok(dialog);
        alerts();
        JSONObject file = new JSONObject(driveFiles().get("Valeros_" + activity.characterData.getFileSuffix() + ".json"));
        // Appending a copy of the first entry makes one file carry two characters, so the import
        // stores two.
        file.getJSONArray("characters").put(file.getJSONArray("characters").get(0));
        int stored = activity.dataManager.getCharacterCount();
        menuExport();
        importText(file.toString());
        assertEquals("[Character Import Complete:\nValeros, Character Import Complete:\nValeros]", alerts().toString());
        assertEquals(stored + 2, activity.dataManager.getCharacterCount());
        // The newest stored character has the same JSON as the character that was exported.
        assertEquals(activity.characterData.toJson().toString(), activity.dataManager.database.getCharacterJson(stored + 2));
    }

    @Test
    public void importOfABadFileSaysWhy() throws Exception {
        open();
        signIn();
        importText("not json");
        assertTrue(alerts().get(0).contains("File is not in JSON format."));
        menuExport();
        // Valid JSON without the expected "characters" array gets a different message than text
        // that is not JSON at all.
        importText("{\"character\": []}");
        assertTrue(alerts().get(0).contains("File downloaded but could not be parsed."));
    }
}
