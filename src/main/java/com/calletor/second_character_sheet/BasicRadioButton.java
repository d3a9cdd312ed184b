/*
 * Adds nothing to the AppCompat radio button; both constructors pass straight through to it.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class BasicRadioButton extends AppCompatRadioButton
{
	public BasicRadioButton(Context context)
	{
		super(context);
	}

	public BasicRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
