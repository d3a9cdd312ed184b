/*
 * Drives a step-by-step character creation wizard and character level-ups, using game data that
 * loadData parses from JSON into in-memory lists searched by case-insensitive name. During
 * creation, showCurrentStep pushes a copy of the working sheet and then opens the dropdown, skill,
 * feat or boost dialog for state.step (each given this manager as controller), or hands rule sets
 * to the RuleEngine. The choose and apply methods change the current sheet and usually end with
 * flow.finishPending, while advanceStep moves to the next step and undoStep rolls back.
 * CreationState keeps the picked names, a stack of per-step sheets and the answers given to each
 * step's menus, so a rerun step can replay or preselect them. When the last step runs, the working
 * sheet is copied into the main sheet and saved.
 */
package com.calletor.second_character_sheet.model;

import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;

import com.calletor.second_character_sheet.AbilityScoresDialog;
import com.calletor.second_character_sheet.CreationAbilityScoresDialog;
import com.calletor.second_character_sheet.WeaponTrainingDialog;
import com.calletor.second_character_sheet.AssuranceSkillDialog;
import com.calletor.second_character_sheet.Character;
import com.calletor.second_character_sheet.DropdownSelectionDialog;
import com.calletor.second_character_sheet.FeatSelectDialog;
import com.calletor.second_character_sheet.FilterableListFragment;
import com.calletor.second_character_sheet.HealthIncreaseDialog;
import com.calletor.second_character_sheet.MainActivity;
import com.calletor.second_character_sheet.MessageDialog;
import com.calletor.second_character_sheet.NameOrLevelDialog;
import com.calletor.second_character_sheet.SkillMenuDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lookup lists below stay null until loadData runs, so loadData must be called before any
 * find, get or step method that walks them. One instance serves both the creation wizard (while
 * state is active) and level-ups of the main sheet.
 */
public class CreationManager {
    /**
     * When true, getAvailableSpells and getAvailableFocusSpells return the stored lists
     * themselves; when false they return new lists holding only spells of level 1 or lower.
     */
    public boolean showAll = false;
    /**
     * Set by levelUp from the sheet's ability modifier at index 2 and its bonus points, both read
     * before the level is raised; showHitPointsDialog zeroes both during creation.
     */
    public int levelHitPoints;
    public int levelBonusPoints;
    /**
     * Each list is rebuilt from its matching JSON array in loadData. The single-result find
     * methods scan in file order and return the first case-insensitive name match, so a later
     * entry with a duplicate name is never returned by them.
     */
    List<ClassDef> subclasses;
    List<Feat> feats;
    List<Ancestry> ancestries;
    List<Background> backgrounds;
    List<Heritage> heritages;
    List<CharacterClass> classes;
    /**
     * Only parsed elements of type Action.ActionList are kept here, and only Action.FeatList
     * elements in sharedMenus, which loadData marks enabled.
     */
    List<Action.ActionList> sharedFeatures;
    List<Action.FeatList> sharedMenus;
    /**
     * Menu options tagged with a menuName; getMenuEntriesByKind and findMenuEntry filter them by
     * that name.
     */
    List<Feat2> menuEntries;
    /**
     * Mixed item types from the weapons, armor, shields, gear and alchemical arrays; getWeapons
     * and getArmors filter it by runtime type.
     */
    List<Item> equipment;
    List<Spell> spells;
    List<Spell> focusSpells;
    List<Activity2> actions;
    /**
     * Rule engine built around this manager; most choose and apply methods below finish its
     * pending work once their choice is applied.
     */
    RuleEngine flow;
    MainActivity activity;
    /**
     * The character the app shows. Creation works on the sheets held in state instead, and
     * finishCreation copies the finished working sheet into this one.
     */
    Character sheet;
    /**
     * Replaced with a fresh object by startNewCharacter; its active flag decides whether
     * getCurrentSheet returns the working copy or the main sheet.
     */
    CreationState state;
    /**
     * Stack of parameter maps; getMenuParam reads only the top map and falls back to an empty
     * string.
     */
    Stack<HashMap<String, String>> variables;

    /**
     * Starts with an inactive CreationState, so getCurrentSheet returns the given sheet until
     * startNewCharacter runs.
     */
    public CreationManager(MainActivity activity, Character sheet) {
        this.activity = activity;
        this.sheet = sheet;
        flow = new RuleEngine(this);
        state = new CreationState();
        variables = new Stack<>();
    }

    /**
     * Step 6 of showCurrentStep. The options are the subclasses whose className matches the chosen
     * class; a class with none skips straight to the next step instead of showing an empty
     * dropdown.
     */
    public void showClassFeatureStep(Character character) {
        DropdownSelectionDialog dialog = new DropdownSelectionDialog();
        dialog.setController(this);
        List<LeveledItem> list = new ArrayList<>();
        list.addAll(getSubclassesFor(state.classChoice));
        if (list.isEmpty())
            advanceStep();
        else {
            dialog.setOptions(list);
            // Preselects the subclass picked before, so a step shown again starts from the earlier
            // answer.
            dialog.setPreselectedName(state.subclassChoice);
            dialog.setDialogTitle("Select Class Feature");
            dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
        }
    }

