/*
 * Shows one equipment entry by reusing EquipmentItemView and setting the entry layout and entry
 * type 1 before the parent's initView runs.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Displays a single entry of equipment
 */
public class EquipmentEntryView extends EquipmentItemView {

    public EquipmentEntryView(Context context) {
        this(context, null);
    }

    public EquipmentEntryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EquipmentEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs) {
        // Both fields are set before the super.initView call below, so that call already sees the
        // entry layout and type.
        this.itemLayoutRes = R.layout.layout_equipment_entry;
        this.entryType = 1;
        super.initView(context, attrs);
    }
}
