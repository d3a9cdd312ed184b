package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The base of the app's buttons: text as written, not in capitals.
 */
public class BasicButton extends AppCompatButton
{
	public BasicButton(Context context)
	{
		super(context);
		setAllCaps(false);
	}

	public BasicButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAllCaps(false);
	}
}
