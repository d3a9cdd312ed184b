/*
 * Lets the user choose which of twelve spell levels are shown and set each level's maximum slots.
 * setupViews copies each level's hidden flag and slot count from the sheet into a checkbox and a
 * text field, and onAccept writes the edited values back.
 */
package com.calletor.second_character_sheet;

public class SpellcastingDialog extends BaseDialog
{
    BasicCheckBox [] checkBoxes = new BasicCheckBox [12];
    FrontEditText [] editTexts = new FrontEditText [12];

    public SpellcastingDialog ()
    {
        layoutRes = R.layout.dialog_spellcasting;
        closeResultCode = 520;
    }

    @Override
    public void bindViews ()
    {
        super.bindViews();
        // the level rows are looked up by resource name: level1_checkbox .. level12_editText
        for (int i=0;i<12;++i)
        {
            int id = getResources().getIdentifier("level"+Integer.toString(i+1)+"_checkbox", "id", getActivity().getPackageName());
            checkBoxes [i] = dialogView.findViewById(id);
            id = getResources().getIdentifier("level"+Integer.toString(i+1)+"_editText", "id", getActivity().getPackageName());
            editTexts[i] = dialogView.findViewById(id);
        }
    }

    @Override
    public void setupViews()
    {
        if (sheet != null)
        {
            for (int i=0;i<12;++i)
            {
                Character.Spellcasting.SpellLevel spell = sheet.spellcasting.getSpellAt(i);
                if (spell != null)
                {
                    // A checked box means the level is shown, so the value is stored inverted in
                    // hidden.
                    checkBoxes[i].setChecked(!spell.hidden);
                    String maxStr = "";
                    if (spell.showSlots)
                        maxStr = Integer.toString(spell.maxSlots);
                    editTexts[i].setText(maxStr);
                }
            }
        }
    }

    @Override
    public void onAccept()
    {
        if (sheet != null)
        {
            for (int i=0;i<12;++i)
            {
                // Levels for which getSpellAt returns null are skipped here, as they are in
                // setupViews.
                Character.Spellcasting.SpellLevel spell = sheet.spellcasting.getSpellAt(i);
                if (spell != null)
                {
                    spell.hidden = !checkBoxes[i].isChecked();
                    // Any positive count turns slot display on: 3 gives showSlots true and
                    // maxSlots 3, while 0 turns it off and stores 0.
                    int max = parseIntOrZero(editTexts[i].getText().toString());
                    spell.showSlots = max > 0;
                    spell.maxSlots = max;
                }
            }
        }
    }
}
