/*
 * Shared base for the app's dialogs. onCreateDialog builds an AlertDialog with a button for each
 * non-empty label, inflates layoutRes and shows the dialog. It then replaces each button's click
 * handling with DialogButtonListener, so the dialog closes only when isValid, canCancel or
 * canNeutral allow it. After that it calls bindViews, setupViews and onDialogReady in that order.
 * Subclasses set layoutRes and the labels in their constructors and override these hooks. On
 * dismiss, the dialog notifies dismissListener and, when closeResultCode is nonzero, passes that
 * code to MainActivity.
 */
package com.calletor.second_character_sheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.calletor.second_character_sheet.model.CreationManager;

import java.lang.reflect.Field;
import java.util.List;

/** Base dialog with standard buttons and optional text entry. */
public class BaseDialog extends androidx.fragment.app.DialogFragment
{
    /**
     * Stays null until inflateContent runs in onCreateDialog, so subclasses may only touch it from
     * bindViews onward.
     */
    View dialogView;
    FrontTextView titleView;
    LabeledEditText editText;
    Button okButton;
    Button cancelButton;
    Button neutralButton;

    Character sheet;

    public String title = "";
    String editTextValue = "";
    String labelText = "";
    /**
     * Zero means onDismiss reports nothing to the activity; onCancel resets it to zero.
     */
    int closeResultCode = 0;

    //state
    int layoutRes = R.layout.dialog_base;
    /**
     * Applied at the end of onCreateDialog to both back-key cancel and outside-touch cancel; when
     * false, only the buttons close the dialog.
     */
    boolean cancelable = false;
    public String positiveLabel = "Okay";
    public String negativeLabel = "Cancel";
    /**
     * An empty or null label means that button is not added at all.
     */
    public String neutralLabel = "";

    public DialogInterface.OnDismissListener dismissListener = null;

    CreationManager controller = null;

    //safe string to int conversion
    public static int parseIntOrZero(String text)
    {
        // Any failure, such as null, "", "abc" or an overflowing "99999999999", yields 0.
        int result = 0;

        try
        {
            result = Integer.parseInt(text);
        }
        catch (Exception ignore) {}

        return result;
    }

