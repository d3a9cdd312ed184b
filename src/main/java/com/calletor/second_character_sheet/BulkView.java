package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Stores the different bulk types, as well as bulk limits
 */
public class BulkView extends LinearLayout {
    /**
     * Stores the border layout that manages the look of bulk
     */
    BorderedLinearLayout border;

    /**
     * Stores the text views used for max, encumbered max, and current
     */
    FrontTextView[] valueTexts = new FrontTextView[3];

    /**
     * Current strength
     */
    int strength = 10;

    /**
     * Current bulk
     */
    int currentBulk = 0;

    /**
     * 0 = neither, 1 = encumbered, 2 = burdened
     */
    int encumbranceLevel = 0;

    /**
     * Standard background color
     */
    final int normalBackground = Color.parseColor("#efefef");

    /**
     * Encumbered background color
     */
    final int encumberedBackground = Color.parseColor("#FFC4C4");

    /**
     * Standard color
     */
    final int normalColor = Color.parseColor("#000000");

    /**
     * Burdened color
     */
    final int burdenedColor = Color.parseColor("#FF0000");

    /**
     * Used for margins and the border
     */
    int topMargin;
    int bottomMargin;
    int cornerRadius;
    int thinBorder;
    int thickBorder;

    /**
     * Layout resource used to inflate the view
     */
    int layoutId = R.layout.layout_equipment_bulk;

    /**
     * All constructors funnel into the three-argument one, which inflates the layout. layoutId is
     * a field initializer, so it is already set when initViews runs.
     */
    public BulkView(Context context) {
        this(context, null);
    }

    public BulkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BulkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        // Inflate the view (full layout)
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(this.layoutId, this, true);

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Border metrics
        this.cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, this.getResources().getDisplayMetrics());
        this.thinBorder = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        this.thickBorder = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());

        // Used for padding
        this.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
        this.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());

        // Configure for padding
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.topMargin, 0, this.bottomMargin);
        this.setLayoutParams(params);

        // Grab the container layout (the bordered linear container)
        LinearLayout container = (LinearLayout) this.getChildAt(0);
        // Grab the row holding the bulk values
        LinearLayout costLayout = (BorderedLinearLayout) container.getChildAt(0);
        // TODO: don't just reach directly into the view hierarchy for components
        LinearLayout maxAmountLayout = (BorderedLinearLayout) costLayout.getChildAt(2);
        // Children 2, 4 and 6 of the cost row, and child 1 inside each, must match
        // layout_equipment_bulk, or these casts fail. valueTexts 0, 1 and 2 are max, encumbered
        // max and current.
        this.valueTexts[0] = (FrontTextView) maxAmountLayout.getChildAt(1);
        LinearLayout encumberedBulkLayout = (BorderedLinearLayout) costLayout.getChildAt(4);
        this.valueTexts[1] = (FrontTextView) encumberedBulkLayout.getChildAt(1);
        this.border = (BorderedLinearLayout) costLayout.getChildAt(6);
        this.valueTexts[2] = (FrontTextView) this.border.getChildAt(1);
    }

    /**
     * Used to update the border, background, line width, and corner radius
     */
    public void updateBorder() {
        if (this.border != null) {
            // The background changes only at level 2, and the border is thin only at level 0.
            this.border.updateStyle(this.getColorForCurrentBorder(), this.encumbranceLevel == 2 ? this.encumberedBackground : this.normalBackground, this.encumbranceLevel  == 0 ? this.thinBorder : this.thickBorder, this.cornerRadius);
        }
    }

    /**
     * Updates the status of the bulk, and updates the visible values
     */
    public void refresh() {
        // Update encumbrance value
        this.updateEncumbrance();
        // Get the maximum that can be carried
        int strengthModifier = this.strength / 2 - 5;
        // The modifier as AbilityScores.getModifier gives it. Strength 14 gives +2 (limits 12 and
        // 7), strength 9 gives -1, and strength 7 gives -2. updateEncumbrance above uses the same
        // modifier.
        String maxValue = Integer.toString(10 + strengthModifier);
        String encumberedValue = Integer.toString(5 + strengthModifier);
        // Update text
        this.setMaxText(maxValue);
        this.setEncumberedText(encumberedValue);
        this.setCurrentText(this.getCurrentValueAsText());
        // Update the border
        this.updateBorder();
    }

    /**
     * Updates encumbrance semi-automatically
     */
    public void updateEncumbrance() {
        int strengthModifier = this.strength / 2 - 5;
        // Set to encumbered if needed (and burdened if needed)
        if (this.currentBulk / 100 > 5 + strengthModifier) {
            // Only whole bulk counts, because currentBulk / 100 drops light bulk, and the
            // comparisons are strict. With strength 10, a bulk of 650 gives 6 > 5 (level 1), 1099
            // gives 10 (still level 1), and 1100 gives 11 (level 2).
            this.encumbranceLevel = 1;
            if (this.currentBulk / 100 > 10 + strengthModifier) {
                this.encumbranceLevel = 2;
            }
        }
        // Set to normal
        else {
            this.encumbranceLevel = 0;
        }
    }

    public int getColorForCurrentBorder() {
        return this.encumbranceLevel > 0 ? this.burdenedColor : this.normalColor;
    }

    /**
     * Gets the text value for the current bulk state
     */
    public String getCurrentValueAsText() {
        // currentBulk holds bulk times 100, with light bulk in the tens digit. The units digit is
        // ignored. For example, 1230 shows "12+3L", 30 shows "3L", 200 shows "2", 105 shows "1",
        // and anything under 10 shows "-".
        String bulkValue = "";

        // Negligible or actual bulk
        if (this.currentBulk >= 10) {
            // Get light bulk
            int lightBulk = (this.currentBulk % 100) / 10;
            int actualBulk = this.currentBulk / 100;
            // Grab light bulk
            if (lightBulk > 0) {
                bulkValue = Integer.toString(lightBulk) + "L";
            }
            // Use non-light bulk
            if (actualBulk > 0) {
                if (!bulkValue.isEmpty()) {
                    bulkValue = "+" + bulkValue;
                }
                bulkValue = Integer.toString(actualBulk) + bulkValue;
            }
        }
        // Invalid or no bulk
        else {
            bulkValue = "-";
        }

        return bulkValue;
    }

    /**
     * Sets the strength of whoever is currently carrying cargo
     */
    public void setStrength(int strength) {
        // Each setter refreshes at once, recomputing encumbrance and rewriting all three texts and
        // the border.
        this.strength = strength;
        this.refresh();
    }

    /**
     * Sets the current total bulk
     */
    public void setCurrentBulk(int currentBulk) {
        this.currentBulk = currentBulk;
        this.refresh();
    }

    /**
     * Sets the encumbered max value text
     */
    public void setEncumberedText(String value) {
        // Null text or an unbound text view is ignored, here and in the two setters below.
        if (value != null) {
            if (this.valueTexts[1] != null) {
                this.valueTexts[1].setText(value);
            }
        }
    }

    /**
     * Sets the actual current value of the bulk
     */
    public void setCurrentText(String value) {
        if (value != null) {
            if (this.valueTexts[2] != null) {
                this.valueTexts[2].setText(value);
            }
        }
    }

    /**
     * Sets the normal max value of the bulk
     */
    public void setMaxText(String value) {
        if (value != null) {
            if (this.valueTexts[0] != null) {
                this.valueTexts[0].setText(value);
            }
        }
    }
}
