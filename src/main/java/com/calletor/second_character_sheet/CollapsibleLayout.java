/*
 * A plain LinearLayout with only the XML constructor; it adds no behavior, so its callers decide
 * when it is shown or hidden.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Groups views that are shown only in some modes of a dialog (e.g. the Lore-only settings).
 */
public class CollapsibleLayout extends LinearLayout
{
	public CollapsibleLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
