/*
 * Row view that shows a skill name as its title and a signed bonus on its button. init inflates
 * button_skill into the row and takes the button and title from the first child by position. The
 * setters store their value and update the views when they exist, and init reapplies any values
 * stored before inflation.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/** List item row displaying a skill name and bonus value. */
public class SkillRow extends TitledButton
{
    String skillName = "";
    /**
     * -1000 marks "no value yet"; init applies only a value other than this.
     */
    int skillValue = -1000;


    public SkillRow(Context context)
    {
        super(context);
    }

    @Override
    protected void init(Context context, AttributeSet attributeSet)
    {
        LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.button_skill, this, true);

        // The layout must have a RelativeLayout as its first child, with the button at index 0 and
        // the title at index 1, or these casts throw.
        RelativeLayout contains = (RelativeLayout)getChildAt(0);
        button = (StyledButton)(contains.getChildAt(0));
        titleView = (FrontTextView)(contains.getChildAt(1));

        if (skillName != null && skillName.length() > 0)
            setSkillName(skillName);
        if (skillValue != -1000)
            setSkillValue(skillValue);
    }

    public void setSkillName(String name)
    {
        skillName = name;
        if (titleView != null)
            titleView.setText(skillName);
    }

    public void setSkillValue(int value)
    {
        skillValue = value;
        if (button != null)
        {
            // Non-negative values get a plus sign, e.g. 3 shows "+3", 0 shows "+0" and -2 shows
            // "-2".
            String valueString = ((skillValue >= 0) ? "+" : "") + Integer.toString(skillValue);
            button.setText(valueString);
        }
    }
}
