/*
 * A compound view that inflates two styled buttons side by side from a layout. The text setters
 * cache their text in fields, so it can be set before the buttons exist and is applied again in
 * init. Hiding the second button also shrinks the main button's right padding.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DoubleButtonView extends LinearLayout {
    StyledButton mainButton;
    StyledButton secondButton;

    /**
     * Field initializers run after the superclass constructor but before init, so these are empty
     * in init unless changed. init applies only non-empty values.
     */
    String mainButtonText = "", secondButtonText = "";
    public DoubleButtonView(Context context) {
        super(context);
        init(context,null);
    }

    protected void init(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_double, this, true);
        // The inflated layout must have a RelativeLayout as the first child, holding the main
        // button at index 0 and the second at index 1.
        RelativeLayout layout = (RelativeLayout)this.getChildAt(0);
        mainButton = (StyledButton)layout.getChildAt(0);
        secondButton = (StyledButton)layout.getChildAt(1);
        if(mainButtonText != null && mainButtonText.length() > 0)
            setMainButtonText(mainButtonText);
        if(secondButtonText != null && secondButtonText.length() > 0)
            setSecondButtonText(secondButtonText);
    }

    public void setSecondButtonVisible(boolean visible)
    {
        secondButton.setVisibility(visible ? VISIBLE : GONE);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // The right padding is 170dp while the second button shows and 25dp when it is gone.
        int rightPaddingDp = visible ? 170 : 25;
        // Converts dp to pixels, rounding to the nearest whole pixel. At density 2.0, 170dp gives
        // 340.5, which becomes 340. At density 1.5, 25dp gives 38.
        int rightPaddingPx = (int)(rightPaddingDp * metrics.density + 0.5f);
        mainButton.setPadding(mainButton.getPaddingLeft(), mainButton.getPaddingTop(), rightPaddingPx, mainButton.getPaddingBottom());
    }

    public void setMainButtonText(String text)
    {
        mainButtonText = text;
        // The null check lets text be set before init has found the buttons. The cached value then
        // covers it.
        if(mainButton != null)
            mainButton.setText(text);
    }

    public void setSecondButtonText(String text)
    {
        secondButtonText = text;
        if(secondButton != null)
            secondButton.setText(text);
    }
}
