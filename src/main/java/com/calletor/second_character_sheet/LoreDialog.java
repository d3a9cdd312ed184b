/*
 * Edits one skill of the character sheet in a dialog. It shows the governing ability modifier as a
 * locked base and lets the user set level, proficiency rank and a miscellaneous bonus, keeping a
 * live total. setupViews loads the skill, wires the inputs to updateBonusTotal and builds the
 * proficiency spinner; onAccept writes the values back to the sheet. Skills named "Lore" also
 * expose a subtype name and buttons that add or remove lore skills after a confirmation dialog,
 * then switch the main activity's page. currentSkill must be set before setupViews runs, otherwise
 * only the level field is filled.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class LoreDialog extends BaseDialog {

    FrontTextView bonusTotalText;
    LabeledEditText levelEditText;
    LabeledEditText potencyEditText;
    LabeledEditText miscBonusEditText;
    BasicSpinner proficiencySpinner;
    BasicSpinner tabSpinner;
    StyledButton advancedBonusesButton;
    CollapsibleLayout loreSettingsLayout;
    LabeledEditText loreEditText;
    StyledButton removeLoreButton;
    StyledButton addLoreButton;
    PopupSpinnerAdapter proficiencyAdapter;
    List<String> proficiencyNames;
    /**
     * Skill being edited; it is set directly or through loadSkill, and read again in onAccept and
     * in the lore add and remove actions.
     */
    Character.Skills.Skill currentSkill;

    public LoreDialog() {
        this.layoutRes = R.layout.dialog_skill;
        this.closeResultCode = 515;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        bonusTotalText = (FrontTextView) dialogView.findViewById(R.id.bonus_total_textView);
        levelEditText = (LabeledEditText) dialogView.findViewById(R.id.level_editText);
        potencyEditText = (LabeledEditText) dialogView.findViewById(R.id.potency_editText);
        miscBonusEditText = (LabeledEditText) dialogView.findViewById(R.id.misc_bonus_editText);
        loreEditText = (LabeledEditText) dialogView.findViewById(R.id.lore_editText);
        proficiencySpinner = (BasicSpinner) dialogView.findViewById(R.id.proficiency_spinner);
        tabSpinner = (BasicSpinner) dialogView.findViewById(R.id.tab_spinner);
        advancedBonusesButton = (StyledButton) dialogView.findViewById(R.id.advanced_bonuses_button);
        removeLoreButton = (StyledButton) dialogView.findViewById(R.id.remove_lore_button);
        addLoreButton = (StyledButton) dialogView.findViewById(R.id.add_lore_button);
        loreSettingsLayout = (CollapsibleLayout) dialogView.findViewById(R.id.lore_settings_layout);
    }

    @Override
    public void setupViews() {
        // loadSkill computes the total once here, before the level and proficiency are filled in,
        // so later values reach the total through the listeners attached below.
        if (currentSkill != null) {
            if (currentSkill.name.equalsIgnoreCase("Lore")) {
                setupLoreButtons();
            }
            loadSkill(currentSkill);
        }

        if (sheet != null) {
            levelEditText.setEditTextString(Integer.toString(sheet.getLevel()));
        }

        // The base field holds the ability modifier filled in by loadSkill, so it is locked and
        // dimmed rather than edited in this dialog.
        editText.editText.setEnabled(false);
        editText.setAlpha(0.4f);

        levelEditText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        potencyEditText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        miscBonusEditText.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateBonusTotal();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        populateProficiencies();
        proficiencyAdapter = new BaseDialog.PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, proficiencyNames);
        proficiencySpinner.setAdapter(proficiencyAdapter);
        proficiencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                updateBonusTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Runs after the adapter and listener are in place, so the skill's stored value maps to a
        // spinner row; see selectProficiency for the mapping.
        selectProficiency();

        advancedBonusesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdvancedBonusesClick();
            }
        });
    }

    public void onAdvancedBonusesClick() {

    }

    @Override
    public void onAccept() {
        // Writes only when both a sheet and a skill are present. The level goes onto the sheet as
        // a whole, not onto the skill, and the proficiency is saved as its bonus value (0 to 8)
        // rather than as the row index.
        super.onAccept();
        if (sheet != null && currentSkill != null) {
            sheet.setLevel(parseIntOrZero(levelEditText.editText.getText().toString()));
            currentSkill.proficiency = getProficiencyBonus();
            currentSkill.valueSettings.bonuses.miscBonus = parseIntOrZero(miscBonusEditText.editText.getText().toString());
            if (currentSkill.name.equalsIgnoreCase("Lore")) {
                currentSkill.subtype = loreEditText.getText();
            }
        }
    }

    /**
     * Rows follow populateProficiencies, so Untrained gives 0, Trained 2, Expert 4, Master 6 and
     * Legendary 8.
     */
    public int getProficiencyBonus() {
        if (proficiencySpinner != null) {
            // Each proficiency rank is worth 2
            return proficiencySpinner.getSelectedItemPosition()*2;
        }
        return 0;
    }

    public void setupLoreButtons() {
        loreEditText.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        removeLoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveLoreDialog();
            }
        });

        addLoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddLoreDialog();
            }
        });
    }

    /**
     * On confirmation, passes the sheet a one-element list holding a single space as the new lore.
     * It then switches the main activity page and dismisses this dialog as well, not just the
     * message dialog.
     */
    public void showAddLoreDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.title = "Add New Lore";
        messageDialog.message = "Add a New Lore?";
        messageDialog.positiveLabel = "Add Lore";
        messageDialog.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
               if (sheet != null && currentSkill != null) {
                   List<String> newLores = new ArrayList<>();
                   newLores.add(" ");
                   sheet.addLoreSkills(newLores);
               }
               returnToMainScreen();
                dismiss();
            }
        };
        messageDialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * The cast assumes the hosting activity is MainActivity; with no activity attached nothing
     * happens.
     */
    public void returnToMainScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setCurrentPage(2);
        }
    }


    /**
     * Follows the same confirmation flow as showAddLoreDialog, asking the sheet to remove by this
     * skill's subtype text. loadSkill has already disabled this button when countLore() is at most
     * 1, so the last lore cannot be removed from here.
     */
    public void showRemoveLoreDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.title = "Remove Lore";
        messageDialog.message = "Remove this Lore?";
        messageDialog.positiveLabel = "Remove";
        messageDialog.okDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (sheet != null && currentSkill != null) {
                    sheet.removeLoreSkill(currentSkill.subtype);
                }
                returnToMainScreen();
                dismiss();
            }
        };
        messageDialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * Inverse of getProficiencyBonus: a stored 6 selects row 3 (Master). Odd values round down by
     * integer division, so 5 selects Expert, and a missing skill or a value outside 0 to 8 falls
     * back to Untrained.
     */
    public void selectProficiency() {
        if (currentSkill != null &&
                currentSkill.proficiency >= 0 && currentSkill.proficiency <= 8) {
            proficiencySpinner.setSelection(currentSkill.proficiency/2);
        }
        else {
            proficiencySpinner.setSelection(0);
        }
    }

    public void setMiscBonusText(String text) {
        if (miscBonusEditText != null && text != null) {
            miscBonusEditText.setEditTextString(text);
        }
    }

    /**
     * Fills the dialog from a skill. With no sheet only the title is set, though the total is
     * still refreshed. The lore panel is made visible here only for skills named "Lore", ignoring
     * case.
     */
    public void loadSkill(Character.Skills.Skill skill) {
    currentSkill = skill;
    if (currentSkill != null) {
        setDialogTitle(currentSkill.getDisplayName());
        if (sheet != null) {
            setEditText(Integer.toString(sheet.abilities.getModifier(skill.getAbilityCode())));
            setLabel(sheet.abilities.getAbilityAbbreviation(skill.getAbilityCode()));
            setMiscBonusText(Integer.toString(skill.valueSettings.bonuses.miscBonus));
            if (skill.name.equalsIgnoreCase("Lore")) {
                if (loreSettingsLayout != null) {
                    loreSettingsLayout.setVisibility(View.VISIBLE);
                    loreEditText.setEditTextString(skill.subtype);
                    if (sheet.countLore() <= 1) {
                        removeLoreButton.setEnabled(false);
                        removeLoreButton.setAlpha(0.4f);
                    }
                }
            }
        }
        updateBonusTotal();
    }
    }

    /**
     * Row order defines the rank value used by getProficiencyBonus and selectProficiency, so
     * inserting or reordering entries shifts every stored proficiency.
     */
    public void populateProficiencies() {
        proficiencyNames = new ArrayList<>();
        proficiencyNames.add("Untrained");
        proficiencyNames.add("Trained");
        proficiencyNames.add("Expert");
        proficiencyNames.add("Master");
        proficiencyNames.add("Legendary");
    }

    public void setBonusTotalText(String text) {
        if (bonusTotalText != null && text != null) {
            bonusTotalText.setText(text);
        }
    }

    /**
     * Level counts only when the rank bonus is positive, so Untrained skills get no level.
     * Example: modifier 3, misc bonus 1 and Expert (4) at level 5 give 3 + 1 + (4 + 5) = 13; the
     * same skill Untrained gives 3 + 1 + 0 = 4. If any of the three fields is missing, the total
     * shows 0.
     */
    public void updateBonusTotal() {
        int bonusTotal = 0;
        if (editText != null && miscBonusEditText != null && levelEditText != null) {
            int proficiencyBonus = getProficiencyBonus();
            if (proficiencyBonus > 0) {
                proficiencyBonus += parseIntOrZero(levelEditText.editText.getText().toString());
            }
            bonusTotal = parseIntOrZero(editText.editText.getText().toString()) +
                    parseIntOrZero(miscBonusEditText.editText.getText().toString()) +
                    proficiencyBonus;
        }
        setBonusTotalText(Integer.toString(bonusTotal));
    }
}
