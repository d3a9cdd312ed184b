/*
 * A text view built from XML that turns off all-caps, switches to the sans-serif family while
 * keeping its current style and, on API 21 and above, raises its elevation; failures in either
 * step are ignored.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FrontTextView extends AppCompatTextView
{
	public FrontTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyDefaultStyle();
	}
	
	private void applyDefaultStyle()
	{
		setAllCaps(false);
		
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
