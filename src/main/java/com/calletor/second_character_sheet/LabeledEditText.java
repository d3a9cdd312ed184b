/*
 * A vertical, horizontally centred pair made of a numeric edit field over a label, built from one
 * inflated layout. XML attributes can set the starting value, the label text and size, the field
 * width and whether the field is enabled. Callers read the field through getText and listen to it
 * through addTextWatcher. Each setter does nothing when its view or its argument is null.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LabeledEditText extends LinearLayout
{
	FrontEditText editText;
	FrontTextView label;

	public LabeledEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public void addTextWatcher(TextWatcher textWatcher) {
		if (editText != null)
			editText.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Inflating with attachToRoot true makes the layout's views direct children of this layout, so
	 * the casts below depend on the layout listing the edit field first and the label second.
	 */
	protected void initAttributes(Context context, AttributeSet attrs)
	{
		// load xml layout
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edittext_labeled, this, true);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// get attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditText);
		
		editText = (FrontEditText)this.getChildAt(0);
		label = (FrontTextView)this.getChildAt(1);
		
		// getString returns null for an absent attribute, and the setters below ignore null, so
		// the inflated defaults stay in place.
		String initialVal = a.getString(R.styleable.LabeledEditText_defaultValue);
		String labelText = a.getString(R.styleable.LabeledEditText_label);
		// Both dimensions arrive already converted to pixels, and a missing attribute gives 0,
		// which leaves the size or width as inflated.
		float textRatio = a.getDimension(R.styleable.LabeledEditText_labelSize, 0);
		float fieldRatio = a.getDimension(R.styleable.LabeledEditText_editWidth, 0);
		boolean isEnabled = a.getBoolean(R.styleable.LabeledEditText_enabled, true);
		
		if (textRatio > 0) label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textRatio);
		setEditTextString(initialVal);
		setLabelText(labelText);
		if (fieldRatio > 0) setEditTextWidth(Math.round(fieldRatio));
		editText.setEnabled(isEnabled);
		// This input type is set after the attributes are read, so the field always accepts
		// numbers only.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		a.recycle();
	}

	public String getText() {
		if (editText != null)
			return editText.getText().toString();
		else
			return "";
	}

	public void setEditTextString(String value)
	{
		if (editText != null && value != null)
			editText.setText(value);
	}

	/**
	 * The field already holds layout params from inflation; they are changed in place and set
	 * again so a new layout pass uses the width.
	 */
	public void setEditTextWidth(int width) {
		if (editText != null)
		{
			ViewGroup.LayoutParams params = editText.getLayoutParams();
			params.width = width;
			
			editText.setLayoutParams(params);
		}
		
	}

	public void setLabelText(String text) {
		if (label != null && text != null)
			label.setText(text);
	}
}
