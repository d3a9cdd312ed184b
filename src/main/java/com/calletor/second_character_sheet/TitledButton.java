/*
 * A labeled button built by inflating one of several layouts chosen by the variant attribute. Each
 * layout is expected to hold a RelativeLayout whose first two children are the StyledButton and
 * the title label. Button text, title text and a draw-first flag come from XML attributes. Later
 * calls can set either text, the text color, or both texts from a resource.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class TitledButton extends LinearLayout {
	StyledButton button;
	FrontTextView titleView;

	public TitledButton(Context context) {
		super(context);
		init(context, null);
	}
	public TitledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.TitledButton);
		String customStyle = t.getString(R.styleable.TitledButton_variant);
		// An unknown or missing variant falls back to the plain titled layout.
		if(customStyle != null && customStyle.equals("spellDisplay"))
			mInflater.inflate(R.layout.button_spell_display, this, true);
		else if(customStyle != null && customStyle.equals("squareDisplay"))
			mInflater.inflate(R.layout.button_square, this, true);
		else if(customStyle != null && customStyle.equals("healthDisplay"))
			mInflater.inflate(R.layout.button_health, this, true);
		else if(customStyle != null && customStyle.equals("armorDisplay"))
			mInflater.inflate(R.layout.button_armor, this, true);
		else if(customStyle != null && customStyle.equals("saveDisplay"))
			mInflater.inflate(R.layout.button_save, this, true);
		else
			mInflater.inflate(R.layout.button_titled, this, true);

		// Every variant layout must share this structure, or these casts fail.
		RelativeLayout mainDisplay = (RelativeLayout)getChildAt(0);
		button = (StyledButton)mainDisplay.getChildAt(0);
		titleView = (FrontTextView)mainDisplay.getChildAt(1);

		String buttonTextString = t.getString(R.styleable.TitledButton_text);
		String titleTextString = t.getString(R.styleable.TitledButton_titleText);
		Boolean drawFirst = t.getBoolean(R.styleable.TitledButton_drawFirst, false);

		setButtonText(buttonTextString);
		setTitleText(titleTextString);
		// drawFirst sets a large elevation so the row draws over its siblings on API 21 and later.
		// Older devices skip this, and any exception is swallowed, leaving the default.
		if(drawFirst) {
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					setElevation(9000);
			} catch (Exception nsme) { }
		}
		t.recycle();
	}
	public void setButtonText(String buttonText) {
		// Null or empty text leaves the current button text.
		if(button != null && buttonText != null && buttonText.length() > 0)
			button.setText(buttonText);
	}

	public void setButtonTextColor(int color)
	{
		if(button!=null) button.setTextColor(color);
	}
	public void setTitleText(String titleText) {
		if(titleView != null && titleText != null && titleText.length() > 0) {
			// Hides and then shows the label around the text change; an empty title leaves the
			// label as it was.
			titleView.setVisibility(View.GONE);
			titleView.setText(titleText);
			titleView.setVisibility(View.VISIBLE);
		}
	}
	public void setTitledButtonWithResource(Character.Resources2.Resource resource) {
		// A null resource leaves both texts. Its display name and formatted value pass through the
		// same empty-text guards.
		if(resource != null) {
			setTitleText(resource.getDisplayName());
			setButtonText(resource.formatValue());
		}
	}
}
