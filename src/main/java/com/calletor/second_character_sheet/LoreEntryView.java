/*
 * Builds a horizontal row from the checkbox_lore layout: a checkbox, then an editable field that
 * is hidden by default. setText shows the field only when loreEnabled is set and the label starts
 * with "Lore: ". In that case the checkbox reads "Lore:" and the field holds the topic. The
 * enabled state and text colour go to both children.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LoreEntryView extends LinearLayout {
    BasicCheckBox checkBox;
    FrontEditText loreEditText;
    RelativeLayout loreContainer;
    boolean loreEnabled = false;
    boolean hideEditText = true;

    public LoreEntryView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkbox_lore, this, true);

        // These casts rely on child order in the inflated layout: index 0 must be the checkbox,
        // and index 1 must be the container whose first child is the field.
        checkBox = (BasicCheckBox) getChildAt(0);
        loreContainer = (RelativeLayout) getChildAt(1);
        loreEditText = (FrontEditText) loreContainer.getChildAt(0);
        if (hideEditText) {
            loreContainer.setVisibility(View.GONE);
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public String getText() {
        return loreEditText.getText().toString();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        checkBox.setEnabled(value);
        loreEditText.setEnabled(value);
    }

    public void setHideEditText(boolean value) {
        hideEditText = value;
        if (loreContainer != null) {
            loreContainer.setVisibility((hideEditText) ? View.GONE : View.VISIBLE);
        }
    }

    public void setLoreText(String value) {
        loreEditText.setText(value);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    // "Lore: <topic>" shows the topic in the editable field next to the checkbox.
    public void setText(String value) {
        // The length check guards substring(0,6). "Lore: Sailing" gives the checkbox "Lore:" and
        // the field "Sailing", while "Lore:" (five characters) takes the plain branch. A
        // mixed-case prefix such as "LORE: " also matches.
        if (loreEnabled && value.length() > 5 &&
                value.substring(0,6).equalsIgnoreCase("Lore: ")) {
            checkBox.setText("Lore:");
            loreEditText.setText(value.substring(6));
            setHideEditText(false);
        } else {
            checkBox.setText(value);
            setHideEditText(true);
        }
    }

    public void setTextColor(int color) {
        checkBox.setTextColor(color);
        loreEditText.setTextColor(color);
    }

}
