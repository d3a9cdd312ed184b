/*
 * Adds a stored flag to a check box. setLocked only records it, so drawing and clicking are
 * unchanged, and it starts false until a caller marks a fixed entry.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A check box with a locked flag: a box ticked by a fixed rule (and disabled by its caller) is
 * locked, so counts of the user's own choices can skip it.
 */
public class BasicCheckBox extends AppCompatCheckBox
{
	boolean locked = false;

	public BasicCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isLocked()
	{
		return locked;
	}
}
