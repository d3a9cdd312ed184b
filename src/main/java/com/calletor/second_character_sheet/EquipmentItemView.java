/*
 * Row view for one equipment item that shows its name, count, total bulk and total value inside a
 * bordered layout. Its setters store count, bulk, value, purchase state or selection and redraw
 * only the texts or border that depend on them. Totals are the per-item amount times count. Value
 * is handled as copper pieces and shown in cp, sp or gp, and bulk is shown as a dash, L or whole
 * hundreds. initView finds its text views by their position in the inflated layout.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EquipmentItemView extends LinearLayout {

    // Layout references
    BorderedLinearLayout borderLayout;
    FrontTextView nameText;
    FrontTextView countText;
    FrontTextView bulkText;
    FrontTextView valueText;

    LinearLayout countRow;

    // Properties of state
    int count = 1;

    int value = 0;
    int bulk = 0;

    /**
     * selected drives the border color and width; purchaseState picks the background: 1 owned, 2
     * locked, anything else the default.
     */
    boolean selected = false;
    int purchaseState = 0;

    // Border size values
    int borderWidth;
    int selectedBorderWidth;
    int cornerRadius;

    // Border color and background color styling
    final int defaultBackground = Color.parseColor("#efefef");
    final int ownedBackground = Color.parseColor("#E5FFC4");
    final int lockedBackground = Color.parseColor("#FFD6B8");

    final int defaultBorderColor = Color.parseColor("#000000");
    final int selectedBorderColor = Color.parseColor("#3DB43D");

    // Layout resource ID and border widths in dp
    int itemLayoutRes = R.layout.layout_equipment_item;
    // 0 for an item row; EquipmentEntryView sets 1.
    int entryType = 0;
    /**
     * Both widths are converted to pixels in initView; with both at 2 dp, a selected border
     * differs only by color.
     */
    int borderWidthDp = 2;
    int selectedBorderWidthDp = 2;


    public EquipmentItemView(Context context) {
        this(context, null);
    }

    public EquipmentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EquipmentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Inflates the layout into this view, converts border sizes from dp to pixels for the current
     * display, then finds child views by position. The casts depend on the layout's order: border
     * layout first, name at 0, count row at 1 with its text at 1, bulk at 3 and value at 5.
     */
    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(itemLayoutRes, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidthDp, getResources().getDisplayMetrics());
        selectedBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, selectedBorderWidthDp, getResources().getDisplayMetrics());

        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 740f, getResources().getDisplayMetrics());

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are 1 raw pixel, not dp.
        params.setMargins(0, 1, 0, 1);
        this.setLayoutParams(params);

        borderLayout = (BorderedLinearLayout) getChildAt(0);
        nameText = (FrontTextView) borderLayout.getChildAt(0);

        countRow = (LinearLayout) borderLayout.getChildAt(1);
        countText = (FrontTextView) countRow.getChildAt(1);

        bulkText = (FrontTextView) borderLayout.getChildAt(3);
        valueText = (FrontTextView) borderLayout.getChildAt(5);

        // Draws the first border with the default color and unselected width, since purchaseState
        // starts at 0 and selected at false.
        updateBorder();

    }

    public void setCountRowVisible(boolean visible) {
        countRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Total bulk is per-item bulk × count: below 10 shows a dash, below 100 shows L, otherwise
     * whole hundreds with the rest dropped; bulk 50 × count 3 = 150 shows 1.
     */
    public void updateBulkText() {
        int totalBulk = bulk * count;
        String text;
        if (totalBulk < 10) {
            text = "-";
        }
        else if (totalBulk < 100) {
            text = "L";
        }
        else {
            text = Integer.toString(totalBulk / 100);
        }
        bulkText.setText(text);
    }

    public void updateCountText() {
        String text = "x" + count;
        countText.setText(text);
    }

    public void updateBorder() {
        borderLayout.setBorderStyle(getColorForBorder(), getColorForBackground(), selected ? selectedBorderWidth : borderWidth, cornerRadius);
    }

    /**
     * The total is shown in the largest unit it reaches, with a decimal only when it doesn't
     * divide evenly: 7 → 7 cp, 45 → 4.5 sp, 250 → 2.5 gp, 300 → 3 gp. From 1,000,000 up it divides
     * by 100000 and adds k gp, so 1,500,000 → 15k gp.
     */
    public void updateValueText() {
        int totalValue = value * count;
        String text;
        if (totalValue <= 0) {
            text = "-";
        }
        else if (totalValue < 10) {
            text = Integer.toString(totalValue) + " cp";
        }
        else if (totalValue < 100) {
            int sp = totalValue % 10;
            if (sp > 0) {
                text = Float.toString(totalValue / 10f) + " sp";
            }
            else {
                text = Integer.toString(totalValue / 10) + " sp";
            }
        }
        else if (totalValue < 1000000) {
            int gp = totalValue % 100;
            if (gp != 0) {
                text = Float.toString(totalValue / 100f) + " gp";
            }
            else {
                text = Integer.toString(totalValue / 100) + " gp";
            }
        }
        else {
            int kgp = totalValue % 100000;
            if (kgp != 0) {
                text = Float.toString(totalValue / 100000f) + "k gp";
            }
            else {
                text = Integer.toString(totalValue / 100000) + "k gp";
            }
        }
        valueText.setText(text);
        // Alignment follows the per-item value, not the total: a priced item is right-aligned and
        // a free item's dash is centered.
        int gravity = value > 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        valueText.setGravity(gravity);
    }

    public int getColorForBackground() {
        int color = defaultBackground;
        switch (purchaseState) {
            case 1:
                color = ownedBackground;
                break;
            case 2:
                color = lockedBackground;
                break;
            default:
                color = defaultBackground;
                break;
        }
        return color;
    }

    public int getColorForBorder() {
        return selected ? selectedBorderColor : defaultBorderColor;
    }

    public void setBulk(int bulk) {
        this.bulk = bulk;
        updateBulkText();
    }

    /**
     * Counts of 1 or less, including 0 and negatives, become 1. Every total text is refreshed, and
     * the count row is shown only when the count is above 1.
     */
    public void setCount(int count) {
        if (count <= 1) {
            this.count = 1;
        }
        else {
            this.count = count;
        }
        updateCountText();
        updateBulkText();
        updateValueText();
        setCountRowVisible(this.count > 1);
    }

    public void setName(String name) {
        if (name != null) {
            nameText.setText(name);
        }
    }

    public void setPurchase(int state) {
        purchaseState = state;
        updateBorder();
    }

    /**
     * Keeps the flag that getColorForBorder and the border width read, then redraws the border.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateBorder();
    }

    public void setValue(int value) {
        this.value = value;
        updateValueText();
    }


}
