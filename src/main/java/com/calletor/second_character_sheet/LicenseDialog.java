/*
 * Shows the license text in a scrollable text view with a single Done button; the empty negative
 * label keeps Cancel from being added.
 */
package com.calletor.second_character_sheet;

import android.text.method.ScrollingMovementMethod;

public class LicenseDialog extends BaseDialog
{
    FrontTextView licenseText;


    public LicenseDialog()
    {
        layoutRes = R.layout.dialog_license;
        positiveLabel = "Done";
        negativeLabel = "";
    }


    @Override
    public void bindViews()
    {
        licenseText = dialogView.findViewById(R.id.license_textView);
    }

    @Override
    public void setupViews()
    {
        // Lets the long text scroll inside its own view instead of stretching the dialog.
        licenseText.setMovementMethod(new ScrollingMovementMethod());
    }
}
