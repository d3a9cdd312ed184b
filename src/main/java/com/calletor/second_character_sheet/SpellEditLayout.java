/*
 * A horizontal row with a title label, a text field and a close button, taken from the inflated
 * layout by child position. The title and hint come from XML attributes. The close button hides
 * the whole row, and so does setTextOrHide with empty text; nothing here shows it again.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SpellEditLayout extends LinearLayout {
	FrontTextView titleView;
	FrontEditText editText;
	ImageButton closeButton;

	public SpellEditLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpellEditLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	protected void init(Context context, AttributeSet attrs) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.layout_spell_edit, this, true);
		setOrientation(HORIZONTAL);
		titleView = (FrontTextView)getChildAt(0);
		editText = (FrontEditText)getChildAt(1);
		closeButton = (ImageButton)getChildAt(2);

		// Attributes are read before recycle frees the array. A missing attribute yields null,
		// which the setters ignore.
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SpellEditLayout);
		String titleString = t.getString(R.styleable.SpellEditLayout_titleText);
		String hintString = t.getString(R.styleable.SpellEditLayout_hint);
		
		setTitleText(titleString);
		setHintText(hintString);
		t.recycle();
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SpellEditLayout.this.setVisibility(View.GONE);
			}
		});
	}

	public void setHintText(String hintString) {
		if(hintString != null)
			editText.setHint(hintString);
	}
	/**
	 * Null leaves the current text unchanged.
	 */
	public void setText(String text) {
		if(text != null)
			editText.setText(text);
	}
	public void setTextOrHide(String text) {
		if(text == null || text.isEmpty())
			setVisibility(View.GONE);
		else
			setText(text);
	}
	public void setTitleText(String titleString) {
		if(titleString != null)
			titleView.setText(titleString);
	}
}
