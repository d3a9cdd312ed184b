/*
 * Gives a LinearLayout a filled, outlined, rounded background built from a GradientDrawable. The
 * three public methods make the same call under different names, and each call replaces the
 * background entirely.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BorderedLinearLayout extends LinearLayout
{
	public BorderedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBorder(int strokeColor, int fillColor, int strokeWidth, int radius)
	{
		// A fresh drawable on every call, so each style fully replaces the previous one.
		GradientDrawable drawable = new GradientDrawable();
		// Stroke width and corner radius are raw pixels, as GradientDrawable takes them, not dp.
		drawable.setStroke(strokeWidth, strokeColor);
		drawable.setColor(fillColor);
		drawable.setCornerRadius(radius);
		setBackground(drawable);
	}

	public void setBorderStyle(int strokeColor, int fillColor, int strokeWidth, int radius)
	{
		setBorder(strokeColor, fillColor, strokeWidth, radius);
	}

	public void updateStyle(int strokeColor, int fillColor, int strokeWidth, int radius)
	{
		setBorder(strokeColor, fillColor, strokeWidth, radius);
	}
}
