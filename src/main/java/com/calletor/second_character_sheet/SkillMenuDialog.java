/*
 * A dialog that lists a toggle row for each core skill and each Lore subtype of the controller's
 * current sheet, and lets the user mark up to trainCount of them for training or upgrade. Callers
 * set the counts, cap, fixed mode and available list before setupViews runs. setupViews builds the
 * options and skill names first, then the rows, then the selection limits. The spinner or the
 * available list decides which rows menuLayout shows, and each row click recounts selections.
 * Accepting hands the marked names to the controller, while cancelling records them as a
 * "skillmenu" choice.
 */
package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkillMenuDialog extends StepDialog {
    BasicSpinner proficiencySpinner;
    LinearLayout menuLayout, loreLayout;
    BasicButton addLoreButton;
    FrontEditText loreEditText;
    List<String> proficiencyOptions;
    /**
     * loreSkills holds Lore subtypes without the "Lore: " prefix; initProficiencyOptions replaces
     * it with the sheet's list.
     */
    List<String> skillNames, loreSkills = new ArrayList<>();
    BaseDialog.PopupSpinnerAdapter adapter;
    List<SkillIncreaseButton> skillButtons, loreButtons;
    /**
     * Cap for upgrades, passed to each row; it also decides which rank names the spinner offers.
     */
    int maxProficiency = Proficiency.UNTRAINED;
    boolean proficiencyFixed = false;
    /**
     * When set, the dialog may switch to a mode that shows only these skills (see isShowingAll).
     */
    List<String> availableSkills = null;
    int selectedCount = 0, requirementCount = 0;

	String menuTitle = "";
    int trainCount = 0;
    /**
     * Earlier picks used to pre-mark rows; Lore entries carry the "Lore: " prefix.
     */
    public List<String> selectedSkills = null;

    public SkillMenuDialog()
	{
		super();
		layoutRes = R.layout.dialog_skill_menu;
		menuTitle = "Skills";
	}
    private boolean isAvailable(String skillName) {
        // Matching ignores case; with no list, nothing counts as available.
        if(skillName == null || skillName.isEmpty() || availableSkills == null || availableSkills.size() <= 0) return false;
        for (String s : availableSkills) {
            if(s.equalsIgnoreCase(skillName)) return true;
        }
        return false;
    }
	@Override
	public void bindViews() {
		titleView = (FrontTextView)dialogView.findViewById(R.id.dialog_title_textView);
		proficiencySpinner = (BasicSpinner)dialogView.findViewById(R.id.proficiency_spinner);
		menuLayout = (LinearLayout)dialogView.findViewById(R.id.menu_layout);
		loreLayout = (LinearLayout)dialogView.findViewById(R.id.lore_layout);
		addLoreButton = (BasicButton)dialogView.findViewById(R.id.add_lore_button);
		loreEditText = (FrontEditText)dialogView.findViewById(R.id.lore_editText);
	}
	@Override
	public void setupViews() {
		// Order matters: this step also loads skillNames and loreSkills, which buildButtons needs,
		// and updateButtonStates needs the built rows.
		initProficiencyOptions();
		buildButtons();
		updateButtonStates();

		adapter = new BaseDialog.PopupSpinnerAdapter(getContext(), R.layout.spinner_custom_item, proficiencyOptions);
        proficiencySpinner.setAdapter(adapter);

        proficiencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateVisibleButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
		addLoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addLore(loreEditText.getText().toString());
			}
		});
        // Fixed mode hides the spinner and fills the menu at once. Otherwise, selecting position 0
        // ("All Skills") lets the item-selected listener fill it.
        if(proficiencyFixed) {
            proficiencySpinner.setVisibility(View.GONE);
            updateVisibleButtons();
        }
        else {
            proficiencySpinner.setSelection(0);
        }
        // Example: trainCount 2 with cap Expert gives "Train or Upgrade 2 Skills up to Expert",
        // and trainCount 1 with cap Trained gives "Train 1 Skill". Zero adds no second title line.
        String learnString = trainCount > 0 ? ( maxProficiency <= Proficiency.TRAINED ? ( trainCount == 1 ? "Train 1 Skill" : "Train " + Integer.toString(trainCount) + " Skills" )
			: ( ( trainCount == 1 ? "Train or Upgrade a Skill " : "Train or Upgrade " + Integer.toString(trainCount) + " Skills " )
					+ "up to " + Proficiency.nameFor(maxProficiency)) ) : "";
        if(!learnString.isEmpty())
            menuTitle += "\n" + learnString;
        setDialogTitle(menuTitle);
	}

    @Override
    public void onCancel() {
        if(controller != null) {
            List<String> selected = getSelectedSkills();
            // Records whatever rows are marked at cancel time, before the base cancel runs.
            controller.getCreationState().recordChoice("skillmenu", selected, Collections.<String>emptyList(), true);
        }
        super.onCancel();
    }

    @Override
	public void onAccept() {
        if(controller != null) {
            List<String> selected = getSelectedSkills();
            // selectedCount is passed on as given by setSelectedCount; this dialog never changes
            // it.
            controller.applySkills(selected, selectedCount);
        }
	}

    public void buildButtons() {
        if(controller != null) {
            List<String> close = new ArrayList<>(), lores = new ArrayList<>();
            if(selectedSkills != null && selectedSkills.size() > 0) {
                for (int i = 0; i < selectedSkills.size(); i++) {
                    String s = selectedSkills.get(i);
                    // Entries starting with "Lore: " (6 characters, any case) are split off by
                    // subtype. Subtypes not yet known are added so they get a row.
                    if(s.length() > 6 && s.substring(0, 6).equalsIgnoreCase("Lore: ")) {
						String loreSkill = s.substring(6);
                        lores.add(loreSkill);
						if(!containsIgnoreCase(loreSkills, loreSkill))
                        	loreSkills.add(loreSkill);
                    }
                    else
                        close.add(s);
                }
            }

            int level = controller.getCurrentSheet().getLevel(), checkedCount = 0;
            skillButtons = new ArrayList<>();

            for (int i = 0; i < skillNames.size(); i++) {
                SkillIncreaseButton skill = new SkillIncreaseButton(dialogView.getContext());
                skill.setSkillName(skillNames.get(i));
                skill.setMaxProficiency(maxProficiency);

                // Pre-marking sets the flag directly, which skips the row's lock and cap checks.
                // It stops once trainCount rows are marked, and core skills are checked before
                // Lore ones.
                if(checkedCount < trainCount) {
					if(containsIgnoreCase(close, skillNames.get(i))) {
						skill.trained = true;
						checkedCount++;
					}
				}

                int initial = controller.getCurrentSheet().getSkillBonus(skillNames.get(i));
                int prof = controller.getCurrentSheet().getSkillRank(skillNames.get(i), "");
                skill.setLocked( controller.getCurrentSheet().isSkillLocked(skillNames.get(i), ""));
                // setValues splits the sheet's total bonus and rank into the part shown without
                // the upgrade.
                skill.setValues(initial, prof, level);
                skill.setOnClickListener(skillClickListener);

                skillButtons.add(skill);
            }

			loreButtons = new ArrayList<>();
            for (int i = 0; i < loreSkills.size(); i++) {
                SkillIncreaseButton skill = new SkillIncreaseButton(dialogView.getContext());
                skill.setSkillName("Lore: " + loreSkills.get(i));
                skill.setMaxProficiency(maxProficiency);

                if(checkedCount < trainCount) {
					if(containsIgnoreCase(lores, loreSkills.get(i))) {
						skill.trained = true;
						checkedCount++;
					}
				}

                int initial = controller.getCurrentSheet().getSkillBonus("Lore", loreSkills.get(i));
                int prof = controller.getCurrentSheet().getSkillRank("Lore", loreSkills.get(i));
                skill.setLocked( controller.getCurrentSheet().isSkillLocked("Lore", loreSkills.get(i)));
                skill.setValues(initial, prof, level);
                skill.setOnClickListener(skillClickListener);

				loreButtons.add(skill);
            }
        }
    }

    public void addLore(String lore) {
        // Blank input, a duplicate (ignoring case) or a missing controller is ignored.
        if(lore == null || lore.trim().isEmpty() || containsIgnoreCase(loreSkills, lore) || controller == null) return;
        loreSkills.add(lore);
        SkillIncreaseButton skill = new SkillIncreaseButton(dialogView.getContext());
        skill.setSkillName("Lore: " + lore);
        skill.setMaxProficiency(maxProficiency);
        // A new Lore starts Untrained, so its total is just the sheet's ability modifier at index
        // 3. The level is added only if the row gets trained.
        skill.setValues(controller.getCurrentSheet().getAbilityMod(3), 0, controller.getCurrentSheet().getLevel());
        skill.setOnClickListener(skillClickListener);

		loreButtons.add(skill);
        // Redraws the menu and reapplies the selection limit, so the new row is blocked when the
        // quota is already full.
        updateVisibleButtons();
        updateButtonStates();
    }


    public void updateVisibleButtons() {
        menuLayout.removeAllViews();
		// Available-list mode hides the spinner and Lore controls, and shows only the core skills
		// found in availableSkills.
		if(isShowingAll()) {
			proficiencySpinner.setVisibility(View.GONE);
			loreLayout.setVisibility(View.GONE);
			for (int i = 0; i < skillButtons.size(); i++) {
                if(isAvailable(skillButtons.get(i).skillName))
				    menuLayout.addView(skillButtons.get(i));
			}
		}
		else {
			// 0 is the "All Skills" position. A rank position p shows rows whose resulting rank is
			// (p - 1) * 2; for example, position 2 ("Trained") shows rank 2.
			int proficiency = getSelectedProficiency();

			// Core skills are added in two passes around the Lore rows, so Lore sits after the
			// seventh skill, Intimidation, and before Medicine. This needs at least seven core
			// rows.
			for (int i = 0; i < 7; i++) {
				if(proficiency == Proficiency.UNTRAINED || skillButtons.get(i).getProficiency() == ((proficiency-1) * 2))
					menuLayout.addView(skillButtons.get(i));
			}

			for (int i = 0; i < loreButtons.size(); i++) {
				// The Lore position (value 5) shows every Lore row.
				if(proficiency == Proficiency.UNTRAINED || proficiency == Proficiency.LEGENDARY/2 + 1 || loreButtons.get(i).getProficiency() == ((proficiency-1) * 2))
					menuLayout.addView(loreButtons.get(i));
			}

			for (int i = 7; i < skillButtons.size(); i++) {
				if(proficiency == Proficiency.UNTRAINED || skillButtons.get(i).getProficiency() == ((proficiency-1) * 2))
					menuLayout.addView(skillButtons.get(i));
			}

			// The add-Lore controls appear only when the Lore position is chosen.
			loreLayout.setVisibility(proficiency == Proficiency.LEGENDARY/2 + 1 ? View.VISIBLE : View.GONE);
		}
    }


	public int getSelectedProficiency() {
		if(proficiencyFixed)
			return Proficiency.LEGENDARY/2 + 1;

		// The last spinner entry is always "Lore Skills" and maps to 5 whatever its position.
		// Other positions are returned as they are, and with no spinner the result is 0 ("All
		// Skills").
		return proficiencySpinner != null ? proficiencySpinner.getSelectedItemPosition() == (proficiencyOptions.size()-1) ? Proficiency.LEGENDARY/2 + 1 :
			proficiencySpinner.getSelectedItemPosition() : Proficiency.UNTRAINED;
    }

    /**
     * Set on each row, it runs after the row has toggled itself, so the recount sees the new
     * state.
     */
    public View.OnClickListener skillClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateButtonStates();
        }
    };
    /**
     * Names come back as shown on the rows, core skills first, so Lore picks keep their "Lore: "
     * prefix.
     */
    public List<String> getSelectedSkills() {
        List<String>  result = new ArrayList<>();
        for (SkillIncreaseButton skillButton : skillButtons) {
            if (skillButton.trained)
                result.add(skillButton.skillName);
        }
        for (SkillIncreaseButton loreButton : loreButtons) {
            if (loreButton.trained)
                result.add(loreButton.skillName);
        }
        return result;
    }

    public void initProficiencyOptions() {
        proficiencyOptions = new ArrayList<>();
        proficiencyOptions.add("All Skills");
        // Offers each rank below the cap. For example, cap Expert (4) adds "Untrained" and
        // "Trained", giving the list All Skills, Untrained, Trained, Lore Skills.
        for (int i = 0; i < Proficiency.LEGENDARY/2; i++) {
            if(maxProficiency > (i*2))
                proficiencyOptions.add(Proficiency.nameFor(i * 2));
        }
		proficiencyOptions.add("Lore Skills");

        if(controller != null)
            loreSkills = controller.getCurrentSheet().getLoreSubtypes();
        // A missing or empty sheet list becomes a fresh list so addLore can add to it.
        if( loreSkills == null || loreSkills.size() <= 0)
            loreSkills = new ArrayList<>();

        initSkillNames();
    }

    public boolean containsIgnoreCase(List<String> list, String value) {
        if (list == null) return false;
        for (String s : list) {
            if(s.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    public void updateButtonStates() {
        int selected = 0;

        for (SkillIncreaseButton button : skillButtons) {
            if (button.trained)
                selected++;
        }

        for (SkillIncreaseButton button : loreButtons) {
            if (button.trained)
                selected++;
        }

        for (SkillIncreaseButton button : skillButtons) {
            // Once the marked count reaches trainCount, every unmarked row turns unselectable so
            // toggleTrained keeps it off. Marked rows stay free to be unmarked; with trainCount 2
            // and 2 marked, only those two respond.
            button.setUnselectable(selected < trainCount || button.trained ? false : true);
        }

        for (SkillIncreaseButton button : loreButtons) {
            button.setUnselectable(selected < trainCount || button.trained ? false : true);
        }
    }

    public boolean isShowingAll() {
        if(availableSkills == null || availableSkills.size() <= 0) return false;
        // With no requirement count, list mode always applies. Otherwise it applies only if at
        // least one listed skill is still rank 0 on the sheet.
        if(requirementCount <= 0) return true;

        boolean result = false;
        for (int i = 0; i < availableSkills.size(); i++) {
			String r = availableSkills.get(i);
            if(r == null) continue;
			result = controller.getCurrentSheet().getSkillRank(r, "") == 0;
            if(result) break;
        }
        return result;
	}

    public void initSkillNames() {
        // Order matters for updateVisibleButtons, which splits this list after the seventh entry.
        skillNames = new ArrayList<>();
        skillNames.add("Acrobatics");
        skillNames.add("Arcana");
        skillNames.add("Athletics");
        skillNames.add("Crafting");
        skillNames.add("Deception");
        skillNames.add("Diplomacy");
        skillNames.add("Intimidation");
        skillNames.add("Medicine");
        skillNames.add("Nature");
        skillNames.add("Occultism");
        skillNames.add("Performance");
        skillNames.add("Religion");
        skillNames.add("Society");
        skillNames.add("Stealth");
        skillNames.add("Survival");
        skillNames.add("Thievery");
    }

    public void setProficiencyFixed(boolean fixed) {
		proficiencyFixed = fixed;
	}

    public void setMaxProficiency(int proficiency) {
        maxProficiency = proficiency;
    }
    public void setAvailableSkills(List<String> rawList) {
        // Null or empty input leaves the earlier list in place.
        if(rawList == null || rawList.size() <= 0) return;
        availableSkills = rawList;
    }
    public void setRequirementCount(int requirements) { requirementCount = requirements; }
    public void setSelectedCount(int selected) { selectedCount = selected; }
    public void setTrainCount(int train) { trainCount = train; }
}
