/*
 * Builds a horizontal row in code, with a stretching name view and a level view at its end. It
 * keeps three flags that updateStyle turns into text and background colours. Every flag setter
 * calls updateStyle, so the look always matches the last values set, while setName and setLevel
 * change only text.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One row of a feat or spell list: the name, then the level. A chosen row is highlighted, a known
 * one is greyed, and one whose prerequisites are not met is shown in red.
 */
public class FeatLayout extends LinearLayout
{
	FrontTextView nameText;
	FrontTextView levelText;
	boolean known = false;
	boolean prereqs = false;
	boolean chosen = false;

	public FeatLayout(Context context)
	{
		this(context, null);
	}

	public FeatLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp in pixels; at a density of 2.0 this is 16 px on each side.
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		nameText = new FrontTextView(context, null);
		levelText = new FrontTextView(context, null);
		// Width 0 with weight 1 gives the name all the space the level text leaves.
		addView(nameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(levelText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A RecyclerView row needs a width; rows fill the list.
		if (attrs == null)
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		updateStyle();
	}

	public void setName(String name)
	{
		nameText.setText(name);
	}

	public void setLevel(int level)
	{
		levelText.setText(Integer.toString(level));
	}

	public void setKnown(boolean known)
	{
		this.known = known;
		updateStyle();
	}

	/**
	 * True means the prerequisites are NOT met.
	 */
	public void setPrereqs(boolean prereqs)
	{
		this.prereqs = prereqs;
		updateStyle();
	}

	public void setChosen(boolean chosen)
	{
		this.chosen = chosen;
		updateStyle();
	}

	public void onSelected()
	{
		setChosen(true);
	}

	public void toggleChosen()
	{
		setChosen(!chosen);
	}

	private void updateStyle()
	{
		// Unmet prerequisites win over known, so a known row that lacks prerequisites is red, not
		// grey. Chosen sets only the background, so it combines with either colour.
		int color = prereqs ? Color.parseColor("#C00000") : (known ? Color.parseColor("#888888") : Color.BLACK);
		nameText.setTextColor(color);
		levelText.setTextColor(color);
		setBackgroundColor(chosen ? Color.parseColor("#E5FFC4") : Color.TRANSPARENT);
	}
}
