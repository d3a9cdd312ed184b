package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The editable sibling of FrontTextView: sans serif, drawn in front of the buttons it lies on.
 */
public class FrontEditText extends AppCompatEditText
{
	public FrontEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyDefaultStyle();
	}

	private void applyDefaultStyle()
	{
		try
		{
			this.setTypeface(Typeface.create(Typeface.SANS_SERIF, this.getTypeface().getStyle()));
		} catch (Throwable e) { }

		try
		{
			if (Build.VERSION.SDK_INT >= 21)
				this.setElevation(9999.0f);
		}
		catch (Exception ex) { }
	}
}
