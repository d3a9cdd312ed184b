/*
 * Builds the about dialog in a light AlertDialog. It inflates the about layout, shows the
 * package's version name with a premium suffix when flagged, and wires two buttons: one opens this
 * package's store details page and the other shows a LicenseDialog through the activity's support
 * fragment manager. The premium flag is read only while the dialog is created, so setPremium has
 * to run before the fragment is shown.
 */
package com.calletor.second_character_sheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class AboutDialogFragment extends DialogFragment {

    View aboutView;
    FrontTextView versionText;
    BasicButton reviewButton;
    BasicButton licenseButton;
    boolean premium = false;

    /**
     * Takes effect only if called before onCreateDialog, since the flag is read once when the
     * version text is built.
     */
    public void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        aboutView = inflater.inflate(R.layout.dialog_about, null);
        builder.setView(aboutView);
        // The listener is empty because an AlertDialog button already dismisses the dialog when
        // clicked.
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {}
        });

        versionText = (FrontTextView) aboutView.findViewById(R.id.about_version_textview);
        reviewButton = (BasicButton) aboutView.findViewById(R.id.about_review_button);
        licenseButton = (BasicButton) aboutView.findViewById(R.id.about_license_button);

        // Stays empty when the package lookup fails, so the version line shows nothing. For a
        // versionName X with premium set, the text becomes "vX  Premium".
        String versionString = "";
        try {
            versionString = "v"+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (premium) versionString += "  Premium";
        } catch (PackageManager.NameNotFoundException ignored) {}
        versionText.setText(versionString);

        reviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try
                {
                    // Any failure is swallowed, such as no installed app handling the store URI,
                    // so the click then does nothing.
                    Uri address = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent openLink = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openLink);
                } catch (Exception e) {}
            }
        });

        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // A NullPointerException is caught, as when getActivity() is null because the
                    // fragment is detached, so the click does nothing.
                    LicenseDialog dialog = new LicenseDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "license_dialog");
                }catch(NullPointerException e) {}
            }
        });

        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

}
