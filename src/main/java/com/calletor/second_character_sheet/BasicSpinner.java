/*
 * Has only the XML constructor, so this spinner is inflated from layouts rather than built in
 * code.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A framework Spinner, not AppCompatSpinner: BaseDialog.PopupSpinnerAdapter resizes the drop-down
 * through Spinner's own popup field, which AppCompatSpinner bypasses with a popup of its own.
 */
public class BasicSpinner extends Spinner
{
	public BasicSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