    /* build basic alert dialog */
    public AlertDialog.Builder createDialogBuilder()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        if (positiveLabel != null && !positiveLabel.isEmpty())
        {
            // The button is added only for a non-empty label. Its listener does nothing, because
            // onCreateDialog replaces the button's click listener after the dialog is shown.
            dialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //nothing here
                }
            });
        }

        if (negativeLabel != null && !negativeLabel.isEmpty())
        {
            dialogBuilder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //nothing here
                }
            });
        }

        if (neutralLabel != null && !neutralLabel.isEmpty())
        {
            dialogBuilder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //nothing here
                }
            });
        }

        return dialogBuilder;
    }

    /**
     * The cancel button was pressed while cancelling is blocked.
     */
    public void onCancelBlocked()
    {
        //override to apply effects in canCancel implementations
    }

    /**
     * The neutral button was pressed while it is blocked.
     */
    public void onNeutralBlocked()
    {
        //override to apply effects in canNeutral implementations
    }

    /**
     * The popup is invalid when its accept is clicked.
     */
    public void onInvalid()
    {
        //override to apply effects in invalid implementations
    }

    //initialization methods
    public void bindViews()
    {
        titleView = dialogView.findViewById(R.id.dialog_title_textView);
        editText = dialogView.findViewById(R.id.main_editText);
    }

    /** Get a dimension in px from dp. */
    public int dpToPx(int dp)
    {
        // Converts using the screen density, e.g. 32 dp at density 2.0 gives 64 px.
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public void inflateContent(int layoutRes)
    {
        dialogView = getActivity().getLayoutInflater().inflate(layoutRes, null);
    }

    //setup of the dialog
    public void setupViews()
    {
        //override for view customization
    }

    public void onDialogReady()
    {
        //override to launch messages or other items once everything else is attached
    }


    //handle view clicks
    public void onCancel()
    {
        // Clearing the code makes onDismiss skip updateFragmentFlags after a cancel.
        closeResultCode = 0;
    }

    public void onNeutral()
    {
        //override to manage user neutral action
    }

    public void onAccept()
    {
        //override to respond to a user accept
    }


    public void setCharacter(Character character)
    {
        this.sheet = character;
    }

    public void setController(CreationManager newController)
    {
        controller = newController;
    }

    public void setEditText(String text)
    {
        editTextValue = text;
        // Before bindViews runs, editText is null and the text is only kept in editTextValue.
        if (editText != null)
            editText.setEditTextString(text);
    }

    public void setLabel(String text)
    {
        labelText = text;
        if (editText != null)
            editText.setLabelText(text);
    }

    public void setDialogTitle(String title)
    {
        this.title = title;
        if (titleView != null)
        {
            titleView.setText(title);
            // An empty title hides the title view instead of leaving a blank row.
            titleView.setVisibility((this.title.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    //accessors
    public boolean canCancel()
    {
        return true;
    }

    public boolean canNeutral()
    {
        return true;
    }

    /** Determine if the current state is valid for acceptance. */
    public boolean isValid()
    {
        // The base accepts unconditionally; subclasses narrow this.
        return true;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The order is the framework dismiss first, then the external listener, then the
        // activity's flag update.
        super.onDismiss(dialog);

        if (dismissListener != null)
            dismissListener.onDismiss(dialog);

        // The host activity must be a MainActivity, or this cast throws a ClassCastException.
        MainActivity mActivity = (MainActivity)getActivity();
        if (mActivity != null && closeResultCode != 0)
            mActivity.updateFragmentFlags(closeResultCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder dialogBuilder = createDialogBuilder();
        inflateContent(layoutRes);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();
        // getButton returns the buttons only once the dialog has been shown, so show must come
        // before the lookups below.
        dialog.show();

        //take over the button clicks so the dialog only closes when allowed
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A button whose label was empty does not exist and comes back null.
        if (okButton != null)
            okButton.setOnClickListener(new DialogButtonListener(dialog));
        if (cancelButton != null)
            cancelButton.setOnClickListener(new DialogButtonListener(dialog));
        if (neutralButton != null)
            neutralButton.setOnClickListener(new DialogButtonListener(dialog));

        // bindViews needs dialogView and the shown dialog, setupViews needs the bound views, and
        // onDialogReady runs last when everything is attached.
        bindViews();
        setupViews();
        onDialogReady();

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    class DialogButtonListener implements View.OnClickListener
    {
        private final Dialog dialog;

        public DialogButtonListener(Dialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v)
        {
            // Identifies the pressed button by comparing it with the button fields captured in
            // onCreateDialog.
            if (v.equals(okButton))
            {
                //verify state
                if (!isValid())
                {
                    // An invalid state runs the hook and leaves the dialog open.
                    onInvalid();
                    return;
                }

                //accept
                onAccept();
            }
            else if (v.equals(cancelButton))
            {
                //verify there isn't an incoming blocking call
                if (!canCancel())
                {
                    onCancelBlocked();
                    return;
                }

                //accept
                onCancel();
            }
            else if (v.equals(neutralButton))
            {
                //verify there isn't an incoming blocking call
                if (!canNeutral())
                {
                    onNeutralBlocked();
                    return;
                }

                //accept
                onNeutral();
            }
            else
                return;

            //close the dialog if we were not blocked due to validity
            dialog.dismiss();
        }
    }

    public class PopupSpinnerAdapter extends ArrayAdapter<String>
    {
        /**
         * -1 means not yet computed; the pixel value is cached after the first call.
         */
        int itemHeightPx = -1;
        ViewGroup popupParent = null;
        boolean adjustPopup = true;

        public PopupSpinnerAdapter(Context context, int resource, List<String> items)
        {
            super(context, resource, items);
            // Resizing is turned off for device models whose name contains the checked string; the
            // two-argument constructor leaves adjustPopup at true.
            adjustPopup = !Build.MODEL.contains("G710");
        }

        public PopupSpinnerAdapter(Context context, List<String> items)
        {
            super(context, R.layout.spinner_custom_item, items);
        }

        private int getItemHeight()
        {
            if (itemHeightPx == -1)
            {
                // Each row is treated as 32 dp tall.
                float itemHeight = 32f;
                itemHeightPx = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, itemHeight, getResources().getDisplayMetrics()));
            }

            return itemHeightPx;
        }

        public void resizePopup()
        {
            if (popupParent != null && adjustPopup)
            {
                try
                {
                    int maxItems = 6;
                    int count = this.getCount();
                    // At most six rows, e.g. 10 items give a popup six rows high and 3 items give
                    // three rows.
                    int items = (count > maxItems) ? maxItems : count;

                    // Reads the Spinner's private mPopup field by reflection. When the field is
                    // absent, not accessible, or holds something other than a ListPopupWindow, the
                    // listed exceptions are caught and the popup keeps its size.
                    Field popupField = Spinner.class.getDeclaredField("mPopup");
                    popupField.setAccessible(true);
                    ListPopupWindow popupWindow = (ListPopupWindow) popupField.get(popupParent);
                    popupWindow.setHeight(getItemHeight() * items);
                }
                catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException ignore)
                {
                    //ignore these exceptions
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The first getView records the parent and sizes the popup once; later size changes
            // come through notifyDataSetChanged.
            if (popupParent == null)
            {
                popupParent = parent;
                resizePopup();
            }
            View current = super.getView(position, convertView, parent);

            //set typeface
            try
            {
                // If the item view is not a TextView, the cast failure is swallowed and the view
                // is returned unchanged.
                Typeface typeFace = (Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                TextView textView = (TextView) current;
                textView.setTypeface(typeFace);
            } catch (Throwable ignore)
            {
            }
            return current;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Resizes first, so the popup height matches the new item count before the views
            // refresh.
            resizePopup();
            super.notifyDataSetChanged();
        }
    }
}
