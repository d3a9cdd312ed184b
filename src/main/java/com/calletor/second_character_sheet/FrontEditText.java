/*
 * An EditText that gets a very large elevation on API 21 and up, so it draws above sibling views;
 * older versions keep the default.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The editable sibling of FrontTextView: drawn in front of the buttons it lies on.
 */
public class FrontEditText extends AppCompatEditText
{
	public FrontEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= 21)
			setElevation(9999.0f);
	}
}
