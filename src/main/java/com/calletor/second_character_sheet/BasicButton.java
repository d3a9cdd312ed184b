/*
 * Makes every instance show its label in the case it was written, in sans serif, keeping any bold
 * or italic style the XML set; both constructors run the same styling.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The base of the app's buttons: text as written, not in capitals, in plain sans serif.
 */
public class BasicButton extends AppCompatButton
{
	public BasicButton(Context context)
	{
		super(context);
		// Runs after super, so the XML attributes are already applied and their typeface style can
		// be read.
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
		// Keeps the style bits set in XML, as FrontTextView does.
		try { setTypeface(Typeface.create(Typeface.SANS_SERIF, getTypeface().getStyle())); } catch (Throwable e) { }
	}
}
