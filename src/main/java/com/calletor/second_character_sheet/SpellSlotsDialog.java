/*
 * Dialog for one spell level's slots with three choices: cast using a slot, regain one slot, or
 * reset. setupViews preselects a choice from the current and maximum slot counts and blocks the
 * choice that cannot apply. onAccept applies the checked choice to spellSlots, or, for reset with
 * the checkbox ticked, to every level through the sheet. spellSlots must be assigned before the
 * views are set up.
 */
package com.calletor.second_character_sheet;

import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;

public class SpellSlotsDialog extends BaseDialog {

    RadioGroup slotRadioGroup;
    BasicRadioButton[] slotRadios = new BasicRadioButton[3];
    BasicCheckBox resetCheckBox;

    Character.Spellcasting.SpellLevel spellSlots;

    public SpellSlotsDialog() {
        super();
        this.layoutRes = R.layout.dialog_spell_slots;
        this.closeResultCode = 520;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        slotRadioGroup = (RadioGroup) dialogView.findViewById(R.id.spell_slot_radioGroup);
        slotRadios[0] = (BasicRadioButton) dialogView.findViewById(R.id.cast_spell_radio);
        slotRadios[1] = (BasicRadioButton) dialogView.findViewById(R.id.regain_slot_radio);
        slotRadios[2] = (BasicRadioButton) dialogView.findViewById(R.id.reset_slots_radio);
        resetCheckBox = (BasicCheckBox) dialogView.findViewById(R.id.reset_all_checkbox);
    }

    @Override
    public void setupViews() {


        // If spellSlots is missing or its slots are hidden, no option is preselected or blocked.
        // With no slots left, casting is shown red and made unclickable and reset is preselected;
        // at full slots, regaining is blocked instead.
        if (spellSlots != null && spellSlots.showSlots) {
            if (spellSlots.currentSlots == 0) {
                slotRadios[2].setChecked(true);
                slotRadios[0].setTextColor(Color.RED);
                slotRadios[0].setClickable(false);
                resetCheckBox.setVisibility(View.VISIBLE);
            }
            else if (spellSlots.currentSlots == spellSlots.maxSlots) {
                slotRadios[0].setChecked(true);
                slotRadios[1].setTextColor(Color.RED);
                slotRadios[1].setClickable(false);
            }
            else {
                slotRadios[0].setChecked(true);
            }

        }
        slotRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // INVISIBLE keeps the checkbox's space while it is hidden, so the layout does not
                // shift when reset is toggled.
                resetCheckBox.setVisibility(slotRadios[2].isChecked() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onAccept() {
        if (sheet != null && spellSlots != null) {
            if (slotRadios[0].isChecked()) {
                spellSlots.useSpellSlot();
            }
            else if (slotRadios[1].isChecked()) {
                spellSlots.restoreSpellSlot();
            }
            else if (slotRadios[2].isChecked()) {
                // The checkbox widens the reset from this level to all of the sheet's spell slots.
                if (resetCheckBox.isChecked()) {
                    sheet.spellcasting.resetAllSpellSlots();
                }
                else {
                    spellSlots.resetSlots();
                }
            }
        }
    }
}
