/*
 * Shows page 1 of the sheet: name, note, HP, initiative, speed, three resource/armor buttons, six
 * ability scores with modifiers, and three saves. onCreateView inflates the layout, finds every
 * view (numbered ones by generated resource names), wires listeners, and fills the display when a
 * sheet is already attached. enableCapture refreshes all displays from the sheet. Taps and long
 * presses open editing dialogs, each handed the same sheet and an index worked out from which
 * button was pressed.
 */
package com.calletor.second_character_sheet;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CharacterSheetFragment extends ScaledPageFragment {

    StyledButton charNameButton, charLevelButton, abilityBackgroundButton, saveBackgroundButton;
    TitledButton initButton, hpButton, speedButton;
    RelativeLayout abilityScoreLayout;
    /**
     * These arrays are 0-based, but onCreateView fills them from layout ids numbered from 1. For
     * example, stats_score1_btn goes into slot 0.
     */
    StyledButton[] statScoreButtons = new StyledButton[6];
    TitledButton[] armorButtons = new TitledButton[3];
    TitledButton[] saveButtons = new TitledButton[3];
    FrontTextView[] statModTexts = new FrontTextView[6];

    public CharacterSheetFragment()
    {
        super();
        this.pageIndex = 1;
    }

    @Override
    public void enableCapture() {
        // Each display is refreshed from the sheet after capture is enabled, so the page reflects
        // edits made while it was off.
        super.enableCapture();
        Log.i("FRAGMENTCONTROL", "UPDATING");
        updateName();
        updateLevel();
        updateHp();
        updateInit();
        updateSpeed();
        updateArmor();
        updateStats();
        updateSaves();
    }

    public void showAbilityScoreDialog(View sender)
    {
        // The index defaults to 0. A sender that is not one of the score buttons, such as
        // abilityScoreLayout, opens the dialog on the first ability.
        int senderIndex = 0;
        for(int i = 0; i < 6; i++)
        {
            if(sender == statScoreButtons[i])
                senderIndex = i;

        }
        AbilityScoreDialog dialog = new AbilityScoreDialog();
        dialog.setCharacter(sheet);
        dialog.selectedAbilityIndex = senderIndex;
        dialog.show(this.getFragmentManager(), "set_ability_score_dialog");
    }

    public void showArmorOrResourceDialog(View sender)
    {
        // Armor button i maps to resource index i + 4, giving 4, 5 and 6. If the sender matches no
        // button, the index stays 0.
        int senderIndex = 0;
        for(int i = 0; i < 3; i++)
        {
            if(sender == armorButtons[i])
                senderIndex = i + 4;
        }
        BaseDialog dialog;
        // Only the middle armor button (index 5) opens the armor class editor. The other two open
        // the resource editor for their slot.
        if(senderIndex == 5)
        {
            dialog = new ArmorClassFragment();
            dialog.setCharacter(sheet);
            dialog.show(this.getFragmentManager(), "set_armor_class_dialog");
        }
        else {
            ResourceEditorDialog res = new ResourceEditorDialog();
            dialog = res;
            dialog.setCharacter(sheet);
            res.resourceIndex = senderIndex;
            dialog.show(this.getFragmentManager(), "set_resource_dialog");
        }
    }

    public void showResourceValueDialog(View sender)
    {
        ResourceDialog dialog = new ResourceDialog();

        // With no sheet, no dialog is shown at all.
        if(this.sheet != null)
        {
            Character.Resources2.Resource res = null;
            // Uses the same i + 4 slot mapping as updateArmor, so the tapped button edits the
            // resource it displays.
            for(int i = 0; i < 3; i++)
            {
                if(sender == armorButtons[i])
                    res = this.sheet.getSpellSlot(i+4);
            }

            // Manual resources, and a button whose resource was removed, get no value dialog on
            // tap; they are edited only through the long-press editor.
            if(res == null || res.isManual()) return;

            dialog.resource = res;
            dialog.show(this.getFragmentManager(), "set_resource_value_dialog");
        }

    }

    public void showMaxHealthDialog()
    {
        MaxHealthDialog dialog = new MaxHealthDialog();
        dialog.setCharacter(sheet);
        dialog.show(this.getFragmentManager(), "max_health_dialog");
    }

    public void showHealthDialog()
    {
        HealthDialog dialog = new HealthDialog();
        if(this.sheet != null)
        {
            dialog.setCharacter(sheet);
            // The health dialog opens on its dying tab whenever the dying value is above zero.
            dialog.dyingTabSelected = sheet.getDyingValue() > 0;
        }
        dialog.show(this.getFragmentManager(), "set_health_dialog");
    }

    public void showInitDialog()
    {
        InitiativeDialog dialog = new InitiativeDialog();
        dialog.setCharacter(this.sheet);
        dialog.show(this.getFragmentManager(), "set_init_dialog");
    }

    public void showToggleOnDialog()
    {
        NameOrLevelDialog dialog = new NameOrLevelDialog();
        dialog.setCharacter(this.sheet);
        // The level button's long press opens mode 1, and the name button's opens mode 0 (below).
        dialog.mode = 1;
        dialog.show(this.getFragmentManager(), "dialog");
    }

    public void showToggleOffDialog()
    {
        NameOrLevelDialog dialog = new NameOrLevelDialog();
        dialog.setCharacter(this.sheet);
        dialog.mode = 0;
        dialog.show(this.getFragmentManager(), "dialog");
    }


    public void showSaveDialog(View sender)
    {
        int senderIndex = 0;
        for(int i = 0; i < 3; i++)
        {
            if(sender == saveButtons[i])
                senderIndex = i;
        }
        SaveThrowEditFragment dialog = new SaveThrowEditFragment();
        dialog.setCharacter(sheet);
        // The save button's position 0..2 becomes the dialog's selected index. An unmatched sender
        // falls back to 0.
        dialog.selectedIndex = senderIndex;
        dialog.show(this.getFragmentManager(), "set_save_dialog");
    }

    public void setListeners()
    {
        // Every view must already be found: these calls run on each button and array slot without
        // null checks.
        charNameButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showToggleOffDialog();
                return true;
            }
        });
        charLevelButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showToggleOnDialog();
                return true;
            }
        });

        initButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showInitDialog();
                return true;
            }
        });
        speedButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showSpeedDialog();
                return true;
            }
        });

        // A tap edits current health, and a long press edits max health.
        hpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHealthDialog();
            }
        });
        hpButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showMaxHealthDialog();
                return true;
            }
        });

        // On each armor button, a tap edits the resource's value and a long press opens its
        // editor.
        for(int i = 0; i < 3; i++)
        {
            armorButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResourceValueDialog(v);
                }
            });
            armorButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                   showArmorOrResourceDialog(v);
                    return true;
                }
            });
        }

        for(int i = 0; i < 3; i++)
        {
            saveButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSaveDialog(v);
                    return true;
                }
            });
        }

        for(int i = 0; i < 6; i++)
        {
            statScoreButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAbilityScoreDialog(v);
                    return true;
                }
            });
        }
        // A long press on the surrounding layout also opens the ability dialog, and it lands on
        // the first ability.
        abilityScoreLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showAbilityScoreDialog(view);
                return true;
            }
        });

    }
    public void showSpeedDialog() {
        MovementDialog dialog = new MovementDialog();
        dialog.setCharacter(this.sheet);
        dialog.show(this.getFragmentManager(), "set_speed_dialog");
    }

    public void updateStats()
    {
        String modText;
        if(sheet != null)
        {
            for(int i = 0; i < 6; i++)
                if(statScoreButtons[i] != null && statModTexts[i] != null)
                { int mod;
                    statScoreButtons[i].setText(Integer.toString(sheet.abilities.getScore(i)));
                    mod = sheet.abilities.getModifier(i);
                    // The plus sign is added only for non-negative values. For example, 2 gives
                    // "+2", 0 gives "+0" and -1 gives "-1".
                    modText = (mod >= 0 ? "+" : "") + Integer.toString(mod);
                    statModTexts[i].setText(modText);
                }

        }
    }

    public void updateArmor()
    {
        if(sheet != null)
        {
            // Recomputed before reading slots 4..6, so the armor buttons show values derived from
            // the current sheet.
            sheet.updateArmorClassResources();
            for(int i = 0; i < 3; i++)
            {
                if(armorButtons[i] != null)
                {   Character.Resources2.Resource res;
                    res = sheet.getSpellSlot(i + 4);
                    armorButtons[i].setTitledButtonWithResource(res);
                }
            }
        }
    }

    public void updateHp()
    {
        if(this.sheet != null && hpButton != null)
        {
            // The text is black by default. It turns blue only when not dying and temporary hit
            // points exist.
            int color = Color.parseColor("#000000");
            String hpText;
            int dyingCount = this.sheet.getDyingValue();
            // A dying value of 2, for example, shows title "Dying" and text "2" in black, in place
            // of the hit point total.
            if(dyingCount > 0)
                hpText = Integer.toString(dyingCount);
            else
            {
                hpText = Integer.toString(this.sheet.getTotalHitPoints());
                if(this.sheet.hasTemporaryHitPoints())
                    color = Color.parseColor("#086BFF");
            }
            hpButton.setTitleText(dyingCount > 0 ? "Dying" : "HP");
            hpButton.setButtonText(hpText);
            hpButton.setButtonTextColor(color);
        }
    }

    public void updateInit()
    {
        Character.Skills.Skill initSkill;
        if(this.sheet != null && initButton != null)
        {
            initSkill = this.sheet.skills.getInitiativeSkill();
            // When no initiative skill exists, the button keeps whatever text it already had.
            if(initSkill != null)
            {

                initButton.setTitleText(initSkill.getDisplayName());
                initButton.setButtonText(Integer.toString(initSkill.getTotalBonus()));
            }
        }
    }

    public void updateLevel()
    {
        // The level button shows the character note string taken from the sheet.
        if(this.sheet != null && this.charLevelButton != null)
            this.charLevelButton.setText(this.sheet.getCharacterNote());
    }

    public void updateName()
    {
        if(this.sheet != null && this.charNameButton != null)
            this.charNameButton.setText(this.sheet.getCharacterName());
    }

    public void updateSaves()
    {
        if(sheet != null)
        {
            for(int i = 0; i < 3; i++)
                if(saveButtons[i] != null)
                {
                    int bonus = sheet.abilities.getSaveBonus(i);
                    // Uses the same sign formatting as the ability modifiers. For example, a bonus
                    // of 3 shows "+3".
                    String bonusText = (bonus >= 0 ? "+" : "") +  Integer.toString(bonus);
                    saveButtons[i].setButtonText(bonusText);
                }
        }
    }

    public void updateSpeed()
    {
        if(sheet != null && speedButton != null)
        {
            Character.Resources2.Resource res;
            // Speed is read from resource slot 3, just below the armor slots 4..6.
            res = sheet.getSpellSlot(3);
            speedButton.setTitledButtonWithResource(res);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState)
    {
       super.onCreateView(inflater,container,savedInstanceState);
       // The page view comes from this fragment's own layout, and every lookup below searches it.
       pageView = (ViewGroup) inflater.inflate(R.layout.fragment_defense, container, false);

       charNameButton = (StyledButton)pageView.findViewById(R.id.char_name_btn);
       charLevelButton = (StyledButton)pageView.findViewById(R.id.char_level_btn);
       abilityBackgroundButton = (StyledButton)pageView.findViewById(R.id.ability_background_btn);
       saveBackgroundButton = (StyledButton)pageView.findViewById(R.id.save_background_btn);
       initButton = (TitledButton)pageView.findViewById(R.id.init_btn);
       hpButton = (TitledButton)pageView.findViewById(R.id.hp_btn);
       speedButton = (TitledButton)pageView.findViewById(R.id.speed_btn);
       abilityScoreLayout = (RelativeLayout)pageView.findViewById(R.id.ability_score_layout);
       int statNum;
       // Ids are built at runtime as armor1_btn..armor3_btn and save1_btn..save3_btn.
       // getIdentifier returns 0 for a name that is missing from the resources, and findViewById
       // then yields null.
       for(int i = 0; i < 3; i++)
       {
           statNum = i + 1;
           String name = "armor" + Integer.toString(statNum) + "_btn";
           int resId = getResources().getIdentifier(name, "id", getActivity().getPackageName());
           armorButtons[i] = (TitledButton)pageView.findViewById(resId);
           name = "save" + Integer.toString(statNum) + "_btn";
           resId = getResources().getIdentifier(name, "id", getActivity().getPackageName());
           saveButtons[i] = (TitledButton)pageView.findViewById(resId);
       }
       // In the same way, stats_score1..6_btn and stats_mod1..6_text fill the six score and
       // modifier slots.
       for(int i = 0; i < 6; i++)
       {
           statNum = i+1;
           String name = "stats_score" + Integer.toString(statNum) + "_btn";
           int resId = getResources().getIdentifier(name, "id", getActivity().getPackageName());
           statScoreButtons[i] = (StyledButton)pageView.findViewById(resId);
           name = "stats_mod" + Integer.toString(statNum) + "_text";
           resId = getResources().getIdentifier(name, "id", getActivity().getPackageName());
           statModTexts[i] = (FrontTextView)pageView.findViewById(resId);
       }
        setListeners();
        // Without a sheet the views keep their layout defaults until enableCapture runs later.
        if(sheet != null)
            enableCapture();
        updateScale();
       return framePage();
    }
}
