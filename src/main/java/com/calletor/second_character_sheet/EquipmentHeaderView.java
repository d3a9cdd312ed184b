/*
 * Builds a full-width header row for an equipment entry by inflating a layout into itself, then
 * reaching the inflated children by position to show a name and draw a border. initView does all
 * setup from the constructor, so the child fields and pixel sizes are ready once construction
 * returns. setName and applyBorder both depend on that setup.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class EquipmentHeaderView extends LinearLayout {
    BorderedLinearLayout borderedLayout;
    FrontTextView nameText;
    ImageButton deleteButton;
    int topMargin;
    int padding;

    public static final int TABLET_MAX_WIDTH = 760;

    public EquipmentHeaderView(Context context) {
        this(context, null);
    }

    public EquipmentHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so initView runs once per instance whichever constructor
     * the inflater uses.
     */
    public EquipmentHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Color.parseColor("#F0F0F0");
        Color.parseColor("#CCF0F7");
        Color.parseColor("#FCA5B2");
        Color.parseColor("#B4B4B4");
        Color.parseColor("#3DB43D");
        initView(context, attrs);
    }

    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_equipment_header, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Dip values become whole pixels by truncation. For example, at a density of 1.5 the 2dp
        // margin becomes 3px and the 12dp padding becomes 18px; both are later passed to the
        // border.
        topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, topMargin, 0, 0);
        setLayoutParams(layoutParams);

        // These casts rely on child order in the inflated layout. The bordered layout must be the
        // first child, with the name text at index 1 and the delete button at index 2 inside it;
        // reordering the layout breaks them with a ClassCastException or a null.
        borderedLayout = (BorderedLinearLayout) getChildAt(0);
        nameText = (FrontTextView) borderedLayout.getChildAt(1);
        deleteButton = (ImageButton) borderedLayout.getChildAt(2);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        applyBorder();
    }

    public void applyBorder() {
        borderedLayout.setBorder(Color.parseColor("#000000"), Color.parseColor("#efefef"), topMargin, padding);
    }

    /**
     * A null name is ignored, so the previous text stays.
     */
    public void setName(String newName) {
        if (newName != null && nameText != null) {
            nameText.setText(newName);
        }
    }
}
