/*
 * Row view holding decrease and increase buttons and a bordered price box for a pending equipment
 * purchase. setCharacter stores the character and calls updatePrice. updatePrice reads the total
 * value of character.equipment.pending and writes it into the price text as gp, sp or cp. Child
 * views are found by position in the inflated layout, so that layout's order must match initView.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PurchaseItemView extends LinearLayout {


    FrontTextView priceText;
    BorderedLinearLayout priceBorder;
    Character character;
    BasicButton decreaseButton;
    BasicButton increaseButton;

    // Layout & style resource IDs
    int layoutRes = R.layout.layout_equipment_purcase;

    // Layout sizing values
    int topMargin;
    int bottomMargin;

    // Color resources
    final int defaultFill = Color.parseColor("#efefef");
    final int negativeFill = Color.parseColor("#FFC4C4");
    final int defaultBorder = Color.parseColor("#000000");
    final int negativeBorder = Color.parseColor("#FF0000");

    public PurchaseItemView(Context context) {
        this(context, null);
    }

    public PurchaseItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PurchaseItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Top and bottom margins are 6 dp and 2 dp converted to pixels. The wrap layout is child 0,
     * and its child 0 is the bordered layout, which holds decrease at 1, increase at 3 and the
     * price box at 5; the price text is child 1 of that box.
     */
    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutRes, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics());

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());

        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());


        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, topMargin, 0, bottomMargin);
        this.setLayoutParams(params);

        LinearLayout wrapLayout = (LinearLayout) getChildAt(0);
        BorderedLinearLayout borderLayout = (BorderedLinearLayout) wrapLayout.getChildAt(0);
        decreaseButton = (BasicButton) borderLayout.getChildAt(1);
        increaseButton = (BasicButton) borderLayout.getChildAt(3);
        priceBorder = (BorderedLinearLayout) borderLayout.getChildAt(5);
        priceText = (FrontTextView) priceBorder.getChildAt(1);
    }

    /**
     * Does nothing until a character is set. The pending total is read as copper and shown in the
     * largest unit reached: 1200 → 12gp, 250 → 2.5gp, 45 → 4.5sp, 7 → 7cp; totals below 10,
     * negatives included, stay in cp.
     */
    public void updatePrice() {
        if (character != null) {
            int price = character.equipment.pending.totalValue();
            String text;
            if (price >= 100) {
                int gp = price % 100;
                if (gp > 0) {
                    text = Float.toString(price / 100f);
                }
                else {
                    text = Integer.toString(price / 100);
                }
                text = text + "gp";
            }
            else if (price >= 10) {
                int sp = price % 10;
                if (sp > 0) {
                    text = Float.toString(price / 10f);
                }
                else {
                    text = Integer.toString(price / 10);
                }
                text = text + "sp";
            }
            else {
                text = Integer.toString(price);
                text = text + "cp";
            }
            priceText.setText(text);
        }
    }

    public void setCharacter(Character character) {
        this.character = character;
        updatePrice();
    }

}
