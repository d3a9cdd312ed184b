/*
 * Links the app to Google Drive for exporting and importing characters as JSON. startSignIn
 * launches the sign-in screen with request code 101 and openFilePicker launches the picker with
 * 102; their results reach this class only through onActivityResult, which the activity has to
 * call, and it dispatches on the code's last two digits. A successful sign-in builds the Drive
 * service wrapped in a DriveHelper, and the picker, import and export do nothing until it exists.
 * Export needs setFileName and setFileContent first, then createFile makes a file and updateFile
 * writes the content into it. Import reads a picked file and stores each entry of its "characters"
 * array through the activity's dataManager.
 */
package com.calletor.second_character_sheet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveManager {
    MainActivity activity;
    GoogleSignInClient signInClient;
    DriveHelper driveHelper;
    /**
     * Told to refresh its account display after sign-in and sign-out.
     */
    public ImportExportDialog callback;
    String fileName = "";
    String fileContent = "";
    public String accountEmail = "";

    public DriveManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only for SUCCESS; otherwise it shows a resolution dialog or a toast and returns
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(activity);

        Log.i("DriveManager", "result: " + result);
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                // 9000 % 100 is 0, so onActivityResult does not act on this dialog's result.
                api.getErrorDialog(activity, result, 9000).show();
            } else {
                Toast.makeText(activity, "Google Play Services is out of date or unsupported on your device", Toast.LENGTH_LONG).show();
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * A failed sign-in is only logged, leaving driveHelper and accountEmail as they were.
     */
    private void handleSignInResult(Intent data) {
        Log.i("DriveManager", "Handle Sign In: " + data);
        Task<GoogleSignInAccount> get_account_task = GoogleSignIn.getSignedInAccountFromIntent(data);
        get_account_task.addOnSuccessListener(googleSignInAccount -> {
            // Use the authenticated account to sign in to the Drive service.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccount(googleSignInAccount.getAccount());

            Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Second Edition Character Sheet").build();

            driveHelper = new DriveHelper(googleDriveService);
            accountEmail = googleSignInAccount.getEmail();

            if(callback != null) {
                callback.refreshAccountState();
            }

        });

        get_account_task.addOnFailureListener(exception -> Log.e("DriveManager", "Unable to sign in.", exception));
    }

    private void importCharacters(String fileString) {
        JSONObject json_root = null;
        // Any parse failure leaves json_root null, which the check below reports.
        try {
            json_root = new JSONObject(fileString);
        }catch(Throwable e){

        }

        if(json_root == null) {
            showAlert("Character Import", "Character Import Error:\nFile is not in JSON format.\nIt is either not a character JSON file or it has been altered in some way to make it not JSON compliant.");
            return;
        }
        // The file is expected to be an object whose "characters" key holds an array.
        JSONArray characters_list = json_root.optJSONArray("characters");
        if(characters_list == null) {
            showAlert("Character Import", "Character Import Error:\nFile downloaded but could not be parsed.\nFile may not be in the correct JSON format.");
            return;
        }
        for (int i = 0; i < characters_list.length(); i++) {
            JSONObject character_object = characters_list.optJSONObject(i);
            String message = "";
            if(character_object == null) {
                message = "Character Import Error:\nOne or more of the imported characters could not be parsed.\nIt may not be in the correct JSON format.";
            } else {
                Character character = new Character();
                // Each character is loaded and then re-serialised with toJson before insertion, so
                // the stored text is Character's own output rather than the imported text.
                character.loadFromJson(character_object);
                if(activity != null && activity.dataManager != null) {
                    //storage update
                    activity.dataManager.insertCharacter(character.toJson().toString());
                    message += "Character Import Complete:\n" + character.getCharacterName();
                }else {
                    message = "Error Saving Character:\n" + character.getCharacterName() + "\n\nPlease try again.\n" +
                                    "If issue persists you may need to clear the character sheet's cache in the Android Application Settings menu";
                }
            }
            // One alert is shown per array entry, so a file with three characters opens three
            // dialogs.
            showAlert("Character Import", message);
        }
    }

    private void openFile(Uri uri) {
        // Silently does nothing until sign-in has built driveHelper.
        if (driveHelper == null || activity == null) {
            return;
        }

        // Read the picked file's name and contents, then import the characters in it.
        Log.d("DriveManager", "Opening " + uri.getPath());
        Task<Pair<String, String>> get_file = driveHelper.readFile(activity.getContentResolver(), uri);
        get_file.addOnSuccessListener(nameAndContent -> {

            // The file name is ignored; only the content is imported.
            importCharacters(nameAndContent.second);
        });
        get_file.addOnFailureListener(exception -> Log.e("DriveManager", "Unable to open file from picker.", exception));
    }

    private void startSignIn() {
        if(activity != null && checkPlayServices()) {
            // Request Drive access on top of the default sign-in.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                            .build();
            // Kept in the field because signOut depends on it.
            signInClient = GoogleSignIn.getClient(activity, signInOptions);

            // The result of the sign-in Intent is handled in onActivityResult.
            activity.startActivityForResult(signInClient.getSignInIntent(), 101);
        }
    }

    private void showAlert(String title, String message) {
        if(activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // The OK button only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }
    /**
     * Runs with the id returned by createFile; when the content is empty or null nothing is saved
     * and no alert is shown.
     */
    private void updateFile(String fileId) {

        // File handled through Google Drive
        if ( driveHelper != null && fileId != null
                && fileName != null
                && fileContent != null && !fileContent.isEmpty()) {

            Log.d("DriveManager", "Saving " + fileId);
            Task<Void> update = driveHelper.saveFile(fileId, fileName, fileContent);
            update.addOnSuccessListener(aVoid -> {
                showAlert("Character Export", "Character Export Complete:\n" + fileName + " saved.");
            });
            update.addOnFailureListener(exception ->
                    showAlert("Character Export", "Character Export Error:\nGoogle Drive file could not be updated. Please ensure you have an internet connection and try again.")
            );
        }
    }

    public void signIn() {
        startSignIn();
    }
    /**
     * GoogleSignIn may remember an account from an earlier session while signInClient and
     * driveHelper are unset, so the sign-in flow is rerun to build them.
     */
    public boolean isSignedIn() {
        boolean signedIn = activity != null && GoogleSignIn.getLastSignedInAccount(activity) != null;
        if(signedIn && signInClient == null) {
            startSignIn();
        }
        return signedIn;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request codes are matched on their last two digits.
        switch (requestCode % 100) {
            case 1:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
            case 2:
                // The picked document comes back as a URI in the result intent.
                if (resultData != null && resultCode == Activity.RESULT_OK) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        openFile(uri);
                    }
                }
                break;
        }
    }
    public void openFilePicker() {
        if (driveHelper != null && activity != null) {
            Log.d("DriveManager", "Opening file picker.");

            Intent pickerIntent = driveHelper.createFilePickerIntent();
            // 102 % 100 is 2, so the picked URI comes back to openFile.
            activity.startActivityForResult(pickerIntent, 102);
        }
    }

    public void createFile() {
        //creates a new Drive file, then saves the current content into it
        if(driveHelper != null) {
            Task<String> create = driveHelper.createFile();
            // The new file's id is passed straight to updateFile, which writes the pending name
            // and content.
            create.addOnSuccessListener(this::updateFile);
            create.addOnFailureListener(exception ->
                    showAlert("Character Export", "Character Export Error:\nA new file could not be created on Google Drive. Please ensure you have an internet connection and try again.")
            );
        }
    }

    /**
     * Must be set before createFile; an empty value makes the export write nothing.
     */
    public void setFileContent(String file_content) {
        fileContent = file_content;
    }

    public void setFileName(String file_name) {
        fileName = file_name;
    }

    public void signOut() {
        // Relies on signInClient having been set by startSignIn in this session.
        Task<Void> signOut = signInClient.signOut();
        signOut.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(callback != null) {
                    callback.refreshAccountState();
                }
            }
        });
    }
}
