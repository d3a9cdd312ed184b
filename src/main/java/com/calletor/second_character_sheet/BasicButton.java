package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class BasicButton extends AppCompatButton
{
	public BasicButton(Context context)
	{
		super(context);
		applyDefaultStyle();
	}

	public BasicButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyDefaultStyle();
	}

	private void applyDefaultStyle()
	{
		setAllCaps(false);

		try
		{
			// Sans serif, keeping the style bits set in XML.
			this.setTypeface(Typeface.create(Typeface.SANS_SERIF, this.getTypeface().getStyle()));
		} catch (Throwable e) { }
	}
}
