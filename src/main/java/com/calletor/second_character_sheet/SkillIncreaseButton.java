/*
 * A skill row made of a rank button, a name label and a total label, where tapping the button
 * toggles a one-step (+2) upgrade of the skill's rank. setValues strips the rank out of the given
 * total, and also the level for trained skills, so that updateValueText can rebuild the shown
 * total with or without the upgrade. The built-in click handler updates the flag, the button
 * colors and the total. It then calls the listener stored by setOnClickListener, which the owning
 * dialog uses to recount selections and set the unselectable flag.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SkillIncreaseButton extends LinearLayout {
	StyledButton button;
	FrontTextView nameView;
	FrontTextView valueView;
	
	String skillName = "";
	int level = 0;
	/**
	 * Sentinel meaning no value has been set yet; init only pushes a value to the label when it
	 * differs from this.
	 */
	int skillValue = -1000;
	int initialProficiency = Proficiency.UNTRAINED;
	int maxProficiency = Proficiency.TRAINED;
	
	boolean trained = false;
	boolean unselectable = false;
	boolean locked = false;

	View.OnClickListener clickListener;

	public SkillIncreaseButton(Context context) {
		this(context, null);
	}
	public SkillIncreaseButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SkillIncreaseButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void toggleTrained() {
		// The upgrade can only be switched on when the row is neither unselectable nor locked and
		// its starting rank is below the cap. Any of those conditions forces the flag off, even if
		// it was on.
		trained = unselectable || locked || initialProficiency >= maxProficiency ? false : !trained;
	}

	protected void init(Context context, AttributeSet attrs) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the layout's views to this row, so the next lines expect the button, name and
		// value as children 0, 1 and 2.
		mInflater.inflate(R.layout.button_skill_upgrade, this, true);
		setOrientation(HORIZONTAL);
		button = (StyledButton)getChildAt(0);
		nameView = (FrontTextView)getChildAt(1);
		valueView = (FrontTextView)getChildAt(2);
		if(skillName != null && skillName.length() > 0)
			setSkillName(skillName);
		if(skillValue != -1000)
			setSkillValue(skillValue);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTrained();
				updateButtonText();
				updateValueText();
				if(clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
	}
	
	public void setUnselectable(boolean unselectable) {
		this.unselectable = unselectable;
	}
	public void setValues(int skillValue, int initialProficiency, int level)
	{
		// Level and rank are set first because setSkillValue redraws the total from them.
		setLevel(level);
		setInitialProficiency(initialProficiency);
		// Example: a total of 7 at Trained (2) with level 3 stores 7 - 2 - 3 = 2. An Untrained
		// total of 1 stores 1, since only the rank (0) is removed.
		int runningTotal = skillValue - initialProficiency;
		//Report bonus from the Untrained level as regular bonus
		// If it's Trained or higher, then level is "baked into" that
		if(initialProficiency > Proficiency.UNTRAINED)
			runningTotal -= level;
		
		setSkillValue(runningTotal);
		updateButtonText();
	}
	
	public void updateButtonText() {
		int proficiency = initialProficiency;
		// The upgrade adds one rank step unless the start is already Legendary, the same rule
		// getProficiency uses.
		proficiency += initialProficiency <  Proficiency.LEGENDARY && trained ? 2 : 0;
		button.setText(Proficiency.nameFor(proficiency));
		applyColors(proficiency);
	}

	/**
	 * Sets the fill and stroke colors of the button for this skill. The fill color is based
	 * on its resulting proficiency, while the stroke color is used to display whether the skill
	 * is selected or not (teal if selected; black otherwise).
	 * @param proficiency The final proficiency of the skill, once upgraded.
	 */
	public void applyColors(int proficiency) {
		if(button != null) {
			int fillColor = Color.TRANSPARENT, strokeColor = trained ? Color.parseColor("#009688") : Color.BLACK;
			int strokeWidth = (trained ? 7 : 2 );
			// A rank outside the five constants keeps the transparent fill.
			switch(proficiency) {
				case Proficiency.UNTRAINED:
					fillColor = Color.parseColor("#DDDDDD"); // Gray
					break;
				case Proficiency.TRAINED:
					fillColor = Color.parseColor("#CDDC39"); // Light Green
					break;
				case Proficiency.EXPERT:
					fillColor = Color.parseColor("#FFEB3B"); // Yellow
					break;
				case Proficiency.MASTER:
					fillColor = Color.parseColor("#FFC107"); // Orange
					break;
				case Proficiency.LEGENDARY:
					fillColor = Color.parseColor("#FF7800"); // Dark Orange
					break;
			}
			button.applyStyle(fillColor, strokeColor, strokeWidth, 0);
		}
	}
	
	public int getProficiency() {
		return initialProficiency + (initialProficiency < Proficiency.LEGENDARY && trained ? 2 : 0);
	}
	
	public void updateValueText() { 
		int valueToDisplay = skillValue + initialProficiency;
		//Add level back in only if the skill is already at least Trained
		if(initialProficiency >= Proficiency.TRAINED)
			valueToDisplay += level;
		// Rebuilds the total. A stored 2 at Trained with level 3 shows 2 + 2 + 3 = 7, or 9 when
		// upgraded. An Untrained stored 1 shows 1, or 1 + 2 + 3 = 6 when upgraded, because
		// training an Untrained skill also adds the level.
		valueToDisplay += (trained ? 2 : 0) + (initialProficiency == Proficiency.UNTRAINED && trained ? level : 0);
		
		if(valueView != null)
			valueView.setText(Integer.toString(valueToDisplay));
	}
	

	public void setInitialProficiency(int initialProficiency) {
		this.initialProficiency = initialProficiency;
	}
	
	public void setLevel(int level) {
		this.level = level;		
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void setMaxProficiency(int proficiency) { maxProficiency = proficiency; }

	/**
	 * Stores the listener instead of attaching it to the layout, so it fires only from the inner
	 * button and only after the row's own updates.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void setSkillName(String skillName) {
		this.skillName = skillName;			
		if(nameView != null)
			nameView.setText(skillName);
	}
	public void setSkillValue(int skillValue) {
		this.skillValue = skillValue;
		updateValueText();
	}
}
