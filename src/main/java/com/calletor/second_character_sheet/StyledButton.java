/*
 * A BasicButton whose background is a GradientDrawable with fill, stroke and corner radius, first
 * taken from XML attributes and later replaced by applyStyle calls.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

public class StyledButton extends BasicButton {
	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
		// Missing attributes default to a zero fill, a transparent stroke, and zero width and
		// radius.
		applyStyle(t.getColor(R.styleable.StyledButton_buttonColor, 0),
				t.getColor(R.styleable.StyledButton_buttonStrokeColor, Color.TRANSPARENT),
				t.getDimensionPixelSize(R.styleable.StyledButton_strokeWidth, 0),
				t.getDimensionPixelSize(R.styleable.StyledButton_cornerRadius, 0));
		t.recycle();
	}
	public void applyStyle(int fillColor, int strokeColor, int strokeWidth, int radius) {
		// Each call replaces the whole background, so all four values must be given again.
		// SkillIncreaseButton passes radius 0, which drops any XML corner radius.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(strokeWidth, strokeColor);
		drawable.setColor(fillColor);
		drawable.setCornerRadius(radius);
		setBackgroundDrawable(drawable);
	}
}