    /**
     * Asks whether to start buying equipment. The listener set as okDismissListener sets the
     * sheet's transaction state to 1, switches the activity to page 5 and refreshes its fragments.
     */
    public void promptPurchaseEquipment() {
        MessageDialog dialog = new MessageDialog();
        dialog.title = "Purchase Equipment?";
        dialog.message = "Begin Purchasing Equipment?";
        dialog.positiveLabel = "Yes";
        dialog.okDismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // When reached through finishCreation, creation is already inactive, so this is
                // the main sheet.
                getCurrentSheet().setTransactionState(1);
                if (activity != null) {
                    activity.setCurrentPage(5);
                    activity.updateFragmentFlags(1023);
                }
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "message_dialog");
    }

    /**
     * Copies the stack's top sheet into the main sheet. It reads state.currentSheet rather than
     * getCurrentSheet because finishCreationStep has already cleared active, which would make
     * getCurrentSheet return the main sheet itself.
     */
    public void finishCreation() {
        sheet.copyFrom(state.currentSheet());
        if (activity != null) {
            activity.updateFragmentFlags(1023);
            // The character is saved before the name dialog opens; that dialog's dismissal then
            // leads on to promptPurchaseEquipment.
            activity.dataManager.saveCharacter();
            showTextEditDialog(activity.characterData);
        }
    }

    /**
     * The dismiss listener is attached right after show, and a dismissal chains into
     * promptPurchaseEquipment.
     */
    public void showTextEditDialog(Character character) {
        NameOrLevelDialog dialog = new NameOrLevelDialog();
        dialog.setCharacter(character);
        dialog.show(activity.getSupportFragmentManager(), "text_edit_dialog");
        dialog.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                promptPurchaseEquipment();
            }
        };
    }

    /**
     * Clears the current sheet's selections and recalculates it; with an activity present it also
     * refreshes the fragments and saves through the data manager. During creation this acts on the
     * working copy.
     */
    public void refreshSheet() {
        getCurrentSheet().clearSelections();
        getCurrentSheet().recalculate();
        if (activity != null) {
            activity.updateFragmentFlags(1023);
            activity.dataManager.saveCharacter();
        }
    }

    /**
     * Opens a dropdown for a 'subclass' or 'heritage' key, matched ignoring case; any other key
     * yields no options. className names the class for subclasses and the ancestry for heritages.
     */
    public void showSelectionDialog(String key, String className, String label) {
        DropdownSelectionDialog dialog = new DropdownSelectionDialog();
        dialog.setController(this);
        dialog.setApplyImmediately(false);
        List<LeveledItem> list = new ArrayList<>();
        Character character = getCurrentSheet();
        if (key.equalsIgnoreCase("subclass")) {
            List<ClassDef> subs = getSubclassesFor(className);
            if (subs != null) {
                for (int i = 0; i < subs.size(); i++) {
                    // Subclasses the sheet already has for this class are left out, so one can't
                    // be picked twice; with no sheet none are added.
                    if (character != null && !character.hasSubclass(className, subs.get(i).name))
                        list.add(subs.get(i));
                }
            }
        } else if (key.equalsIgnoreCase("heritage"))
            list.addAll(getHeritagesFor(className));
        // With nothing to offer, the rule engine's pending work is finished at once and no dialog
        // is shown.
        if (list.isEmpty())
            flow.finishPending();
        else {
            dialog.setOptions(list);
            dialog.setDialogTitle(label);
            dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
        }
    }

    /**
     * Moves to the next creation step. stepIndex and stepCount are zeroed so the new step records
     * its menus from the start and replays none.
     */
    public void advanceStep() {
        ++state.step;
        state.stepIndex = 0;
        state.stepCount = 0;
        showCurrentStep();
    }

    /**
     * Shorthand for a skill dialog with no preset skill list, no required picks and no preselected
     * count.
     */
    public void showSkillChoice(int trainCount, int maxProf, boolean auto) {
        showSkillDialog(trainCount, new ArrayList<String>(), maxProf, auto, 0, 0);
    }

    public MainActivity getActivity() {
        return activity;
    }

    /**
     * Builds the skill menu. Outside creation it only relabels the buttons. Inside creation, when
     * the menu expected at stepIndex is a recorded 'skillmenu' entry, it either replays that
     * answer without a dialog (entries before stepCount, set by undoStep) or preselects it for the
     * user.
     */
    public void showSkillDialog(int trainCount, List<String> skills, int maxProf, boolean autoProf, int requireCount, int mustSelectCount) {
        SkillMenuDialog menu = new SkillMenuDialog();
        menu.setController(this);
        menu.setTrainCount(trainCount);
        // The allowed proficiency is never below 2: a request for 1 becomes 2.
        menu.setMaxProficiency(Math.max(maxProf, 2));
        menu.setProficiencyFixed(autoProf);
        menu.setAvailableSkills(skills);
        menu.setSelectedCount(requireCount);
        menu.setRequirementCount(mustSelectCount);
        if (!state.active)
            menu.setLabels("Done", "",  "");
        else {
            List<CreationState.MenuEntry> entries = state.getMenus();
            // Only an entry recorded with kind 'skillmenu' is used; another kind at this position
            // leaves the dialog without preselection.
            if (entries != null && state.stepIndex < state.getMenus().size() && entries.get(state.stepIndex).kind.equalsIgnoreCase("skillmenu")) {
                if (state.stepIndex < state.stepCount) {
                    // Replays the recorded picks, passing requireCount as the rank. applySkills
                    // records them again at the same stepIndex, keeping later entries since the
                    // picks are equal, and then finishes the flow.
                    applySkills(entries.get(state.stepIndex).choices, requireCount);
                    return;
                }
                // Reached for the menu being redone: the earlier picks appear selected, but the
                // user confirms them again.
                menu.selectedSkills = entries.get(state.stepIndex).choices;
            }
        }
        menu.show(activity.getSupportFragmentManager(), "creation_skill_menu_dialog");
    }

    /**
     * Group 0 lookup that accepts any variant; null when the name is unknown.
     */
    public Ancestry findAncestry(String name) {
        LeveledItem item = findEntry(0, name, null);
        if (item instanceof Ancestry)
            return (Ancestry) item;
        else
            return null;
    }

    /**
     * Starts a fresh wizard. The bottom sheet is a new Character at the main sheet's level;
     * showCurrentStep then pushes a copy of it for step 0, so undoing past step 0 leaves this base
     * sheet in place.
     */
    public void startNewCharacter() {
        state = new CreationState();
        state.sheets.push(new Character());
        state.sheets.peek().setLevel(sheet.getLevel());
        state.active = true;
        showCurrentStep();
    }

    /**
     * Filters equipment by runtime type, keeping the order in which loadData added the items.
     */
    public List<Armor> getArmors() {
        List<Armor> results = new ArrayList<>();
        for(int i = 0; i < equipment.size(); ++i)
            if (equipment.get(i) instanceof Armor)
                results.add((Armor)equipment.get(i));
        return results;
    }

    /**
     * Clears the boost rows owned by the step being changed, using the showCurrentStep numbering.
     * Ancestry clears rows 4 to 7 and then row 0. Background clears row 1, class and subclass
     * clear row 2, and heritage clears nothing. Any other index leaves row at 0 and clears row 0.
     */
    public void resetProficiencyGrid(int stepIndex) {
        int row = 0;
        switch(stepIndex) {
            case 0: // Ancestry
                // The grid is 8 rows of 6 flags, one per ability; here rows 4 to 7 are cleared
                // column by column.
                for (int i = 0; i < 6; ++i)
                    for(int j = 4; j < 8; ++j)
                        state.boostGrid[j][i] = false;
                break;
            case 1: // Heritage
                // Returning here skips the shared row clear after the switch.
                return;
            case 3: // Background
                row = 1;
                break;
            case 5: // Class
            case 6: // Subclass
                row = 2;
                break;
        }
        for (int i = 0; i < 6; ++i)
            state.boostGrid[row][i] = false;
    }

    public Background findBackground(String name) {
        LeveledItem item = findEntry(1, name, null);
        if (item instanceof Background)
            return (Background) item;
        else
            return null;
    }

    /**
     * During creation this is the top of the state's sheet stack, the copy made for the current
     * step, or null if the stack is empty. Otherwise it is the main sheet.
     */
    public Character getCurrentSheet() {
        if (state != null && state.active) {
            return state.currentSheet();
        }
        return sheet;
    }

    /**
     * Any failure, such as no sheet or no class of that name, yields an empty string instead of an
     * exception.
     */
    public String getCurrentClassName() {
        try {
            return findClass(getCurrentSheet().getClassName()).getSortName();
        }
        catch(Throwable t) {
            return "";
        }
    }

    /**
     * Group 2 lookup; null if no class has that name.
     */
    public CharacterClass findClass(String name) {
        LeveledItem item = findEntry(2, name, null);
        if (item instanceof CharacterClass)
            return (CharacterClass) item;
        else
            return null;
    }

    public CreationState getCreationState() {
        return state;
    }

    /**
     * First armor whose name matches ignoring case, else null.
     */
    public Armor findArmor(String key) {
        List<Armor> list = getArmors();
        if (list != null) {
            for (Armor a : list) {
                if (a.name.equalsIgnoreCase(key))
                    return a;
            }
        }
        return null;
    }

    /**
     * Example: with showAll false, focus spells of levels 0, 1 and 3 give a new list holding the
     * first two; with showAll true the caller gets the stored list itself.
     */
    public List<Spell> getAvailableFocusSpells() {
        if (showAll)
            return focusSpells;
        else {
            List<Spell> result = new ArrayList<>();
            for (Spell s : focusSpells) {
                if (s.level <= 1)
                    result.add(s);
            }
            return result;
        }
    }

    /**
     * Same level filter as getAvailableFocusSpells, over the regular spell list.
     */
    public List<Spell> getAvailableSpells() {
        if (showAll)
            return spells;
        else {
            List<Spell> result = new ArrayList<>();
            for (Spell s : spells) {
                if (s.level <= 1)
                    result.add(s);
            }
            return result;
        }
    }

    public RuleEngine getFlow() {
        return flow;
    }

    /**
     * First Weapon2 in equipment whose name matches ignoring case, else null.
     */
    public Weapon2 findWeapon(String key) {
        List<Weapon2> list = getWeapons();
        if (list != null) {
            for (Weapon2 w : list) {
                if (w.name.equalsIgnoreCase(key))
                    return w;
            }
        }
        return null;
    }

    /**
     * Passes an empty trait string, so an entry matches on name alone whatever its variant.
     * category only matters for groups 4 and 5.
     */
    public LeveledItem findEntry(int groupId, String key, String category) {
        return searchEntries(groupId, key, category, "");
    }

    /**
     * Copies the chosen group into a scratch list, then returns the first entry whose name matches
     * ignoring case. An empty traitString accepts any variant; otherwise the variant must match
     * too. An unknown groupId gives an empty list and so null.
     */
    public LeveledItem searchEntries(int groupId, String key, String category, String traitString) {
        List<LeveledItem> list = new ArrayList<>();
        // 0 = Ancestries; 1 = Backgrounds; 2 = Class; 3 = Feats; 4 = Heritages; 5 = Subclasses
        if (groupId == 0)
            list.addAll(ancestries);
        else if (groupId == 1)
            list.addAll(backgrounds);
        else if (groupId == 2)
            list.addAll(classes);
        else if (groupId == 3)
            list.addAll(feats);
        else if (groupId == 4)
            list.addAll(getHeritagesFor(category));
        else if (groupId == 5)
            list.addAll(getSubclassesFor(category));
        for (LeveledItem a : list) {
            // Example: two feats with the same name and variants 'A' and 'B': traitString 'b'
            // returns the second, while an empty one returns whichever was loaded first.
            if (a.name.equalsIgnoreCase(key) && (traitString.isEmpty() || a.variant.equalsIgnoreCase(traitString)))
                return a;
        }
        return null;
    }

    /**
     * Finds a feat by name only; with several variants of one name, the first loaded wins.
     */
    public Feat findFeat(String name) {
        return findFeatByName(name, "");
    }

    /**
     * category here is compared with the feat's variant field, not its category field.
     */
    public Feat findFeatByName(String name, String category) {
        LeveledItem item = searchEntries(3, name, null, category);
        if (item instanceof Feat)
            return (Feat) item;
        else
            return null;
    }

    /**
     * All feats whose category matches and whose level is at most maxLevel; a null or empty
     * subtype accepts any subtype. Example: maxLevel 2 keeps level 1 and 2 feats but drops level
     * 3.
     */
    public List<Feat> findFeatsForTrait(String category, String subtype, int maxLevel) {
        List<Feat> results = new ArrayList<>();
        for (Feat feat : feats) {
            if (feat.category.equalsIgnoreCase(category) && feat.level <= maxLevel && (subtype == null || subtype.isEmpty() || feat.subtype.equalsIgnoreCase(subtype)))
                results.add(feat);
        }
        return results;
    }

    /**
     * Looks among the heritages for the given ancestry, which already include those with no
     * ancestry. If nothing matches it searches again with an empty ancestry, which only reaches
     * heritages with no ancestry; this second pass matters when ancestry is null, since the first
     * pass then has no candidates.
     */
    public Heritage findHeritage(String key, String ancestry) {
        LeveledItem item = findEntry(4, key, ancestry);
        if (item instanceof Heritage)
            return (Heritage) item;
        if (item == null) {
            item = findEntry(4, key, "");
            if (item instanceof Heritage)
                return (Heritage) item;
        }
        return null;
    }

    /**
     * A null ancestry gives an empty list. Heritages with an empty ancestry field are offered for
     * every ancestry.
     */
    public List<Heritage> getHeritagesFor(String ancestryName) {
        List<Heritage> list = new ArrayList<>();
        if (ancestryName != null) {
            for (Heritage h : heritages) {
                if (h.ancestry.isEmpty() || h.ancestry.equalsIgnoreCase(ancestryName))
                    list.add(h);
            }
        }
        return list;
    }

    public List<Item> getEquipment() {
        return equipment;
    }

    /**
     * classKey is the menu name to search; the first entry of that menu whose name matches
     * ignoring case wins.
     */
    public Feat2 findMenuEntry(String key, String classKey) {
        List<Feat2> feats = getMenuEntriesByKind(classKey);
        for (Feat2 feat : feats) {
            if (feat.name.equalsIgnoreCase(key)) {
                return feat;
            }
        }
        return null;
    }

    /**
     * Only the first selected skill is used as the option for the Assurance feat. The flow
     * finishes whether or not anything was picked.
     */
    public void chooseAssurance(List<String> selections) {
        if (selections != null && selections.size() > 0) {
            Feat feat = findFeat("Assurance");
            getCurrentSheet().applyFeature(feat, selections.get(0));
        }
        flow.finishPending();
    }

    /**
     * Returns a new list, so callers may change it without touching menuEntries.
     */
    public List<Feat2> getMenuEntriesByKind(String kind) {
        List<Feat2> entries = new ArrayList<>();
        for (Feat2 feat : menuEntries) {
            if (feat.menuName.equalsIgnoreCase(kind))
                entries.add(feat);
        }
        return entries;
    }

    /**
     * Only the rank key 'trainweapon' grants anything: rank 2 for the named weapon. Any other key,
     * or a null weapon, just finishes the flow.
     */
    public void grantWeaponTraining(Weapon2 w, String rank) {
        if (w != null && rank.equals("trainweapon")) {
            getCurrentSheet().applyWeaponRank(w.name, 2, this);
        }
        flow.finishPending();
    }

    /**
     * Splits the 'options' parameter on the literal '|||'; for example 'Fire|||Cold' gives two
     * options. The split result comes from Arrays.asList and so is fixed in size; an empty
     * parameter gives an empty ArrayList.
     */
    public List<String> getOptions() {
        List<String> results = new ArrayList<>();
        String options = getMenuParam("options");
        if (!options.isEmpty())
            results = Arrays.asList(options.split("\\|\\|\\|"));
        return results;
    }

    /**
     * Records the picks as a 'featmenu' entry so showFeatDialog can replay them when the step
     * reruns. Only a single pick is applied, through applyFeat, which finishes the flow itself
     * when the feat is found; zero or several picks just finish the flow.
     */
    public void chooseFeat(List<String> choices) {
        if (state.active)
            state.recordChoice("featmenu", choices, new ArrayList<String>(), false);
        if (choices.size() == 1)
            applyFeat(findFeat(choices.get(0)), "");
        else
            flow.finishPending();
    }

    /**
     * Parses the 'replace' parameter; only a positive number is used. Example: '3' gives 3, while
     * '0', '-1', 'x' or a missing parameter all give defValue.
     */
    public int getReplaceCount(int defValue) {
        String param = getMenuParam("replace");
        if (!param.isEmpty()) {
            try {
                int a = Integer.parseInt(param);
                if (a > 0)
                    return a;
            } catch(Exception ex) {
                // Just ignore this
            }
        }
        return defValue;
    }

    /**
     * During creation the roll and misc values are stored so showHitPointsDialog can show them
     * again if this step is redone.
     */
    public void applyHitPointChoice(int index, int roll, int misc) {
        Character character = getCurrentSheet();
        if (state.active)
            state.setHitPointRange(roll, misc);
        character.setHitPointChoice(roll, misc);
        flow.finishPending();
    }

    /**
     * Like getReplaceCount, but zero is accepted: '0' gives 0, while '-1' or a non-number gives
     * defValue.
     */
    public int getSelectionCount(int defValue) {
        String param = getMenuParam("selections");
        if (!param.isEmpty()) {
            try {
                int a = Integer.parseInt(param);
                if (a >= 0)
                    return a;
            } catch(Exception ex) {
                // Just ignore this
            }
        }
        return defValue;
    }

    /**
     * Applies a custom menu: records the answer, runs the menu's own steps, applies each chosen
     * option's features and each removed option's replacement actions, stores the updated
     * selection lists on the sheet, adds notes for a disabled menu that has a summary, then
     * finishes the flow. A null menu returns without finishing the flow.
     */
    public void applyCustomMenuSelection(Action.FeatList menu, List<String> choices, List<String> replacements) {
        if (menu == null)
            return;
        Character character = getCurrentSheet();
        if (state.active)
            state.recordChoice(menu.label, choices, replacements, false);
        // The menu's own steps reach the rule engine before any chosen option's features.
        flow.applyElements(menu.steps);
        List<String> entries = new ArrayList<>();
        // Starts from the sheet's saved selections for this menu, so new choices add to earlier
        // ones.
        if (character.hasMenuSelectionKey(menu.label))
            entries = character.getMenuEntries(menu.label);
        for (int i = 0; i < choices.size(); ++i) {
            entries.add(choices.get(i));
            // Options are looked up in the menu itself first, then in menuEntries under the menu's
            // label.
            LeveledItem item = menu.findFeat(choices.get(i));
            if (item == null)
                item = findMenuEntry(choices.get(i), menu.label);
            if (item != null && item.features.size() > 0)
                flow.applyRuleSetsWithFlags(item.features, 1, true, false);
        }
        for (int i = 0; i < replacements.size(); ++i) {
            // remove drops only the first matching string, so a duplicated pick keeps one copy.
            entries.remove(replacements.get(i));
            Feature feat = menu.findFeat(replacements.get(i));
            if (feat != null && feat.replacementActions.size() > 0)
                flow.applyElements(feat.replacementActions);
        }
        // A menu with an empty label stores nothing on the sheet.
        if (!menu.label.isEmpty()) {
            // Without extra option menus the whole list is stored under the lowercased label.
            if (menu.options.isEmpty())
                character.putMenuSelection(menu.label.toLowerCase(), entries);
            else {
                List<String> labels = new ArrayList<>();
                labels.add(menu.label);
                labels.addAll(menu.options);
                List<List<String>> lists = new ArrayList<>();
                for (int m = 0; m < menu.options.size() + 1; ++m)
                    lists.add(new ArrayList<String>());
                // Each selection goes to the first of the label and then the options whose menu
                // entries contain it. Example: label 'A' with options ['B']: a selection listed
                // only under 'B' lands in list 1. A selection found in none of them is not stored.
                for (String selection : entries) {
                    for (int i = 0; i < labels.size(); ++i) {
                        if (findMenuEntry(selection, labels.get(i)) != null) {
                            lists.get(i).add(selection);
                            break;
                        }
                    }
                }
                // Every list is written, empty ones included, under the label or option name as
                // given, not lowercased.
                for (int i = 0; i < labels.size(); ++i) {
                    character.putMenuSelection(labels.get(i), lists.get(i));
                }
            }
        }
        // For a disabled menu with a summary, each chosen option found in the menu adds a note
        // carrying its info text, its name and the summary.
        if (menu.disabled && !menu.summary.isEmpty()) {
            for (int i = 0; i < choices.size(); ++i) {
                Feat2 option = menu.findFeat(choices.get(i));
                if (option != null)
                    character.addNote(option.infoText, option.name, menu.summary);
            }
        }
        flow.finishPending();
    }

    /**
     * Case-insensitive label lookup in sharedFeatures; null if none match.
     */
    public Action.ActionList findSharedFeature(String key) {
        // First match found is used
        for (int i = 0; i < sharedFeatures.size(); ++i) {
            if (sharedFeatures.get(i).label.equalsIgnoreCase(key))
                return sharedFeatures.get(i);
        }
        return null;
    }

    /**
     * Applies the feat to the current sheet with the given option. Its rule sets run at the
     * sheet's level only when the feat has no choice flag or no option was given; a choice feat
     * applied with option 'Athletics' skips them. A null feat returns without touching the sheet
     * or the flow.
     */
    public void applyFeat(Feat feat, String option) {
        if (feat != null) {
            Character character = getCurrentSheet();
            character.applyFeature(feat, option);
            if (!feat.choiceFlag || option.isEmpty()) {
                if (feat.features != null && feat.features.size() > 0)
                    flow.applyRuleSets(feat.features, character.getLevel(), false);
            }
            flow.finishPending();
        }
    }

    /**
     * Case-insensitive label lookup in sharedMenus; null if none match.
     */
    public Action.FeatList findSharedMenu(String key) {
        // First match found is used
        for (int i = 0; i < sharedMenus.size(); ++i) {
            if (sharedMenus.get(i).label.equalsIgnoreCase(key))
                return sharedMenus.get(i);
        }
        return null;
    }

    /**
     * Applies a named feat unless it is unknown, fails its eligibility check (skipped when
     * prereqWaived is true) or is already on the sheet without the reselect flag. When it is
     * skipped, the flow is not finished here.
     */
    public void tryApplyFeat(String name, String choice, boolean prereqWaived) {
        Feat feat = findFeat(name);
        if (feat != null && (prereqWaived || feat.isEligible(flow)) && (feat.reselect || !getCurrentSheet().hasFeat(feat)))
            applyFeat(feat, choice);
    }

    /**
     * Reads a parameter from the top variables map only. An empty stack or a missing key gives an
     * empty string, which getReplaceCount, getSelectionCount and getOptions treat as unset.
     */
    public String getMenuParam(String key) {
        if (variables.size() > 0 && variables.peek().containsKey(key))
            return variables.peek().get(key);
        return "";
    }

    /**
     * Only a six-entry array is applied, and each true flag raises the ability at that index. Any
     * other length is ignored, but the flow is still finished.
     */
    public void applyBoosts(boolean[] boost) {
        if (boost != null && boost.length == 6) {
            for (int i = 0; i < 6; ++i) {
                if (boost[i])
                    getCurrentSheet().applyAbilityBoost(i);
            }
        }
        flow.finishPending();
    }

    /**
     * Group 5 lookup: the subclass must belong to className as well as match the name.
     */
    public ClassDef findSubclass(String name, String className) {
        LeveledItem item = findEntry(5, name, className);
        if (item instanceof ClassDef)
            return (ClassDef) item;
        else
            return null;
    }

    /**
     * ClassDef items go to applySubclass, and Heritage items apply their features at level 1. The
     * flow finishes for any item, null included.
     */
    public void applyEntry(LeveledItem item) {
        if (item instanceof ClassDef)
            getCurrentSheet().applySubclass((ClassDef) item);
        else if (item instanceof Heritage) {
            if (item != null) {
                flow.applyRuleSets(((Heritage) item).features, 1, false);
            }
        }
        flow.finishPending();
    }

    /**
     * A null className gives an empty list; class names match ignoring case.
     */
    public List<ClassDef> getSubclassesFor(String className) {
        List<ClassDef> list = new ArrayList<>();
        if (className != null) {
            for (ClassDef a : subclasses) {
                if (a.className.equalsIgnoreCase(className))
                    list.add(a);
            }
        }
        return list;
    }

    /**
     * Restores three parts separately, each only when valid: six scores, an ability index from 0
     * to 5, and an 8 by 6 boost grid. An invalid part is skipped and the others still apply.
     */
    public void restoreState(int[] scores, int abilityIndex, boolean[][] grid) {
        if (scores != null && scores.length == 6)
            getCurrentSheet().setAbilityScores(scores);
        if (state != null) {
            if (abilityIndex >= 0 && abilityIndex <= 5)
                state.abilityIndex = abilityIndex;
        }
        if (state != null) {
            // Only the first row's length is checked, and the given array itself becomes the grid.
            if (grid != null && grid.length == 8 && grid[0].length == 6) {
                state.boostGrid = grid;
            }
        }
    }

    /**
     * Filters equipment by runtime type, keeping the order in which loadData added the items.
     */
    public List<Weapon2> getWeapons() {
        List<Weapon2> results = new ArrayList<>();
        for(int i = 0; i < equipment.size(); ++i)
            if (equipment.get(i) instanceof Weapon2)
                results.add((Weapon2)equipment.get(i));
        return results;
    }

    /**
     * Stores the name picked in the dropdown for the current step. Changing an earlier non-empty
     * pick to a different name (ignoring case) resets what depended on it; a first pick or the
     * same pick keeps everything.
     */
    public void setCreationChoice(String key) {
        if (state.step == 0) {
            if (!state.ancestryChoice.isEmpty() && !state.ancestryChoice.equalsIgnoreCase(key)) {
                // A new ancestry clears its boost rows and the menu answers recorded in step 2,
                // where ancestry feats are picked.
                resetProficiencyGrid(state.step);
                state.clearMenusForStep(2);
            }
            state.ancestryChoice = key;
        }
        else if (state.step == 1) {
            if (!state.heritageChoice.isEmpty() && !state.heritageChoice.equalsIgnoreCase(key)) {
                // A new heritage also drops the step 2 menus, where heritage features are applied.
                state.clearMenusForStep(2);
            }
            state.heritageChoice = key;
        } else if (state.step == 3) {
            if (!state.backgroundChoice.isEmpty() && !state.backgroundChoice.equalsIgnoreCase(key)) {
                // A new background only resets its own boost row.
                resetProficiencyGrid(state.step);
            }
            state.backgroundChoice = key;
        } else if (state.step == 5) {
            if (!state.classChoice.isEmpty() && !state.classChoice.equalsIgnoreCase(key)) {
                resetProficiencyGrid(state.step);
                // Class and subclass changes drop the step 10 menus, where class and subclass
                // features and feat slots are applied. The value -11 marks the saved hit point
                // roll as unset, so showHitPointsDialog will not preselect it.
                state.clearMenusForStep(10);
                state.hitPointsLow = -11;
            }
            state.classChoice = key;
        } else if (state.step == 6) {
            if (!state.subclassChoice.isEmpty() && !state.subclassChoice.equalsIgnoreCase(key)) {
                resetProficiencyGrid(state.step);
                state.clearMenusForStep(10);
            }
            state.subclassChoice = key;
        }
    }

    /**
     * Lowercased names of the Weapon2 items whose group matches key ignoring case; empty when none
     * do.
     */
    public List<String> getWeaponGroups(String key) {
        List<String> list = new ArrayList<>();
        List<Weapon2> weapons = getWeapons();
        if (weapons != null) {
            for (Weapon2 w : weapons) {
                if (w.group.equalsIgnoreCase(key))
                    list.add(w.getName().toLowerCase());
            }
        }
        return list;
    }

    /**
     * Adds each skill as trained, with no rank raise.
     */
    public void chooseSkills(List<String> skills) {
        applySkills(skills, 0);
    }

    /**
     * This drops the sheet of the step being shown, on top of any sheet popStep removes.
     * showCurrentStep then pushes a fresh copy of the sheet below, so the step reruns from the
     * state before it. The rule engine's queue is cleared before the step is shown again. The
     * answers recorded before the undone menu are replayed (stepCount) and the undone one is only
     * preselected. Outside creation this does nothing.
     */
    public void undoStep() {
        if (!isCreating())
            return;
        state.popStep();
        // Back on the first step leaves the creator
        if (state.step < 0) {
            state.active = false;
            return;
        }
        // Example: popStep has moved back into step 2 with stepIndex 1 because that step holds two
        // recorded feat menus. stepCount becomes 1 and stepIndex 0, so the rerun replays the first
        // menu and preselects the second.
        state.stepCount = state.stepIndex;
        state.stepIndex = 0;
        state.sheets.pop();
        flow.clearQueue();
        showCurrentStep();
    }

    /**
     * During creation, records non-empty picks as a 'skillmenu' entry, then adds or raises each
     * skill and finishes the flow. A null list does nothing, not even finishing the flow.
     */
    public void applySkills(List<String> training, int rank) {
        if (training != null) {
            Character character = getCurrentSheet();
            if (state.active && training.size() > 0)
                state.recordChoice("skillmenu", training, new ArrayList<String>(), false);
            for (String t : training) {
                String category = "";
                // An entry such as 'Lore: Sailing' becomes skill 'Lore' with category 'Sailing';
                // the prefix is matched ignoring case and needs the space after the colon.
                if (t.length() >= 6 && t.substring(0, 6).equalsIgnoreCase("lore: ")) {
                    category = t.substring(6);
                    t = "Lore";
                }
                // One rank per pick: trained with no rank, else one step up to the menu's rank.
                if (rank <= 0)
                    character.addSkill(t, category);
                else
                    character.raiseSkillRank(t, category, rank);
            }
            flow.finishPending();
        }
    }

    /**
     * Rebuilds every lookup list from the given JSON, so a second call replaces rather than adds.
     * A null object leaves all lists empty, and missing arrays or entries that are not objects are
     * skipped.
     */
    public void loadData(JSONObject data) {
        actions = new ArrayList<>();
        ancestries = new ArrayList<>();
        backgrounds = new ArrayList<>();
        classes = new ArrayList<>();
        feats = new ArrayList<>();
        heritages = new ArrayList<>();
        menuEntries = new ArrayList<>();
        sharedFeatures = new ArrayList<>();
        sharedMenus = new ArrayList<>();
        subclasses = new ArrayList<>();
        equipment = new ArrayList<>();
        spells = new ArrayList<>();
        focusSpells = new ArrayList<>();
        if (data != null) {
            JSONArray list = data.optJSONArray("ancestries");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Ancestry ancestry = new Ancestry();
                        ancestry.fromJson(entry);
                        ancestries.add(ancestry);
                    }
                }
            }
            list = data.optJSONArray("backgrounds");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Background bk = new Background();
                        bk.fromJson(entry);
                        backgrounds.add(bk);
                    }
                }
            }
            list = data.optJSONArray("classes");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        CharacterClass cc = new CharacterClass();
                        cc.fromJson(entry);
                        classes.add(cc);
                    }
                }
            }
            list = data.optJSONArray("feats");
            if (list != null) {
                // Logs each feat sort name longer than all seen before, then the longest length;
                // this does not change what is loaded.
                int max = 0;
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Feat feat = new Feat();
                        feat.fromJson(entry);
                        feats.add(feat);
                        if (feat.getSortName().length() > max) {
                            max = feat.getSortName().length();
                            Log.i("CUSTOMFEAT", feat.getSortName());
                        }
                    }
                }
                Log.i("CUSTOMFEAT", "max = " + max);
            }
            list = data.optJSONArray("heritages");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Heritage heritage = new Heritage();
                        heritage.fromJson(entry);
                        heritages.add(heritage);
                    }
                }
            }
            list = data.optJSONArray("menuentries");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Feat2 menuEntry = new Feat2();
                        menuEntry.fromJson(entry);
                        menuEntries.add(menuEntry);
                    }
                }
            }
            list = data.optJSONArray("sharedfeatures");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        // Shared features are parsed as rule elements; anything that is not an
                        // ActionList is dropped.
                        Action element = RuleEngine.parseRuleElement(entry);
                        if (element instanceof Action.ActionList)
                            sharedFeatures.add((Action.ActionList) element);
                    }
                }
            }
            list = data.optJSONArray("sharedmenus");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Action element = RuleEngine.parseRuleElement(entry);
                        if (element instanceof Action.FeatList) {
                            Action.FeatList menu = (Action.FeatList)element;
                            // Shared menus are switched on as they load, whatever the parsed
                            // element held.
                            menu.enabled = true;
                            sharedMenus.add(menu);
                        }
                    }
                }
            }
            list = data.optJSONArray("subclasses");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        ClassDef cd = new ClassDef();
                        cd.fromJson(entry);
                        subclasses.add(cd);
                    }
                }
            }
            // Equipment is appended in this order: weapons, armor, shields, gear and then
            // alchemical items.
            list = data.optJSONArray("weapons");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Weapon2 w = new Weapon2();
                        w.fromJson(entry);
                        equipment.add(w);
                    }
                }
            }
            list = data.optJSONArray("armor");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Armor armor = new Armor();
                        armor.fromJson(entry);
                        equipment.add(armor);
                    }
                }
            }
            list = data.optJSONArray("shields");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Shield s = new Shield();
                        s.fromJson(entry);
                        equipment.add(s);
                    }
                }
            }
            list = data.optJSONArray("gear");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Weapon w = new Weapon();
                        w.fromJson(entry);
                        equipment.add(w);
                    }
                }
            }
            list = data.optJSONArray("alchemicalitems");
            if (list != null) {
                // Alchemical items are flattened first, so each subitem becomes its own entry.
                list = expandSubitems(list);
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Activatable item = null;
                        // An entry with a 'stage1' key loads as an Affliction, any other as a
                        // plain Activatable.
                        if (entry.has("stage1")) {
                            item = new Affliction();
                            item.fromJson(entry);
                        }
                        else {
                            item = new Activatable();
                            item.fromJson(entry);
                        }
                        equipment.add(item);
                    }
                }
            }
            list = data.optJSONArray("spells");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Spell spell = new Spell();
                        spell.fromJson(entry);
                        spells.add(spell);
                    }
                }
            }
            list = data.optJSONArray("focusspells");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        Spell spell = new Spell();
                        spell.fromJson(entry);
                        focusSpells.add(spell);
                    }
                }
            }
            list = data.optJSONArray("actions");
            if (list != null) {
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null) {
                        // The loop variable shadows the activity field; the field itself is not
                        // changed.
                        Activity2 activity = new Activity2();
                        activity.fromJson(entry);
                        actions.add(activity);
                    }
                }
            }
        }
    }

    /**
     * Pushes a copy of the current sheet before showing the step, so each step works on its own
     * sheet that undo can pop. Step numbers 0 to 12 map to the cases below; any other number still
     * pushes a sheet but shows nothing.
     */
    public void showCurrentStep() {
        state.pushSheet();
        Character character = state.currentSheet();
        Log.i("CREATIONSTEP", state.step + "");
        switch (state.step) {
            case 0:
                showAncestryStep(character);
                break;
            case 1:
                showHeritageStep(character);
                break;
            case 2:
                showAncestryFeatStep(character);
                break;
            case 3:
                showBackgroundStep(character);
                break;
            case 4:
                showBackgroundFeatStep(character);
                break;
            case 5:
                showClassStep(character);
                break;
            case 6:
                showClassFeatureStep(character);
                break;
            case 7:
                showAbilityStep(character);
                break;
            case 8:
                showSkillIncreaseStep(character);
                break;
            case 9:
                showHitPointRollStep(character);
                break;
            case 10:
                showFeatSlotsStep(character);
                break;
            case 11:
                showHitPointsStep(character);
                break;
            case 12:
                finishCreationStep(character);
                break;
        }
    }

    /**
     * True only while a creation state exists and is active.
     */
    public boolean isCreating() {
        return state != null && state.active;
    }

    /**
     * Step 7. Applies the chosen class, its spell repertoire and the subclass features to the
     * step's sheet, and keeps the class's skill choices for step 8. The boost dialog opens only
     * when ancestry, background and class are all found, and gets the saved grid so earlier boosts
     * reappear.
     */
    public void showAbilityStep(Character character) {
        Ancestry ancestry = findAncestry(state.ancestryChoice);
        Background bg = findBackground(state.backgroundChoice);
        CharacterClass c = findClass(state.classChoice);
        ClassDef subclass = findSubclass(state.subclassChoice, state.classChoice);
        if (c != null) {
            character.applyClass(c, this);
            // An empty list here makes step 8 skip its dialog, and popStep passes over that step.
            state.classTraits = c.skillChoices;
            character.applySpellRepertoire(c, subclass);
        }
        if (subclass != null) {
            character.applySubclassFeatures(subclass);
        }
        if (ancestry != null && bg != null && c != null) {
            CreationAbilityScoresDialog dialog = new CreationAbilityScoresDialog();
            dialog.setController(this);
            dialog.loadSources(ancestry, bg, c, subclass);
            dialog.setSavedSelections(state.boostGrid);
            dialog.show(activity.getSupportFragmentManager(), "creation_ability_dialog");
        }
    }

    /**
     * Raises the current sheet by one level. It reads the ability modifier at index 2 and the
     * bonus points before the increase, updates the note, then hands the rule engine the finish
     * and hit point menus, recurring menu picks, recurring feats, and the subclass and class
     * features for the new level, and finishes the flow. An unknown class only logs.
     */
    public void levelUp() {
        Character c = getCurrentSheet();
        CharacterClass cc = findClass(c.getClassName());
        if (cc == null) {
            Log.i("LEVELING", "NULL");
        } else {
            levelHitPoints = c.getAbilityMod(2);
            levelBonusPoints = c.getBonusPoints();
            int nextLevel = c.incrementLevel();
            // Example: a class with sort name 'Scout' going to level 3 gets the note 'Scout 3'.
            c.setCharacterNote(cc.getSortName() + " " + Integer.toString(nextLevel));
            c.refreshSkills();
            Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FINISH_LEVELING, "finishleveling");
            flow.applyElement(activity);
            activity = new Action.Statblock(RuleEngine.KIND_HIT_POINTS_MENU, "levelhitpointsmenu");
            flow.applyElement(activity);
            // Recurring menu picks are pairs of menu name and option name; each option found
            // applies its features for the new level, and one with no level above the new one is
            // taken off the recurring list.
            List<Pair<String, String>> selections = c.getRecurringMenuEntries();
            if (selections != null) {
                List<Pair<String, String>> removals = new ArrayList<>();
                for (int i = 0; i < selections.size(); ++i) {
                    Pair<String, String> p = selections.get(i);
                    LeveledItem item = findMenuEntry(p.second, p.first);
                    if (item != null) {
                        flow.applyRuleSets(item.features, nextLevel, true);
                        if (!item.hasLevelAbove(nextLevel)) {
                            removals.add(p);
                        }
                    }
                }
                // Picks whose option can't be found apply nothing and stay on the recurring list.
                if (!removals.isEmpty()) {
                    for (Pair<String, String> p : removals)
                        c.removeRecurringMenuEntry(p);
                }
            }
            List<Character.BuildData.FeatEntry> list = c.getRecurringFeats();
            if (list != null) {
                List<Character.BuildData.FeatEntry> removals = new ArrayList<>();
                // Recurring feats are walked from the last to the first; unknown feat names stay
                // on the list.
                for (int i = list.size() - 1; i >= 0; --i) {
                    Character.BuildData.FeatEntry entry = list.get(i);
                    Feat feat = findFeat(entry.name);
                    if (feat != null) {
                        flow.applyRuleSets(feat.features, nextLevel, true);
                        if (!feat.hasLevelAbove(nextLevel)) {
                            removals.add(entry);
                        }
                    }
                }
                if (!removals.isEmpty()) {
                    for (Character.BuildData.FeatEntry entry : removals)
                        c.removeRecurringFeat(entry);
                }
            }
            // Subclass features reach the rule engine before class features for the new level.
            ClassDef subClass = findSubclass(c.getSubclassName(), c.getClassName());
            if (subClass != null)
                flow.applyRuleSets(subClass.features, nextLevel, true);
            flow.applyRuleSets(cc.features, nextLevel, true);
            flow.finishPending();
        }
    }

    /**
     * Step 2. Queues an ancestry feat pick, applies the heritage chosen for this ancestry and its
     * level 1 rule sets, then the ancestry's level 1 rule sets, and finishes the flow. Nothing
     * happens when the ancestry can't be found.
     */
    public void showAncestryFeatStep(Character character) {
        Ancestry ancestry = findAncestry(state.ancestryChoice);
        if (ancestry != null) {
            Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT,
                    "selectancestryfeat");
            flow.applyElement(activity);
            Heritage heritage = findHeritage(state.heritageChoice, ancestry.name);
            if (heritage != null) {
                character.applyHeritage(heritage);
                flow.applyRuleSets(heritage.features, 1, false);
            }
            flow.applyRuleSets(ancestry.features, 1, false);
            flow.finishPending();
        }
    }

    /**
     * Flattens a JSON list. An entry without a 'subitem' array passes through; one with it is
     * replaced by one copy per subitem object. Each copy drops 'subitem' and takes the subitem's
     * plain keys as overrides, while a key ending in 'suffix' (any case, longer than six letters)
     * appends its value to the base field: name with ', ', description with a line break, others
     * directly. Example: base name 'Flask' with subitem {nameSuffix: 'Lesser', level: 1} gives
     * name 'Flask, Lesser' at level 1.
     */
    public JSONArray expandSubitems(JSONArray jsonList) {
        JSONArray results = new JSONArray();
        if (jsonList != null) {
            for (int i = 0; i < jsonList.length(); ++i) {
                JSONObject entry = jsonList.optJSONObject(i);
                if (entry != null) {
                    JSONArray sublist = entry.optJSONArray("subitem");
                    if (sublist == null)
                        results.put(entry);
                    else {
                        for (int j = 0; j < sublist.length(); ++j) {
                            JSONObject subObj = sublist.optJSONObject(j);
                            if (subObj != null) {
                                try {
                                    // Copying through toString gives each subitem its own deep
                                    // copy of the base, so changes don't leak between siblings.
                                    JSONObject newItem = new JSONObject(entry.toString());
                                    newItem.remove("subitem");
                                    Iterator<String> keys = subObj.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        if (key.length() > 6 && key.toLowerCase().endsWith("suffix")) {
                                            // Append the suffix value to the base item's field
                                            String baseKey = key.substring(0, key.length() - 6);
                                            // A suffix for a field the base lacks is dropped; a
                                            // failure while copying or merging skips only that
                                            // subitem.
                                            if (newItem.has(baseKey)) {
                                                String line = "";
                                                if (baseKey.equalsIgnoreCase("name"))
                                                    line = ", ";
                                                else if (baseKey.equalsIgnoreCase("description"))
                                                    line = "\n";
                                                newItem.put(baseKey, newItem.optString(baseKey) + line + subObj.optString(key));
                                            }
                                        }
                                        else {
                                            newItem.put(key, subObj.opt(key));
                                        }
                                    }
                                    results.put(newItem);
                                } catch (Exception ex) {
                                    // Skip this subitem
                                }
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Step 0: every loaded ancestry, with the earlier pick preselected.
     */
    public void showAncestryStep(Character character) {
        DropdownSelectionDialog dialog = new DropdownSelectionDialog();
        dialog.setController(this);
        List<LeveledItem> list = new ArrayList<>();
        list.addAll(ancestries);
        dialog.setOptions(list);
        dialog.setPreselectedName(state.ancestryChoice);
        dialog.setDialogTitle("Select Ancestry");
        dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
    }

    /**
     * Outside creation the first button reads 'Done'.
     */
    public void showAbilityBoostDialog() {
        AbilityScoresDialog dialog = new AbilityScoresDialog();
        dialog.setController(this);
        if (!isCreating()) {
            dialog.setLabels("Done", "", "");
        }
        dialog.show(activity.getSupportFragmentManager(), "leveling_ability_boost_dialog");
    }

    /**
     * Step 4. Applies the chosen background, queues an 'addfeat' element for each granted feat
     * with prerequisites waived and the entry's choice attached, then applies the level 1 rule
     * sets and finishes the flow. Nothing happens when the background can't be found.
     */
    public void showBackgroundFeatStep(Character character) {
        Background bg = findBackground(state.backgroundChoice);
        if (bg != null) {
            character.applyBackground(bg);
            if (bg.feats != null) {
                List<Action> acts = new ArrayList<>();
                for (Background.FeatEntry entry : bg.feats) {
                    Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "addfeat");
                    // The feat's name is carried in the element's summary field.
                    activity.summary = entry.name;
                    activity.choice = entry.choice;
                    activity.prereqWaived = true;
                    acts.add(activity);
                }
                if (!acts.isEmpty()) {
                    flow.applyElements(acts);
                }
            }
            flow.applyRuleSets(bg.features, 1, false);
            flow.finishPending();
        }
    }

    /**
     * The listener set as okDismissListener starts a fresh wizard.
     */
    public void promptCharacterCreator() {
        MessageDialog dialog = new MessageDialog();
        dialog.title = "Use Character Creator?";
        dialog.message = "Make all the necessary choices to generate a new 1st-level character";
        dialog.positiveLabel = "Yes";
        dialog.okDismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                startNewCharacter();
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "message_dialog");
    }

    /**
     * Step 3: every loaded background, with the earlier pick preselected.
     */
    public void showBackgroundStep(Character character) {
        DropdownSelectionDialog dialog = new DropdownSelectionDialog();
        dialog.setController(this);
        List<LeveledItem> list = new ArrayList<>();
        list.addAll(backgrounds);
        dialog.setOptions(list);
        dialog.setPreselectedName(state.backgroundChoice);
        dialog.setDialogTitle("Select Background");
        dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
    }

    public void showAssuranceDialog() {
        AssuranceSkillDialog dialog = new AssuranceSkillDialog();
        dialog.setController(this);
        dialog.show(activity.getSupportFragmentManager(), "creation_assurance_dialog");
    }

    /**
     * Step 10. The step sheet's ability score fields are read as the feat slot counters that
     * showFeatDialog raises: strength for class feats, intelligence for ancestry, dexterity for
     * general, constitution for skill and wisdom for multiclass dedications. One pick is queued
     * per counted slot, then the subclass and class level 1 rule sets, then the flow finishes.
     * Example: counters 1, 0, 1, 2, 0 in that order queue one class, one general and two skill
     * feat picks.
     */
    public void showFeatSlotsStep(Character character) {
        CharacterClass c = findClass(state.classChoice);
        ClassDef subclass = findSubclass(state.subclassChoice, state.classChoice);
        if (c != null) {
            Character.AbilityScores2 scores = character.getAbilityScores();
            for (int i = 0; i < scores.strength; ++i) {
                Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "selectclassfeat");
                flow.applyElement(activity);
            }
            for (int i = 0; i < scores.intelligence; ++i) {
                Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "selectancestryfeat");
                flow.applyElement(activity);
            }
            for (int i = 0; i < scores.dexterity; ++i) {
                Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "selectgeneralfeat");
                flow.applyElement(activity);
            }
            for (int i = 0; i < scores.constitution; ++i) {
                Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "selectskillfeat");
                flow.applyElement(activity);
            }
            for (int i = 0; i < scores.wisdom; ++i) {
                Action.Statblock activity = new Action.Statblock(RuleEngine.KIND_FEAT, "selectmulticlassdedication");
                flow.applyElement(activity);
            }
            if (subclass != null) {
                flow.applyRuleSets(subclass.features, 1, false);
            }
            flow.applyRuleSets(c.features, 1, false);
            flow.finishPending();
        }
    }

    /**
     * Preselects a weapon category from 'simple', 'martial' or 'advanced' (indexes 0 to 2) and a
     * range from 'melee' or 'ranged' (0 or 1), ignoring case; other or empty values set nothing.
     */
    public void showWeaponDialog(String key, String group, String label) {
        WeaponTrainingDialog dialog = new WeaponTrainingDialog();
        dialog.setController(this);
        dialog.setNote(label);
        if (key != null && !key.isEmpty()) {
            if (key.equalsIgnoreCase("simple"))
                dialog.setCategoryIndex(0);
            else if (key.equalsIgnoreCase("martial"))
                dialog.setCategoryIndex(1);
            else if (key.equalsIgnoreCase("advanced"))
                dialog.setCategoryIndex(2);
        }
        if (group != null && !group.isEmpty()) {
            if (group.equalsIgnoreCase("melee"))
                dialog.setRangeIndex(0);
            else if (group.equalsIgnoreCase("ranged"))
                dialog.setRangeIndex(1);
        }
        dialog.show(activity.getSupportFragmentManager(), "creation_weapon_dialog");
    }

    /**
     * Step 5: every loaded class, with the earlier pick preselected.
     */
    public void showClassStep(Character character) {
        DropdownSelectionDialog dialog = new DropdownSelectionDialog();
        dialog.setController(this);
        List<LeveledItem> list = new ArrayList<>();
        list.addAll(classes);
        dialog.setOptions(list);
        dialog.setPreselectedName(state.classChoice);
        dialog.setDialogTitle("Select Class");
        dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
    }

    /**
     * Returns showFeatDialog's result: true when the pick was handled without a dialog, false when
     * a dialog opened or there is no menu list.
     */
    public boolean canAddFeat(String type, String key, int maxLevel) {
        return canAddFeatFromList(type, key, maxLevel, null);
    }

    /**
     * Step 8. Requires exactly the class's skillChoiceCount picks from its skill choices, up to
     * rank 2; a missing class or no skill choices skips the step.
     */
    public void showSkillIncreaseStep(Character character) {
        CharacterClass c = findClass(state.classChoice);
        if (c != null && !state.classTraits.isEmpty()) {
            int max = c.skillChoiceCount;
            showSkillDialog(max, c.skillChoices, 2, false, 0, max);
        } else
            advanceStep();
    }

    public boolean canAddFeatFromList(String type, String category, int maxLevel, List<String> traits) {
        return showFeatDialog(type, category, maxLevel, traits, "");
    }

    /**
     * Step 12. Ends creation before finishing the sheet: step becomes -1 and active false, so
     * popStep and undoStep no longer act. The sheet gets fresh hit points, class proficiencies
     * using the saved ability index, 15 gold, proficiency feats and reset skill ranks, is
     * recalculated and finalized, and is then copied to the main sheet.
     */
    public void finishCreationStep(Character character) {
        state.step = -1;
        state.active = false;
        character.resetHitPoints();
        character.applyClassProficiency(this, state.abilityIndex);
        character.setGold(15);
        character.addProficiencyFeats();
        character.resetSkillRanks();
        character.recalculate();
        character.finalizeSheet();
        finishCreation();
    }

    /**
     * Handles a feat pick of the given type. Outside creation it opens the dialog with a 'Select'
     * button. In step 10, or step 2 for ancestry feats, it replays or preselects a recorded
     * 'featmenu' answer. In any other creation step it only counts a slot for step 10. It returns
     * true when the pick was handled without a dialog, false when a dialog opened or no menu list
     * exists.
     */
    public boolean showFeatDialog(String type, String category, int maxLevel, List<String> traits, String trait) {
        FeatSelectDialog dialog = new FeatSelectDialog();
        dialog.setController(this);
        dialog.setLevelFilter(maxLevel);
        dialog.setSearchText(category);
        dialog.setGroupKey(trait);
        if (traits != null)
            dialog.setTraitFilters(traits);
        if (state.active) {
            // The && binds before ||, so this reads as step 10, or step 2 with an ancestry feat.
            if (state.step == 10 || state.step == 2 && type.equals("ancestry")) {
                List<CreationState.MenuEntry> entries = state.getMenus();
                if (entries != null)
                {
                    if (state.stepIndex < state.getMenus().size() && entries.get(state.stepIndex).kind.equalsIgnoreCase("featmenu")) {
                        // An answer recorded before the undone one is replayed through chooseFeat,
                        // which records it again and applies it.
                        if (state.stepIndex < state.stepCount) {
                            chooseFeat(entries.get(state.stepIndex).choices);
                            return true;
                        }
                        dialog.setPreselected(entries.get(state.stepIndex).choices);
                    }
                }
                else
                    return false;
            } else {
                // Count the feat slot to be filled later in the feat slots step
                Character.AbilityScores2 slotCounts = state.currentSheet().getAbilityScores();
                int slotType = 0;
                switch(type) {
                    case "ancestry":
                        slotType = 0;
                        break;
                    case "general":
                        slotType = 1;
                        break;
                    case "skill":
                        slotType = 2;
                        break;
                    case "class":
                        slotType = 3;
                        break;
                    case "multiclassdedication":
                        slotType = 4;
                        break;
                    default:
                        slotType = -1;
                        break;
                }
                // Example: a 'skill' request outside steps 2 and 10 raises constitution by one,
                // and step 10 later queues one skill feat pick for it. An unknown type counts
                // nothing but still returns true.
                switch (slotType) {
                    case 0: ++slotCounts.intelligence; break;
                    case 1: ++slotCounts.dexterity; break;
                    case 2: ++slotCounts.constitution; break;
                    case 3: ++slotCounts.strength; break;
                    case 4: ++slotCounts.wisdom; break;
                }
                return true;
            }
        } else {
            dialog.setLabels("Select","","");
        }
        int mode = 0;
        switch (type) {
            case "ancestry": mode = 3; break;
            case "general":  mode = 1; break;
            case "skill":  mode = 2; break;
            case "class":    mode = 4; break;
            // 'multitalented' allows dedications and waives prerequisites when the sheet has the
            // ancestry name 'Half-Elf', then takes the dedication mode of the next case.
            case "multitalented": {
                dialog.setAllowDedications(true);
                dialog.setIgnorePrereqs(getCurrentSheet().hasAncestryName("Half-Elf"));
            }
            // Falls through to the dedication mode
            case "multiclassdedication":
                mode = 6;
                break;
            // Multiclass mode uses category as the class name and clears the search text that was
            // set from it above.
            case "multiclass": mode = 7;
                dialog.setClassName(category);
                dialog.setSearchText("");
                break;
        }
        dialog.setFeatMode(mode);
        dialog.show(activity.getSupportFragmentManager(), "creation_feat_dialog");

        return false;
    }

    /**
     * Step 1. Applies the chosen ancestry to the step's sheet, then offers its heritages,
     * including those with no ancestry. An unknown ancestry shows nothing.
     */
    public void showHeritageStep(Character character) {
        Ancestry ancestry = findAncestry(state.ancestryChoice);
        if (ancestry != null) {
            character.applyAncestry(ancestry);
            DropdownSelectionDialog dialog = new DropdownSelectionDialog();
            dialog.setController(this);
            List<LeveledItem> list = new ArrayList<>();
            list.addAll(getHeritagesFor(state.ancestryChoice));
            dialog.setOptions(list);
            dialog.setPreselectedName(state.heritageChoice);
            dialog.setDialogTitle("Select Heritage");
            dialog.show(activity.getSupportFragmentManager(), "creation_spinner_dialog");
        }
    }

    /**
     * During creation, a saved roll and misc value are preselected only when at least -10, since
     * -11 marks them unset, and the level hit point and bonus fields are zeroed. Outside creation
     * the first button reads 'Apply'.
     */
    public void showHitPointsDialog() {
        HealthIncreaseDialog dialog = new HealthIncreaseDialog();
        dialog.setController(this);
        if (state.active) {
            if (state.hitPointsLow >= -10)
                dialog.savedRoll = state.hitPointsLow;
            if (state.hitPointsHigh >= -10)
                dialog.savedMisc = state.hitPointsHigh;
            levelHitPoints = 0;
            levelBonusPoints = 0;
        } else {
            dialog.setLabels("Apply", "", "");
        }
        dialog.show(activity.getSupportFragmentManager(), "creation_hit_points_dialog");
    }

    public void showHitPointsStep(Character character) {
        showHitPointsDialog();
    }

    /**
     * The message shows the next level as the current level plus one. The listener set as
     * okDismissListener backs up the character before levelUp runs.
     */
    public void promptLevelUp() {
        MessageDialog dialog = new MessageDialog();
        dialog.title = "Level Up?";
        dialog.message = "Level up " + getCurrentSheet().getClassName() + " to level " + (getCurrentSheet().getLevel() + 1) + "?";
        dialog.positiveLabel = "Level Up";
        dialog.negativeLabel = "Cancel";
        dialog.okDismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (activity != null) {
                    activity.dataManager.backupCharacter();
                }
                levelUp();
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "message_dialog");
    }

    /**
     * Step 9. Clears the pending name, then opens a skill training menu whose pick count adds the
     * ability modifier at index 3, the class's baseSkillCount and the sheet's charisma field.
     * Example: modifier 2, base count 3 and charisma 1 give 6 picks up to rank 2. An unknown class
     * shows nothing.
     */
    public void showHitPointRollStep(Character character) {
        character.setPendingName("");
        CharacterClass c = findClass(state.classChoice);
        if (c != null)
            showSkillChoice(character.getAbilityMod(3) + c.baseSkillCount + character.getAbilityScores().charisma,
                    2, false);
    }

    /**
     * Shows a custom menu. During creation it matches the entry at stepIndex by the menu's label:
     * answers before stepCount are replayed at once and true is returned, the undone one is
     * preselected with its replacements, and a mismatch starts with empty lists. With no menu list
     * it returns false without showing anything; otherwise it shows the dialog and returns false.
     */
    public boolean showCustomMenuDialog(Action.FeatList menu) {
        if (menu == null)
            return false;
        FilterableListFragment dialog = new FilterableListFragment();
        dialog.setController(this);
        dialog.setParams(menu);
        if (state.active) {
            List<CreationState.MenuEntry> entries = state.getMenus();
            if (entries != null)
            {
                if (state.stepIndex < state.getMenus().size() && entries.get(state.stepIndex).kind.equalsIgnoreCase(menu.label)) {
                    if (state.stepIndex < state.stepCount) {
                        applyCustomMenuSelection(menu, entries.get(state.stepIndex).choices, entries.get(state.stepIndex).extras);
                        return true;
                    }
                    dialog.preselectedValues = entries.get(state.stepIndex).choices;
                    dialog.replaceableValues = entries.get(state.stepIndex).extras;
                } else {
                    dialog.preselectedValues = new ArrayList<>();
                    dialog.replaceableValues = new ArrayList<>();
                }
            }
            else
                return false;
        } else {
            dialog.setLabels("Select","","");
        }
        dialog.show(activity.getSupportFragmentManager(), "custom_menu_dialog");

        return false;
    }
    /**
     * Holds the wizard's progress: the current step and position within it, the names picked at
     * each dropdown step, the boost grid, saved hit point values, one sheet per shown step and the
     * answers recorded for each step's menus.
     */
    public static class CreationState {
        /**
         * Stays -1 until restoreState stores an index from 0 to 5; finishCreationStep passes it to
         * applyClassProficiency.
         */
        public int abilityIndex;
        /**
         * 8 rows by 6 columns; resetProficiencyGrid decides which rows belong to which step.
         */
        public boolean[][] boostGrid;
        public String ancestryChoice;
        public String heritageChoice;
        public String backgroundChoice;
        public String classChoice;
        public String subclassChoice;
        /**
         * The class skill choices copied in step 7; empty means step 8 has nothing to ask.
         */
        List<String> classTraits;
        /**
         * -11 means unset; values from -10 up are shown again in the hit point dialog.
         */
        public int hitPointsLow;
        public int hitPointsHigh;
        /**
         * Current step from 0 to 12, or -1 once creation is over or undone past the start.
         */
        public int step;
        /**
         * Position of the next menu answer within the current step; recordChoice moves it forward
         * and popStep moves it back.
         */
        public int stepIndex;
        /**
         * Count of recorded answers at the start of the step to replay without dialogs; set by
         * undoStep and zeroed by advanceStep.
         */
        public int stepCount;

        /**
         * One recorded menu answer. The kinds recorded in this class are 'skillmenu', 'featmenu'
         * and custom menu labels; choices holds the picks and extras the replaced options.
         */
        public class MenuEntry {
            String kind;
            List<String> choices;
            List<String> extras;

            public MenuEntry(String kind, List<String> choices, List<String> extras) {
                this.kind = kind;
                this.choices = choices;
                this.extras = extras;
            }
        }
        /**
         * One sheet per shown step on top of the base sheet; the top is the working sheet.
         */
        Stack <Character> sheets;
        // Used for undo operations
        HashMap <String, List<MenuEntry>> menus;
        boolean active;

        /**
         * Starts inactive at step 0 with no sheets; startNewCharacter pushes the base sheet.
         */
        public CreationState() {
            sheets = new Stack<>();
            menus = new HashMap<>();
            boostGrid = new boolean[8][6];
            ancestryChoice = "";
            heritageChoice = "";
            backgroundChoice = "";
            classChoice = "";
            subclassChoice = "";
            classTraits = new ArrayList<>();
            abilityIndex = -1;
            hitPointsLow = -11;
            hitPointsHigh = -11;
            step = 0;
            stepIndex = 0;
            stepCount = 0;
            active = false;
        }
        /**
         * Pushes a copy of the top sheet, so a sheet must already be on the stack.
         */
        public void pushSheet() {
            sheets.push(new Character(currentSheet()));
        }
        public void setHitPointRange(int primary, int secondary) {
            hitPointsLow = primary;
            hitPointsHigh = secondary;
        }
        /**
         * Stores the answer for the menu at stepIndex of the current step. An index inside the
         * list overwrites that entry and an index equal to the size appends. An overwrite with a
         * different answer drops the answers recorded after it. Any larger index records nothing
         * and leaves stepIndex alone. When advance is true stepIndex stays put;
         * otherwise it moves past the stored entry. With no current step (step below 0) nothing is
         * recorded.
         */
        public void recordChoice(String kind, List<String> choices, List<String> extras, boolean advance) {
            List<MenuEntry> menu = getMenus();
            if (menu == null)
                return;
            if (stepIndex < menu.size()) {
                // Example: with three entries and stepIndex 0, recording the same kind and picks
                // keeps entries 1 and 2, while different picks drop both.
                if (!menu.get(stepIndex).kind.equalsIgnoreCase(kind) ||
                        !menu.get(stepIndex).choices.equals(choices))
                    menu.subList(stepIndex + 1, menu.size()).clear();
                menu.set(stepIndex, new MenuEntry(kind, choices, extras));
                if (advance)
                    return;
            } else if (stepIndex != menu.size())
                return;
            else {
                menu.add(new MenuEntry(kind, choices, extras));
                if (advance)
                    return;
            }
            ++stepIndex;
        }
        /**
         * Null when no sheet has been pushed.
         */
        public Character currentSheet() {
            if (sheets.size() > 0)
                return sheets.peek();
            return null;
        }
        public List<MenuEntry> getMenus() {
            return getMenusForStep(step);
        }
        /**
         * Creates and stores an empty list for a step on first use; a negative step logs and gives
         * null.
         */
        public List<MenuEntry> getMenusForStep(int step) {
            if (step >= 0) {
                List<MenuEntry> results = menus.get(Integer.toString(step));
                if (results == null) {
                    results = new ArrayList<>();
                    menus.put(Integer.toString(step), results);
                }
                return results;
            } else {
                Log.i("Creation Manager", "Creation menu called during wrong progress phase");
                return null;
            }
        }
        /**
         * Steps back one menu answer. With stepIndex above 0 it only lowers stepIndex. At 0 it
         * pops the step's sheet and goes back a step: a step with its own dropdown choice restarts
         * at 0, one without lands on its last recorded menu, and one with none recorded is passed
         * over by a recursive call. Example: leaving step 3 into step 2 with two feat menus gives
         * stepIndex 1.
         */
        public void popStep() {
            if (!active)
                return;
            if (stepIndex > 0)
                --stepIndex;
            else {
                sheets.pop();
                --step;
                if (hasChoices()) {
                    stepIndex = 0;
                } else {
                    stepIndex = getMenus().size() - 1;
                    if (stepIndex < 0) {
                        stepIndex = 0;
                        popStep();
                    }
                }
            }
        }
        /**
         * Drops the recorded answers for one step so it is asked afresh; negative steps are
         * ignored.
         */
        public void clearMenusForStep(int step) {
            if (step >= 0) {
                List<MenuEntry> results = menus.get(Integer.toString(step));
                if (results != null)
                    menus.remove(Integer.toString(step));
            }
        }
        /**
         * Example: step 6 counts as a choice only once a subclass was picked, and step 8 only when
         * the class offered skill choices.
         */
        public boolean hasChoices() {
            // This is just used to special-case a couple steps that don't require any unique choices
            if (step == 2 || step == 4 || step == 10)
                return false;
            if (step == 6 && subclassChoice.isEmpty())
                return false;
            if (step == 8 && classTraits.isEmpty())
                return false;
            return true;
        }
    }
}
