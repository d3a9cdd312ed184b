/*
 * Lets the user import or export the character as a JSON file through activity.importHandler, and
 * shows sign-in controls. setActivity must be called before the dialog is shown, since setupViews
 * dereferences activity and registers this dialog as the handler's callback. Apply is accepted
 * only while the handler reports a signed-in account. Import opens the file picker; export passes
 * the file name and the JSON of activity.characterData to the handler, then creates the file.
 * refreshAccountState shows either the sign-in button or the email and log-out button.
 */
package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

/** Dialog for importing or exporting a character file. */
public class ImportExportDialog extends BaseDialog
{
    BasicRadioButton importRadio;
    BasicRadioButton exportRadio;
    LinearLayout exportNameLayout;
    FrontEditText fileNameEdit;
    SignInButton signInButton;
    FrontTextView driveEmailText;
    BasicButton logOutButton;

    /**
     * Holds a name given before the views exist, so setupViews can apply it once they are bound.
     */
    String fileName;
    MainActivity activity;
    /**
     * Updated only in refreshAccountState; it stays false when activity or its handler is null.
     */
    boolean signedIn = false;


    public ImportExportDialog()
    {
        layoutRes = R.layout.dialog_import_export;
        cancelable = true;
        positiveLabel = "Apply";
        negativeLabel = "Cancel";
    }

    @Override
    public void onInvalid()
    {
        if (activity != null)
            Toast.makeText(activity, "Must be signed in", Toast.LENGTH_LONG).show();
    }

    @Override
    public void bindViews()
    {
        importRadio = dialogView.findViewById(R.id.import_radio);
        exportRadio = dialogView.findViewById(R.id.export_radio);
        exportNameLayout = dialogView.findViewById(R.id.export_name_layout);
        fileNameEdit = dialogView.findViewById(R.id.file_name_edittext);
        signInButton = dialogView.findViewById(R.id.sign_in_button);
        driveEmailText = dialogView.findViewById(R.id.drive_email_text);
        logOutButton = dialogView.findViewById(R.id.log_out_button);
    }

    @Override
    public void setupViews()
    {
        if (fileName != null && !fileName.isEmpty())
            setFileName(fileName);

        exportRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Choosing import dims the name row to 0.3 alpha and disables the field. The
                // initial state comes from the layout, since the listener fires only on changes.
                exportNameLayout.setAlpha(isChecked ? 1f : 0.3f);
                fileNameEdit.setEnabled(isChecked);
            }
        });


        // Dereferences activity without a check, so activity must already be set here.
        activity.importHandler.callback = this;

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSignInClicked();
            }
        });

        logOutButton.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (activity != null && activity.importHandler != null)
                    activity.importHandler.signOut();
            }
        }));

        refreshAccountState();
    }

    @Override
    public void onAccept()
    {
        //determine import or export
        if (activity != null && activity.importHandler != null)
        {   //import
            // Anything other than a checked import radio is handled as an export.
            if (importRadio.isChecked())
            {
                activity.importHandler.openFilePicker();

            }//export
            else
            {
                // With no character data, the export is skipped and the dialog still closes.
                if (activity.characterData != null)
                {
                    activity.importHandler.setFileName(getFileName());
                    activity.importHandler.setFileContent(activity.characterData.toJsonString());
                    activity.importHandler.createFile();
                }
            }
        }
    }

    //validate that we are signed in
    @Override
    public boolean isValid()
    {
        // A false result shows the "Must be signed in" toast through onInvalid and keeps the
        // dialog open.
        return (activity != null && activity.importHandler != null && activity.importHandler.isSignedIn());
    }

    public String getFileName()
    {
        String result;
        if (fileNameEdit != null)
            result = fileNameEdit.getText().toString();
        else
            result = "";

        // For example, "" gives "character.json", "hero" gives "hero.json" and "hero.json" is
        // unchanged; the suffix check is case-sensitive, so "hero.JSON" becomes "hero.JSON.json".
        if (result.isEmpty())
            result = "character.json";
        else if (!result.endsWith(".json"))
            result += ".json";

        return result;
    }

    public void setFileName(String newName)
    {
        // A null name is ignored and keeps the previous value.
        if (newName != null)
        {
            fileName = newName;
            if (fileNameEdit != null)
                fileNameEdit.setText(newName);
        }
    }

    public void setActivity(MainActivity activity)
    {
        this.activity = activity;
    }


    public void onSignInClicked()
    {
        activity.importHandler.signIn();
    }

    public void refreshAccountState()
    {
        if (activity != null && activity.importHandler != null)
        {
            signedIn = activity.importHandler.isSignedIn();
            // The email text is updated only when the handler exists; the visibility below depends
            // on signedIn alone.
            driveEmailText.setText(activity.importHandler.accountEmail);
        }

        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        driveEmailText.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        logOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }
}
