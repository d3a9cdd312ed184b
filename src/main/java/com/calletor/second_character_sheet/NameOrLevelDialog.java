/*
 * A single-field text dialog whose mode picks what it edits: mode 0 shows and saves the character
 * name, and mode 1 the character note under the title "Level". bindViews loads the value, title,
 * width and input type from the sheet, and onAccept writes the text back for the same mode, so
 * mode must be set before the dialog binds its views.
 */
package com.calletor.second_character_sheet;

import android.text.InputType;
import android.view.View;

public class NameOrLevelDialog extends BaseDialog {

    public NameOrLevelDialog(){
        closeResultCode = 529;
    }

    @Override
    public void bindViews()
    {
        super.bindViews();

        if (sheet != null) {
            // Default width in dp for any other mode; such modes also get plain text input without
            // word capitals, keep the label visible and save nothing on accept.
            int width = 70;
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

            if (mode == 0) {
                editTextValue = sheet.getCharacterName();
                title = "Name";
                width = 220;
            } else if (mode == 1) {
                editTextValue = sheet.getCharacterNote();
                title = "Level";
                width = 156;
            } else {
                inputType = InputType.TYPE_CLASS_TEXT;
            }

            setEditText(editTextValue);
            setDialogTitle(title);
            editText.label.setVisibility(mode < 0 ||
                    mode > 1 ? View.VISIBLE : View.GONE);
            setInputWidth(width);
            editText.editText.setInputType(inputType);
        }
    }

    // 0 edits the character name, 1 edits the level.
    int mode = 0;

    @Override
    public void onAccept() {
        super.onAccept();
        if (sheet != null && editText != null) {
            if (mode == 0)
                sheet.setCharacterName(editText.editText.getText().toString());
            else if (mode == 1)
                sheet.setCharacterNote(editText.editText.getText().toString());
        }
    }

    /**
     * Width is given in dp and converted to pixels; it is ignored until the edit text is bound.
     */
    public void setInputWidth(int width) {
        if (editText != null)
            editText.setEditTextWidth(dpToPx(width));
    }
}
