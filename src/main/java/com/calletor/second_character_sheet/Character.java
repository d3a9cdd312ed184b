/*
 * Models a complete role-playing character sheet: build choices, ability scores and saves, armor,
 * skills, numeric resources, weapon proficiencies and attack entries, spell lists, free-text
 * notes, and equipment with coins. Each of these lives in an inner class of Character. Character's
 * public methods mostly forward to those parts, and creation steps such as applyAncestry,
 * applyClass, applyBackground and applyFeature fill them from model objects, with a
 * CreationManager supplying weapon, armor and class definitions. The inner classes read the shared
 * level from BuildData and ability modifiers from AbilityScores, so skill bonuses, resource
 * maximums, armor class and spell-level visibility follow the current build, and recalculate
 * refreshes them after level or ability changes. Each part writes and reads its own JSON object:
 * toJson gathers them under fixed keys, loadFromJson reads them back and then caps hit points, and
 * copyFrom copies a character by passing it through that JSON.
 */
package com.calletor.second_character_sheet;

import android.util.Log;
import android.util.Pair;

import com.calletor.second_character_sheet.model.Activatable;
import com.calletor.second_character_sheet.model.Activity2;
import com.calletor.second_character_sheet.model.Ancestry;
import com.calletor.second_character_sheet.model.Heritage;
import com.calletor.second_character_sheet.model.Armor;
import com.calletor.second_character_sheet.model.Background;
import com.calletor.second_character_sheet.model.CharacterClass;
import com.calletor.second_character_sheet.model.ClassDef;
import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.Feat;
import com.calletor.second_character_sheet.model.Item;
import com.calletor.second_character_sheet.model.LeveledItem;
import com.calletor.second_character_sheet.model.Shield;
import com.calletor.second_character_sheet.model.Weapon;
import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Character {
    /**
     * Holds the build record rather than only feats: level, ancestry, heritage, background, class,
     * subclasses, hit point sources, feat list and menu selections. getLevel reads its level, so
     * every level-based computation in the other parts depends on this field. It is declared
     * before resources because the Resources2 constructor computes default resource values that
     * read the level.
     */
    BuildData feats = new BuildData();
    /**
     * The array order defines the ability indexes 0 to 5 used everywhere in this class:
     * abilityCode values, the AbilityScores arrays and ability-name lookups all treat 0 as
     * Strength and 5 as Charisma.
     */
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    /**
     * Save indexes 0, 1 and 2 used by AbilityScores and setSaveProficiency follow this order, and
     * the JSON keys for saves are these names in lower case.
     */
    public static final String[] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};
    /**
     * Spellcasting.indexOfTradition returns positions 0 to 3 in this array, while getTraditionName
     * maps a SpellClass traditionCode of 1 to 4 onto the same entries by subtracting one.
     */
    public static final String[] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};
    /**
     * Ability scores and save proficiencies. Like feats, it must be initialized before resources,
     * since the default Hit Points resource reads the Constitution modifier while the Resources2
     * constructor runs.
     */
    AbilityScores abilities = new AbilityScores();
    ArmorData armor = new ArmorData();
    Skills skills = new Skills();
    /**
     * Creating Resources2 runs loadDefaults, which calls updateCurrent on every default resource
     * and so reads getLevel and ability modifiers; that is why feats and abilities are declared
     * above this line.
     */
    Resources2 resources = new Resources2();
    WeaponProficiencies weapons = new WeaponProficiencies();
    Spellcasting spellcasting = new Spellcasting();
    Notes notes = new Notes();
    /**
     * A second set of six plain counters, separate from abilities. applyBackground,
     * applySubclassFeatures and applyClass add to its charisma field when a skill they would train
     * is already trained. toJson does not write it, so copyFrom copies it explicitly, and resetAll
     * and clearSelections replace it.
     */
    AbilityScores2 abilityScores = new AbilityScores2();


    Equipment equipment = new Equipment();
    /**
     * Starts at -1 and resetAll sets it back to -1; within this class it is read only through
     * getSelectedIndex and is not saved by toJson.
     */
    int selectedIndex = -1;

    public Character() {
        super();
    }

    /**
     * Builds the default parts first and then overwrites them from the other character's JSON
     * through copyFrom, so a null argument leaves a default character.
     */
    public Character(Character character) { this(); copyFrom(character); }

    /**
     * Returns false for a null list or a null or empty value; otherwise it walks the list and
     * compares each entry without regard to case, stopping at the first match.
     */
    public static boolean containsIgnoreCase(List<String> list, String value) {
        if (list == null || value == null || value.isEmpty()) {
            return false;
        }

        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    public void addSpellList(String name, String displayName, int type, String traditionName) {
        // indexOfTradition gives 0 to 3 for a tradition name and -1 for any other name, and that
        // number is stored as the new list's traditionCode. traditionName must be non-null because
        // indexOfTradition calls equalsIgnoreCase on it.
        int sheetIndex = this.spellcasting.indexOfTradition(traditionName);

        // createNamedSpellList appends a new list even when one with the same name exists, and the
        // type becomes the list's progression code, which decides how applyProgression hides
        // levels and grants slots.
        this.spellcasting.createNamedSpellList(name, displayName, type, sheetIndex);
    }

    public void addSpell(String name, String className, int level) {
        // An empty className sends the spell to the default list (progression code -1); a class
        // name with no list yet gets a new list with progression code 2, whose applyProgression
        // hides every level that has no spells.
        this.spellcasting.addSpell(name, className, level);
    }

    public void setTraditionProficiency(String className, int rank) {
        // getTraditionName returns "" when no spell list has this name or its traditionCode is
        // outside 1 to 4, and in that case no proficiency is touched. setProficiencyByName only
        // raises, so a lower rank leaves the tradition unchanged.
        String tradition = getTraditionName(className);

        if (!tradition.isEmpty()) {
            this.spellcasting.setProficiencyByName(tradition, rank);
        }
    }

    /**
     * A resource whose name already exists is left unchanged.
     */
    public void addResourceFull(String name, String displayName, int maxValue, int minValue, int secondaryValue, int typeCode, int abilityCode) {
        if (getResourceByName(name) != null) {
            return;
        }

        // addNewResource appends a resource with a generated "ResourceN" name and typeCode 0; the
        // generated name is replaced on the next line, so callers see only the given name.
        Resources2.Resource resource = this.resources.addNewResource();

        resource.name = name;
        resource.displayName = displayName;

        resource.maxValue = maxValue;
        resource.minValue = minValue;
        resource.secondaryValue = secondaryValue;
        resource.typeCode = typeCode;
        // The ability code is stored in valueSettings; computeMax adds that ability's modifier
        // only when typeCode has the 0x20 bit, and typeCode values below 0x20 make computeMax
        // return maxValue unchanged.
        resource.valueSettings.abilityCode = abilityCode;
    }

    /**
     * Any failure to parse, including null, an empty string or text such as "12a", yields 0, so a
     * parsed "0" and bad input look the same. nextResourceName depends on this: the plain name
     * "Resource" has an empty suffix, parses to 0 and is left out of the numbering.
     */
    public static int parseIntOrZero(String input) {
        int value = 0;
        try {
            value = Integer.parseInt(input);
        } catch (Exception ignored) {
        }
        return value;
    }

    public boolean hasSubclassNamed(String subclass) {
        return this.feats.hasSubclassName(subclass);
    }

    public String getBackgroundName() {
        return this.feats.backgroundName;
    }

    public boolean hasFeat(Feat myFeat) {
        // An empty info string makes BuildData.hasFeat accept a matching feat whatever info text
        // it was recorded with.
        return hasFeat(myFeat, "");
    }

    public String getInitiativeSkillName() {
        Skills.Skill initiativeSkill = this.skills.getInitiativeSkill();

        if (initiativeSkill != null) {
            return initiativeSkill.getDisplayName();
        }

        return "";
    }

    public boolean isClassFeature(String name) {
        return this.feats.isClassFeature(name);
    }

    public boolean hasFeat(Feat myFeat, String category) {
        // A null feat gives false without consulting the feat list; otherwise name, category and
        // subtype must all match ignoring case, and category is the info text to match (empty
        // matches any).
        return myFeat != null ? this.feats.hasFeat(myFeat, category) : false;
    }

    public String getClassName() {
        return this.feats.className;
    }

    public String getSubclassName() {
        // Looks up the first recorded subclass whose class name equals the current class name,
        // ignoring case; "" when none was recorded.
        return this.feats.getSubclass(this.feats.className);
    }

    public void removeEmptyNotes() {
        // Removes every note whose text is null or empty in every section. Sections built by the
        // Section(title, singleEntry) constructor start with one empty note, so after this call
        // such a section may have no note 0 and later setNoteText calls on it find nothing to
        // change.
        for (Notes.Section noteSection : this.notes.sections) {
            noteSection.removeEmptyNotes();
        }
    }

    public void applyFeatures(boolean selectNext, CreationManager creationManager) {
        // Pending purchases are turned into sheet entries before commitPurchase runs, because
        // commitPurchase clears the pending container; with selectNext false or no creationManager
        // the purchase is still committed but no weapon or armor entry is created.
        if (selectNext && creationManager != null) {
            for (Equipment.EquipmentEntry equipmentEntry : this.equipment.pending.stacks) {
                Equipment.ItemInfo itemInfo = equipmentEntry.item;

                // ItemInfo sets typeCode 1 for model Weapon2 items and 2 for model Armor items;
                // other codes add nothing to the weapon or armor parts. A name the CreationManager
                // cannot find is skipped.
                if (itemInfo.typeCode == 1) {
                    Weapon2 weaponInfo = creationManager.findWeapon(itemInfo.name);

                    if (weaponInfo != null) {
                        this.weapons.addWeaponContainerFromItem(weaponInfo, creationManager);
                    }
                } else if (itemInfo.typeCode == 2) {
                    Armor armor = creationManager.findArmor(itemInfo.name);

                    if (armor != null) {
                        // loadArmor overwrites the single armor slot, so buying several armors in
                        // one transaction leaves the last one in the list as the worn armor.
                        this.armor.loadArmor(armor);
                    }
                }
            }
        }

        // commitPurchase returns at once unless the equipment is in add mode (transactionState 1),
        // so calling this outside a purchase changes nothing in equipment.
        this.equipment.commitPurchase();
    }

    /**
     * The class's first spell proficiency wins, and the subclass is only consulted when the class
     * has none. An abilityCode of -1 skips the spell rolls but still sets the saving DC. Spell
     * progressions are applied even when the class is not found. creationManager must be non-null.
     */
    public void applyClassProficiency(CreationManager creationManager, int abilityCode) {
        int spellProficiency = 0;

        CharacterClass charClass = creationManager.findClass(getClassName());
        // The subclass is looked up by the subclass recorded for the current class name together
        // with that class name; when none is recorded getSubclassName gives "" and the lookup may
        // return null.
        CharacterClass charSubClass = creationManager.findSubclass(getSubclassName(), getClassName());

        String traditionName = "";

        if (charClass != null) {
            if (charClass.spellProficiencies.size() > 0) {
                traditionName = charClass.spellProficiencies.get(0).name;
                spellProficiency = charClass.spellProficiencies.get(0).value;
            } else if (charSubClass != null && charSubClass.spellProficiencies.size() > 0) {
                traditionName = charSubClass.spellProficiencies.get(0).name;
                spellProficiency = charSubClass.spellProficiencies.get(0).value;
            }

            // A null or empty tradition means neither the class nor the subclass listed a spell
            // proficiency, so no DC and roll pair is created.
            if (traditionName != null && !traditionName.isEmpty() && abilityCode != -1) {
                addSkillRolls(charClass.getName(), traditionName, spellProficiency, abilityCode);
            }

            // setSavingDc creates or updates a resource named "<class name> DC" and links it to id
            // 6, which the default "Class DC" resource holds, so that id moves to the class's own
            // DC resource.
            setSavingDc(charClass.getName(), charClass.classProficiency, abilityCode);
        }

        // Runs even when the class is unknown, so every spell list's visibility and slot counts
        // are recomputed for the current level on each call.
        applySpellProgressions();
    }

    public void applySpellProgressions() {
        Spellcasting currentSpellcasting = this.spellcasting;
        if (currentSpellcasting != null) {
            currentSpellcasting.applyProgressions();
        }
    }

    public boolean hasSubclass(String className, String subclassName) {
        return this.feats.hasSubclass(className, subclassName);
    }

    /**
     * Creates a pair of resources for one tradition: a DC and a roll. Both take the same sheet
     * index and rank and are linked to fixed ids 303 and 302. traditionName must be non-empty,
     * because the display name takes its first character. For example, "arcane" gives "Arcane DC"
     * and "Arcane Roll".
     */
    public void addSkillRolls(String className, String traditionName, int spellProficiency, int abilityCode) {
        // Raising the tradition rank first matters because the DC and roll resources read their
        // proficiency from that tradition through getExternalBonus.
        this.spellcasting.setProficiencyByName(traditionName, spellProficiency);

        // The sheet index (0 to 3) is passed to addResourceWithType as its proficiency argument;
        // that method stores it plus one as externalProficiency, so computeMax fetches the live
        // rank of this tradition instead of a fixed number. An unknown tradition gives -1,
        // externalProficiency 0, and the stored proficiency of 0 is used.
        int sheetIndex = this.spellcasting.indexOfTradition(traditionName);
        String displayName = traditionName.substring(0, 1).toUpperCase() + traditionName.substring(1);

        String dcRollName = buildRollName(className, traditionName, true);
        // With byLevel true the DC resource gets typeCode 0xe4, so its computed maximum is the
        // ability modifier plus the tradition rank, plus the level when that rank is above 0, plus
        // 10. For example ability 4, rank 2 and level 3 give 4 + 2 + 3 + 10 = 19.
        Resources2.Resource dcResource = this.resources.addResourceWithType(dcRollName, sheetIndex, abilityCode, true);

        dcResource.displayName = (displayName + " DC");
        // linkResourceId takes id 303 away from the resource that holds it, at first the default
        // "Spell DC", and gives it to this one, so lookups by that id reach the newest DC.
        this.resources.linkResourceId(dcRollName, 303);

        String typeRollName = buildRollName(className, traditionName, false);

        // With byLevel false the roll resource gets typeCode 0x6c: the same ability, rank and
        // level parts without the 10, shown with a leading "+" when positive.
        Resources2.Resource attackResource = this.resources.addResourceWithType(typeRollName, sheetIndex, abilityCode, false);

        attackResource.displayName = (displayName + " Roll");
        // Id 302 moves in the same way from the default "Spell Roll" resource to this roll.
        this.resources.linkResourceId(typeRollName, 302);
    }

    public boolean hasMenuSelectionKey(String selectionKey) {
        // Menu keys are stored lower-cased by putMenuSelection, so the lookup lower-cases the key
        // as well; selectionKey must be non-null.
        return this.feats.menuSelections.containsKey(selectionKey.toLowerCase());
    }

    public Resources2.Resource getSpecialResource(int resourceIndex) {
        // Special resources 1 to 3 are found by ids 201 to 203; in the default resource list those
        // ids belong to "Actions", "Focus Points" and the general "Resource". Any other index
        // returns null.
        if (resourceIndex < 1 || resourceIndex > 3) {
            return null;
        }

        Resources2.Resource specialResource = this.resources.findById(resourceIndex + 200);

        if (specialResource != null) {
            return specialResource;
        }

        return null;
    }

    public int getSaveProficiencyByName(String saveName) {
        int saveIndex = -1;

        // "fort" and "ref" are accepted as short forms; any other name leaves the index at -1, and
        // getSaveProficiency returns 0 for it. saveName must be non-null.
        switch (saveName.toLowerCase()) {
            case "fortitude":
            case "fort": saveIndex = 0; break;

            case "reflex":
            case "ref": saveIndex = 1; break;

            case "will": saveIndex = 2; break;
        }

        return this.abilities.getSaveProficiency(saveIndex);
    }

    public void setInitiativeSkill(Skills.Skill initiativeSkill) {
        this.skills.setInitiativeSkill(initiativeSkill);
    }

    public void setInitiativeMiscBonus(int value) {
        this.skills.setInitiativeMiscBonus(value);
    }

    public void setProficiencyByName(String name, int rank) {
        this.spellcasting.setProficiencyByName(name, rank);
    }

    public Resources2.Resource getResourceByName(String rollName) {
        return this.resources.findByName(rollName);
    }

    public void addProficiencyFeats() {
        // Each weapon category with a rank from 2 to 8 gets a note in section 9, which is "Weapon
        // Proficiencies" in the default section order. setOrAddNote finds an existing note by its
        // title, so running this again updates texts rather than duplicating them.
        int weaponRank;

        weaponRank = this.weapons.simpleTraining;

        // An untrained category (0) or a value outside 2 to 8 writes no note; Proficiency.nameFor
        // supplies the rank's name for the note text.
        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description = Proficiency.nameFor(this.weapons.simpleTraining) + " in Simple Weapons";

            this.notes.setOrAddNote(description, "Simple Weapon Proficiency", 9);
        }

        weaponRank = this.weapons.martialTraining;

        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description = Proficiency.nameFor(this.weapons.martialTraining) + " in Martial Weapons";

            this.notes.setOrAddNote(description, "Martial Weapon Proficiency", 9);
        }

        weaponRank = this.weapons.advancedTraining;

        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description = Proficiency.nameFor(this.weapons.advancedTraining) + " in Advanced Weapons";

            this.notes.setOrAddNote(description, "Advanced Weapon Proficiency", 9);
        }

        // The loop visits 2 to 8 one step at a time, but listForRank returns null for odd ranks,
        // so only the trained, expert, master and legendary weapon lists produce notes.
        for (int woRank = 2; woRank <= 8; woRank++) {
            List<String> weaponGroups = this.weapons.listForRank(woRank);

            if (weaponGroups != null) {
                for (String weaponGroupName : weaponGroups) {
                    String ruleDescription = Proficiency.nameFor(woRank) + " in the " + weaponGroupName;
                    this.notes.setOrAddNote(ruleDescription, weaponGroupName + " Proficiency", 9);
                }
            }
        }

        // The names line up with ArmorData.proficiencies indexes 0 unarmored, 1 light, 2 medium
        // and 3 heavy, and the notes go to section 10, "Armor Proficiencies" in the default order.
        // Ranks above 8 are written here too, unlike the weapon notes.
        String[] arProficiencyNames = {"Unarmored Defense", "Light Armor", "Medium Armor", "Heavy Armor"};

        for (int i = 0; i < 4; i++) {
            if (this.armor.proficiencies[i] >= 2) {
                String armorDescription = Proficiency.nameFor(this.armor.proficiencies[i]) + " in " + arProficiencyNames[i];

                this.notes.setOrAddNote(armorDescription, arProficiencyNames[i] + " Proficiency", 10);
            }
        }
    }

    public void addClassFeature(String featuresName) {
        this.feats.addClassFeature(featuresName);
    }

    public void setProgressionCode(String typeName, int progressionCode) {
        this.spellcasting.setProgressionCode(typeName, progressionCode);
    }

    public void setExternalName(String resourceName, String externalName) {
        this.resources.setExternalName(resourceName, externalName);
    }

    public void setExternalProficiency(String resourceName, int proficiency) {
        this.resources.setExternalProficiency(resourceName, proficiency);
    }

    public void setDieCount(String resourceName, int dieCount) {
        this.resources.setDieCount(resourceName, dieCount);
    }

    public void setHalfProficiency(String resourceName, boolean value) {
        this.resources.setHalfProficiency(resourceName, value);
    }

    public void setResourceSetting(String rollName, int settingValue) {
        // Only ability codes 0 to 5 are stored, and updateCurrent then recomputes the current
        // value, except for manual resources, whose current value is left as it is.
        Resources2.Resource resource = this.resources.findByName(rollName);

        if (resource != null && settingValue >= 0 && settingValue < 6) {
            resource.valueSettings.abilityCode = settingValue;
            resource.updateCurrent();
        }
    }

    public void setSaveProficiency(int saveIndex, int rank, boolean onlyIfHigher) {
        // Indexes outside 0 to 2 are ignored; with onlyIfHigher set, a rank equal to or below the
        // current one is ignored as well.
        if (saveIndex >= 0 && saveIndex < 3) {
            this.abilities.setSaveProficiencyAtLeast(saveIndex, rank, onlyIfHigher);
        }
    }

    public String getHeritageName() {
        return this.feats.heritageName;
    }

    public void addFocusEntry(String name, int value) {
        this.spellcasting.addFocusEntry(name, value);
    }

    public void setAddLevelToUntrained(int value) {
        this.skills.setAddLevelToUntrained(value);
    }

    public void setUntrainedBonus(int value) {
        this.skills.setUntrainedBonus(value);
    }

    public void addAncestryFeatCategory(String featCategory) {
        this.feats.addAncestryFeatCategory(featCategory);
    }

    public void addMatchProficiency(String genericName, String deityWeaponName) {
        // The deity weapon name becomes the normalized key and the generic name is added to its
        // list, so whenever the deity weapon later receives a rank, applyMatchProficiency passes
        // that rank on to the generic name.
        this.weapons.addMatchProficiency(genericName, deityWeaponName);
    }

    public void lockLore(String loreName) {
        this.skills.lockLore(loreName);
    }

    public void setNoteText(String value) {
        // Section 0, note 0 is the same note that setCharacterNote writes and getCharacterNote
        // reads.
        this.notes.setNoteText(value, 0, 0);
    }

    public List<String> getRecurringActionNames() {
        return this.feats.getRecurringActionNames();
    }

    public int getLoreRank() {
        // Starts at 0, so a character without lore skills, or with only untrained ones, reports 0.
        // getLoreSubtypes returns each Lore skill's subtype, and each is then looked up again by
        // name and subtype.
        int highestRank = 0;

        for (String loreName : this.skills.getLoreSubtypes()) {
            int loreRank = this.skills.getProficiency("Lore", loreName);

            if (loreRank > highestRank) {
                highestRank = loreRank;
            }
        }

        return highestRank;
    }

    public int getSpellcastingValue(String name) {
        return this.spellcasting.getSpellListLevel(name);
    }

    public boolean hasRacialWeapon(String weaponName) {
        return this.weapons.hasRacialWeapon(weaponName);
    }

    public void addRacialWeapon(String weaponName) {
        this.weapons.addRacialWeapon(weaponName);
    }

    public void addDeityWeapon(String weaponName, CreationManager creationManager) {
        this.weapons.addDeityWeapon(weaponName, creationManager);
    }

    public Resources2.Resource getSpellSlot(int slotLevel) {
        // Slot levels 1 to 9 are looked up as resource ids with the same number; anything else
        // returns null at once.
        if (slotLevel < 1 || slotLevel > 9) {
            return null;
        }

        Resources2.Resource resourceFound = this.resources.findById(slotLevel);

        if (resourceFound != null) {
            return resourceFound;
        }

        return null;
    }

    public String getCharacterName() {
        return this.notes.getCharacterName();
    }

    public void setCharacterName(String name) {
        this.notes.setCharacterName(name);
    }

    public List<String> getLoreSubtypes() {
        return this.skills.getLoreSubtypes();
    }

    public List<String> getSkillList() {
        return this.skills.getTrainedSkillNames();
    }

    public boolean hasTemporaryHitPoints() {
        Resources2.Resource res = this.resources.findByName("Temporary Hit Points");

        return (res != null) ? (res.currentValue > 0) : false;
    }

    public int getTotalHitPoints() {
        // A missing resource contributes 0, so the total is current hit points plus current
        // temporary hit points, for example 20 + 5 = 25.
        Resources2.Resource res = this.resources.findByName("Hit Points");
        Resources2.Resource temporaryHitPoints = this.resources.findByName("Temporary Hit Points");

        int totalHitPoints = 0;

        if (res != null) {
            totalHitPoints += res.currentValue;
        }

        if (temporaryHitPoints != null) {
            totalHitPoints += temporaryHitPoints.currentValue;
        }

        return totalHitPoints;
    }

    /**
     * Six plain counters with a copy constructor and no JSON support. As a non-static inner class
     * it is created from a Character instance, as copyFrom and resetAll do.
     */
    public class AbilityScores2 {
        public int strength = 0;
        public int dexterity = 0;
        public int constitution = 0;
        public int intelligence = 0;
        public int wisdom = 0;
        public int charisma = 0;

        public AbilityScores2() { super(); }

        public AbilityScores2(AbilityScores2 other) {
            this();

            strength = other.strength;
            dexterity = other.dexterity;
            constitution = other.constitution;
            intelligence = other.intelligence;
            wisdom = other.wisdom;
            charisma = other.charisma;
        }
    }

    public void adjustHitPointsPair(int value, int maxValue) {
        // Adds value to the hit point maximum and refills, then replaces the maximum with maxValue
        // and refills again, so for max 20, value 5 and maxValue 30 the end maximum is 30. A "Hit
        // Points" resource must exist.
        adjustHitPoints(value, true);

        setHitPointsMax(maxValue, false);
    }

    public boolean hasFeat(String searchText) {
        return this.feats.hasFeat(searchText);
    }

    public List<String> getSubtypeSkills(String skillNames) {
        return this.skills.getSubtypeSkills(skillNames);
    }

    public void raiseSkillRank(String rollName, String skillValue) {
        // Uses the highest cap of 8, so each call raises the rank by 2 until it reaches 8.
        raiseSkillRank(rollName, skillValue, 8);
    }

    public void raiseSkillRank(String rollName, String skillValue, int maxProficiency) {
        // increaseProficiency adds 2 only when the rank is below maxProficiency and the cap is 8
        // or less: rank 4 with cap 6 becomes 6, while rank 6 with cap 6 stays. A missing Lore
        // subtype is created as a trained Lore skill instead.
        this.skills.increaseProficiency(rollName, skillValue, maxProficiency);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void raiseTemporaryHitPoints(int value) {
        // Temporary hit points do not stack: with 5 current, a value of 3 leaves 5 and a value of
        // 8 sets 8.
        Resources2.Resource res = this.resources.findByName("Temporary Hit Points");

        if (res != null && value > res.currentValue) {
            res.currentValue = value;
        }
    }

    public int getWeaponProficiency(String rollName, CreationManager creationManager) {
        // A category name such as "Martial Weapons" returns that category's training; any other
        // text is treated as a weapon name, which needs a non-null creationManager to find the
        // weapon's category.
        int category = this.weapons.parseProficiency(rollName);

        return (category >= 0) ? this.weapons.getTrainingFor(category) : this.weapons.getProficiencyFor(rollName, creationManager);
    }

    public int getWeaponTraining(String rollName) {
        return this.weapons.getTrainingForName(rollName);
    }

    public int getHighestWeaponProficiency() {
        return this.weapons.getHighestProficiency();
    }

    public int getHighestSkillRank() {
        // Starts from the best Lore rank and then checks seven fixed skills by lower-case name;
        // findSkill ignores case and an empty subtype matches any subtype.
        int highestRank = getLoreRank();
        Iterator it = Arrays.asList("arcana", "crafting", "medicine", "nature", "occultism", "religion", "society").iterator();

        while (it.hasNext()) {
            int skillRank = this.skills.getProficiency((String) it.next(), "");
            if (skillRank > highestRank) {
                highestRank = skillRank;
            }
        }
        return highestRank;
    }

    public void setLevel(int value) {
        this.feats.level = value;
    }

    public void applyHitPointChange(int value) {
        // Positive values heal and negative values deal damage; without a "Hit Points" resource
        // nothing changes, not even temporary hit points.
        Resources2.Resource res = this.resources.findByName("Hit Points");
        Resources2.Resource temporaryHitPoints = this.resources.findByName("Temporary Hit Points");

        if (res == null) {
            return;
        }

        int newValue;

        // Damage is taken from temporary hit points first.
        if (value < 0 && temporaryHitPoints != null && temporaryHitPoints.currentValue > 0) {
            // value becomes what is left after temporary hit points absorb the damage. With 5
            // temporary and 8 damage, value is -3, temporary drops to 0 and 3 damage carries on;
            // with 3 damage, value is 2, temporary stays at 2 and the method returns.
            value += temporaryHitPoints.currentValue;
            temporaryHitPoints.currentValue = value;
            if (value < 0) {
                temporaryHitPoints.currentValue = 0;
            } else {
                return;
            }
        }

        // The new value is clamped between 0 and the computed maximum: with 10 current, a computed
        // maximum of 25 and 20 healing, the result is 25.
        int unclampedValue = res.currentValue + value;

        if (unclampedValue > res.computeMax()) {
            newValue = res.computeMax();
        } else if (unclampedValue >= 0) {
            newValue = unclampedValue;
        } else {
            newValue = 0;
        }

        res.currentValue = newValue;

        // Only when hit points reach 0 while Dying is exactly 0 does Dying go up. Dying's typeCode
        // has the 0x02 bit, so adjustCurrent adds 1 up to its computed maximum; a missing Dying
        // resource reports -1 and is skipped.
        if (newValue == 0 && getDyingValue() == 0) {
            adjustDyingCurrent();
        }
    }

    public int getDyingValue() {
        // Returns -1 rather than 0 when there is no Dying resource, so callers can tell a missing
        // resource from zero.
        Resources2.Resource resourceByName = this.resources.findByName("Dying");

        if (resourceByName != null) {
            return resourceByName.currentValue;
        }

        return -1;
    }

    public void adjustDyingCurrent() {
        Resources2.Resource resourceByName = this.resources.findByName("Dying");

        if (resourceByName != null) {
            resourceByName.adjustCurrent();
        }
    }

    public int getHitPointsMax() {
        // Returns the stored maxValue only; the level-based part added by computeMax is not
        // included, which getComputedMaxHitPoints supplies.
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (resourceByName != null) {
            return resourceByName.maxValue;
        }

        return 0;
    }

    public int getComputedMaxHitPoints() {
        // For Hit Points, computeMax adds the valueSettings total to maxValue, including the
        // Level_Constitution base matrix: with stored maximum 18, level 3 and Constitution
        // modifier 2, the result is 18 + 6 = 24.
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (resourceByName != null) {
            return resourceByName.computeMax();
        }

        return 0;
    }

    /**
     * A "Hit Points" resource must exist before this is called. isAdd selects adding to
     * the max instead of replacing it.
     */
    public void setHitPointsMax(int value, boolean isAdd) {
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (isAdd) {
            resourceByName.maxValue += value;
        } else {
            resourceByName.maxValue = value;
        }

        // The default Hit Points resource has neither the manual nor the derived bit, so
        // updateCurrent sets current hit points to the full computed maximum after every change
        // here.
        resourceByName.updateCurrent();
    }

    /**
     * Same rules as setHitPointsMax, applied to the same maximum.
     */
    public void setHitPointValue(int value, boolean isAdd) {
        setHitPointsMax(value, isAdd);
    }

    /**
     * With isAdd set, the value is added to the base. With isLevelBased set, the base is
     * only ever raised: a base of 25 becomes 30 for value 30 but stays 25 for value 20. Otherwise
     * the value replaces the base. Nothing happens when there is no Speed resource.
     */
    public void setSpeed(int value, boolean isAdd, boolean isLevelBased) {
        Resources2.Resource resource = this.resources.findByName("Speed");

        if (resource != null) {
            if (isAdd) {
                resource.maxValue += value;
            } else if (!isLevelBased || resource.maxValue < value) {
                resource.maxValue = value;
            }
        }
    }

    /**
     * With isAdd set, the value is added to the bonus. Otherwise it replaces the bonus,
     * and with isLevelBased set it does so only when the value exceeds the current base.
     */
    public void setSpeedBonus(int value, boolean isAdd, boolean isLevelBased) {
        Resources2.Resource resource = this.resources.findByName("Speed");

        if (resource != null) {
            if (isAdd) {
                // Speed's typeCode has bit 0x20, so computeMax adds valueSettings totals,
                // including this misc bonus, to the base: a base of 25 with a bonus of 5 shows 30.
                resource.valueSettings.bonuses.miscBonus += value;
            } else if (!isLevelBased || resource.maxValue < value) {
                resource.valueSettings.bonuses.miscBonus = value;
            }
        }
    }

    public void putMenuSelection(String menuName, List<String> selection) {
        // The key is stored lower-cased and any earlier list for that menu is replaced; the list
        // is stored as given, not copied.
        this.feats.menuSelections.put(menuName.toLowerCase(), selection);
    }

    public List<String> getMenuEntries(String menuName) {
        HashMap<String, List<String>> menuSelections = this.feats.menuSelections;

        if ((menuSelections != null) && menuSelections.containsKey(menuName.toLowerCase())) {
            // Returns the stored list itself, so changes made by the caller reach the build data;
            // a missing menu gives a new empty list that is not stored.
            return this.feats.menuSelections.get(menuName.toLowerCase());
        }

        return new ArrayList<>();
    }

    public void setResourceValue(String resourceName, int value, boolean isAdd) {
        // Despite the name, this sets the per-level factor in valueSettings, not the current
        // value: with addPerLevel 2 at level 5, computeMax adds 10 for resources whose typeCode
        // has bit 0x20.
        this.resources.setResourceValue(resourceName, value, isAdd);
    }

    /**
     * With isAdd set, value is added to maxValue and the sum is capped at cap: 3 plus 2
     * with a cap of 4 gives 4. Otherwise value replaces maxValue with no cap.
     */
    public void setMaxValueCapped(String resourceName, int value, boolean isAdd, int cap) {
        Resources2.Resource resource = this.resources.findByName(resourceName);
        if (resource != null) {
            if (isAdd) {
                resource.maxValue += value;

                if (resource.maxValue > cap) {
                    resource.maxValue = cap;
                }
            } else {
                resource.maxValue = value;
            }

            resource.updateCurrent();
        }
    }

    public void adjustMaxValue(String resourceName, int value, boolean isAdd) {
        setMaxValueCapped(resourceName, value, isAdd, Integer.MAX_VALUE);
    }

    /**
     * isAdd selects adding to secondaryValue instead of replacing it.
     */
    public void setSecondaryValue(String resourceName, int value, boolean isAdd) {
        Resources2.Resource resource = this.resources.findByName(resourceName);

        if (resource != null) {
            if (isAdd) {
                // formatValue shows secondaryValue as the die size for resources with the dice bit
                // 0x01, so current 2 and secondary 8 display as "2d8".
                resource.secondaryValue += value;
            } else {
                resource.secondaryValue = value;
            }

            resource.updateCurrent();
        }
    }

    public void setDyingMaxValue(int value) {
        Resources2.Resource res = this.resources.findByName("Dying");
        // Values of 0 or less are ignored, and currentValue is not touched, so a current value
        // above the new maximum remains until adjustCurrent or updateCurrent runs.
        if (res != null && value > 0) {
            res.maxValue = value;
        }
    }

    public int getLevel() {
        return this.feats.level;
    }

    public int incrementLevel() {
        // Only the level number changes; skills, spell lists and resources keep their old values
        // until recalculate is called.
        return ++this.feats.level;
    }

    // Each spell level takes one header position followed by its entries.
    public boolean isSpellLevelStart(int position) {
        // A level occupies its header plus getSlotLevel rows, and getSlotLevel is its spell count
        // plus one. For levels with 3 and 0 spells, the first covers positions 0 to 4 and the
        // second starts at 5; a collapsed level covers only its header row.
        if (position >= 0 && position < countSpellEntries()) {
            int index = 0;
            for (Spellcasting.SpellLevel spellLevel : this.spellcasting.getAllSpells()) {
                if (position == index) {
                    return true;
                } else if (position < index + spellLevel.getSlotLevel() + 1) {
                    return false;
                } else {
                    index += spellLevel.getSlotLevel() + 1;
                }
            }
        }
        return false;
    }

    public String toJsonString() {
        // Wraps this one character in an array under "characters"; any failure is swallowed, which
        // can leave the result as "{}".
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            array.put(toJson());
            jsonObject.put("characters", array);
        } catch (Throwable th) {
        }

        return jsonObject.toString();
    }

    public AbilityScores2 getAbilityScores() {
        return this.abilityScores;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Each part writes its own object under a fixed key. An exception stops the remaining
            // keys silently. abilityScores and selectedIndex are not written.
            jsonObject.put("characterabilityscores", this.abilities.toJson());
            jsonObject.put("characterarmor", this.armor.toJson());
            jsonObject.put("characterskills", this.skills.toJson());
            jsonObject.put("characterresources", this.resources.toJson());
            jsonObject.put("characterweapons", this.weapons.toJson());
            jsonObject.put("characterspellcasting", this.spellcasting.toJson());
            jsonObject.put("characternotes", this.notes.toJson());
            // "characterinfo" holds the name and the character note joined by ", " for display;
            // loadFromJson does not read it back.
            jsonObject.put("characterinfo", getCharacterName() + ", " + getCharacterNote());
            jsonObject.put("characterdata", this.feats.toJson());
            jsonObject.put("characterequipment", this.equipment.toJson());
        } catch (Exception e) {

        }

        return jsonObject;
    }

    public void copyFrom(Character other) {
        if (other == null) {
            return;
        }

        // abilityScores is not part of the JSON, so it is copied directly before the JSON round
        // trip copies everything else.
        this.abilityScores = new AbilityScores2(other.abilityScores);

        JSONObject json;

        // Copying through toJson and loadFromJson gives this character its own lists and objects;
        // loadFromJson ends by capping hit points, so the copy may end with a lower hit point
        // maximum than the original.
        if ((json = other.toJson()) != null) {
            loadFromJson(json);
        }
    }

    public String getCharacterNote() { return this.notes.getCharacterNoteText(); }

    /**
     * Returns the stored maximum, not current hit points, and requires a "Hit Points" resource to
     * exist.
     */
    public int getHitPoints() { return this.resources.findByName("Hit Points").maxValue; }

    public int getHitPointValue() {
        return this.resources.findByName("Hit Points").maxValue;
    }

    public int getArmorProficiency(String armorName) {
        int armorIndex = -1;

        // Spaces are removed and case ignored, so "Light Armor" and "light" both give index 1; an
        // unknown name gives -1, which getProficiency turns into 0.
        switch (armorName.toLowerCase().replace(" ", "")) {
            case "unarmoreddefense":
            case "unarmored": armorIndex = 0; break;

            case "lightarmor":
            case "light": armorIndex = 1; break;

            case "mediumarmor":
            case "medium": armorIndex = 2; break;

            case "heavyarmor":
            case "heavy": armorIndex = 3; break;
        }

        return this.armor.getProficiency(armorIndex);
    }

    public int getTouchArmorClass() { return this.armor.getTouchArmorClass(); }

    public void setCharacterNote(String note) {
        this.notes.setCharacterNoteText(note);
    }

    public void setGold(int gold) {
        // Replaces the gold count only; copper, silver and platinum keep their values.
        this.equipment.gold = gold;
    }

    public void setBackground(String background) {
        if (background == null || background.isEmpty()) {
            return;
        }

        // The background lore name is remembered so resetSkillRanks can later raise that Lore
        // skill through applyBackgroundLore.
        this.skills.setBackgroundLore(background);

        // Adds a trained (2) Lore skill with ability code 3, Intelligence in ABILITY_NAMES order;
        // addSkill ignores it when a Lore with that subtype already exists.
        this.skills.addNewSkill("Lore", background, 3, 2, false);
    }

    public List<BuildData.FeatEntry> getRecurringFeats() {
        // Returns the live list kept in the build data; removeRecurringFeat removes from that same
        // list.
        return this.feats.recurringFeats;
    }

    public List<Pair<String, String>> getRecurringMenuEntries() {
        return this.feats.recurringMenuEntries;
    }

    public void removeRecurringFeat(BuildData.FeatEntry feat) {
        this.feats.removeRecurringFeat(feat);
    }

    public void removeRecurringMenuEntry(Pair<String, String> menuEntry) { this.feats.removeRecurringMenuEntry(menuEntry); }

    public List<BuildData.FeatEntry> findFeats(String matchText, String typeToMatch, String typeToIgnore) {
        return this.feats.findFeats(matchText, typeToMatch, typeToIgnore);
    }

    public List<String> findFeatNames(String typeToMatch) {
        // includeEveryone is true here, so subtype is ignored and every feat of the category is
        // listed.
        return this.feats.findFeatNames(typeToMatch, "", true);
    }

    public List<String> findFeatNames(String typeToMatch, String typeToIgnore) {
        return this.feats.findFeatNames(typeToMatch, typeToIgnore, false);
    }

    public void addLoreSkills(List<String> loreText) {
        if (loreText != null) {
            for (String loreName : loreText) {
                // Each subtype is added as a trained Lore skill based on Intelligence; a subtype
                // that already exists keeps its current rank.
                this.skills.addNewSkill("Lore", loreName, 3, 2, false);
            }
        }
    }

    public void removeLoreSkill(String loreName) {
        this.skills.removeSkill("Lore", loreName);
    }

    public void setAutoScale(String autoscale, String updated, int defaultValue) {
        this.skills.setAutoScale(autoscale, updated, defaultValue);
    }

    public boolean isSkillLocked(String skillName, String subtype) {
        return this.skills.isLocked(skillName, subtype);
    }

    public void setSkillRank(String skillName, String subtype, int skillRank) {
        setSkillRank(skillName, subtype, skillRank, false);
    }

    public void setSkillRank(String skillName, String subtype, int skillRank, boolean highestTier) {
        // With highestTier false the rank is replaced, even with a lower one; with true it is only
        // raised. An unknown skill is ignored.
        this.skills.setProficiency(skillName, subtype, skillRank, highestTier);
    }

    public void addSkill(String skillName, String subtype) {
        // A cap of 2 means an untrained skill becomes trained and a trained or better skill is
        // left as it is; an unknown Lore subtype is created as trained.
        this.skills.increaseProficiency(skillName, subtype, 2);
    }

    public void resetAll() {
        // Every part is replaced with a fresh default, so resources, skills, note sections, spell
        // lists and equipment containers return to their built-in lists.
        this.abilities = new AbilityScores();
        this.armor = new ArmorData();
        this.skills = new Skills();
        this.resources = new Resources2();
        this.weapons = new WeaponProficiencies();
        this.spellcasting = new Spellcasting();
        this.notes = new Notes();
        this.feats = new BuildData();

        this.abilityScores = new AbilityScores2();

        this.equipment = new Equipment();

        this.selectedIndex = -1;
    }

    public void resetAllSpellSlots() {
        Spellcasting currentSpellcasting = this.spellcasting;
        if (currentSpellcasting != null) {
            currentSpellcasting.resetAllSpellSlots();
        }
    }

    public void setUnarmedDamageDie(int unarmedDamageDie) {
        this.weapons.unarmedDamageDie = unarmedDamageDie;
    }

    public int getUnarmedDamageDie() { return this.weapons.unarmedDamageDie; }

    public void setMonkWeaponsUseUnarmed(boolean monkWeaponUseUnarmed) { this.weapons.monkWeaponsUseUnarmed = monkWeaponUseUnarmed; }

    /**
     * If the DC resource is missing, the whole pair is created with proficiency 2. Otherwise both
     * existing resources get the new ability code. When the DC resource exists, the matching roll
     * resource is expected to exist too.
     */
    public void setSkillDc(String spellbookName, String traditionName, int abilityCode) {
        Resources2.Resource resource = this.resources.findByName(buildRollName(spellbookName, traditionName, true));
        if (resource == null) {
            addSkillRolls(spellbookName, traditionName, 2, abilityCode);
        } else {
            resource.valueSettings.abilityCode = abilityCode;
            this.resources.findByName(buildRollName(spellbookName, traditionName, false)).valueSettings.abilityCode = abilityCode;
        }
    }

    public boolean hasMenuChoice(String choiceName, String choiceValue) {
        return this.feats.hasMenuSelection(choiceName, choiceValue);
    }

    public boolean hasAncestryName(String ancestryName) {
        // ancestryName starts as "", so before an ancestry is applied only an empty name matches;
        // a null argument gives false.
        return this.feats.ancestryName.equalsIgnoreCase(ancestryName);
    }

    public boolean hasHeritageName(String heritageName) {
        return this.feats.heritageName.equalsIgnoreCase(heritageName);
    }

    public void applyWeaponRank(String weaponName, int rank, CreationManager creationManager) {
        if (weaponName != null && !weaponName.isEmpty()) {
            // Uses onlyIfBetter, so an existing higher rank for the weapon or category is kept;
            // null or empty names do nothing.
            this.weapons.applyWeaponRank(weaponName, rank, true, creationManager);
        }
    }

    public void adjustAncestryHitPoints(int hitpoints, boolean isBonus) {
        if (isBonus) {
            this.feats.ancestryHitPoints += hitpoints;
        } else {
            this.feats.ancestryHitPoints = hitpoints;
        }

    }

    public int countLore() {
        int loreCount = 0;
        // The default skill list already holds a plain "Lore" skill with an empty subtype, so a
        // new character counts 1.
        for (Skills.Skill skill :  this.skills.skillList) {
            if (skill.name.equalsIgnoreCase("Lore")) {
                loreCount++;
            }
        }
        return loreCount;
    }

    public void linkResourceId(String rollName, int resourceId) {
        this.resources.linkResourceId(rollName, resourceId);
    }

    public void setTransactionState(int transactionState) {
        // Equipment reads this as 0 for viewing, 1 for adding and 2 for removing; addItem marks
        // new items pending only in state 1, and commitPurchase only acts in state 1.
        this.equipment.transactionState = transactionState;
    }

    public boolean hasFocusPoints() { Resources2.Resource resource = this.resources.findByName("Focus Points"); return (resource != null) ? (resource.maxValue > 0) : false; }

    public boolean hasLineage(String lineageName) {
        return this.feats.hasLineage(lineageName);
    }

    public void updateAllResources() {
        // Manual resources keep their values, derived ones such as Dying return to their minimum,
        // and all others, such as Hit Points, are refilled to their computed maximum.
        for (Resources2.Resource resource : this.resources.resources) {
            resource.updateCurrent();
        }
    }

    public void addNote(String noteText, String noteTitle, String sectionName) {
        Notes.Section noteSection = this.notes.getSectionByTitle(sectionName);
        if (noteSection != null) {
            // Unknown section titles are ignored; the note is appended even when a note with the
            // same label exists, unlike setOrAddNote.
            noteSection.addNote(new Notes.Note(noteTitle, noteText));
        }
    }

    public void setAbilityScores(int[] scores) {
        // Arrays that are null or not exactly six long are ignored. Values follow ABILITY_NAMES
        // order and replace the base scores, while bonuses in abilityValues are kept.
        if (scores != null && scores.length == 6) {
            for (int index = 0; index < 6; index++) {
                this.abilities.setScore(index, scores[index]);
            }
        }
    }

    public void setEquippedArmor(int armorIndex) {
        // armorType is used by getArmorClass as the index into the armor proficiencies, so 0 to 3
        // select unarmored, light, medium or heavy.
        this.armor.armor.armorType = armorIndex;
    }

    public void updateArmorClassResources() {
        // Armor Class and Touch have the manual typeCode 0x04, so their maxValue holds the
        // computed figure and updateCurrent does not overwrite their current value.
        this.resources.setMaxValue("Armor Class", getArmorTotal());
        this.resources.setMaxValue("Touch", getTouchArmorClass());
    }

    public Skills.Skill findSkill(String nameWithSpace) {
        if(nameWithSpace == null || nameWithSpace.length() <=0) return null;
        String name = nameWithSpace;
        String subtype = "";
        // Splits names in the "name: subtype" form that Skill.getDisplayName produces: "Lore:
        // Sailing" looks up "Lore" with subtype "Sailing". Text after the colon is taken from two
        // characters on, so "Lore:" gives an empty subtype, which matches any Lore.
        if(nameWithSpace.contains(":")) {
            int index = nameWithSpace.indexOf(':');
            name = nameWithSpace.substring(0, index);
            if(nameWithSpace.length() >= index+2)
                subtype = nameWithSpace.substring(index + 2);
        }
        return skills.findSkill(name,subtype);
    }

    public void refreshSkills() {
        skills.applyAutoScale();
    }

    public void resetHitPoints() {
        // Sets the stored maximum to ancestry plus class hit points, for example 8 + 10 = 18, and
        // refills current hit points; computeMax then adds the level-times-Constitution part. A
        // "Hit Points" resource must exist.
        int newMax = feats.ancestryHitPoints + feats.classHitPoints;
        Resources2.Resource hpItem = resources.findByName("Hit Points");
        hpItem.maxValue = newMax;
        hpItem.updateCurrent();
    }

    // caps the hit points at the level based maximum unless they are set by hand
    public void clampHitPoints() {
        if(feats.hitPointOverride < 1) {
            int current = getHitPoints();
            // With class hit points 10, level 3 and ancestry 8, the cap is 38; a stored maximum of
            // 40 is cut to 38, which also refills current hit points. A hitPointOverride of 1 or
            // more skips the check.
            int maximum = feats.classHitPoints * getLevel() + feats.ancestryHitPoints;
            if(current > maximum) {
                adjustHitPoints(maximum, false);
            }
        }
    }

    public void resetSkillRanks() {
        // Gives the background Lore skill an auto-scale target of 8 and then applies auto-scaling
        // to every skill, limited by the current level's cap.
        skills.applyBackgroundLore();
    }

    public int getSkillBonus(String name, String subtype) {
        // Returns -99 for an unknown skill; otherwise the skill's ability and bonus total plus its
        // rank and level part.
        return skills.getSkillBonus(name, subtype);
    }

    public int getSkillBonus(String name) {
        return getSkillBonus(name,"");
    }
    public int getSkillRank(String name, String subtype) {
        return skills.getProficiency(name, subtype);
    }

    public int getAbilityScoreByName(String name) {
        for(int i = 0; i < 6; ++i) {
            // Accepts the full name or the full name followed directly by "score", such as
            // "Strengthscore", ignoring case; any other name gives 0. name must be non-null.
            if(name.equalsIgnoreCase(ABILITY_NAMES[i]) || name.equalsIgnoreCase(ABILITY_NAMES[i] + "score")) {
                return getAbilityScore(i);
            }
        }
        return 0;
    }

    public int getAbilityScore(int abilityIndex) {
        // Adds the base score and the ability's own bonus total; indexes outside 0 to 5 give -99.
        return abilities.getScore(abilityIndex);
    }
    public int getAbilityMod(int abilityIndex) {
        // The modifier is half the score minus 5 using integer division: 15 gives 2, 10 gives 0
        // and 9 gives -1.
        return abilities.getModifier(abilityIndex);
    }

    public void adjustHitPoints(int delta, boolean isDelta) {
        Resources2.Resource hpItem = resources.findByName("Hit Points");
        // isDelta adds to the stored maximum, otherwise it replaces it; either way current hit
        // points are refilled. A "Hit Points" resource must exist.
        if(isDelta) {
            hpItem.maxValue += delta;
        }
        else {
            hpItem.maxValue = delta;
        }
        hpItem.updateCurrent();
    }

    public void loadFromJson(JSONObject object) {
        if(object != null) {
            // Build data is read first, so later parts and the final hit point cap see the saved
            // level. A key that is missing reaches its part as null, and that part then keeps its
            // current contents rather than being cleared.
            feats.fromJson(object.optJSONObject("characterdata"));
            abilities.fromJson(object.optJSONObject("characterabilityscores"));
            armor.fromJson(object.optJSONObject("characterarmor"));
            skills.fromJson(object.optJSONObject("characterskills"));
            resources.fromJson(object.optJSONObject("characterresources"));
            weapons.fromJson(object.optJSONObject("characterweapons"));
            spellcasting.loadFromJson(object.optJSONObject("characterspellcasting"));
            notes.fromJson(object.optJSONObject("characternotes"));
            equipment.fromJson(object.optJSONObject("characterequipment"));
            // This runs last so that it sees the hit point values read into feats and the hit
            // point resource read into resources. Missing keys reach each fromJson as null through
            // optJSONObject.
            clampHitPoints();
        }
    }

    public void applyBackground(Background background) {
        if(background == null) return;
        // A background skill that is already trained is counted in abilityScores.charisma instead
        // of being trained again; an untrained one is set to rank 2.
        if(background.skill != null && !background.skill.isEmpty()) {
            if(getSkillRank(background.skill,"") >= 2) {
                abilityScores.charisma += 1;
            }
            else {
                setSkillRank(background.skill,"", 2);
            }
        }

        feats.backgroundName = background.name;
        setBackground(background.loreSkill);
        // Section 2, note 0 is the "Background" entry in the default section order.
        notes.setNoteText(background.getName(), 2, 0);
    }

    public void applySubclassFeatures(ClassDef classObject) {
        if(classObject == null) return;
        applySubclass(classObject);
        int hitPointBonus = classObject.hitPoints;
        // Class hit points are replaced only by a positive value, so a subclass without a hit
        // point figure keeps the class's value.
        if(hitPointBonus > 0 && hitPointBonus != feats.classHitPoints) {
            feats.classHitPoints = hitPointBonus;
        }

        List<String> skills = classObject.skills;
        if(skills != null) {
            for(String skillName : skills) {
                if(skillName == null || skillName.isEmpty()) {
                    continue;
                }
                // As with backgrounds, an already trained skill adds one to abilityScores.charisma
                // and an untrained one becomes trained.
                if(getSkillRank(skillName,"") >= 2) {
                    abilityScores.charisma += 1;
                }
                else {
                    setSkillRank(skillName, "", 2);
                }
            }
        }
    }

    public void applyClass(CharacterClass classObject, CreationManager cman) {
        if(classObject == null) return;
        // The class name is stored as the current class, which getClassName, getSubclassName and
        // applyClassProficiency then use.
        setSourceName(classObject.name);
        feats.classHitPoints = classObject.hitPoints;
        // Perception takes the class's value directly, so it can be lowered as well as raised.
        setSkillRank("Perception","",classObject.perception);

        List<String> skillList = classObject.skills;
        if(skillList != null) {
            for(String nextSkill : skillList) {
                if(nextSkill == null || nextSkill.isEmpty()) {
                    continue;
                }
                if(getSkillRank(nextSkill,"") >= 2) {
                    abilityScores.charisma += 1;
                }
                else {
                    setSkillRank(nextSkill, "", 2);
                }
            }
        }
        // Saves are replaced, not raised, because setSaveProficiency passes onlyIfHigher false.
        abilities.setSaveProficiency(0,classObject.fortitude);
        abilities.setSaveProficiency(1,classObject.reflex);
        abilities.setSaveProficiency(2,classObject.will);

        List<LeveledItem.Proficiency> items = classObject.weaponProficiencies;
        // weaponProficiencies and armorProficiencies must not be null, or the loops throw.
        for(LeveledItem.Proficiency item : items) {
            if(item != null) {
                // setWeaponRank replaces category ranks and adds individual weapons at the given
                // rank, then passes the rank on through match proficiencies.
                weapons.setWeaponRank(item.name, item.value, cman);
            }
        }

        items = classObject.armorProficiencies;
        for(LeveledItem.Proficiency nextItem : items) {
            if(nextItem != null) {
                // Only ranks 2 to 8 are recorded, and the name may be given with or without "
                // armor".
                armor.setProficiencyByName(nextItem.name, nextItem.value);
            }
        }

        items = classObject.spellProficiencies;
        for(LeveledItem.Proficiency nextItem : items) {
        }

        for(String nextSkill : classObject.skills) {
            if(getSkillRank(nextSkill, "") < 2) setSkillRank(nextSkill, "", 2);
        }

        // Writes the class name followed by " 1" into section 0, note 0, for example "Bard 1".
        setCharacterNote(classObject.getName() + " 1");

        // Section 4, note 0 is the "Experience" entry in the default order, and it is set to "0".
        notes.setNoteText("" + 0,
                4, 0);
    }

    public void applySubclass(ClassDef subclass) {
        // A pair already recorded for the same class and subclass, ignoring case, is not added
        // twice; subclass must be non-null.
        feats.addSubclass(subclass.className,subclass.name);
    }

    public void setClassName(String name) {
        // Records the name as a trait only; the current class field is set by setSourceName.
        feats.addTrait(name);
    }
    public void setSourceName(String name) {
        feats.className = name;
    }

    public void applyAncestry(Ancestry ancestry) {
        if(ancestry == null) return;
        // Ancestry hit points are replaced, not added, so applying a second ancestry swaps the
        // value.
        feats.ancestryHitPoints = ancestry.hitPoints;

        feats.size = ancestry.size;
        // findByName ignores case, so "speed" reaches the default "Speed" resource; only the base
        // changes and any speed bonus stays.
        resources.setMaxValue("speed", ancestry.speed);

        // Ancestry traits are appended without checking for duplicates, while the ancestry name
        // itself goes through addTrait, which does check.
        feats.traits.addAll(ancestry.traits);

        String ancestryName = ancestry.name;
        feats.ancestryName = ancestryName;
        feats.addTrait(ancestryName);
        // Section 1, note 0 is the "Ancestry" entry in the default section order.
        notes.setNoteText(ancestry.getName(),
                1, 0);
    }

    public int getArmorTotal() {
        return armor.getArmorClass();
    }

    public void applyAbilityBoost(int abilityIndex) {
        // Below 18 a boost adds 2, from 18 upward it adds 1: 16 becomes 18, 17 becomes 19 and 18
        // becomes 19.
        abilities.increaseScore(abilityIndex);
    }

    public void setIncreaseDeityDieSize(boolean increaseDeityDieSize) {
        weapons.increaseDeityDieSize = increaseDeityDieSize;
    }

    public void setDeityProficiency(int proficiency,CreationManager creationManager) {
        weapons.setDeityProficiency(proficiency, creationManager);
    }

    public String getTraditionName(String className) {
        Spellcasting.SpellClass spellsClass = spellcasting.findClass(className);
        if(spellsClass == null) return "";
        int traditionCode = spellsClass.traditionCode;
        // traditionCode 1 to 4 maps to TRADITION_NAMES positions 0 to 3, so 2 gives "Divine"; 0
        // and other values give "".
        if(traditionCode <= 0 || traditionCode >= 5) return "";
        return TRADITION_NAMES[traditionCode-1];
    }

    // each visible spell level takes one row for its header plus one per slot
    public int countSpellEntries() {
        int counter = 0;
        for(Spellcasting.SpellLevel spellLevel : spellcasting.getAllSpells()) {
            if(!spellLevel.isHidden()) {
                // getSlotLevel is the spell count plus one, so a level with 3 spells adds 5 rows
                // (header, three entries, closing row) and a collapsed level adds 1.
                counter += spellLevel.getSlotLevel() + 1;
            }
        }
        return counter;
    }

    public Spellcasting.SpellLevel getSpellLevelAt(int index) {
        int spellListCount = countSpellEntries();
        if(index >= 0 && index < spellListCount) {
            List<Spellcasting.SpellLevel> allSpells = spellcasting.getAllSpells();
            int lastIndex = 0;
            for(Spellcasting.SpellLevel nextLevel : allSpells) {
                // After adding the level's slot count, lastIndex is the level's last row, and the
                // extra increment steps to the next header. For levels with 2 and 1 spells, rows 0
                // to 3 belong to the first and rows 4 to 6 to the second.
                lastIndex += nextLevel.getSlotLevel();
                if(index <= lastIndex) {
                    return nextLevel;
                }
                lastIndex++;
            }
        }
        return null;
    }

    public boolean hasAnyWeaponRank(List<String> traitList, int rank, CreationManager cman) {
        for(String nextTrait : traitList) {
            // Returns at the first trait or weapon whose proficiency reaches rank; cman must be
            // non-null because getProficiencyFor looks each name up in it.
            if(weapons.getProficiencyFor(nextTrait, cman) >= rank) {
                return true;
            }
        }
        return false;
    }

    // rows of a level: its header, then its spell entries, then a closing row
    public Object getSpellListItem(int index) {
        int spellListCount = countSpellEntries();
        if(index < 0 || index >= spellListCount) return null;
        List<Spellcasting.SpellLevel> allSpells = spellcasting.getAllSpells();
        int headerIndex = 0;
        for(Spellcasting.SpellLevel nextHeader : allSpells) {
            if(index == headerIndex) {
                return nextHeader;
            }
            // For a header at 0 with 2 spells, lastIndex is 3: rows 1 and 2 return spell entries 0
            // and 1, row 3 the closing row, and the next header is at 4.
            int lastIndex = nextHeader.getSlotLevel() + headerIndex;
            if(index < lastIndex) {
                return nextHeader.getSpellEntry(index - headerIndex - 1);
            }
            if(index == lastIndex) {
                // The closing row is a new locked SpellEntry with no spell, created on every call,
                // so callers get a fresh object each time.
                return spellcasting.createSpellSlot(nextHeader.level);
            }
            headerIndex = lastIndex + 1;
        }
        return null;
    }

    public void setSpellSlots(String className, int value) {
        // Stores the value as the list's bonusSpellsPerLevel, which the progression methods add to
        // slot counts; unknown list names are ignored.
        spellcasting.setBonusSpellsPerLevel(className,value);
    }
    public void setSpellCount(String className, int value) {
        // Stores the value as bonusTenthLevel, used when a level 10 is granted slots from
        // character level 19.
        spellcasting.setBonusTenthLevel(className,value);
    }

    public String getInfoValue(String label) {
        // Returns the subclass recorded for the class named label, or "".
        return feats.getSubclass(label);
    }

    public void applyFeature(Feat feature, String choice) {
        if(feature != null) {
            // A feature that needs a choice is dropped when the choice is empty; choice must be
            // non-null in that case.
            if(feature.isChoiceFlag() && choice.isEmpty()) return;
            feats.addFeatFromSheet(feature, choice);
            int conditionLevel = 8;
            // The note section follows the feat's category: 14 ("Skill Features") for general
            // skill feats, 5 ("Ancestry Features") for ancestry, 7 ("Class Features") for class
            // and dedication feats, and 8 ("General Features") otherwise.
            if(feature.getCategory().equalsIgnoreCase("general") && feature.getSubtype().equalsIgnoreCase("skill")) {
                conditionLevel = 14;
            }
            else if(feature.getCategory().equalsIgnoreCase("ancestry")) {
                conditionLevel = 5;
            }
            else if(feature.getCategory().equalsIgnoreCase("class")) {
                conditionLevel = 7;
            }
            else if(feature.getCategory().equalsIgnoreCase("dedication")) {
                String className = feature.name.toLowerCase();
                // "Bard Dedication" becomes "bard". The length test skips a name that is only "
                // dedication", which has exactly 11 characters. The lower-case name goes to
                // dedications, and to multiclassNames for multiclass feats.
                if(className.contains(" dedication") && className.length() > 11) {
                    className = className.substring(0,className.indexOf(" dedication"));
                }
                feats.dedications.add(className);
                if(feature.getSubtype().equalsIgnoreCase("multiclass")) {
                    feats.multiclassNames.add(className);
                }
                conditionLevel = 7;
            }
            String choiceText = "";
            if(choice != null && !choice.isEmpty()) {
                choiceText = " (" + choice + ')';
            }
            String shortDescription = feature.getName() + choiceText + ": " + feature.infoText;
            // Note text is the feat name, the choice in parentheses when present, a colon and the
            // feat's info text, for example "Name (choice): text"; the label is the feat name.
            notes.addNote(shortDescription, feature.name, conditionLevel);
        }
    }

    public boolean meetsMulticlassRequirements() {
        // Passes only when each recorded multiclass name has at least two archetype feats whose
        // subtype matches it; with none recorded it passes.
        return feats.meetsMulticlassRequirements();
    }

    public void setFinesseStriker(boolean finesseStriker) {
        weapons.finesseStriker = finesseStriker;
    }

    public void applyHeritage(Heritage heritage) {
        if(heritage == null) return;
        String shortDescription = heritage.getName() + ": " + heritage.infoText;
        String heritageName = heritage.name;
        feats.heritageName = heritageName;
        // Heritage notes go to section 5, "Ancestry Features" in the default order, labelled with
        // the heritage name.
        notes.addNote(shortDescription, heritageName, 5);
    }

    public void setArmorRank(int slot, int rank) {
        // Unlike setProficiencyByName, any rank is stored here; slots outside 0 to 3 are ignored.
        armor.setProficiency(slot, rank);
    }

    public List<String> getAncestryFeatCategories() {
        return feats.getAncestryFeatCategories();
    }

    public void applySpellRepertoire(CharacterClass cls, ClassDef subclass) {
        if(cls == null) return;
        String type = cls.spellcastingType;
        List<LeveledItem.Proficiency> items = cls.spellProficiencies;
        // A non-empty spellcasting type or spell list on subclass replaces the one from cls.
        // subclass.spellcastingType must not be null.
        if(subclass != null) {
            if(!subclass.spellcastingType.isEmpty()) {
                type = subclass.spellcastingType;
            }
            if(subclass.spellProficiencies.size() > 0) {
                items = subclass.spellProficiencies;
            }
        }
        // Each spell proficiency entry creates a list named after the class, with the tradition
        // index taken from the entry's name and the display name from cls.displayName.
        for(LeveledItem.Proficiency nextItem : items) {
            if(nextItem != null) {
                if(cls.spellcastingType == null || cls.spellcastingType.isEmpty()) continue;
                int id = spellcasting.indexOfTradition(nextItem.name);
                String traditionCode = "";
                if(!cls.displayName.isEmpty()) {
                    traditionCode = cls.displayName;
                }
                // The spellcasting type picks the progression code: 1 for standard, 3 for
                // repertoire and 4 for magus; other types create no list but still hide the
                // default list's levels.
                if(type.equalsIgnoreCase("standard")) {
                    spellcasting.createNamedSpellList(cls.getName(),traditionCode, 1, id);
                }
                else if(type.equalsIgnoreCase("repertoire")) {
                    spellcasting.createNamedSpellList(cls.getName(),traditionCode, 3, id);
                }
                else if(type.equalsIgnoreCase("magus")) {
                    spellcasting.createNamedSpellList(cls.getName(),traditionCode, 4, id);
                }
                // Hides every level of the default list (progression -1), the cantrips and
                // abilities list built by resetDefaults.
                spellcasting.hideCurrentClassLevels();
            }
        }
    }

    public void setSavingDc(String name, int proficiency, int abilityCode) {
        // Class DCs are linked to id 6, held at first by the default "Class DC" resource.
        setDcAndRoll(name, proficiency, abilityCode, 6);
    }

    public void setDcAndRoll(String name, int proficiency, int abilityCode, int id) {
        // The resource name is the given name plus " DC", for example "Cleric DC".
        name += " DC";
        Resources2.Resource resource = resources.findByName(name);
        if(resource == null) {
            // A new DC resource uses typeCode 0xe4, so its computed value is 10 + ability modifier
            // + proficiency, plus the level when proficiency is above 0.
            resources.addResource(name, proficiency, abilityCode);
        }
        else {
            resource.proficiency = proficiency;
            // An abilityCode of -1 or lower keeps the existing ability code.
            if(abilityCode > -1) {
                resource.valueSettings.abilityCode = abilityCode;
            }
        }
        // An id of 0 or less links nothing.
        if(id > 0) {
            resources.linkResourceId(name, id);
        }
    }

    // slots 1 to 3 are stored under the resource ids 301 to 303
    public Resources2.Resource getSlotResource(int slot) {
        if(slot >= 1 && slot <= 3) {
            Resources2.Resource resource = resources.findById(slot + 300);
            if(resource != null) {
                return resource;
            }
        }
        return null;
    }

    public String buildRollName(String firstName, String category, boolean isDc) {
        // Builds "<Category>-<Name>_DC" or "_Roll": category "arcane" with name "sorcerer" gives
        // "Arcane-Sorcerer_DC". Both strings must be non-empty, because each takes its first
        // character.
        String sdcName = category.substring(0,1).toUpperCase() +
                category.substring(1) + "-" +
                firstName.substring(0,1).toUpperCase() + firstName.substring(1).toLowerCase() + "_";
        if(isDc) {
            sdcName += "DC";
        }
        else {
            sdcName += "Roll";
        }
        return sdcName;
    }

    // for example, a level 2 character exports as "Name_2"
    public String getFileSuffix() {
        return Integer.toString(getLevel());
    }

    // hit points added at every level on top of the rolls and the Constitution modifier
    public int getBonusPoints() {
        Resources2.Resource hpItem = resources.findByName("Hit Points");
        return hpItem != null ? hpItem.valueSettings.addPerLevel : 0;
    }

    /**
     * Records the hit point choice: the rolled hit points join the maximum, and the misc bonus
     * becomes the per-level bonus, so it counts at every level. During creation resetHitPoints
     * later sets the level 1 maximum from ancestry and class instead of the roll.
     */
    public void setHitPointChoice(int roll, int misc) {
        Resources2.Resource hpItem = resources.findByName("Hit Points");
        if(hpItem != null) {
            hpItem.maxValue += roll;
            // addPerLevel makes computeMax add misc times the level, so a misc of 1 at level 6
            // adds 6.
            hpItem.valueSettings.addPerLevel = misc;
        }
    }

    public void setPendingName(String name) {
        // Renames the pending container that mirrors items added during a purchase.
        equipment.pending.name = name;
    }

    // recomputes what follows from level and abilities: skills, spell levels, armor class, resources
    public void recalculate() {
        refreshSkills();
        applySpellProgressions();
        updateArmorClassResources();
        // This runs last so that Hit Points and other plain resources are refilled to their new
        // computed maximum and derived ones return to their minimum, after the armor class figures
        // are stored.
        updateAllResources();
    }

    public void finalizeSheet() {
        // Empty notes are dropped and every spell level's current slots are set back to its
        // maximum.
        removeEmptyNotes();
        resetAllSpellSlots();
    }

    // drops the pending feat slot and extra skill counts kept in abilityScores
    public void clearSelections() {
        abilityScores = new AbilityScores2();
    }

    /**
     * Container class for all currently known information about a character's build
     */
    public class BuildData {

        /**
         * File version number
         */
        public int version = 0;

        /**
         * Just the level number
         */
        int level = 1;

        /**
         * String name of the character's ancestry
         */
        String ancestryName = "";

        /**
         * String name of the character's heritage
         */
        String heritageName = "";

        /**
         * String name of the lineage feat selected
         */
        String lineageName = "";

        /**
         * String name of the background
         */
        String backgroundName = "";

        /**
         * String name of the current class
         */
        String className = "";

        /**
         * All selected subclasses
         */
        List<Pair<String, String>> subclasses = new ArrayList<>();

        /**
         * The extra hit points from ancestry at the time of character creator
         */
        int ancestryHitPoints = 0;

        /**
         * Extra hit points from class at the time of the character creator
         */
        int classHitPoints = 0;

        /**
         * Hit points set by hand; below 1 the hit points follow the level (see clampHitPoints)
         */
        int hitPointOverride = 0;

        /**
         * The size of the character (small, medium, etc)
         */
        String size = "";

        /**
         * Any traits that have been selected
         */
        List<String> traits = new ArrayList<>();

        /**
         * All ancestry feat categories accessible
         */
        List<String> ancestryFeatCategories = new ArrayList<>();

        /**
         * The names of any features from the current class
         */
        List<String> classFeatures = new ArrayList<>();

        /**
         * The feat list
         */
        List<FeatEntry> feats = new ArrayList<>();

        /**
         * Feats marked as recurring
         */
        List<FeatEntry> recurringFeats = new ArrayList<>();

        /**
         * Recurring menus and their selected entries
         */
        List<Pair<String, String>> recurringMenuEntries = new ArrayList<>();

        /**
         * Multiclass archetypes
         */
        List<String> multiclassNames = new ArrayList<>();

        /**
         * Class dedications
         */
        List<String> dedications = new ArrayList<>();

        /**
         * Selected entries, keyed by menu
         */
        HashMap<String, List<String>> menuSelections = new HashMap<>();

        /**
         * Container class for individual feat items
         */
        public class FeatEntry {

            /**
             * String name of the feat
             */
            public String name = "";

            /**
             * Feat category
             */
            public String category = "";

            /**
             * Feat subtype
             */
            public String subtype = "";

            /**
             * Any other info stored with the feat
             */
            public String info = "";

            /**
             * Convert this entry to JSON
             */
            public JSONObject toJson() {

                JSONObject featObject = new JSONObject();

                try {

                    featObject.put("name", name);

                    if (!category.isEmpty()) {
                        featObject.put("category", category);
                    }

                    if (!subtype.isEmpty()) {
                        featObject.put("subtype", subtype);
                    }

                    if (!info.isEmpty()) {
                        featObject.put("info", info);
                    }

                } catch (Exception ex) {  }

                return featObject;
            }

            public void fromJson(JSONObject featEntryObject) {

                if (featEntryObject != null) {

                    name = featEntryObject.optString("name");

                    category = featEntryObject.optString("category");

                    subtype = featEntryObject.optString("subtype");

                    info = featEntryObject.optString("info");
                }
            }
        }

        /**
         * Constructor
         */
        public BuildData() {
            // Resets the same defaults the field declarations give, so a new BuildData starts at
            // level 1 with empty names and lists.
            feats = new ArrayList<>();
            ancestryFeatCategories = new ArrayList<>();
            subclasses = new ArrayList<>();
            level = 1;
            ancestryName = "";
            heritageName = "";
            lineageName = "";
            backgroundName = "";
            className = "";
            ancestryHitPoints = 0;
            classHitPoints = 0;
            size = "";
            traits = new ArrayList<>();
            classFeatures = new ArrayList<>();
            recurringFeats = new ArrayList<>();
            recurringMenuEntries = new ArrayList<>();
            multiclassNames = new ArrayList<>();
            dedications = new ArrayList<>();
            menuSelections = new HashMap<>();

        }

        /**
         * Fold a single trait into the build data
         */
        public void addTrait(String traitName) {

            // Null names and names already present, ignoring case, are skipped.
            if (traitName == null || isTrait(traitName)) {
                return;
            }

            traits.add(traitName);
        }

        /**
         * Fold a single class feature into the build data
         */
        public void addClassFeature(String className) {

            // Null names and features already present, ignoring case, are skipped.
            if (className == null || isClassFeature(className)) {
                return;
            }

            classFeatures.add(className);
        }

        /**
         * Fold a single ancestry feat category into the build data
         */
        public void addAncestryFeatCategory(String categoryName) {

            // Null names and categories already present, ignoring case, are skipped.
            if (categoryName == null || isAncestryFeatCategory(categoryName)) {
                return;
            }

            this.ancestryFeatCategories.add(categoryName);
        }

        /**
         * Given a particular feat and an info string source, add to the feat list
         */
        public void addFeatFromSheet(Feat feat, String info) {

            // An ancestry feat with the lineage trait replaces any earlier lineage name. feat must
            // be non-null.
            if (feat.getCategory().equalsIgnoreCase("ancestry") &&
                    feat.hasTrait("lineage")) {
                this.lineageName = feat.getName();
            }

            this.addFeat(feat.name, feat.getCategory(), feat.getSubtype(), info, feat.recurring);
        }

        /**
         * Given a feat name, category, and subtype, add to the feat list
         */
        public void addFeat(String name, String category, String subtype, String info, boolean recurring) {

            FeatEntry featData = new FeatEntry();

            featData.name = name;

            featData.category = category;

            featData.subtype = subtype;

            featData.info = info;

            // When recurring, the same FeatEntry object goes into both lists, so removing it from
            // recurringFeats leaves it in the main feat list.
            feats.add(featData);

            if (recurring) {
                recurringFeats.add(featData);
            }
        }

        /**
         * For the given subclass category, fold a single selected entry in to the build data
         */
        public void addSubclass(String className, String subclassName) {
            if (subclasses != null) {
                for (int i = 0; i < subclasses.size(); i++) {
                    Pair<String, String> current = subclasses.get(i);
                    // Only a pair matching both class and subclass counts as a duplicate; a second
                    // subclass for the same class is added, and getSubclass then returns the first
                    // one recorded.
                    if (current.first.equalsIgnoreCase(className)) {
                        if (current.second.equalsIgnoreCase(subclassName)) {
                            return; // already have this
                        }
                    }
                }

                subclasses.add(new Pair<>(className, subclassName));
            }
        }

        /**
         * Get the subclass chosen for the given class
         */
        public String getSubclass(String className) {
            if (subclasses != null && !subclasses.isEmpty()) {
                for (int i = 0; i < subclasses.size(); i++) {
                    Pair<String, String> current = subclasses.get(i);
                    // The first pair whose class matches, ignoring case, wins.
                    if (current.first.equalsIgnoreCase(className)) {
                        return current.second;
                    }
                }
            }

            return "";
        }

        /**
         * Basic check for whether a certain feat is known
         */
        public boolean hasFeat(Feat feat, String info) {
            for (FeatEntry entry : feats) {
                if (feat.name.equalsIgnoreCase(entry.name) &&
                        feat.getCategory().equalsIgnoreCase(entry.category) &&
                        feat.getSubtype().equalsIgnoreCase(entry.subtype)) {
                    // With non-empty info the entry's info must match ignoring case; with empty
                    // info any matching entry counts. info must be non-null.
                    if (!info.isEmpty() && info.equalsIgnoreCase(entry.info)) {
                        return true;
                    }

                    if (info.isEmpty()) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Is this lineage the same as the current lineage?
         */
        public boolean hasLineage(String lineage) {

            // No lineage gives false; an empty query then means "any lineage" and gives true.
            if (lineageName.isEmpty()) {
                return false;
            }

            if (lineage.isEmpty()) {
                return true;
            }

            return lineageName.equalsIgnoreCase(lineage);
        }

        /**
         * Does this menu have an entry with the target name
         */
        public boolean hasMenuSelection(String menuTitle, String entryName) {

            if (menuTitle == null || entryName == null || menuTitle.isEmpty() || entryName.isEmpty()) {
                return false;
            }

            // Menu titles are looked up lower-cased, matching the keys written by
            // putMenuSelection.
            List<String> menuEntries = menuSelections.get(menuTitle.toLowerCase());

            if (menuEntries == null) {
                return false;
            }

            for (int i = 0; i < menuEntries.size(); i++) {
                if (menuEntries.get(i).equalsIgnoreCase(entryName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Any subclass named in the subclass list
         */
        public boolean hasSubclassName(String subclassName) {

            if (subclasses != null && !subclasses.isEmpty()) {
                for (int i = 0; i < subclasses.size(); i++) {
                    Pair<String, String> current = subclasses.get(i);
                    if (current.second.equalsIgnoreCase(subclassName)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Any matching subclass-name pair in the list?
         */
        public boolean hasSubclass(String className, String subclassName) {

            if (subclasses != null && !subclasses.isEmpty()) {
                for (int i = 0; i < subclasses.size(); i++) {
                    Pair<String, String> current = subclasses.get(i);
                    if (current.first.equalsIgnoreCase(className)) {
                        if (current.second.equalsIgnoreCase(subclassName)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Is this object currently in the trait list?
         */
        public boolean isTrait(String traitName) {
            for (String currentTrait : traits) {
                if (currentTrait.equalsIgnoreCase(traitName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Is this name one of the ancestry feat categories?
         */
        public boolean isAncestryFeatCategory(String categoryName) {
            for (String current : ancestryFeatCategories) {
                if (current.equalsIgnoreCase(categoryName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Is this name one of the class features?
         */
        public boolean isClassFeature(String className) {
            for (String current : classFeatures) {
                if (current.equalsIgnoreCase(className)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Get the feats with the target name, category and subtype
         */
        public List<FeatEntry> findFeats(String featName, String category, String subtype) {

            List<FeatEntry> feats = new ArrayList<>();

            // The local list shadows the field of the same name; this.feats is the stored feat
            // list. Name, category and subtype must all match ignoring case.
            for (FeatEntry entry : this.feats) {
                if (entry.name.equalsIgnoreCase(featName)) {
                    if (entry.category.equalsIgnoreCase(category) && entry.subtype.equalsIgnoreCase(subtype)) {
                        feats.add(entry);
                    }
                }
            }

            return feats;
        }

        /**
         * Get the names of the feats of the target category and subtype
         */
        public List<String> findFeatNames(String category, String subtype, boolean includeEveryone) {

            List<String> featNames = new ArrayList<>();

            for (FeatEntry entry : this.feats) {
                // includeEveryone true ignores subtype, otherwise subtype must match ignoring
                // case.
                if (entry.category.equalsIgnoreCase(category) && (includeEveryone || entry.subtype.equalsIgnoreCase(subtype)))  {
                    featNames.add(entry.name);
                }
            }

            return featNames;
        }

        /**
         * How many archetype feats of the given archetype does this character have?
         */
        public int countArchetypeFeats(String archetypeName) {

            int count = 0;

            for (FeatEntry entry : feats) {
                // Counts archetype feats whose subtype is the archetype name, ignoring case.
                if (entry.category.equalsIgnoreCase("archetype") && entry.subtype.equalsIgnoreCase(archetypeName)) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Does every multiclass archetype have at least two feats?
         */
        public boolean meetsMulticlassRequirements() {

            // Each multiclass archetype needs at least two archetype feats; one short archetype
            // fails the whole check.
            if (multiclassNames != null && !multiclassNames.isEmpty()) {
                for (String multiclassName : multiclassNames) {
                    if (countArchetypeFeats(multiclassName) < 2) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Remove a feat from the recurring feats
         */
        public void removeRecurringFeat(FeatEntry previousFeat) {
            // List.remove uses FeatEntry's default identity equality, so only the given object is
            // removed.
            recurringFeats.remove(previousFeat);
        }

        /**
         * Remove an entry from the recurring menu entries
         */
        public void removeRecurringMenuEntry(Pair<String, String> previousRecurringMenuEntry) {
            recurringMenuEntries.remove(previousRecurringMenuEntry);
        }

        /**
         * Create the JSON object to contain this
         */
        public JSONObject toJson() {

            JSONObject buildObject = new JSONObject();

            try {
                // The version is written as the string "1"; optInt in fromJson parses it back to
                // 1.
                buildObject.put("version", Integer.toString(1));

                buildObject.put("level", level);

                buildObject.put("ancestryname", ancestryName);

                buildObject.put("heritagename", heritageName);

                // Optional fields such as lineage, subclasses, hit point override and the later
                // lists are written only when they hold something, and fromJson supplies defaults
                // when they are missing.
                if (!lineageName.isEmpty()) {
                    buildObject.put("lineagename", lineageName);
                }

                buildObject.put("backgroundname", backgroundName);

                buildObject.put("classname", className);

                if (subclasses.size() > 0) {
                    JSONArray subclassesArray = new JSONArray();
                    for (int i = 0; i < subclasses.size(); i++) {
                        JSONObject subclassObject = new JSONObject();
                        Pair<String, String> current = subclasses.get(i);
                        subclassObject.put("class", current.first);
                        subclassObject.put("subclass", current.second);
                        subclassesArray.put(subclassObject);
                    }
                    buildObject.put("subclasses", subclassesArray);
                }

                buildObject.put("ancestryhitpoints", ancestryHitPoints);

                buildObject.put("classhitpoints", classHitPoints);

                // A hitPointOverride of 0 is left out, and fromJson reads a missing key as 0,
                // which lets clampHitPoints cap hit points.
                if (hitPointOverride > 0) {
                    buildObject.put("hitpointoverride", hitPointOverride);
                }

                buildObject.put("size", size);

                buildObject.put("traits", new JSONArray(traits));

                buildObject.put("ancestryfeatcategories", new JSONArray(ancestryFeatCategories));

                buildObject.put("classfeatures", new JSONArray(classFeatures));

                JSONArray featArray = new JSONArray();
                for (FeatEntry feat : feats) {
                    JSONObject object = feat.toJson();
                    featArray.put(object);
                }

                if (featArray.length() > 0) {
                    buildObject.put("featlist", featArray);
                }

                // Add recurring feats
                JSONArray recurringFeatArray = new JSONArray();
                for (FeatEntry recurringFeat : recurringFeats) {
                    JSONObject object = recurringFeat.toJson();
                    recurringFeatArray.put(object);
                }

                if (recurringFeatArray.length() > 0) {
                    buildObject.put("recurringfeats", recurringFeatArray);
                }

                // Add recurring menu items
                JSONArray recurringMenuArray = new JSONArray();
                for (Pair<String, String> recurringMenuItem : recurringMenuEntries) {
                    JSONObject object = new JSONObject();
                    object.put("menu", recurringMenuItem.first);
                    object.put("entry", recurringMenuItem.second);
                    recurringMenuArray.put(object);
                }

                if (recurringMenuArray.length() > 0) {
                    buildObject.put("recurringmenuentries", recurringMenuArray);
                }

                if (multiclassNames.size() > 0) {
                    buildObject.put("multiclassnames", new JSONArray(multiclassNames));
                }

                if (dedications.size() > 0) {
                    buildObject.put("dedications", new JSONArray(dedications));
                }

                if (menuSelections.size() > 0) {
                    // The map of lists becomes an object of arrays keyed by menu name; fromJson
                    // reads those arrays back.
                    buildObject.put("menuselections", new JSONObject(menuSelections));
                }

            } catch (Exception ex) {  }

            return buildObject;
        }

        /**
         * Should contain the level, class, feat list, etc
         */
        public void fromJson(JSONObject buildObject) {

            if (buildObject != null) {

                version = buildObject.optInt("version", 0);

                // A missing level reads as 1 and a missing version as 0.
                level = buildObject.optInt("level", 1);

                ancestryName = buildObject.optString("ancestryname");

                heritageName = buildObject.optString("heritagename");

                lineageName = buildObject.optString("lineagename");

                backgroundName = buildObject.optString("backgroundname");

                className = buildObject.optString("classname");

                // Each list is replaced rather than merged, so loading removes earlier entries.
                subclasses = new ArrayList<>();
                JSONArray subclassesArray = buildObject.optJSONArray("subclasses");
                if (subclassesArray != null) {
                    for (int i = 0; i < subclassesArray.length(); i++) {
                       JSONObject subclassObject = subclassesArray.optJSONObject(i);

                       if (subclassObject.has("class") && subclassObject.has("subclass")) {
                           String className = subclassObject.optString("class");
                           String subclassName = subclassObject.optString("subclass");
                           subclasses.add(new Pair<>(className, subclassName));
                       }
                    }
                }

                ancestryHitPoints = buildObject.optInt("ancestryhitpoints");

                classHitPoints = buildObject.optInt("classhitpoints");

                hitPointOverride = buildObject.optInt("hitpointoverride");

                // A missing size reads as "medium", although the constructor's default is "".
                size = buildObject.optString("size", "medium");

                traits = new ArrayList<>();
                JSONArray traitArray = buildObject.optJSONArray("traits");
                if (traitArray != null) {
                    for (int i = 0; i < traitArray.length(); i++) {
                        String trait = traitArray.optString(i);
                        // Empty strings in saved arrays are skipped here and in the other list
                        // loaders.
                        if (trait != null && !trait.isEmpty()) {
                            traits.add(trait);
                        }
                    }
                }

                ancestryFeatCategories = new ArrayList<>();
                JSONArray categoryArray = buildObject.optJSONArray("ancestryfeatcategories");
                if (categoryArray != null) {
                    for (int i = 0; i < categoryArray.length(); i++) {
                        String category = categoryArray.optString(i);
                        if (category != null && !category.isEmpty()) {
                            ancestryFeatCategories.add(category);
                        }
                    }
                }

                classFeatures = new ArrayList<>();
                JSONArray classArray = buildObject.optJSONArray("classfeatures");
                if (classArray != null) {
                    for (int i = 0; i < classArray.length(); i++) {
                        String classFeature = classArray.optString(i);
                        if (classFeature != null && !classFeature.isEmpty()) {
                            classFeatures.add(classFeature);
                        }
                    }
                }

                // Feat entries are rebuilt as new objects, so after loading the main list and the
                // recurring list hold separate copies, even of the same feat.
                feats = new ArrayList<>();
                JSONArray featArray = buildObject.optJSONArray("featlist");
                if (featArray != null) {
                    for (int i = 0; i < featArray.length(); i++) {
                        JSONObject featEntryObject = featArray.optJSONObject(i);
                        if (featEntryObject != null) {
                            FeatEntry featData = new FeatEntry();
                            featData.fromJson(featEntryObject);
                            feats.add(featData);
                        }
                    }
                }

                recurringFeats = new ArrayList<>();
                JSONArray recurringFeatArray = buildObject.optJSONArray("recurringfeats");
                if (recurringFeatArray != null) {
                    for (int i = 0; i < recurringFeatArray.length(); i++) {
                        JSONObject featEntryObject = recurringFeatArray.optJSONObject(i);
                        if (featEntryObject != null) {
                            FeatEntry featData = new FeatEntry();
                            featData.fromJson(featEntryObject);
                            recurringFeats.add(featData);
                        }
                    }
                }

                recurringMenuEntries = new ArrayList<>();
                JSONArray recurringMenuArray = buildObject.optJSONArray("recurringmenuentries");
                if (recurringMenuArray != null) {
                    for (int i = 0; i < recurringMenuArray.length(); i++) {
                        JSONObject menuEntryObject = recurringMenuArray.optJSONObject(i);
                        if (menuEntryObject != null && menuEntryObject.has("menu") && menuEntryObject.has("entry")) {
                            String menuName = menuEntryObject.optString("menu");
                            String entryName = menuEntryObject.optString("entry");
                            recurringMenuEntries.add(new Pair<>(menuName, entryName));
                        }
                    }
                }

                multiclassNames = new ArrayList<>();
                JSONArray multiclassArray = buildObject.optJSONArray("multiclassnames");
                if (multiclassArray != null) {
                    for (int i = 0; i < multiclassArray.length(); i++) {
                        String multiclassName = multiclassArray.optString(i);
                        if (multiclassName != null && !multiclassName.isEmpty()) {
                            multiclassNames.add(multiclassName);
                        }
                    }
                }

                dedications = new ArrayList<>();
                JSONArray dedicationsArray = buildObject.optJSONArray("dedications");
                if (dedicationsArray != null) {
                    for (int i = 0; i < dedicationsArray.length(); i++) {
                        String dedication = dedicationsArray.optString(i);
                        if (dedication != null && !dedication.isEmpty()) {
                            dedications.add(dedication);
                        }
                    }
                }

                menuSelections = new HashMap<>();
                JSONObject menuObject = buildObject.optJSONObject("menuselections");
                if (menuObject != null) {
                    Iterator<String> menuKeys = menuObject.keys();
                    while (menuKeys.hasNext()) {
                        String menuName = menuKeys.next();
                        JSONArray selectionsArray = menuObject.optJSONArray(menuName);
                        if (selectionsArray != null) {
                            List<String> menuSelections = new ArrayList<>();
                            for (int j = 0; j < selectionsArray.length(); j++) {
                                String menuSelection = selectionsArray.optString(j);
                                if (menuSelection != null && !menuSelection.isEmpty()) {
                                    menuSelections.add(menuSelection);
                                }
                            }

                            // Menus whose stored list is empty are dropped; keys are kept exactly
                            // as saved.
                            if (!menuSelections.isEmpty()) {
                                this.menuSelections.put(menuName, menuSelections);
                            }
                        }
                    }
                }

            }
        }

        /**
         * Get the list of ancestry feat categories
         */
        public List<String> getAncestryFeatCategories() {   return ancestryFeatCategories;  }

        /**
         * Get the list of dedications
         */
        public List<String> getDedications() {  return dedications; }

        /**
         * Is a feat of this name known, whatever its category and subtype?
         */
        public boolean hasFeat(String featName) {
            // Matches by name only, ignoring case, whatever category or subtype the entry has.
            for (FeatEntry entry : feats) {
                if (entry.name.equalsIgnoreCase(featName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Get the names of the recurring feats, in the order they were added
         */
        public List<String> getRecurringActionNames() {
            List<String> names = new ArrayList<>();
            // Names come out in the order the recurring feats were added.
            for (FeatEntry entry : recurringFeats) {
                names.add(entry.name);
            }

            return names;
        }
    }

	/**
	 * Six base scores with a bonus AbilityValue each, and three save ranks with their own
	 * AbilityValue that points at the backing ability. Other parts read scores and modifiers
	 * through getScore and getModifier.
	 */
	public class AbilityScores
	{
		int[] scores;
		int[] saveProficiencies;
		AbilityValue[] abilityValues;
		AbilityValue[] saveValues;

		public AbilityScores() {
			// Constitution, Dexterity and Wisdom back Fortitude, Reflex and Will
			int[] saveAbilities = {2, 1, 4};
			scores = new int[6];
			saveProficiencies = new int[3];
			abilityValues = new AbilityValue[6];
			saveValues = new AbilityValue[3];
			for (int i = 0; i < 6; i++) {
				// Every score starts at 10, so every modifier starts at 0.
				scores[i] = 10;
				abilityValues[i] = new AbilityValue();
			}
			for (int j = 0; j < 3; j++) {
				saveProficiencies[j] = 0;
				saveValues[j] = new AbilityValue(saveAbilities[j],0);
			}
		}

		public void increaseScore(int index) {
			if (index < 0 || index > 5)
				return;

			scores[index] = scores[index] + (scores[index] < 18 ? 2 : 1);
		}

		public String getAbilityAbbreviation(int index) {
			if (index < 0 || index > 5)
				return "";
			// The abbreviation is the first three letters of the full name, such as "Str".
			return ABILITY_NAMES[index].substring(0,3);
		}

		/**
		 * @param ab The name of the ability, case insensitive
		 * @return The index of the named ability, or -1 if the ability name was not found
		 */
		public int indexOfAbility(String ab)
		{
			for (int i = 0; i < 6; i++) {
				if (ABILITY_NAMES[i].equalsIgnoreCase(ab)) return i;
			}
			return -1;
		}

		public int getModifier(int index)
		{
			// Integer division gives (score / 2) - 5: 14 gives 2 and 7 gives -2. Indexes outside 0
			// to 5 reach here as -99 from getScore.
			return (((getScore(index))/2)-5);
		}

		public int getModifierByName(String abilityName) 
		{
			int ind = indexOfAbility(abilityName);
			if (ind >= 0) return getModifier(ind);
			// -999 marks an unknown name; AbilityMatrix treats -999 as an invalid entry and skips
			// it.
			return -999;
		}

		public int getScore(int index)
		{
			if (index < 0 || index > 5) return -99;
			// The total adds the base score and the ability's own AbilityValue, which starts with
			// no ability code and so holds only bonuses and matrices.
			return scores[index] + abilityValues[index].getTotalValue();
		}

		public int getScoreByName(String abilityName)
		{
			int ind = indexOfAbility(abilityName);
			if (ind >= 0) return getScore(ind);
			return -999;
		}

		public JSONObject toJson() {
			JSONObject retval = new JSONObject();
			JSONObject abilities = new JSONObject();
			JSONObject saves = new JSONObject();
			try {
				for (int i = 0; i < 6; i++) {
					JSONObject theAbility = new JSONObject();
					theAbility.put("score", scores[i]);
					theAbility.put("settings", abilityValues[i].toJson());
					// Abilities are saved under their lower-case full names, each with its base
					// score and settings.
					abilities.put(ABILITY_NAMES[i].toLowerCase(), theAbility);
				}
				retval.put("abilityscores", abilities);
			
				for (int i = 0; i < 3; i++) {
					JSONObject theSave = new JSONObject();
					theSave.put("proficiency", saveProficiencies[i]);
					theSave.put("settings", saveValues[i].toJson());
					saves.put(SAVE_NAMES[i].toLowerCase(), theSave);
				}
				retval.put("saves", saves);
			} catch(Exception e) {
				// no-op
			}
			return retval;
		}

		public int getSaveBonus(int index) {
			if (index < 0 || index > 2) return -99;
			// The total is the save's own settings, plus level when the save has some proficiency,
			// plus the armor's resilient value, plus the save proficiency.
			int retval = saveValues[index].getTotalValue() + (saveProficiencies[index] > 0 ? Character.this.getLevel() : 0) + Character.this.armor.getArmor().resilient + saveProficiencies[index];
			List<String> keywords = new ArrayList<>();
			keywords.add("save");
			keywords.add(SAVE_NAMES[index].toLowerCase());
			// With Constitution modifier 2, a trained (2) Fortitude at level 3 and resilient 1,
			// the bonus is 2 + 3 + 1 + 2 = 8.
			return retval;
		}

		public int getSaveProficiency(int index) {
			if (index < 0 || index > 2) return 0;
			else return saveProficiencies[index];
		}

		public void setScore(int index, int val) {
			if (index < 0 || index > 5) return;
			scores[index] = val;
		}

		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
			JSONObject abilities = jObject.optJSONObject("abilityscores");
			if (abilities != null) {
				for (int i = 0; i < 6; i++) {
					JSONObject theAbility = abilities.optJSONObject(ABILITY_NAMES[i].toLowerCase());
					if (theAbility != null) {
						// A missing "score" reads as 0, not the default 10; abilities not present
						// in the JSON keep their current values.
						scores[i] = theAbility.optInt("score");
						abilityValues[i] = new AbilityValue();
						
						JSONObject settings = theAbility.optJSONObject("settings");
						if (settings != null)
							abilityValues[i].fromJson(settings);
					}
				}

			}
			JSONObject saves = jObject.optJSONObject("saves");
			if (saves != null) {
				for (int i = 0; i < 3; i++) {
					JSONObject theSave = saves.optJSONObject(SAVE_NAMES[i].toLowerCase());
					if (theSave != null) {
						// Saves missing from the JSON keep their rank and settings.
						saveProficiencies[i] = theSave.optInt("proficiency");
						saveValues[i] = new AbilityValue();
						JSONObject theValue = theSave.optJSONObject("settings");
						if (theValue != null)
							saveValues[i].fromJson(theValue);
					}
				}
			}
		}

		/**
		 * Set level of proficiency of a save
		 * @param sIndex Index of save
		 * @param proficiency Proficiency level to set
		 */
		public void setSaveProficiency(int sIndex, int proficiency) {
			setSaveProficiencyAtLeast(sIndex, proficiency, false);
		}

		/**
		 * Set proficiency to level of save
		 * @param saveIndex Index of save
		 * @param proficiency Proficiency level to set
		 * @param onlyIfHigher If true, don't downgrade save, only upgrade if new proficiency level is greater
		 */
		public void setSaveProficiencyAtLeast(int saveIndex, int proficiency, boolean onlyIfHigher) {
			if (saveIndex < 0 || saveIndex > 2) return;
			// A rank equal to the current one counts as not higher and is ignored when
			// onlyIfHigher is set.
			if (onlyIfHigher && proficiency <= saveProficiencies[saveIndex]) return;
			saveProficiencies[saveIndex] = proficiency;
		}

		/** The full ability name, such as "Dexterity"; "" outside 0 to 5 */
		public String getName(int index) {
			if (index < 0 || index > 5)
				return "";
			return ABILITY_NAMES[index];
		}

		/** The save an ability backs: Constitution (2) Fortitude, Dexterity (1) Reflex, Wisdom (4) Will; "" for the others */
		public String getSaveName(int abilityIndex) {
			int[] saveAbilities = {2, 1, 4};
			for (int i = 0; i < 3; i++) {
				if (saveAbilities[i] == abilityIndex) return SAVE_NAMES[i];
			}
			return "";
		}
	}

	/**
	 * A named list of ability expressions combined into one number: type -1 takes the lowest, 1
	 * the highest and 0 adds them, with bonusType grouping matrices in AbilityValue.
	 */
	public class AbilityMatrix {
		/** Which type of ability matrix. -1 indicates choose the lesser of all, 0 for addition, 1 for highest of all */	
		int matrixType;
		List<String> abilities;
		/** Tag for distinguishing interacting bonuses */
		String bonusType;

		public AbilityMatrix() {
			// Built in code, a matrix defaults to taking the highest, while fromJson defaults to
			// addition when the type is missing.
			matrixType = 1;
			abilities = new ArrayList<>();
			bonusType = "";
		}

		public AbilityMatrix(String ab, String bonus) {
			matrixType = 1;
			abilities = new ArrayList<>();
			if (ab != null) abilities.add(ab);
			this.bonusType = bonus;
		}

		public int resolveAbility(String theAb) {		
			// Expressions resolve as: "level" is the level, "level_X" is X's modifier times level,
			// "X_score" is X's score, and "X_modifier" or a plain name is X's modifier; -999 marks
			// anything unresolvable.
			if (theAb == null || theAb.length() <= 0) return -999;
			if (theAb.equalsIgnoreCase("level"))
				return getLevel();

			// At level 3 with Constitution modifier 2, "Level_Constitution" resolves to 6.
			if (theAb.length() > 6 && theAb.substring(0,6).equalsIgnoreCase("level_"))
			{
				int abVal = Character.this.abilities.getModifierByName(theAb.substring(6));
				// getModifierByName returns -999 for an unknown name, so any result above -10
				// counts as a valid modifier.
				if (abVal > -10) return abVal*getLevel();
				return -999;
			}		

			if (theAb.length() > 6 && theAb.substring(theAb.length()-6).equalsIgnoreCase("_score"))
				return Character.this.abilities.getScoreByName(theAb.substring(0,theAb.length()-6));
			if (theAb.length() > 9 && theAb.substring(theAb.length()-9).equalsIgnoreCase("_modifier"))
				theAb = theAb.substring(0,theAb.length()-9);

			return Character.this.abilities.getModifierByName(theAb);
		}

		public JSONObject toJson() {
			JSONObject retval = new JSONObject();
			JSONArray abs = new JSONArray();
			try {
				retval.put("matrixtype", matrixType);
				for (String aStr : abilities)
					abs.put(aStr);
				retval.put("abilities", abs);
				retval.put("bonustype", bonusType);
			} catch(Exception e) {
				// no-op
			}
			return retval;
		}

		public String getBestAbility() {
			if (matrixType == 0 /*empty*/) return "";
			
			// The starting value is -999 for highest and 999 for lowest, so the first valid entry
			// always replaces it.
			int rollingEval = matrixType*(-999);		
			int val = 0;
			String testAbility = "";
			String bestAbility = "";			
			for (int i = 0; i < abilities.size(); i++)
			{
				testAbility = abilities.get(i);
				val = resolveAbility(testAbility);
				if (val == -999) {
					Log.i("MATRIX_ERROR","invalid ability: " + testAbility);
					continue;
				}
				// A strict comparison keeps the first of several equal values.
				if (matrixType == -1 /*minimum*/ && val < rollingEval) {
					rollingEval = val;
					bestAbility = testAbility;
				}
				else if (matrixType == 1 /*maximum*/ && val > rollingEval){
					rollingEval = val;
					bestAbility = testAbility;
				}
			}
			return bestAbility;
		}

		/**
		 * Computes the total bonus provided by this matrix based on the selected typing (minimum, maximum, or add)
		 * @return The value of the matrix, zero if invalid values supplied
		 */
		public int computeTotal()
		{
			// For addition the start is 0; for highest and lowest it is -999 or 999 as in
			// getBestAbility.
			int rollingVal = matrixType*(-999);
			int subval = 0;
			String subAbility = "";
			for (int i = 0; i < abilities.size(); i++)
			{
				subAbility = abilities.get(i);				
				subval = resolveAbility(subAbility);
				if (subval == -999)  // invalid ability code
				{
					Log.i("MATRIX_ERROR","invalid ability: " + subAbility);
					continue;
				}				
				
				if (matrixType == -1 /* minimum */)
				{
					if (subval < rollingVal) rollingVal = subval;
				}
				else if (matrixType == 1 /*maximum*/)
				{
					if (subval > rollingVal) rollingVal = subval;
				}
				else
					rollingVal += subval;
			}
			// A total still at or beyond ±999, as when no entry resolved, returns 0 instead of the
			// start value.
			if (rollingVal <= -999 || rollingVal >= 999) return 0;
			return rollingVal;
		}

		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
			// matrixtype defaults to 0 here, and type 0 adds its entries.
			matrixType = jObject.optInt("matrixtype", 0);
			abilities = new ArrayList<>();
			JSONArray abilityArray = jObject.optJSONArray("abilities");
			if (abilityArray != null) {					
				for (int i = 0; i < abilityArray.length(); i++) {
					String abil = abilityArray.optString(i);
					if (abil != null && !abil.isEmpty()) abilities.add(abil);											
				}
			}
			bonusType = jObject.optString("bonustype");
		}
	}

	/**
	 * A value built from an optional ability modifier, four bonus kinds, a per-level factor and
	 * optional ability matrices; skills, saves, resources, armor and weapon attacks each hold one.
	 */
	public class AbilityValue {
		/** Index of associated core ability (0-5), or -1 for none */
		int abilityCode;
		/** General bonuses that are already determined */
		ValueBonuses bonuses;
		
		/** Half the associated ability */
		boolean halfAbility;
		/** factor times level to add */
		int addPerLevel;

		List<AbilityMatrix> advancedValues;

		public AbilityValue() {
			abilityCode = -1;
			bonuses = new ValueBonuses();
			halfAbility = false;
			addPerLevel = 0;
			advancedValues = new ArrayList<>();
		}

		public AbilityValue(int ability, int miscBonus) {
			abilityCode = ability;
			bonuses = new ValueBonuses();
			bonuses.miscBonus = miscBonus;		
			halfAbility = false;
			addPerLevel = 0;
			advancedValues = new ArrayList<>();
		}

		public void addBaseAbility(String newAbility) {
			if (newAbility == null) return;

			// The first ability becomes a new highest-of matrix tagged "base"; later ones join it,
			// so the base part takes the best of its entries.
			AbilityMatrix am = findMatrix("base");
			if (am == null) {
				am = new AbilityMatrix(newAbility, "base");
				advancedValues.add(am);
			} else {
				am.abilities.add(newAbility);
			}
		}

		public int getEffectiveAbility() {
			// Without matrices the stored ability code is used. With an "abilityreplacement"
			// matrix, its best entry replaces the code only when it is a plain ability name, since
			// indexOfAbility matches full names only.
			if (advancedValues == null || advancedValues.size() <= 0) return abilityCode;
			AbilityMatrix am = findMatrix("abilityreplacement");
			if (am != null) {
				String bestAbility = am.getBestAbility();
				int newAbility = abilities.indexOfAbility(bestAbility);
				if (newAbility >= 0 && newAbility < 6) return newAbility;
			}
			return abilityCode;
		}

		public int getAbilityModifier() {
			return abilities.getModifier(getEffectiveAbility());
		}

		/**
		 * Find matrix of given type within advanced values
		 * @param bonusType bonus type to look for
		 * @return Matrix that matches given bonus type, otherwise null
		 */
		public AbilityMatrix findMatrix(String bonusType) {
			if (advancedValues == null) return null;
			for (AbilityMatrix am : advancedValues) {
				if (am.bonusType.equalsIgnoreCase(bonusType)) return am;
			}
			return null;
		}

		/**
		 * Compute total bonus contributed by matrices
		 * @return integer bonus total
		 */
		public int getAdvancedTotal() {
			// Matrices with the same bonusType do not stack: the highest of them counts, and
			// different types add. Two "item" matrices of 2 and 3 with a "base" of 4 give 3 + 4 =
			// 7.
			Map<String, Integer> byType = new HashMap<>();
			for (AbilityMatrix am : advancedValues) {
				int val = am.computeTotal();
				if (byType.containsKey(am.bonusType))
					val = Math.max(val, byType.get(am.bonusType));
				byType.put(am.bonusType, val);
			}

			int retval = 0;
			for (String theType : byType.keySet())
				retval += byType.get(theType);
			return retval;
		}

		public JSONObject toJson() {
			JSONObject retval = new JSONObject();
			try {				
				// only write ability if enabled
				if (abilityCode > -1 && abilityCode < 6)
					retval.put("abilitycode", abilityCode);

				// write bonuses, if any are nonzero
				JSONObject bon = bonuses.toJson();
				if (bon.length() > 0)
					retval.put("bonus", bon);

				// write other settings if anything interesting to write
				if (halfAbility)
					retval.put("halfability", "true");
				if (addPerLevel != 0)
					retval.put("addperlevel", addPerLevel);
				if (advancedValues != null && advancedValues.size() > 0) {
					JSONArray advanced = new JSONArray();
					for (AbilityMatrix am : advancedValues)
						advanced.put(am.toJson());
					retval.put("advancedvalues", advanced);
				}
			} catch(Exception e) {
				// no-op
			}
			return retval;
		}

		public int getBonusTotal() {
			return (bonuses.miscBonus + bonuses.statusBonus + bonuses.circumstanceBonus + bonuses.itemBonus);		
		}
		
		public int getTotalValue() {			
			int retval = getBonusTotal();
			if (abilityCode >= 0 && abilityCode < 6) {
				int abil = getAbilityMod(abilityCode);
				// Half ability halves only a positive modifier, so 5 gives 2 and -1 stays -1.
				if (halfAbility && abil > 0) abil /= 2;
				retval += abil;
			}
			// The per-level factor multiplies the character level: addPerLevel 1 at level 7 adds
			// 7.
			retval += (getLevel() * addPerLevel);
			if (advancedValues.size() > 0) retval += getAdvancedTotal();
			return retval;
		}

		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
			abilityCode = jObject.optInt("abilitycode", -1);
			bonuses = new ValueBonuses();
			JSONObject bonusSettings = jObject.optJSONObject("bonus");
			if (bonusSettings != null)
				bonuses.fromJson(bonusSettings);
			halfAbility = jObject.optBoolean("halfability");
			addPerLevel = jObject.optInt("addperlevel");
			advancedValues = new ArrayList<>();
			JSONArray arrayAdvanced = jObject.optJSONArray("advancedvalues");
			if (arrayAdvanced != null) {
				for (int i = 0; i < arrayAdvanced.length(); i++) {
					JSONObject matrix = arrayAdvanced.optJSONObject(i);
					if (matrix != null) {
						AbilityMatrix mat = new AbilityMatrix();
						mat.fromJson(matrix);
						advancedValues.add(mat);
					}
				}
			}
		}

		/**
		 * Four bonus kinds that are simply added in getBonusTotal; toJson writes only the non-zero
		 * ones and fromJson reads missing ones as 0.
		 */
		public class ValueBonuses {
			public int miscBonus = 0;
			public int statusBonus = 0;
			public int circumstanceBonus = 0;
			public int itemBonus = 0;

			public JSONObject toJson() {
				JSONObject retval = new JSONObject();
				try {
					if (miscBonus != 0)
						retval.put("misc", miscBonus);
					if (statusBonus != 0)
						retval.put("status", statusBonus);
					if (circumstanceBonus != 0)
						retval.put("circumstance", circumstanceBonus);
					if (itemBonus != 0)
						retval.put("item", itemBonus);
				} catch(Exception e) {
					// no-op
				}
				return retval;
			}

			public void fromJson(JSONObject jObject) {
				if (jObject == null) return;
				miscBonus = jObject.optInt("misc");
				statusBonus = jObject.optInt("status");
				circumstanceBonus = jObject.optInt("circumstance");
				itemBonus = jObject.optInt("item");
			}
		}
	}

    /**
     * Worn armor statistics, a Dexterity-based value, four armor proficiency ranks and a shield
     * rank; getArmorClass and getTouchArmorClass combine them with the level.
     */
    public class ArmorData {
        public class Armor {
            String armorName;
            int armorType;
            int armorBonus;
            int touchBonus;
            int maxDex;
            int armorCheck;
            int potency;
            int resilient;

            public Armor() {
                armorName = "";
                armorType = 0;
                armorBonus = 0;
                touchBonus = 0;
                // A maxDex of 10 lets nearly any Dexterity modifier through when no armor is
                // loaded.
                maxDex = 10;
                armorCheck = 0;
                potency = 0;
                resilient = 0;
            }

            public JSONObject toJson() {
                JSONObject returnVal = new JSONObject();
                try {
                    returnVal.put("armorname", armorName);
                    returnVal.put("armortype", armorType);
                    returnVal.put("armorbonus", armorBonus);
                    returnVal.put("touchbonus", touchBonus);
                    returnVal.put("maxdex", maxDex);
                    returnVal.put("armorcheck", armorCheck);
                    returnVal.put("potency", potency);
                    returnVal.put("resilient", resilient);
                } catch(Exception e) {

                }

                return returnVal;
            }

            public void fromJson(JSONObject data) {
                if(data != null) {
                    armorName = data.optString("armorname");
                    armorType = data.optInt("armortype");
                    armorBonus = data.optInt("armorbonus");
                    touchBonus = data.optInt("touchbonus");
                    maxDex = data.optInt("maxdex");
                    armorCheck = data.optInt("armorcheck");
                    potency = data.optInt("potency");
                    resilient = data.optInt("resilient");
                }
            }
        }

        Armor armor;
        int shield;
        int[] proficiencies;
        AbilityValue armorSettings;

        public ArmorData() {
            armor = new Armor();
            // armorSettings uses ability code 1, Dexterity; its misc bonus also serves as the
            // shield bonus in getShieldBonus.
            armorSettings = new AbilityValue(1, 0);

            proficiencies = new int[4];

            proficiencies[0] = 0;
            for (int i = 1; i < 4; i++) proficiencies[i] = 0;
            shield = 0;
        }

        public JSONObject toJson() {
            JSONObject returnVal = new JSONObject();
            JSONObject profVal = new JSONObject();
            try {
            returnVal.put("armor", armor.toJson());
            returnVal.put("armorsettings", armorSettings.toJson());
            profVal.put("unarmored", proficiencies[0]);
            profVal.put("light", proficiencies[1]);
            profVal.put("medium", proficiencies[2]);
            profVal.put("heavy", proficiencies[3]);
            profVal.put("shield", shield);
            returnVal.put("armorproficiency", profVal);
            } catch(Exception e) {

            }

            return returnVal;
        }

        public void fromJson(JSONObject data) {
            if(data != null) {
                armor = new Armor();
                // armor.fromJson ignores a missing "armor" object, leaving a fresh default armor.
                armor.fromJson(data.optJSONObject("armor"));

                armorSettings = new AbilityValue();
                // toJson writes "armorsettings" with its abilitycode, so a saved Dexterity link
                // comes back here; when the key is missing, the new AbilityValue has no ability.
                armorSettings.fromJson(data.optJSONObject("armorsettings"));

                JSONObject profVal = data.optJSONObject("armorproficiency");
                if (profVal != null) {
                    proficiencies[0] = profVal.optInt("unarmored", 0);
                    proficiencies[1] = profVal.optInt("light", 0);
                    proficiencies[2] = profVal.optInt("medium", 0);
                    proficiencies[3] = profVal.optInt("heavy", 0);
                    shield = profVal.optInt("shield");
                }
            }
        }

        public int getArmorCheckPenalty() {
            if (armor != null) {
                return armor.armorCheck;
            }
            return 0;
        }

        public Armor getArmor() {
            return armor;
        }

        public Armor getShield() {
            Armor shield = null;
            return shield;
        }

        public int getShieldBonus() {
            // The shield bonus is the misc bonus of armorSettings.
            int shieldBonus = armorSettings.bonuses.miscBonus;
            Armor shield = getShield();

            return shieldBonus;
        }

        public int getProficiency(int armorType) {
            int returnVal = 0;
            if (armorType >= 0 && armorType <= 3) returnVal = proficiencies[armorType];
            return returnVal;
        }

        public int getArmorClass() {
            // The ability comes from armorSettings' effective ability, so an "abilityreplacement"
            // matrix can substitute another ability for Dexterity.
            int myDexMod = armorSettings.getAbilityModifier();
            int myLevel = Character.this.getLevel();

            Armor armor = getArmor();

            int maxDexBonus = 10;
            int armorProf;

            if (armor != null) {
                int maxDex = armor.maxDex;
                // The Dexterity modifier is capped by the armor's maxDex before it is added.
                if (myDexMod > maxDex) myDexMod = maxDex;
                maxDexBonus = 10 + armor.armorBonus + armor.potency;
                armorProf = getProficiency(armor.armorType);
            } else {
                armorProf = 0;
            }

            // The level is only added when the character has some proficiency with the armor.
            int armorProfBonus = armorProf <= 0 ? 0 : myLevel;

            // With Dexterity 3 capped at 1, armor bonus 4, potency 1, trained (2) at level 5 and
            // no shield bonus, the result is 10 + 4 + 1 + 1 + 2 + 5 = 23.
            return maxDexBonus + myDexMod + armorProfBonus + armorProf + getShieldBonus();
        }

        public int getTouchArmorClass() {
            int myDexMod = armorSettings.getAbilityModifier();
            int myLevel = Character.this.getLevel();

            Armor armor = getArmor();

            int maxDexBonus = 10;

            if (armor != null) {
                int maxDex = armor.maxDex;
                if (myDexMod > maxDex) myDexMod = maxDex;
                // Touch uses the armor's touch bonus in place of its armor bonus and the same
                // Dexterity cap.
                maxDexBonus = 10 + armor.touchBonus + armor.potency;
            }

            // The level is added without any proficiency rank: with the figures above and touch
            // bonus 0, touch is 10 + 0 + 1 + 1 + 5 = 17.
            return maxDexBonus + myDexMod + myLevel + getShieldBonus();
        }

        public void setAllProficiencies(int prof) {
            for (int i = 0; i < 4; i++) {
                proficiencies[i] = prof;
            }
        }

        public void setProficiencyByName(String profName, int profValue) {
            // Only ranks 2 to 8 are recorded, and each slot accepts its short or long name,
            // ignoring case.
            if (profName != null && !profName.isEmpty() && profValue >= 2 && profValue <= 8) {
                if (profName.equalsIgnoreCase("light") || profName.equalsIgnoreCase("light armor")) {
                    setProficiency(1, profValue);
                }
                if (profName.equalsIgnoreCase("medium") || profName.equalsIgnoreCase("medium armor")) {
                    setProficiency(2, profValue);
                }
                if (profName.equalsIgnoreCase("heavy") || profName.equalsIgnoreCase("heavy armor")) {
                    setProficiency(3, profValue);
                }
                if (profName.equalsIgnoreCase("unarmored") || profName.equalsIgnoreCase("unarmored defense")) {
                    setProficiency(0, profValue);
                }
            }
        }

        public void loadArmor(com.calletor.second_character_sheet.model.Armor armorBase) {
            if (armorBase != null) {
                armor.armorName = armorBase.getName();
                // The model's category becomes the armor type, and so the index of the proficiency
                // used in getArmorClass.
                armor.armorType = armorBase.category;
                armor.armorBonus = armorBase.armorClass;
                armor.maxDex = armorBase.dexCap;
                armor.armorCheck = armorBase.checkPenalty;
                // Potency is reset to 0 for the new armor, while touchBonus and resilient keep
                // their previous values.
                armor.potency = 0;
            }
        }

        public void setProficiency(int whichOne, int value) {
            if (whichOne >= 0 && whichOne < 4) proficiencies[whichOne] = value;
        }
    }

	/**
	 * The skill list with initiative settings, background lore and untrained options; bonuses
	 * combine each skill's rank with the level and its AbilityValue.
	 */
	public class Skills
	{
		List<Skill> skillList = createDefaultSkills();
		/**
		 * Initiative defaults to Perception with no subtype; getInitiativeSkill looks it up by
		 * these two strings.
		 */
		String initiativeSkill = "Perception";
		String initiativeSubtype = "";
		String backgroundLore = "";
		int untrainedBonus = 0;
		int initiativeMiscBonus = 0;
		int addLevelToUntrained = 0;
		/** Lowercase skill names grouped under a lowercase key */
		Map<String, List<String>> linkedSkills = new HashMap<>();

		public void setAutoScale(String name, String subtype, int autoScale) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				skill.autoScale = autoScale;
				applyAutoScale();
			}
		}

		public void setUntrainedBonus(int bonus) {
			untrainedBonus = bonus;
		}

		/** Raises each skill toward its auto-scale target, limited by what the current level allows */
		public void applyAutoScale() {
			int level = getLevel();
			int cap;
			// The cap follows the level: 2 below level 3, 4 from 3, 6 from 7 and 8 from 15.
			if (level >= 15) {
				cap = 8;
			} else if (level >= 7) {
				cap = 6;
			} else if (level >= 3) {
				cap = 4;
			} else {
				cap = 2;
			}
			for (Skill skill : skillList) {
				int proficiency = skill.proficiency;
				int autoScale = skill.autoScale;
				// Skills already at or above the target or the cap are left alone, so auto-scaling
				// never lowers a rank. At level 5 the cap is 4: a rank 2 skill with target 8 goes
				// to 4, and a rank 0 skill with target 2 goes to 2.
				if (proficiency < autoScale && proficiency < cap) {
					if (autoScale >= cap) {
						skill.proficiency = cap;
						continue;
					}
					skill.proficiency = autoScale;
				}
			}
		}

		public void addSkill(Skill skill) {
			// A skill is refused when findSkill already finds that name and subtype; an empty
			// subtype matches any subtype, so a plain "Lore" is refused when any Lore exists.
			if (skill != null && skill.name.length() > 0 && findSkill(skill.name, skill.subtype) == null) {
				skillList.add(skill);
			}
		}

		public void addNewSkill(String name, String subtype, int abilityCode, int proficiency, boolean hidden) {
			addSkill(new Skill(name, subtype, abilityCode, proficiency, hidden));
		}

		public void linkSkill(String skillName, String key) {
			if (key != null && !key.isEmpty() && skillName != null && !skillName.isEmpty()) {
				List<String> list = getLinkedSkills(key);
				// getLinkedSkills returns a new empty list for an unknown key, and that list is
				// stored here, so the first link creates the group and later links append to it.
				if (list.isEmpty()) {
					linkedSkills.put(key.toLowerCase(), list);
				}
				if (!list.contains(skillName.toLowerCase())) {
					list.add(skillName.toLowerCase());
				}
			}
		}

		public void applyBackgroundLore() {
			String lore = backgroundLore;
			if (lore != null && !lore.isEmpty()) {
				Skill skill = findSkill("Lore", backgroundLore);
				if (skill != null) {
					// A target of 8 lets the background Lore rise as far as the level cap allows.
					skill.autoScale = 8;
					applyAutoScale();
				}
			}
		}

		public int getAddLevelToUntrained() {
			return addLevelToUntrained;
		}

		public JSONObject toJson() {
			JSONObject retval = new JSONObject();
			JSONObject initiative = new JSONObject();
			JSONArray skillArray = new JSONArray();
			try {
				initiative.put("skillname", initiativeSkill);
				initiative.put("skillsubtype", initiativeSubtype);
				initiative.put("miscbonus", initiativeMiscBonus);
				retval.put("initiative", initiative);
				retval.put("backgroundlore", backgroundLore);
				retval.put("untrainedskillbonus", untrainedBonus);
				retval.put("addleveltountrained", addLevelToUntrained);
				for (Skill skill : skillList) {
					skillArray.put(skill.toJson());
				}
				retval.put("skills", skillArray);
			} catch(Exception e) {
				// no-op
			}
			return retval;
		}

		public List<Skill> createDefaultSkills() {
			List<Skill> list = new ArrayList<>();
			// The numbers are ability codes in ABILITY_NAMES order, so Acrobatics uses Dexterity
			// (1), Arcana Intelligence (3) and Athletics Strength (0); every skill starts
			// untrained.
			list.add(new Skill("Acrobatics", 1, 0, false));
			list.add(new Skill("Arcana", 3, 0, false));
			list.add(new Skill("Athletics", 0, 0, false));
			list.add(new Skill("Crafting", 3, 0, false));
			list.add(new Skill("Deception", 5, 0, false));
			list.add(new Skill("Diplomacy", 5, 0, false));
			list.add(new Skill("Intimidation", 5, 0, false));
			list.add(new Skill("Lore", 3, 0, false));
			list.add(new Skill("Medicine", 4, 0, false));
			list.add(new Skill("Nature", 4, 0, false));
			list.add(new Skill("Occultism", 3, 0, false));
			// Perception is marked hidden, so getTrainedSkillNames leaves it out.
			list.add(new Skill("Perception", 4, 0, true));
			list.add(new Skill("Performance", 5, 0, false));
			list.add(new Skill("Religion", 4, 0, false));
			list.add(new Skill("Society", 3, 0, false));
			list.add(new Skill("Stealth", 1, 0, false));
			list.add(new Skill("Survival", 4, 0, false));
			list.add(new Skill("Thievery", 1, 0, false));
			return list;
		}

		public int getGlobalSkillBonus() {
			return 0;
		}

		public Skill getInitiativeSkill() {
			return findSkill(initiativeSkill, initiativeSubtype);
		}

		public boolean isLocked(String name, String subtype) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				return skill.locked;
			}
			return false;
		}

		public List<String> getLoreSubtypes() {
			List<String> list = new ArrayList<>();
			List<Skill> current = skillList;
			if (current != null) {
				for (Skill skill : current) {
					if (skill.name.equalsIgnoreCase("Lore")) {
						list.add(skill.subtype);
					}
				}
			}
			Collections.sort(list);
			return list;
		}

		public List<String> getSkillDisplayNames() {
			List<String> list = new ArrayList<>();
			List<Skill> current = skillList;
			if (current != null) {
				for (Skill skill : current) {
					list.add(skill.getDisplayName());
				}
			}
			Collections.sort(list);
			return list;
		}

		public List<String> getTrainedSkillNames() {
			List<String> list = new ArrayList<>();
			List<Skill> current = skillList;
			if (current != null) {
				for (Skill skill : current) {
					// Trained means rank 2 or more; hidden skills are left out and the list keeps
					// the skill list's order.
					if (skill.proficiency >= 2 && !skill.hidden) {
						list.add(skill.getDisplayName());
					}
				}
			}
			return list;
		}

		/** An empty or null subtype matches any subtype */
		public Skill findSkill(String name, String subtype) {
			if (name != null && name.length() > 0) {
				// Names and subtypes are compared lower-cased; the first match in list order is
				// returned.
				for (Skill skill : skillList) {
					if (skill.name.toLowerCase().equals(name.toLowerCase())
							&& (subtype == null || subtype.equals("") || skill.subtype.toLowerCase().equals(subtype.toLowerCase()))) {
						return skill;
					}
				}
			}
			return null;
		}

		public List<String> getLinkedSkills(String key) {
			if (key != null && !key.isEmpty()) {
				Map<String, List<String>> links = linkedSkills;
				if (links != null) {
					List<String> list = links.get(key.toLowerCase());
					if (list != null) {
						return list;
					}
				}
			}
			// A fresh empty list is returned for an unknown key and is not stored.
			return new ArrayList<>();
		}

		public int getProficiency(String name, String subtype) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				return skill.proficiency;
			}
			return 0;
		}

		public int getSkillBonus(String name, String subtype) {
			Skill skill = findSkill(name, subtype);
			if (skill == null) {
				// -99 marks an unknown skill.
				return -99;
			}
			return skill.getTotalBonus() + getGlobalSkillBonus();
		}

		public void increaseProficiency(String name, String subtype, int maxProficiency) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				int proficiency = skill.proficiency;
				// Each call adds 2 when the rank is below the cap and the cap is 8 or less: rank 2
				// with cap 8 becomes 4.
				if (proficiency < maxProficiency && maxProficiency <= 8) {
					proficiency += 2;
					skill.proficiency = proficiency;
				}
			} else if (name.equalsIgnoreCase("lore")) {
				Character.this.addLoreSkills(Collections.singletonList(subtype));
			}
		}

		public void lockLore(String subtype) {
			Skill skill = findSkill("Lore", subtype);
			if (skill != null) {
				skill.locked = true;
			}
		}

		public void removeSkill(String name, String subtype) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				// Only the first match is removed, and an empty subtype removes the first skill
				// with that name.
				skillList.remove(skill);
			}
		}

		/** Only raises the setting, within 0 to 2 */
		public void setAddLevelToUntrained(int value) {
			if (value >= 0 && value <= 2 && addLevelToUntrained < value) {
				addLevelToUntrained = value;
			}
		}

		public void setBackgroundLore(String lore) {
			backgroundLore = lore;
		}

		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
			// The default list is not restored: only saved skills are loaded, so a save without
			// "skills" leaves an empty list.
			skillList = new ArrayList<>();
			JSONArray skillArray = jObject.optJSONArray("skills");
			if (skillArray != null) {
				for (int i = 0; i < skillArray.length(); i++) {
					JSONObject skillObject = skillArray.optJSONObject(i);
					if (skillObject != null) {
						Skill skill = new Skill();
						skill.fromJson(skillObject);
						skillList.add(skill);
					}
				}
			}
			// Initiative is replaced only when the saved object has it; the three settings below
			// are read as "" or 0 when missing.
			JSONObject initiative = jObject.optJSONObject("initiative");
			if (initiative != null) {
				initiativeSkill = initiative.optString("skillname");
				initiativeSubtype = initiative.optString("skillsubtype");
				initiativeMiscBonus = initiative.optInt("miscbonus");
			}
			backgroundLore = jObject.optString("backgroundlore");
			untrainedBonus = jObject.optInt("untrainedskillbonus");
			addLevelToUntrained = jObject.optInt("addleveltountrained");
		}

		public void setInitiativeMiscBonus(int bonus) {
			initiativeMiscBonus = bonus;
		}

		public void setInitiativeSkill(Skill skill) {
			if (skill != null) {
				String name = skill.name;
				if (name != null && name.length() > 0) {
					// A skill without a name is ignored; a null subtype is stored as "".
					initiativeSkill = skill.name;
					String subtype = skill.subtype;
					initiativeSubtype = subtype == null ? "" : subtype;
				}
			}
		}

		/**
		 * @param onlyIfHigher If true, only upgrade the skill, never lower it
		 */
		public void setProficiency(String name, String subtype, int proficiency, boolean onlyIfHigher) {
			Skill skill = findSkill(name, subtype);
			// With onlyIfHigher, equal or lower ranks are ignored; otherwise the rank is replaced.
			if (skill != null && (!onlyIfHigher || skill.proficiency < proficiency)) {
				skill.proficiency = proficiency;
			}
		}

		/** The subtypes held under one skill name, such as every Lore, in list order */
		public List<String> getSubtypeSkills(String name) {
			List<String> list = new ArrayList<>();
			for (Skill skill : skillList) {
				if (skill.name.equalsIgnoreCase(name)) {
					list.add(skill.subtype);
				}
			}
			return list;
		}

		public class Skill {
			String name;
			String subtype;
			int proficiency;
			boolean signature;
			boolean hidden;
			int autoScale;
			boolean locked;
			AbilityValue valueSettings;

			public Skill() {
				name = "";
				subtype = "";
				proficiency = 0;
				signature = false;
				hidden = false;
				autoScale = 0;
				locked = false;
				valueSettings = new AbilityValue();
			}

			public Skill(String nm, int ab, int prof, boolean hide)
			{
				name = nm;
				subtype = "";
				proficiency = prof;
				hidden = hide;
				valueSettings = new AbilityValue(ab, 0);
			}

			public Skill(String nm, String st, int ab, int prof, boolean hide)
			{
				name = nm;
				subtype = st;
				proficiency = prof;
				hidden = hide;
				valueSettings = new AbilityValue(ab, 0);
			}

			public int getAbilityCode()
			{
				return valueSettings.abilityCode;
			}

			public JSONObject toJson() {
				JSONObject retval = new JSONObject();

				try {
					retval.put("skillname", name);
					retval.put("skillsubtype", subtype);
					retval.put("proficiency", proficiency);
					retval.put("signatureskill", signature);
					retval.put("hide", hidden);
					retval.put("autoscale", autoScale);
					retval.put("lock", locked);
					retval.put("valuesettings", valueSettings.toJson());
				} catch(Exception e) {
					// no-op
				}

				return retval;
			}

			public int getTotalBonus() {
				int classPart = proficiency;

				// A trained skill adds the full level; an untrained one adds level times
				// addLevelToUntrained divided by two, so level 5 gives 2 for a setting of 1 and 5
				// for a setting of 2.
				int levelPart =
						(classPart > 0) ?
								getLevel() :
								(getLevel() * getAddLevelToUntrained()) / 2;
				return valueSettings.getTotalValue() + classPart + levelPart;
			}

			public String getDisplayName() {
				// A subtype produces "name: subtype", the form Character.findSkill parses back.
				if (name != null && subtype != null && subtype.length() != 0)
					return name + ": " + subtype;
				return name == null ? "" : name;
			}

			public void fromJson(JSONObject jObject) {
				if (jObject == null) return;
				name = jObject.optString("skillname");
				subtype = jObject.optString("skillsubtype");

				proficiency = jObject.optInt("proficiency",0);
				signature = jObject.optBoolean("signatureskill",false);
				hidden = jObject.optBoolean("hide", false);
				autoScale = jObject.optInt("autoscale", 0);
				locked = jObject.optBoolean("lock", false);

				valueSettings = new AbilityValue();
				JSONObject values = jObject.optJSONObject("valuesettings");
				if (values != null)
					valueSettings.fromJson(values);
			}
		}
	}

    /**
     * Named numeric resources such as hit points, speed, DCs and counters; each has a typeCode
     * whose bits decide how computeMax, updateCurrent, adjustCurrent and formatValue treat it, and
     * optional ids used to find it from elsewhere.
     */
    public class Resources2 {
        public class Resource {
            String name;
            String displayName;
            int currentValue;
            int maxValue;
            int minValue;
            int secondaryValue;
            int typeCode;
            List<Integer> resourceIds;
            boolean hidden;
            boolean defaultResource;
            AbilityValue valueSettings;
            int proficiency;
            boolean halfProficiency;
            int externalProficiency;
            String externalName;

            public Resource() {
                name = "";
                displayName = "";
                currentValue = 0;
                maxValue = 0;
                minValue = 0;
                secondaryValue = 0;
                typeCode = 0;
                resourceIds = new ArrayList<>();
                hidden = false;
                defaultResource = false;
                valueSettings = new AbilityValue();
                proficiency = 0;
                halfProficiency = false;
                externalProficiency = 0;
                externalName = "";
            }

            /**
             * Arguments are name, maximum, current, minimum, secondary value, type code and the
             * default flag.
             */
            public Resource(String p_name, int p_maxValue, int p_currentValue, int p_minValue, int p_secondValue, int p_type,
                            boolean p_defaultResource) {
                name = p_name;
                displayName = "";
                currentValue = p_currentValue;
                maxValue = p_maxValue;
                minValue = p_minValue;
                secondaryValue = p_secondValue;
                typeCode = p_type;
                resourceIds = new ArrayList<>();
                hidden = false;
                defaultResource = p_defaultResource;
                valueSettings = new AbilityValue();
                proficiency = 0;
                halfProficiency = false;
                externalProficiency = 0;
                externalName = "";
            }

            public Resource(String p_name, int p_maxValue, int p_currentValue, int p_minValue, int p_secondValue, int p_type) {
                this(p_name, p_maxValue, p_currentValue, p_minValue, p_secondValue, p_type, false);
            }

            public void addResourceId(int p_id) {
                if (resourceIds == null) {
                    resourceIds = new ArrayList<Integer>();
                }
                if (!hasResourceId(p_id)) {
                    resourceIds.add(p_id);
                }
            }

            public boolean isDerived() {
                // Bit 0x02 marks a derived resource: updateCurrent resets it to the minimum and
                // adjustCurrent counts it upward.
                return (typeCode & 0x02) > 0;
            }


            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("resourcename", this.name);
                    // Zero values, empty names and false flags are left out, and fromJson reads
                    // them back as the same defaults.
                    if (!displayName.isEmpty()) {
                        object.put("displayname", displayName);
                    }
                    if (currentValue != 0) {
                        object.put("currentvalue", this.currentValue);
                    }
                    if (maxValue != 0) {
                        object.put("maxvalue", this.maxValue);
                    }
                    if (minValue != 0) {
                        object.put("minvalue", this.minValue);
                    }
                    if (secondaryValue != 0) {
                        object.put("secondaryvalue", this.secondaryValue);
                    }
                    if (typeCode != 0) {
                        object.put("typecode", this.typeCode);
                    }
                    if (resourceIds != null) {
                        object.put("resourceids", new JSONArray(resourceIds));
                    }
                    if (hidden) {
                        object.put("hidden", "true");
                    }
                    if (defaultResource) {
                        object.put("defaultresource", "true");
                    }
                    object.put("valuesettings", valueSettings.toJson());
                    if (proficiency != 0) {
                        object.put("proficiency", proficiency);
                    }
                    if (halfProficiency) {
                        object.put("halfproficiency", "true");
                    }
                    if (externalProficiency != 0) {
                        object.put("externalproficiency", externalProficiency);
                    }
                    if (!externalName.isEmpty()) {
                        object.put("externalname", externalName);
                    }

                } catch (Exception ex) {
                }
                return object;
            }

            public int getExternalBonus() {
                // externalProficiency 1 to 4 reads the spellcasting rank of traditions 0 to 3, and
                // 5 reads the rank of the skill named externalName; other values give 0.
                if ((externalProficiency > 0) && (externalProficiency < 5)) {
                    int proficiency_type = externalProficiency - 1;
                    return spellcasting.getProficiency(proficiency_type);
                } else if (externalProficiency == 5) {
                    return skills.getProficiency(externalName, "");
                }
                return 0;
            }

            public int computeMax() {
                // Types below 0x20 return the stored maximum with nothing added.
                if (typeCode < 0x20) { //level is ignored
                    return maxValue;
                }

                int result = maxValue;
                // Bit 0x20 adds the valueSettings total: ability modifier, bonuses, per-level
                // factor and matrices.
                if ((valueSettings != null) && ((typeCode & 0x20) > 0)) {
                    result += valueSettings.getTotalValue();
                }
                if ((valueSettings != null) && (typeCode & 0x40) > 0) {
                    int bonusForProficiency = this.proficiency;
                    // A positive externalProficiency replaces the stored rank with the live one
                    // from spellcasting or skills.
                    if (this.externalProficiency > 0) {
                        bonusForProficiency = getExternalBonus();
                    }
                    if (this.halfProficiency) {
                        bonusForProficiency /= 2;
                    }
                    result += bonusForProficiency;
                    // The level is added only when the rank is above 0; with half proficiency a
                    // rank of 4 becomes 2 before that test.
                    if (bonusForProficiency > 0) {
                        result += getLevel();
                    }
                }

                // Bit 0x80 adds a flat 10.
                if ((valueSettings != null) && ((typeCode & 0x80) > 0)) {
                    result += 10;
                }

                return result;
            }

            public String getDisplayName() {
                if ((displayName == null) || (displayName.length() <= 0)) {
                    return name;
                }
                return displayName;
            }

            public String formatValue() {
                int myValue = currentValue;

                // Resources with bit 0x04 display their computed maximum instead of their current
                // value.
                if ((typeCode & 0x04) > 0) { //max type
                    myValue = computeMax();
                }
                String result = Integer.toString(myValue);

                // Dice resources append "d" and the secondary value, so 2 and 8 give "2d8".
                if ((typeCode & 0x01) > 0) {  //dice type
                    result += 'd' + Integer.toString(secondaryValue);
                }

                // Signed resources get "+" only when positive; 0 shows as "0" and negative numbers
                // keep their minus sign.
                if ((typeCode & 0x08) > 0) {  //signed type
                    if (myValue > 0) {
                        result = "+" + result;
                    }
                }

               return result;
            }

            public boolean usesLevel() {
                return (typeCode & 0x20) > 0;
            }

            public boolean hasDice() {
                return (typeCode & 0x01) > 0;
            }

            public boolean hasResourceId(int p_id) {
                if (resourceIds != null) {
                    for (Integer id : this.resourceIds) {
                        // Each stored Integer is unboxed for the comparison with the given id.
                        if (id == p_id) {
                            return true;
                        }
                    }
                }
                return false;
            }

            public boolean isManual() {
                return (typeCode & 0x04) > 0;
            };

            public void removeResourceId(int p_id) {
                if (resourceIds != null) {
                    Iterator<Integer> iter = resourceIds.iterator();
                    while (iter.hasNext()) {
                        Integer id = iter.next();
                        if (id == p_id) {
                            iter.remove();
                        }
                    }
                }
            }

            public void updateCurrent() {
                if ((typeCode & 0x04) == 0) { //not a manual resource
                    // Derived resources return to the minimum; all other non-manual ones take the
                    // computed maximum.
                    if ((typeCode & 0x02) > 0) {
                        currentValue = minValue;
                    } else {
                        currentValue = computeMax();
                    }
                }
            }

            public void fromJson(JSONObject object) {
                if ( object != null ) {
                    this.name = object.optString("resourcename");
                    this.displayName = object.optString("displayname");
                    this.currentValue = object.optInt("currentvalue", 0);
                    this.maxValue = object.optInt("maxvalue", 0);
                    this.minValue = object.optInt("minvalue", 0);
                    this.secondaryValue = object.optInt("secondaryvalue", 0);
                    this.typeCode = object.optInt("typecode", 0);
                    resourceIds = new ArrayList<>();
                    JSONArray array = object.optJSONArray("resourceids");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that are not numbers receive the default passed to optInt
                            // and are skipped.
                            int resourceId = array.optInt(i, -3825);
                            if (resourceId != -3825) {
                                resourceIds.add(resourceId);
                            }
                        }
                    }
                    this.hidden = object.optBoolean("hidden", false);
                    this.defaultResource = object.optBoolean("defaultresource", false);
                    valueSettings = new AbilityValue();
                    valueSettings.fromJson(object.optJSONObject("valuesettings"));
                    this.proficiency = object.optInt("proficiency");
                    this.halfProficiency = object.optBoolean(("halfproficiency"));
                    this.externalProficiency = object.optInt("externalproficiency");
                    this.externalName = object.optString("externalname");
                }
            }

            public void adjustCurrent() {
                if ((typeCode & 0x04) == 0) { //not a manual resource
                    // Derived resources count up by one, capped at the computed maximum (Dying 0
                    // to 1, at most 4 by default); others count down by one, never below the
                    // minimum.
                    if ((typeCode & 0x02) > 0) {
                        int max = computeMax();
                        ++currentValue;
                        if (currentValue > max) {
                            currentValue = max;
                        }
                    } else {
                        --currentValue;
                        if (currentValue < minValue) {
                            currentValue = minValue;
                        }
                    }
                }
            }
        }

        /**
         * List order matters: findByName and findById return the first match.
         */
        List<Resource> resources = new ArrayList<>();

        public Resources2() {
            loadDefaults();
        }

        private List<String> resourceNames() {
            List<String> results = new ArrayList<>();

            // Names of eight or more characters beginning with "Resource", ignoring case, are
            // collected, including the plain default "Resource".
            for (Resource entry : resources ) {
                if ((entry.name.length() >= 8) &&
                    (entry.name.substring(0, 8).equalsIgnoreCase("resource"))) {
                    results.add(entry.name);
                }
            }
            return results;
        }

        // picks the lowest free numbered "Resource" name
        private String nextResourceName() {
            // With "Resource", "Resource1" and "Resource3", the suffixes are 1 and 3; scanning
            // them in order moves the candidate from 1 to 2, 3 does not match 2, so the name is
            // "Resource2". With no numbered names the result is "Resource1".
            List<String> resourceNames = resourceNames();
            List<Integer> suffixes = new ArrayList<>();
            for (String entry : resourceNames) {
                int suffixNumber = parseIntOrZero(entry.substring(8));
                    if (suffixNumber != 0) {
                        suffixes.add(suffixNumber);
                    }
            }
            String suffix = "";
            if (suffixes.size() <= 0) {
                suffix = "1";
            } else {
                Collections.sort(suffixes);
                int lowSuffix = 1;
                for (Integer entry : suffixes) {
                    if (lowSuffix == entry) {
                        ++lowSuffix;
                    }
                }
                suffix = Integer.toString(lowSuffix);
            }
            return "Resource" + suffix;
        }

        public Resource addResource( String p_name, int p_proficiency, int p_abilityCode ) {
            // The DC type combines 0x80 (+10), 0x40 (rank plus level), 0x20 (ability and bonuses)
            // and 0x04 (manual). With proficiency 2, level 3 and ability modifier 4 the computed
            // value is 4 + 2 + 3 + 10 = 19.
            final int RESOURCE_DC_BITS = 0xe4;
            Resource newResource = new Resource( p_name, 0, 0, 0, 0, RESOURCE_DC_BITS);
            newResource.proficiency = p_proficiency;
            newResource.valueSettings.abilityCode = p_abilityCode;
            add(newResource);
            return newResource;
        }

        public Resource addNewResource() {
            // typeCode 0 makes a plain counter whose computed maximum is just maxValue.
            Resource newResource = new Resource(nextResourceName(), 0, 0, 0, 0, 0);
            this.resources.add(newResource);
            return newResource;
        }

        public Resource addResourceWithType( String p_name, int p_proficiency, int p_abilityCode, boolean p_byLevel ) {
            // byLevel chooses the DC bits 0xe4, with +10, or the roll bits 0x6c, which drop the 10
            // and add the signed display.
            int typeBits = p_byLevel ? 0xe4 : 0x6c;
            Resource newResource = new Resource( p_name, 0, 0, 0, 0, typeBits);
            // The stored value is one more than the given number, so a tradition index of 0 to 3
            // becomes 1 to 4 and getExternalBonus reads that tradition's rank.
            newResource.externalProficiency = p_proficiency + 1;
            newResource.valueSettings.abilityCode = p_abilityCode;
            this.resources.add(newResource);
            return newResource;
        }

        public void add(Resource p_resource) {
            if ( (this.resources != null) && (p_resource != null) ) {
                resources.add(p_resource);
            }
        }

        public void loadDefaults() {
            if (this.resources != null) {
                this.resources.clear();
                // Dying starts with maximum 4 and the derived type 0x22, so updateCurrent sets it
                // to its minimum of 0.
                this.resources.add(new Resource("Dying", 4, 0, 0, 0, 0x22, true));

                Resource newCollection = new Resource( "Resonance", 0, 0, 0, 0, 0x20, false);
                // Resonance adds the Charisma modifier plus the level, since addPerLevel is 1:
                // level 3 with Charisma modifier 2 gives 5.
                newCollection.valueSettings.abilityCode = 5; //charisma;
                newCollection.valueSettings.addPerLevel = 1;
                this.resources.add(newCollection);

                Resource speedResource = new Resource( "Speed", 30, 30, 0, 0, 0x24, true);
                // Speed is manual (0x24) with base 30 and holds id 3; its shown value adds the
                // valueSettings bonus to the base.
                speedResource.addResourceId(3);
                resources.add(speedResource);
                resources.add(new Resource( "Climb", 0, 0, 0, 0, 0x24,true));
                resources.add(new Resource( "Swim", 0, 0, 0, 0, 0x24,true));
                resources.add(new Resource( "Fly", 0, 0, 0, 0, 0x24,true));

                Resource hitPoints = new Resource( "Hit Points", 0, 0, 0, 0, 0x30, true);
                // Hit Points add the best of their base matrix, Constitution modifier times level,
                // to the stored maximum.
                hitPoints.valueSettings.addBaseAbility("Level_Constitution");
                this.resources.add(hitPoints);

                this.resources.add(new Resource( "Temporary Hit Points", 0, 0, 0, 0, 0, true));

                Resource armorClass =  new Resource( "Armor Class", 0, 0, 0, 0,
                        0x04, true);
                // Armor Class is manual and holds id 5; updateArmorClassResources writes its
                // maximum.
                armorClass.addResourceId(5);
                this.resources.add(armorClass);

                this.resources.add(new Resource( "Touch", 0, 0, 0, 0, 0x04, true));

                Resource actions = new Resource( "Actions", 3, 3, 0, 0, 0, true);
                // Actions start at 3 and hold id 201, the first special resource.
                actions.addResourceId(201);
                this.resources.add(actions);

                Resource generalResource = new Resource("Resource", 0, 0, 0, 0, 0, false);
                generalResource.addResourceId(203);
                this.resources.add(generalResource);

                Resource focusPoints = new Resource("Focus Points", 0, 0, 0, 0, 0, true);
                focusPoints.displayName = "Focus Pts";
                // Focus Points hold ids 4, 202 and 301, so getSpellSlot(4), getSpecialResource(2)
                // and getSlotResource(1) all reach them.
                focusPoints.addResourceId(4);
                focusPoints.addResourceId(202);
                focusPoints.addResourceId(301);
                this.resources.add(focusPoints);

                Resource spellPoints = new Resource( "Spell Points", 0, 0, 0, 0, 0x20, false);
                spellPoints.displayName= "Spell Pts";
                this.resources.add(spellPoints);

                // The default spell roll and DC hold ids 302 and 303 until addSkillRolls moves
                // those ids to tradition-specific resources.
                Resource spellcasting = new Resource("Spell Roll", 0, 0, 0, 0, 0x6c, false);
                spellcasting.valueSettings.addPerLevel = 1;
                spellcasting.addResourceId(302);
                this.resources.add(spellcasting);

                Resource spellDC = new Resource("Spell DC", 0, 0, 0, 0, 0xe4, false);
                spellDC.valueSettings.addPerLevel = 1;
                spellDC.addResourceId(303);
                this.resources.add(spellDC);


                 // Class DC holds id 6 until setSavingDc links it to a class's own DC.
                 Resource classDC = new Resource("Class DC", 0, 0, 0, 0, 0xe4, true);
                    classDC.addResourceId(6);
                this.resources.add(classDC);



                // This fills current values from the definitions above, reading the level and
                // ability modifiers while the Character is still being built.
                for (Resource entry : resources) {
                    entry.updateCurrent();
                }
            }
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                for ( Resource entry : this.resources) {
                    array.put(entry.toJson());
                }
                object.put("resourcelist", array);
            } catch (Exception ex) {

            }
            return object;
        }

        public List<String> getResourceNames() {
            List<String> result = new ArrayList<>();
            if (this.resources != null) {
                for (Resource entry : this.resources) {
                    result.add(entry.name);
                }
            }
            Collections.sort(result);
            return result;
        }

        public Resource findById(int p_resourceId) {
            if (resources != null) {
                for (Resource collection : this.resources) {
                    if (collection.hasResourceId(p_resourceId)) {
                        return collection;
                    }
                }
            }
            return null;
        }

        public Resource findByName(String p_name) {
            // Null or empty names return null; otherwise the first resource whose name matches
            // ignoring case.
            if ((this.resources != null) && (p_name != null) && (p_name.length() > 0)) {
                for (Resource entry : this.resources) {
                    if (entry.name.equalsIgnoreCase(p_name)) {
                        return entry;
                    }
                }
            }
            return null;
        }

        public boolean isNameTaken(String p_name, Resource p_ignoreThis) {
            for (Resource entry : resources ) {
                if (entry.name.equalsIgnoreCase(p_name)) {
                    if (entry != p_ignoreThis) {
                        return true;
                    }
                }
            }

            return false;
        }

        public void fromJson(JSONObject object)
        {
            if (object != null) {
                // The whole list is replaced, so defaults missing from the save do not come back.
                resources = new ArrayList<>();
                JSONArray array = object.optJSONArray("resourcelist");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject entry = array.optJSONObject(i);
                        if (entry != null) {
                            Resource newEntry = new Resource();
                            newEntry.fromJson(entry);
                            resources.add(newEntry);
                        }
                    }
                }
            }
        }

        public void setResourceValue( String p_resourceName, int p_value, boolean p_add ) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                if (p_add) {
                    // Changes the per-level factor in valueSettings, not the current or maximum
                    // value.
                    resourceRef.valueSettings.addPerLevel += p_value;
                } else {
                    resourceRef.valueSettings.addPerLevel = p_value;
                }
            }
        }

        public void setExternalProficiency(String p_resourceName, int p_extra ) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                resourceRef.externalProficiency = p_extra;
            }
        }

        public void setExternalName(String p_resourceName, String p_externalName) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                resourceRef.externalName = p_externalName;
            }
        }

        public void setHalfProficiency(String p_resourceName, boolean p_halfProficiency) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                resourceRef.halfProficiency = p_halfProficiency;
            }
        }

        public void linkResourceId(String p_resourceName, int p_resourceId) {
            Resource collectionRef = findByName(p_resourceName);
            if (collectionRef != null) {
                // The id is taken from the resource findById returns and then given to the named
                // one; an unknown name leaves every id where it was.
                Resource idCollection = findById(p_resourceId);
                if (idCollection != null) {
                    idCollection.removeResourceId(p_resourceId);
                }
                collectionRef.addResourceId(p_resourceId);
            }
        }

        public void setMaxValue(String p_resourceName, int p_maxValue) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                // Only the maximum changes; current values stay until updateCurrent runs.
                resourceRef.maxValue = p_maxValue;
            }
        }

        public void setDieCount(String p_resourceName, int p_dieCount) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                // The die count is stored as the misc bonus in valueSettings.
                resourceRef.valueSettings.bonuses.miscBonus = p_dieCount;
            }
        }

    }

    /**
     * Weapon proficiencies, weapon containers and action containers
     */
    public class WeaponProficiencies {

        /**
         * Does the character have Finesse Striker?
         */
        boolean finesseStriker = false;

        /**
         * The collection of weapons we have attack data for
         */
        List<WeaponContainer> weaponContainers = new ArrayList<>();

        /**
         * Container for all of the actions we need to display buttons for
         */
        List<ActionContainer> actionContainers = new ArrayList<>();

        /**
         * Weapons with trained proficiency
         */
        List<String> trainedWeapons = new ArrayList<>();

        /**
         * Weapons with expert proficiency
         */
        List<String> expertWeapons = new ArrayList<>();

        /**
         * Weapons with master proficiency
         */
        List<String> masterWeapons = new ArrayList<>();

        /**
         * Weapons with legendary proficiency
         */
        List<String> legendaryWeapons = new ArrayList<>();

        /**
         * Weapon groups with trained proficiency
         */
        List<String> trainedGroups = new ArrayList<>();

        /**
         * Weapon groups with expert proficiency
         */
        List<String> expertGroups = new ArrayList<>();

        /**
         * Weapon groups with master proficiency
         */
        List<String> masterGroups = new ArrayList<>();

        /**
         * Weapon groups with legendary proficiency
         */
        List<String> legendaryGroups = new ArrayList<>();

        /**
         * Simple weapon training
         */
        int simpleTraining = 0;

        /**
         * Martial weapon training
         */
        int martialTraining = 0;

        /**
         * Advanced weapon training
         */
        int advancedTraining = 0;

        /**
         * Unarmed weapon training
         */
        int unarmedTraining = 0;

        /**
         * Ancestry weapons
         */
        List<String> racialWeapons = new ArrayList<>();

        /**
         * Deity weapons, stored in lower case
         */
        List<String> deityWeapons = new ArrayList<>();

        /**
         * Marks how proficient the character is with deity weapons
         */
        int deityProficiency = 2;

        /**
         * Does this character increase the damage die size of their deity weapon?
         */
        boolean increaseDeityDieSize = false;

        /**
         * The current damage die size for unarmed strikes
         */
        int unarmedDamageDie = 4;

        /**
         * Does this character count monk weapons as unarmed?
         */
        boolean monkWeaponsUseUnarmed = false;

        /**
         * Proficiency matches: each normalized key holds the list of normalized entries added to it
         */
        Map<String, List<String>> matchProficiency = new HashMap<>();

        //////////////////// CLASS METHODS ///////////////////////////

        /**
         * Constructor
         */
        public WeaponProficiencies() {

            finesseStriker = false;

            unarmedDamageDie = 4;

            monkWeaponsUseUnarmed = false;

            trainedWeapons = new ArrayList<>();

            expertWeapons = new ArrayList<>();

            masterWeapons = new ArrayList<>();

            legendaryWeapons = new ArrayList<>();

            trainedGroups = new ArrayList<>();

            expertGroups = new ArrayList<>();

            masterGroups = new ArrayList<>();

            legendaryGroups = new ArrayList<>();

            deityProficiency = 2;

            increaseDeityDieSize = false;

            simpleTraining = 0;

            martialTraining = 0;

            advancedTraining = 0;

            unarmedTraining = 0;

            racialWeapons = new ArrayList<>();

            deityWeapons = new ArrayList<>();

            matchProficiency = new HashMap<>();

            weaponContainers = new ArrayList<>();

            actionContainers = new ArrayList<>();
        }

        /**
         * Given a weapon object and a source, add a weaponContainer object
         */
        public void addWeaponContainerFromItem(Weapon2 newWeapon, CreationManager creationManager) {

            // A null item adds nothing.
            if (newWeapon == null) {
                return;
            }

            // Create a new weapon object from the item
            Weapon weapon = new Weapon(newWeapon);

            // Create a new weapon container
            WeaponContainer weaponContainer = new WeaponContainer();
            weaponContainer.weapon = weapon;

            // Set attack value settings
            if (weapon.ranged) {
                // Ranged weapons attack with Dexterity (1); thrown or half-damage ones deal damage
                // with Strength (0), halved when halfAbilityDamage is set.
                weaponContainer.attackValueSettings.abilityCode = 1;
                if (weapon.thrown || weapon.halfAbilityDamage) {
                    weaponContainer.damageValueSettings.abilityCode = 0;
                    weaponContainer.damageValueSettings.halfAbility = weapon.halfAbilityDamage;
                }
            }
            else {

                // Melee weapons compare modifiers, and a tie picks Strength.
                int strMod = getAbilityMod(0);
                int dexMod = getAbilityMod(1);

                // Determine if Dex or Str is higher mod (used for finesse weapons)
                int betterMod = 0;
                if (dexMod > strMod) {
                    betterMod = 1;
                }


                // Finesse weapons attack with the better of Strength and Dexterity: Strength 1
                // with Dexterity 3 uses Dexterity.
                if (weapon.finesse) {
                    weaponContainer.attackValueSettings.abilityCode = betterMod;
                }
                else {
                    weaponContainer.attackValueSettings.abilityCode = 0;
                    weaponContainer.damageValueSettings.abilityCode = 0;
                }

                // Damage uses the better ability only with Finesse Striker on a finesse or agile
                // weapon; otherwise Strength.
                if (finesseStriker && (weapon.finesse || weapon.agile)) {
                    weaponContainer.damageValueSettings.abilityCode = betterMod;
                }
                else {
                    weaponContainer.damageValueSettings.abilityCode = 0;
                }
            }

            // Set weapon proficiency
            if (creationManager != null) {
                // Without a creationManager the weapon is entered as untrained.
                weaponContainer.weaponProficiency = getProficiencyFor(weapon.name, creationManager);
            }
            else {
                weaponContainer.weaponProficiency = 0;
            }

            // Add to list
            weaponContainers.add(weaponContainer);
        }

        /**
         * Given a known weapon, add to containers
         */
        public void addWeaponContainer(Weapon weapon) {

            WeaponContainer weaponContainer = new WeaponContainer();

            // A null weapon is replaced by an empty Weapon, so every container has a weapon
            // object.
            if (weapon == null) {
                weapon = new Weapon();
            }

            weaponContainer.weapon = weapon;

            weaponContainers.add(weaponContainer);
        }

        /**
         * Add a weapon container with an empty weapon
         */
        public void addEmptyWeaponContainer() {
            addWeaponContainer(null);
        }

        /**
         * Add a match proficiency: the normalized source is the key, the normalized weapon is added to its list
         */
        public void addMatchProficiency(String proficiencyWeapon, String source) {

            // Both names are normalized, so "Martial Weapons" and "martial" give the same key.
            String value = normalizeCategory(proficiencyWeapon);

            String key = normalizeCategory(source);

            // A value already in the key's list is not added twice.
            if (matchProficiency.containsKey(key)) {
                List<String> valueList = matchProficiency.get(key);
                if (!valueList.contains(value)) {
                    valueList.add(value);
                }
            }
            else {
                List<String> valueList = new ArrayList<>();
                valueList.add(value);
                matchProficiency.put(key, valueList);
            }
        }

        /**
         * Adds an entry to racial weapons
         * @param weaponName is the name of the weapon
         */
        public void addRacialWeapon(String weaponName) {
            if (weaponName != null && !weaponName.isEmpty()) {
                // Duplicates are allowed here; hasRacialWeapon compares ignoring case.
                racialWeapons.add(weaponName);
            }
        }

        /**
         * Adds an entry to deity weapons
         * @param weaponName is the name of the weapon
         */
        public void addDeityWeapon(String weaponName, CreationManager creationManager) {

            if (weaponName == null || weaponName.isEmpty()) { return; }

            // Deity weapons are stored lower-cased and without duplicates.
            String weaponNameFixed = weaponName.toLowerCase();

            if (!deityWeapons.contains(weaponNameFixed)) {
                deityWeapons.add(weaponNameFixed);
            }

            // Every deity weapon is re-applied at deityProficiency with onlyIfBetter, so adding
            // one can also raise the ones added earlier.
            applyDeityWeapons(creationManager);
        }

        /**
         * Given a specific weapon, return the weapon proficiency
         */
        public int getProficiencyFor(String weaponName, CreationManager creationManager) {

            if (weaponName == null || weaponName.isEmpty()) {
                return 0;
            }

            // creationManager must be non-null. An unknown weapon has category -1 and so gets
            // category training 0.
            Weapon2 newWeapon = creationManager.findWeapon(weaponName);
            int categoryProficiency = getTrainingFor(newWeapon != null ? newWeapon.category : -1);
            int proficiencyToReturn = categoryProficiency;

            // Individual lists are searched from legendary down, stopping below the category rank.
            // With martial training 2 and the weapon in the expert list the result is 4; with
            // martial training 6, an expert listing is ignored and 6 is returned.
            for (int rank = 8; rank >= 2; rank -= 2) {
                if (rank < categoryProficiency) {
                    break;
                }

                List<String> rankList = listForRank(rank);

                if (containsIgnoreCase(rankList, weaponName)) {
                    return rank;
                }
            }

            return proficiencyToReturn;
        }

        /**
         * Find the highest overall proficiency rank
         */
        public int getHighestProficiency() {
            int highestProficency = 0;
            // Only simple, martial and advanced training are considered here.
            for (int i = 0; i < 3; i++) {
                if (getTrainingFor(i) > highestProficency) { highestProficency = getTrainingFor(i); }
            }
            // Then individual lists are checked from legendary down, stopping once the rank is no
            // higher than the best found so far.
            for (int i = 8; i >= 2; i -= 2) {
                if (highestProficency >= i) { break; }
                List<String> nextRank = listForRank(i);
                if (nextRank != null && nextRank.size() > 0) {
                    highestProficency = i;
                    break;
                }
            }

            return highestProficency;
        }

        /**
         * Given a training code, return the current training
         */
        public int getTrainingFor(int categoryCode) {
            int result = 0;

            // 0 is simple, 1 martial and 2 advanced; any other code gives 0.
            if (categoryCode == 0) {
                result = simpleTraining;
            }
            else if (categoryCode == 1) {
                result = martialTraining;
            }
            else if (categoryCode == 2) {
                result = advancedTraining;
            }

            return result;
        }

        /**
         * Given a training name, return the current training
         */
        public int getTrainingForName(String categoryName) {

            int categoryCode = parseProficiency(categoryName);

            return getTrainingFor(categoryCode);
        }

        /**
         * Given a weapon category name, return its code: 0 simple, 1 martial, 2 advanced, -1 otherwise
         */
        public int parseProficiency(String proficiency) {

            int categoryCode = -1;

            // Spaces are removed and case ignored, so "Martial Weapons" gives 1; proficiency must
            // be non-null.
            String proficiencyFixed = proficiency.toLowerCase().replace(" ", "");

            switch (proficiencyFixed) {
                case "simple":
                    categoryCode = 0;
                    break;
                case "simpleweapons":
                    categoryCode = 0;
                    break;
                case "martial":
                    categoryCode = 1;
                    break;
                case "martialweapons":
                    categoryCode = 1;
                    break;
                case "advanced":
                    categoryCode = 2;
                    break;
                case "advancedweapons":
                    categoryCode = 2;
                    break;
            }

            return categoryCode;
        }

        /**
         * Save all info about the weapon proficiencies that we've got
         */
        public JSONObject toJson() {

            JSONObject weaponProficienciesObject = new JSONObject();

            JSONArray weaponContainerArray = new JSONArray();

            try {
                if (finesseStriker) {
                    weaponProficienciesObject.put("finessestriker", "true");
                }

                // Store weapon list
                for (WeaponContainer weaponContainer : weaponContainers) {
                    weaponContainerArray.put(weaponContainer.toJson());
                }
                if (weaponContainerArray.length() > 0) {
                    weaponProficienciesObject.put("weaponcontainerlist", weaponContainerArray);
                }

                // Store action list
                JSONArray actionContainerArray = new JSONArray();
                for (ActionContainer actionContainer : actionContainers) {
                    actionContainerArray.put(actionContainer.toJson());
                }
                if (actionContainerArray.length() > 0) {
                    weaponProficienciesObject.put("actioncontainerlist", actionContainerArray);
                }

                // Store individual weapon proficiency levels
                weaponProficienciesObject.put("simpleweapontraining", Integer.toString(simpleTraining));
                // Training values are written as strings, and optInt in fromJson parses them back.
                weaponProficienciesObject.put("martialweapontraining", Integer.toString(martialTraining));
                weaponProficienciesObject.put("advancedweapontraining", Integer.toString(advancedTraining));
                weaponProficienciesObject.put("unarmedweapontraining", Integer.toString(unarmedTraining));

                // Add specific weapons for each proficiency level
                if (trainedWeapons != null && !trainedWeapons.isEmpty()) {
                    weaponProficienciesObject.put("trainedweapons", new JSONArray(trainedWeapons));
                }
                if (expertWeapons != null && !expertWeapons.isEmpty()) {
                    weaponProficienciesObject.put("expertweapons", new JSONArray(expertWeapons));
                }
                if (masterWeapons != null && !masterWeapons.isEmpty()) {
                    weaponProficienciesObject.put("masterweapons", new JSONArray(masterWeapons));
                }
                if (legendaryWeapons != null && !legendaryWeapons.isEmpty()) {
                    weaponProficienciesObject.put("legendaryweapons", new JSONArray(legendaryWeapons));
                }

                // Add proficiency levels the character has with weapon groups
                if (trainedGroups != null && !trainedGroups.isEmpty()) {
                    weaponProficienciesObject.put("trainedgroup", new JSONArray(trainedGroups));
                }
                if (expertGroups != null && !expertGroups.isEmpty()) {
                    weaponProficienciesObject.put("expertgroup", new JSONArray(expertGroups));
                }
                if (masterGroups != null && !masterGroups.isEmpty()) {
                    weaponProficienciesObject.put("mastergroup", new JSONArray(masterGroups));
                }
                if (legendaryGroups != null && !legendaryGroups.isEmpty()) {
                    weaponProficienciesObject.put("legendarygroup", new JSONArray(legendaryGroups));
                }

                // Add any racial weapons
                if (racialWeapons != null && !racialWeapons.isEmpty()) {
                    weaponProficienciesObject.put("racialweapons", new JSONArray(racialWeapons));
                }

                // Add any deity weapons and deity weapon proficiency info
                if (deityWeapons != null && !deityWeapons.isEmpty()) {
                    weaponProficienciesObject.put("deityweapons", new JSONArray(deityWeapons));
                }
                // A deity proficiency of 2 is not written, and fromJson reads a missing value as
                // 2.
                if (deityProficiency > 2) {
                    weaponProficienciesObject.put("deityproficiency", deityProficiency);
                }
                if (increaseDeityDieSize) {
                    weaponProficienciesObject.put("increasedeitydiesize", "true");
                }

                // Add unarmed damage info
                if (unarmedDamageDie != 4) {
                    weaponProficienciesObject.put("unarmeddamagedie", unarmedDamageDie);
                }

                // Monk weapons count as unarmed
                if (monkWeaponsUseUnarmed) {
                    weaponProficienciesObject.put("monkweaponsuseunarmed", "true");
                }

                // Add match item proficiencies
                if (matchProficiency != null && !matchProficiency.isEmpty()) {

                    JSONObject matchProficiencyObject = new JSONObject();

                    for (String key : matchProficiency.keySet()) {
                        List<String> sourceList = matchProficiency.get(key);
                        if (sourceList != null && !sourceList.isEmpty()) {
                            matchProficiencyObject.put(key, new JSONArray(sourceList));
                        }
                    }

                    if (matchProficiencyObject.length() > 0) {
                        weaponProficienciesObject.put("matchproficiency", matchProficiencyObject);
                    }
                }

            }
            catch (Exception ex) {  }

            return weaponProficienciesObject;
        }

        public List<String> listForRank( int rank ) {
            List<String> result = null;
            // Only 2, 4, 6 and 8 have lists; any other rank gives null.
            if( rank == 2 ) { result = trainedWeapons; }
            else if( rank == 4 ) { result = expertWeapons; }
            else if( rank == 6 ) { result = masterWeapons; }
            else if( rank == 8 ) { result = legendaryWeapons; }
            return result;
        }

        public boolean hasRacialWeapon( String weaponName ) {
            if( weaponName != null && !weaponName.isEmpty() ) {
                for( String w : racialWeapons ) {
                    if( w.equalsIgnoreCase(weaponName))
                        return true;
                }
            }
            return false;
        }

        public void removeWeaponsOfRank( List<String> weaponList, int rank, CreationManager creationManager ) {
            // Without a CreationManager weapon categories cannot be looked up, so nothing is
            // removed.
            if( weaponList == null || creationManager == null ) {
                // Without the creation manager, we can not access weapon definitions
                return;
            }

            Iterator<String> iterator = weaponList.iterator();
            while( iterator.hasNext() ) {
                String weaponName = iterator.next();
                Weapon2 weaponInfo = creationManager.findWeapon( weaponName );
                if( weaponInfo != null ) {
                    // The value passed as rank is compared with each weapon's category, and
                    // setCategoryRank passes the category code here.
                    if( weaponInfo.category == rank ) {
                        iterator.remove();
                    }
                }
            }
        }

        public void removeFromLowerRanks( String weaponName, int rank ) {
            // Removes the name, ignoring case, from the rank's list and each lower list: rank 6
            // clears master, expert and trained.
            if( weaponName == null || weaponName.isEmpty() || rank <= 0 || rank > 8 ) {
                return;
            }

            while(  rank >= 2 ) {
                List<String> weaponList = listForRank( rank );
                if( weaponList != null ) {
                    Iterator<String> iterator = weaponList.iterator();
                    while( iterator.hasNext() ) {
                        String nextName = iterator.next();
                        if( nextName.equalsIgnoreCase(weaponName)) {
                            iterator.remove();
                        }
                    }
                }

                rank -= 2;
            }
        }

        public void setDeityProficiency( int proficiency, CreationManager creationManager ) {
            // Only 1 to 8 are accepted; the new rank is applied at once to every deity weapon.
            if( proficiency <= 0 || proficiency > 8 ) { return; }
            deityProficiency = proficiency;
            applyDeityWeapons( creationManager );
        }

        public void fromJson( JSONObject object ) {
            if( object != null ) {
                // Each list is replaced from the saved arrays; missing arrays give empty lists.
                weaponContainers = new ArrayList<WeaponContainer>();
                JSONArray containerArray = object.optJSONArray( "weaponcontainerlist" );
                if( containerArray != null ) {
                    for( int i=0; i<containerArray.length(); i++ ) {
                        JSONObject container = containerArray.optJSONObject( i );
                        if( container != null ) {
                            WeaponContainer weaponContainer = new WeaponContainer();
                            weaponContainer.fromJson( container );
                            weaponContainers.add( weaponContainer );
                        }
                    }
                }

                actionContainers = new ArrayList<ActionContainer>();
                JSONArray actionArray = object.optJSONArray( "actioncontainerlist" );
                if( actionArray != null ) {
                    for( int i=0; i<actionArray.length(); i++ ) {
                        JSONObject container = actionArray.optJSONObject( i );
                        if( container != null ) {
                            ActionContainer actionContainer = new ActionContainer();
                            actionContainer.fromJson( container );
                            actionContainers.add( actionContainer );
                        }
                    }
                }

                finesseStriker = object.optBoolean( "finessestriker" );
                simpleTraining = object.optInt( "simpleweapontraining" );
                martialTraining = object.optInt( "martialweapontraining" );
                advancedTraining = object.optInt( "advancedweapontraining" );
                unarmedTraining = object.optInt( "unarmedweapontraining" );

                trainedWeapons = new ArrayList<String>();
                JSONArray trainedArray = object.optJSONArray( "trainedweapons" );
                if( trainedArray != null ) {
                    for( int i=0; i<trainedArray.length(); i++ ) {
                        String name = trainedArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            trainedWeapons.add( name );
                        }
                    }
                }

                expertWeapons = new ArrayList<String>();
                JSONArray expertArray = object.optJSONArray( "expertweapons" );
                if( expertArray != null ) {
                    for( int i=0; i<expertArray.length(); i++ ) {
                        String name = expertArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            expertWeapons.add( name );
                        }
                    }
                }

                masterWeapons = new ArrayList<String>();
                JSONArray masterArray = object.optJSONArray( "masterweapons" );
                if( masterArray != null ) {
                    for( int i=0; i<masterArray.length(); i++ ) {
                        String name = masterArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            masterWeapons.add( name );
                        }
                    }
                }

                legendaryWeapons = new ArrayList<String>();
                JSONArray legendaryArray = object.optJSONArray( "legendaryweapons" );
                if( legendaryArray != null ) {
                    for( int i=0; i<legendaryArray.length(); i++ ) {
                        String name = legendaryArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            legendaryWeapons.add( name );
                        }
                    }
                }

                trainedGroups = new ArrayList<String>();
                JSONArray trainedGroupArray = object.optJSONArray( "trainedgroup" );
                if( trainedGroupArray != null ) {
                    for( int i=0; i<trainedGroupArray.length(); i++ ) {
                        String name = trainedGroupArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            trainedGroups.add( name );
                        }
                    }
                }

                expertGroups = new ArrayList<String>();
                JSONArray expertGroupArray = object.optJSONArray( "expertgroup" );
                if( expertGroupArray != null ) {
                    for( int i=0; i<expertGroupArray.length(); i++ ) {
                        String name = expertGroupArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            expertGroups.add( name );
                        }
                    }
                }

                masterGroups = new ArrayList<String>();
                JSONArray masterGroupArray = object.optJSONArray( "mastergroup" );
                if( masterGroupArray != null ) {
                    for( int i=0; i<masterGroupArray.length(); i++ ) {
                        String name = masterGroupArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            masterGroups.add( name );
                        }
                    }
                }

                legendaryGroups = new ArrayList<String>();
                JSONArray legendaryGroupArray = object.optJSONArray( "legendarygroup" );
                if( legendaryGroupArray != null ) {
                    for( int i=0; i<legendaryGroupArray.length(); i++ ) {
                        String name = legendaryGroupArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            legendaryGroups.add( name );
                        }
                    }
                }

                racialWeapons = new ArrayList<String>();
                JSONArray racialArray = object.optJSONArray( "racialweapons" );
                if( racialArray != null ) {
                    for( int i=0; i<racialArray.length(); i++ ) {
                        String name = racialArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            racialWeapons.add( name );
                        }
                    }
                }

                deityWeapons = new ArrayList<String>();
                JSONArray deityArray = object.optJSONArray( "deityweapons" );
                if( deityArray != null ) {
                    for( int i=0; i<deityArray.length(); i++ ) {
                        String name = deityArray.optString( i );
                        if( name != null && !name.isEmpty() ) {
                            deityWeapons.add( name );
                        }
                    }
                }

                // Missing values fall back to the constructor defaults: deity proficiency 2 and a
                // d4 unarmed die.
                deityProficiency = object.optInt( "deityproficiency", 2 );
                increaseDeityDieSize = object.optBoolean( "increasedeitydiesize" );
                unarmedDamageDie = object.optInt( "unarmeddamagedie", 4 );
                monkWeaponsUseUnarmed = object.optBoolean( "monkweaponsuseunarmed" );

                matchProficiency = new HashMap<String, List<String>>();
                JSONObject matchObject = object.optJSONObject( "matchproficiency" );
                if( matchObject != null ) {
                    Iterator<String> keys = matchObject.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        JSONArray matchArray = matchObject.optJSONArray( key );
                        if( matchArray != null ) {
                            List<String> matchList = new ArrayList<String>();
                            for( int i=0; i<matchArray.length(); i++ ) {
                                String name = matchArray.optString( i );
                                if( name != null && !name.isEmpty() ) {
                                    matchList.add( name );
                                }
                            }
                            if( !matchList.isEmpty() ) {
                                matchProficiency.put( key, matchList );
                            }
                        }
                    }
                }
            }
        }

        public void setCategoryRank( int category, int rank, boolean onlyIfBetter, CreationManager creationManager ) {
            int currentRank = 0;
            // Codes 0 to 3 are simple, martial, advanced and unarmed; without onlyIfBetter the
            // rank is replaced even when lower.
            if( category < 0 || category >= 4 ) { return; }
            if( category == 0) { currentRank = simpleTraining; if( currentRank < rank || !onlyIfBetter ) { simpleTraining = rank; } }
            else if( category == 1) { currentRank = martialTraining; if( currentRank < rank || !onlyIfBetter ) { martialTraining = rank; } }
            else if( category == 2) { currentRank = advancedTraining; if( currentRank < rank || !onlyIfBetter ) { advancedTraining = rank; } }
            else { currentRank = unarmedTraining; if( currentRank < rank || !onlyIfBetter ) { unarmedTraining = rank; } }

            // On an upgrade, individual weapons of this category at or below the new rank are
            // removed: raising martial from 2 to 4 drops martial weapons from the expert and
            // trained lists.
            if( currentRank < rank ) {
                // If we are upgrading the category rank, remove all individual ranks which the
                // category rank covers.
                for( int r = rank; r >= 2; r=r-2 ) {
                    List<String> weaponList = listForRank( r );
                    if( weaponList != null ) {
                        removeWeaponsOfRank( weaponList, category, creationManager );
                    }
                }
            }

            String[] names = { "simple", "martial", "advanced", "unarmed" };
            // The category's lower-case name is then used to pass the rank on through match
            // proficiencies.
            applyMatchProficiency( names[ category], rank, creationManager );
        }

        public void setWeaponRank( String weaponName, int rank, CreationManager creationManager ) {
            applyWeaponRank( weaponName, rank, false, creationManager );
        }

        public void applyWeaponRank( String weaponName, int rank, boolean onlyIfBetter, CreationManager creationManager ) {
            if( weaponName == null || weaponName.isEmpty() ) { return; }
            // The four category names, with or without their long forms, go to setCategoryRank.
            if( weaponName.equalsIgnoreCase("simple") || weaponName.equalsIgnoreCase("simple weapons") ) { setCategoryRank( 0, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("martial") || weaponName.equalsIgnoreCase("martial weapons") ) { setCategoryRank( 1, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("advanced") || weaponName.equalsIgnoreCase("advanced weapons") ) { setCategoryRank( 2, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("unarmed") || weaponName.equalsIgnoreCase("unarmed attack") ) { setCategoryRank( 3, rank, onlyIfBetter, creationManager ); }
            else {
                // Not a category name, so find the individual weapon.
                int weaponProf = getProficiencyFor( weaponName, creationManager );
                // A weapon already at or above the rank keeps its entry; its match proficiencies
                // are still applied.
                if( weaponProf < rank ) {
                    // A weapon already listed at 2 or more is first removed from every list up to
                    // the new rank, so it ends up in one list only.
                    if( weaponProf >= 2 ) {
                        removeFromLowerRanks( weaponName, rank );
                    }
                    // listForRank returns null for a rank other than 2, 4, 6 or 8, such as an odd
                    // deity proficiency; no list takes the name then.
                    List<String> weaponList = listForRank( rank );
                    if( weaponList != null ) { weaponList.add( weaponName ); }

                }

                // The rank is passed on to names linked to this weapon whether or not this weapon
                // changed.
                applyMatchProficiency( weaponName, rank, creationManager );
            }
        }

        public String normalizeCategory( String category ) {
            // "Simple Weapons" and "simpleweapons" give "simple", and so on; any other name is
            // only lower-cased. category must be non-null.
            String cat = category.toLowerCase();
            switch( cat ) {
                case "simple weapons":
                case "simpleweapons":
                    cat = "simple";
                    break;
                case "martial weapons":
                case "martialweapons":
                    cat = "martial";
                    break;
                case "advanced weapons":
                case "advancedweapons":
                    cat = "advanced";
                    break;
                case "unarmed attack":
                case "unarmedattack":
                    cat = "unarmed";
                    break;
            }
            return cat;
        }

        public void applyMatchProficiency( String weaponName, int rank, CreationManager creationManager ) {
            // Keys are looked up with the lowercased name, so only lowercase keys read from JSON
            // can ever match. The "any" entry is used only when the name has no entry of its own
            // and is not one of the names it lists.
            // Matches are applied with onlyIfBetter set, so they never lower a rank.
            if( matchProficiency.containsKey(weaponName.toLowerCase()) ) {
                // We found a match proficiency for this name
                List<String> matchList = matchProficiency.get(weaponName.toLowerCase());
                if( matchList != null && !matchList.isEmpty() ) {
                    for( String match : matchList ) {
                        applyWeaponRank( match, rank, true, creationManager );
                    }
                }
            }
            else if( matchProficiency.containsKey("any") && !containsIgnoreCase( matchProficiency.get("any"), weaponName ) ) {
                List<String> matchList = matchProficiency.get("any");
                if( matchList != null && !matchList.isEmpty() ) {
                    for( String match : matchList ) {
                        applyWeaponRank( match, rank, true, creationManager );
                    }
                }
            }
        }

        public void applyDeityWeapons( CreationManager creationManager ) {
            // An empty deity list does nothing.
            if( deityWeapons == null || deityWeapons.isEmpty() ) { return; }
            for( String deityWeapon : deityWeapons ) {
                applyWeaponRank( deityWeapon, deityProficiency, true, creationManager );
            }
        }

        public class WeaponContainer {
            Weapon weapon = null;
            /**
             * formatAttackBonuses reads the mode three bits at a time, each group giving one
             * attack in the string.
             */
            int attackMode = 1;     // Flagged combination of bits determining
            // what bonus penalty is applied to which attack.
            int weaponCount = 1;
            String[] damageTypes = {"Bludgeon", "Piercing", "Slashing"};

            int weaponProficiency = 0;  // 0=untrained; 2=trained, 4=expert, etc...
            int weaponPotency = 0;      // 0=none, 1=+1, 2=+2, 3=+3...
            int weaponStriking = 0;

            AbilityValue attackValueSettings = new AbilityValue();
            AbilityValue damageValueSettings = new AbilityValue();

            public Dice newDiceRoll( int n, int s ) {
                return new Dice( n, s );
            }

            public void advanceAttackMode() {
                // The modes cycle 1, 10, 83 and back to 1. Traced through formatAttackBonuses, 1
                // shows one attack, 10 shows two and 83 shows three.
                if (attackMode < 8) {
                    attackMode = 10;
                }
                else if (attackMode < 64) {
                    attackMode = 83;
                }
                else {
                    attackMode = 1;
                }
            }

            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put( "weapon", weapon.toJson() );
                    object.put( "attackmode", attackMode );
                    object.put( "weaponcount", weaponCount );
                    object.put( "weaponproficiency", weaponProficiency );
                    object.put( "weaponpotency", weaponPotency );
                    object.put( "weaponstriking", weaponStriking );
                    object.put( "attackvaluesettings", attackValueSettings.toJson() );
                    object.put( "damagevaluesettings", damageValueSettings.toJson() );
                } catch (Exception e) {}

                return object;
            }

            public int getAttackValueBase() {
                return attackValueSettings.abilityCode;
            }

            public String formatAttackBonuses() {
                StringBuilder result = new StringBuilder();
                int attackCode = attackMode;
                int base = getAttackBonus();
                int penalty = getMapPenalty();
                // A group of 0 ends the list, so a mode of 0 shows nothing.
                for( int i=0; i < 10; i++  ) {
                    int code = attackCode & 7;
                    attackCode = attackCode >> 3;
                    if( code == 0 ) {
                        break;
                    }
                    if( result.length() > 0 ) {
                        result.insert( 0, "/" );
                    }
                    // Group n applies the multiple attack penalty n - 1 times: base 12 with
                    // penalty -5 makes mode 10 show "+12/+7" and mode 83 "+12/+7/+2".
                    int value = base + ((code-1)*penalty);
                    result.insert( 0, Integer.toString(value));
                    // Zero is shown as "+0"; negative values carry their own minus sign.
                    if( value >= 0 ) {
                        result.insert( 0, "+" );
                    }
                }
                return result.toString();
            }

            /**
             * Proficiency (0, 2, 4, 6, 8) is added directly as a bonus, and the level only when it
             * is above 0. With an ability total of 4, level 3, expert (4) and potency 1, the bonus
             * is 12.
             */
            public int getAttackBonus() {
                int attackBonus = attackValueSettings.getTotalValue() + (weaponProficiency > 0 ? Character.this.getLevel() : 0) +
                        weaponProficiency + weaponPotency;
                return attackBonus;
            }

            public Dice getFirstDamageDice() {
                if( weapon != null && weapon.weaponDice != null && weapon.weaponDice.size() >= 1 ) {
                    return weapon.weaponDice.get( 0 );
                }
                return null;
            }

            public int getDamageValueBase() {
                return damageValueSettings.abilityCode;
            }

            public Dice getDamageDice( int repetition ) {
                if( weapon != null && weapon.extraDice.size() > repetition ) {
                    return weapon.extraDice.get( repetition );
                }
                return null;
            }

            public int getMapPenalty() {
                if( weapon != null ) {
                    // Agile weapons take -4 per later attack and all others -5.
                    if( weapon.agile ) {
                        return -4;
                    }
                }
                return -5;
            }

            public int getDamageBonus() {
                return damageValueSettings.getTotalValue();
            }

            public String describeDamage() {
                StringBuilder damage = new StringBuilder();
                if( weapon != null ) {
                    // Striking multiplies the weapon dice: one d8 with striking 1 gives "2d8", so
                    // with a damage bonus of 4 the text is "2d8+4".
                    String strikes = weapon.formatDamageDice(weaponStriking);
                    String dice = weapon.formatExtraDice();
                    int bonus = getDamageBonus();

                    if( strikes.length() > 0 ) { damage.append(strikes); }
                    if( dice.length() > 0 ) {
                        if( damage.length() > 0 ) { damage.append("+"); }
                        damage.append(dice);
                    }
                    if( bonus != 0 ) {
                        // A positive bonus gets a "+" only when something precedes it, and a
                        // negative one shows its own minus sign.
                        if( damage.length() > 0 && bonus > 0 ) { damage.append("+"); }
                        damage.append(Integer.toString(bonus));
                    }
                }
                return damage.toString();
            }

            public String getDamageTypeName() {
                if( weapon != null ) {
                    // Damage type 0 to 2 picks Bludgeon, Piercing or Slashing; the Weapon
                    // constructor stores the model's code minus one.
                    if( weapon.damageType >= 0 && weapon.damageType < damageTypes.length ) {
                        return damageTypes[ weapon.damageType ];
                    }
                }
                return "";
            }

            public String getWeaponName() {
                if( weapon != null ) {
                    return weapon.name;
                }
                return "";
            }

            public String getWeaponGroup() {
                if( weapon != null ) {
                    return weapon.range;
                }
                return "";
            }

            public void setAttackValueBase( int code ) {
                attackValueSettings.abilityCode = code;
            }

            public void setFirstDamageDice( int n, int s ) {
                if( weapon != null && weapon.weaponDice != null ) {
                    Dice damageDice = new Dice( n, s );
                    // The first die is replaced, or added when the weapon has none.
                    if( weapon.weaponDice.size() > 0 ) {
                        weapon.weaponDice.set( 0, damageDice );
                    }
                    else {
                        weapon.weaponDice.add( damageDice );
                    }
                }
            }

            public void setDamageValueBase( int code ) {
                damageValueSettings.abilityCode = code;
            }

            public void setDamageDice( List<Dice> diceList ) {
                if( diceList != null && weapon != null ) {
                    // The list is stored as given, not copied.
                    weapon.extraDice = diceList;
                }
            }

            public void fromJson(JSONObject object) {
                if( object != null ) {
                    weapon = new Weapon();
                    weapon.fromJson( object.optJSONObject( "weapon" ) );
                    // A missing attack mode reads as 0, which shows no attacks.
                    attackMode = object.optInt( "attackmode" );
                    weaponCount = object.optInt( "weaponcount" );
                    weaponProficiency = object.optInt( "weaponproficiency" );
                    weaponPotency = object.optInt( "weaponpotency" );
                    weaponStriking = object.optInt( "weaponstriking" );
                    attackValueSettings = new AbilityValue();
                    attackValueSettings.fromJson( object.optJSONObject( "attackvaluesettings" ) );
                    damageValueSettings = new AbilityValue();
                    damageValueSettings.fromJson( object.optJSONObject( "damagevaluesettings" ) );
                }
            }
        }

        public class ActionContainer {
            /**
             * An action with an ordered list of weapon containers; a null entry keeps its
             * position.
             */
            Activity2 action = new Activity2();
            List<WeaponContainer> weapons = new ArrayList<WeaponContainer>();

            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put( "action", action.toJson() );
                    JSONArray array = new JSONArray();
                    for( WeaponContainer weaponContainer : weapons ) {
                        if( weaponContainer != null ) {
                            array.put( weaponContainer.toJson() );
                        }
                        else {
                            // A null entry is saved as true, and fromJson turns true back into a
                            // null entry, so positions survive saving.
                            array.put( true );
                        }
                    }
                    if( array.length() > 0 ) {
                        object.put( "weapons", array );
                    }
                } catch (Exception e) {}

                return object;
            }

            public void fromJson(JSONObject object) {
                if( object != null ) {
                    action = new Activity2();
                    action.fromJson( object.optJSONObject( "action") );

                    weapons = new ArrayList<WeaponContainer>();
                    JSONArray array = object.optJSONArray( "weapons" );
                    if( array != null ) {
                        for( int i=0; i<array.length(); i++ ) {
                            JSONObject container = array.optJSONObject( i );
                            if( container != null ) {
                                WeaponContainer weapon = new WeaponContainer();
                                weapon.fromJson( container );
                                weapons.add( weapon );
                            }
                            else if( array.optBoolean( i ) ) {
                                weapons.add( null );
                            }
                        }
                    }
                }
            }
        }

        public class Weapon {
            String name;
            String range;
            String properties;
            int damageType;
            int difficultyType;
            List<Dice> weaponDice;
            List<Dice> extraDice;
            boolean finesse;
            boolean agile;
            boolean twoHanded;
            boolean ranged;
            boolean thrown;
            boolean halfAbilityDamage;

            public Weapon() {
                name = "";
                range = "";
                properties = "";
                damageType = 0;
                difficultyType = 0;
                weaponDice = new ArrayList<>();
                extraDice = new ArrayList<>();
                finesse = false;
                agile = false;
                twoHanded = false;
                ranged = false;
                thrown = false;
                halfAbilityDamage = false;
            }

            public Weapon(Weapon2 p_weapon) {
                name = p_weapon.getName();
                range = p_weapon.getRange();
                properties = p_weapon.getProperties();
                // The model's damage type is shifted down by one to index damageTypes.
                damageType = p_weapon.damageType - 1;
                difficultyType = p_weapon.difficultyType;
                weaponDice = new ArrayList<>();
                // A model weapon becomes a single die of its die size.
                weaponDice.add(new Dice(1, p_weapon.dieSize));
                extraDice = new ArrayList<>();
                finesse = p_weapon.isFinesse();
                agile = p_weapon.isAgile();
                twoHanded = false;
                // Range type 1 marks a ranged weapon, and any thrown range marks it as thrown.
                ranged = p_weapon.rangeType == 1;
                thrown = p_weapon.getThrownRange() > 0;
                halfAbilityDamage = p_weapon.isHalfAbilityDamage();
            }

            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                JSONArray diceArray = new JSONArray();
                JSONArray extraArray = new JSONArray();
                try {
                    object.put("weaponname", name);
                    object.put("weaponrange", range);
                    object.put("weaponproperties", properties);
                    object.put("damagetype", damageType);
                    object.put("difficultytype", difficultyType);
                    for (Dice entry : weaponDice) {
                        diceArray.put(entry.toJson());
                    }
                    object.put("weapondice", diceArray);
                    for (Dice entry : extraDice) {
                        extraArray.put(entry.toJson());
                    }
                    object.put("extradice", extraArray);
                    object.put("finesse", finesse);
                    object.put("agile", agile);
                    object.put("twohanded", twoHanded);
                    object.put("ranged", ranged);
                    object.put("thrown", thrown);
                    object.put("halfabilitydamage", halfAbilityDamage);
                } catch (Exception ex) {
                }
                return object;
            }

            public String formatExtraDice() {
                StringBuilder builder = new StringBuilder();
                if (extraDice != null) {
                    for (Dice entry : extraDice) {
                        String text = entry.formatBase();
                        if (text.length() > 0) {
                            // Extra dice are joined with " + ", and dice that format to nothing
                            // are skipped.
                            if (builder.length() > 0) {
                                builder.append(" + ");
                            }
                            builder.append(text);
                        }
                    }
                }
                return builder.toString();
            }

            public String getName() {
                return name;
            }

            public String formatDamageDice(int p_extraSteps) {
                StringBuilder builder = new StringBuilder();
                if (weaponDice != null) {
                    for (Dice entry : weaponDice) {
                        // an unarmed fist uses the configured die size instead of its default d4
                        if (name.equalsIgnoreCase("fist") && entry.size == 4) {
                            int dieSize = WeaponProficiencies.this.unarmedDamageDie;
                            if (dieSize != 4) {
                                // a shown copy: the weapon keeps its own d4
                                entry = new Dice(entry.count, dieSize);
                            }
                        }
                        // Each die is formatted with the striking steps and the results are joined
                        // with "+".
                        String text = entry.format(p_extraSteps);
                        if (text.length() > 0) {
                            if (builder.length() > 0) {
                                builder.append("+");
                            }
                            builder.append(text);
                        }
                    }
                }
                return builder.toString();
            }

            public void fromJson(JSONObject object) {
                if (object != null) {
                    name = object.optString("weaponname");
                    range = object.optString("weaponrange");
                    properties = object.optString("weaponproperties");
                    damageType = object.optInt("damagetype", 0);
                    difficultyType = object.optInt("difficultytype", 0);
                    weaponDice = new ArrayList<>();
                    JSONArray diceArray = object.optJSONArray("weapondice");
                    if (diceArray != null) {
                        for (int i = 0; i < diceArray.length(); i++) {
                            JSONObject entry = diceArray.optJSONObject(i);
                            if (entry != null) {
                                Dice newDice = new Dice();
                                newDice.fromJson(entry);
                                weaponDice.add(newDice);
                            }
                        }
                    }
                    extraDice = new ArrayList<>();
                    JSONArray extraArray = object.optJSONArray("extradice");
                    if (extraArray != null) {
                        for (int i = 0; i < extraArray.length(); i++) {
                            JSONObject entry = extraArray.optJSONObject(i);
                            if (entry != null) {
                                Dice newDice = new Dice();
                                newDice.fromJson(entry);
                                extraDice.add(newDice);
                            }
                        }
                    }
                    finesse = object.optBoolean("finesse", false);
                    agile = object.optBoolean("agile", false);
                    twoHanded = object.optBoolean("twohanded", false);
                    ranged = object.optBoolean("ranged", false);
                    thrown = object.optBoolean("thrown", false);
                    halfAbilityDamage = object.optBoolean("halfabilitydamage", false);
                }
            }
        }

        public class Dice {
            /**
             * New dice default to one d6, but fromJson reads missing values as 0, which formats to
             * nothing.
             */
            int count = 1;
            int size = 6;

            public Dice() {}

            public Dice(int p_count, int p_size) {
                count = p_count;
                size = p_size;
            }

            // the dice count is multiplied by one more than the given number of steps
            public String format(int p_steps) {
                if (p_steps < 0) {
                    p_steps = 0;
                }
                String result = "";
                // Dice with no count or size give an empty string; two dice with one step give
                // "4d6".
                if (size > 0 && count > 0) {
                    result = "" + Integer.toString(count * (p_steps + 1));
                    // A size of 1 shows only the count, for example "4".
                    if (size > 1) {
                        result = result + "d" + Integer.toString(size);
                    }
                }
                return result;
            }

            public String formatBase() {
                return format(0);
            }

            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("number", count);
                    object.put("size", size);
                } catch (Exception ex) {
                }
                return object;
            }

            public void fromJson(JSONObject object) {
                if (object != null) {
                    count = object.optInt("number", 0);
                    size = object.optInt("size", 0);
                }
            }
        }
    }

    public class Spellcasting {
        /**
         * Ranks for the four traditions in TRADITION_NAMES order, and the spell lists, starting
         * with the default list and the Focus list.
         */
        int[] proficiencies;
        List<SpellClass> classes;

        public Spellcasting() {
            // resetDefaults adds the default list (progression -1) and the Focus list (progression
            // -2).
            proficiencies = new int[4];
            this.classes = new ArrayList<>();
            resetDefaults();
        }

        public void addFocusEntry(String p_name, int p_proficiency) {
            SpellClass focusClass = findClass("Focus");
            if (focusClass != null) {
                int targetLevel = -1;
                // Proficiency 0 puts the spell in level 0, "Focus Cantrips"; any other value puts
                // it in level -1, "Focus Spells". Without a Focus list nothing happens.
                if (p_proficiency == 0) {
                    targetLevel = 0;
                }
                focusClass.addSpell(p_name, targetLevel);
            }
        }

        public void addSpell(String p_name, String p_class, int p_level) {
            SpellClass spellClass = null;
            // An empty class name uses the default list; p_class must be non-null.
            if (p_class.isEmpty()) {
                spellClass = getDefaultSpellList();
            } else {
                spellClass = findClass(p_class);
                if (spellClass == null) {
                    // An unknown list is created with progression code 2, which shows only levels
                    // that hold spells.
                    spellClass = createSpellList(p_class, 2, 0);
                }
            }
            if (spellClass != null) {
                spellClass.addSpell(p_name, p_level);
            }
        }

        public SpellClass createSpellList(String p_name, int p_type, int p_tradition) {
            return createNamedSpellList(p_name, "", p_type, p_tradition);
        }

        public SpellClass createNamedSpellList(String p_name, String p_classFeature, int p_type, int p_tradition) {
            // Lists are appended without a name check, so findClass returns the first of any
            // duplicates.
            SpellClass myClass = new SpellClass(p_name, p_classFeature, p_type);
            myClass.traditionCode = p_tradition;
            this.classes.add(myClass);
            return myClass;
        }

        public void resetDefaults() {
            if (this.classes != null) {
                this.classes.clear();

                SpellClass cantrips = new SpellClass();
                // The default list holds an "Abilities" level -1 and then levels 0 to 10; its
                // levels are built while the progression code is still 0, so none starts hidden.
                cantrips.addAbilitiesLevel();
                this.classes.add(cantrips);

                SpellClass focusPowers = new SpellClass();
                // The Focus list holds "Focus Cantrips" (0) and "Focus Spells" (-1) and is named
                // "Focus".
                focusPowers.makeFocusClass();
                this.classes.add(focusPowers);
            }
        }

        public List<SpellLevel> getAllSpells() {
            List<SpellLevel> result = new ArrayList<>();
            // Only visible levels are returned, in list order and then level order; the row
            // helpers in Character build their layout from this list.
            for (SpellClass entry : this.classes) {
                result.addAll(entry.getVisibleLevels());
            }
            return result;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                for (SpellClass entry : classes) {
                    array.put(entry.toJson());
                }
                object.put("collectionlist", array);
                for (int i = 0; i < 4; ++i) {
                    // Only ranks above 0 are written, under keys such as "arcaneproficiency".
                    if (this.proficiencies[i] > 0) {
                        object.put(TRADITION_NAMES[i].toLowerCase() +"proficiency", this.proficiencies[i]);
                    }
                }
            } catch (Exception ex) {

            }
            return object;
        }

        public SpellClass findSpellListByLevel(int p_level) {
            if (this.classes != null) {
                for (SpellClass spellClass : this.classes) {
                    // Returns the first list with that progression code; the default list is found
                    // with -1.
                    if (spellClass.progressionCode == p_level) {
                        return spellClass;
                    }
                }
            }
            return null;
        }

        public SpellClass getDefaultSpellList() {
            return findSpellListByLevel(-1);
        }

        public SpellEntry createSpellSlot(int p_level) {
            // The new entry is locked and has no spell.
            return new SpellEntry(p_level, true);
        }

        public int getSpellListLevel(String p_name) {
            SpellClass theClass = findClass(p_name);
            if (theClass != null) {
                // The maximum spell level comes from the list's progression code and the current
                // level; an unknown list gives 0.
                return theClass.getMaxSpellLevel();
            }
            return 0;
        }

        public SpellLevel getSpellAt(int p_level) {
            SpellClass defaultClass = getDefaultSpellList();
            if (defaultClass != null) {
                List<SpellLevel> spellLevels = defaultClass.getLevels();
                // The default list built by resetDefaults has twelve levels, Abilities first, then
                // cantrips and levels 1 to 10, so p_level is a position in that list rather than a
                // spell level.
                if ((p_level >= 0 ) && ( p_level < 12 )
                     && ( spellLevels != null )) {
                    if (spellLevels.size() >= 12) {
                        return spellLevels.get(p_level);
                    }
                }
            }
            return null;
        }
        public SpellClass findClass(String theName) {
            SpellClass thisSpellClass = null;
            if(theName != null && !theName.isEmpty() && classes != null) {
                for (int i = 0; i < classes.size(); ++i) {
                    // Names compare ignoring case and the first match is returned; null or empty
                    // names give null.
                    if (classes.get(i).name.equalsIgnoreCase(theName)) {
                        thisSpellClass = classes.get(i);
                        break;
                    }
                }
            }
            return thisSpellClass;
        }

        public SpellLevel findLevelByTitle(String theTitle) {
            List<SpellLevel> thisSpellLevels;
            if(classes != null) {
                for (SpellClass thisSpellClass : classes) {
                    if (thisSpellClass != null) {
                        thisSpellLevels = thisSpellClass.getLevels();
                        if (thisSpellLevels != null) {
                            for (SpellLevel thisLevel : thisSpellLevels) {
                                if (thisLevel.title.equalsIgnoreCase(theTitle)) {
                                    return thisLevel;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        public int getProficiency(int theIndex) {
            int retVal = 0;
            if(theIndex >= 0 && theIndex < 4) {
                retVal = proficiencies[theIndex];
            }
            return retVal;
        }

        public int indexOfTradition(String theName) {
            int retVal = -1;
            for(int i = 0; i < TRADITION_NAMES.length; ++i) {
                // Returns 0 to 3, or -1 for any other name; theName must be non-null.
                if(theName.equalsIgnoreCase(TRADITION_NAMES[i])) {
                    retVal = i;
                    break;
                }
            }
            return retVal;
        }

        public void hideCurrentClassLevels() {
            SpellClass thisClass = getDefaultSpellList();
            if(thisClass != null) {
                // Only the default list's levels are hidden.
                thisClass.hideAllLevels();
            }
        }

        public void applyProgressions() {
            for (SpellClass thisSpellClass : classes) {
                thisSpellClass.applyProgression();
            }
        }

        public void resetAllSpellSlots() {
            List<SpellClass> thisSpellClasses;
            if(classes != null) {
                thisSpellClasses = classes;
                for(SpellClass thisSpells : thisSpellClasses) {
                    thisSpells.resetSpellSlots();
                }
            }
        }

        public void setBonusSpellsPerLevel(String theSpellClass, int theBonus) {
            if(classes != null && theSpellClass != null) {
                SpellClass thisClass = findClass(theSpellClass);
                if(thisClass != null) {
                    thisClass.bonusSpellsPerLevel = theBonus;
                }
            }
        }

        public void setBonusTenthLevel(String theSpellClass, int theBonus) {
            if(classes != null && theSpellClass != null) {
                SpellClass thisClass = findClass(theSpellClass);
                if(thisClass != null) {
                    thisClass.bonusTenthLevel = theBonus;
                }
            }
        }

        public void loadFromJson(JSONObject theObj) {
            if (theObj != null) {
                SpellClass thisSpellClass;
                JSONObject nextObj;

                // The saved lists replace the current ones, including the default and Focus lists.
                classes = new ArrayList<>();
                //load collections
                JSONArray arr = theObj.optJSONArray("collectionlist");
                if (arr != null) {

                    for (int i = 0; i < arr.length(); ++i) {
                        nextObj = arr.optJSONObject(i);
                        if (nextObj != null) {
                            thisSpellClass = new SpellClass();
                            thisSpellClass.loadFromJson(nextObj);
                            classes.add(thisSpellClass);
                        }
                    }
                }
                // Ranks missing from the save read as 0.
                proficiencies = new int[]{0, 0, 0, 0};
                for (int i = 0; i < 4; ++i) {
                    proficiencies[i] = theObj.optInt(TRADITION_NAMES[i].toLowerCase() + "proficiency");
                }
            }
        }

        public void raiseProficiency(int theTraditionIndex, int theValue) {
            if(theTraditionIndex >= 0 && theTraditionIndex < 4) {
                // A value equal to or lower than the current rank is ignored.
                if(proficiencies[theTraditionIndex] < theValue) {
                    proficiencies[theTraditionIndex] = theValue;
                }
            }
        }

        public void setProficiencyByName(String theName, int theValue) {
            int theTraditionIndex = -1;
            if(theName != null && !theName.isEmpty()) {
                if(theName.equalsIgnoreCase("arcane")) {
                    theTraditionIndex = 0;
                } else if(theName.equalsIgnoreCase("divine")) {
                    theTraditionIndex = 1;
                } else if(theName.equalsIgnoreCase("occult")) {
                    theTraditionIndex = 2;
                } else if(theName.equalsIgnoreCase("primal")) {
                    theTraditionIndex = 3;
                }
                if(theTraditionIndex >= 0)
                    raiseProficiency(theTraditionIndex, theValue);
            }
        }

        public void setProgressionCode(String theSpellClass, int theCode) {
            if(classes != null && theSpellClass != null) {
                SpellClass thisClass = findClass(theSpellClass);
                if(thisClass != null) {
                    // The new code takes effect the next time applyProgressions runs, for example
                    // through recalculate.
                    thisClass.progressionCode = theCode;
                }
            }
        }

        public class SpellClass {
            String name;
            String displayName;
            String type;
            List<SpellLevel> levels;
            /**
             * The progression code decides which applyProgression branch runs and what
             * getMaxSpellLevel returns.
             */
            int progressionCode;
            int traditionCode;

            int bonusSpellsPerLevel;
            int bonusTenthLevel;


            public SpellClass() {
                this("", "");
            }

            public SpellClass(String theName, String theType) {
                name = theName;
                displayName = "";
                type = theType;
                levels = new ArrayList<>();
                progressionCode = 0;
                traditionCode = 0;

                bonusSpellsPerLevel = 0;
                bonusTenthLevel = 0;
            }

            public SpellClass(String theName, String theDisplayName, int theProgCode) {
                name = theName;
                displayName = theDisplayName;
                type = "";
                levels = new ArrayList<>();
                progressionCode = theProgCode;
                traditionCode = 0;
                bonusSpellsPerLevel = 0;

                // Codes 0 to 20 get levels 0 to 10 built at once.
                if (theProgCode >= 0 && theProgCode <= 20) {
                    //create default levels
                    createLevels();
                }

                // Visibility and slots are set for the current level as soon as the list is made.
                applyProgression();
            }

            public void applyHighBonusSpells() {
                int charlvl = getLevel();
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden) {
                        if (thisLevel.level > 0 && thisLevel.level < 10) {
                            // Spell level k gets 3 plus the bonus when the character level is 2k -
                            // 1, and one more than its current slots at character level 2k: level
                            // 2 gets 3 at character level 3.
                            if (thisLevel.level * 2 - 1 == charlvl) {
                                thisLevel.maxSlots = bonusSpellsPerLevel + 3;
                            } else if (thisLevel.level * 2 == charlvl) {
                                thisLevel.maxSlots = thisLevel.maxSlots + 1;
                            }
                        } else if (thisLevel.level == 10 && charlvl >= 19) {
                            thisLevel.maxSlots = bonusTenthLevel + 1;
                        }
                    }
                }
            }

            public void lockUncastableLevels() {
                int charLvl = getLevel();
                for (SpellLevel thisLevel : levels) {
                    // Levels above half the character level, rounded up, are hidden: at character
                    // level 5 levels 4 and up are hidden.
                    thisLevel.hidden = (charLvl + 1) / 2 < thisLevel.level;
                }
            }

            public void applyLowBonusSpells() {
                int charlvl = getLevel();
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden) {
                        if (thisLevel.level > 0 && thisLevel.level < 10) {
                            // As applyHighBonusSpells, but a newly reached level starts at 2 plus
                            // the bonus.
                            if (thisLevel.level * 2 - 1 == charlvl) {
                                thisLevel.maxSlots = bonusSpellsPerLevel + 2;

                            } else if (thisLevel.level * 2 == charlvl) {
                                thisLevel.maxSlots = thisLevel.maxSlots + 1;
                            }
                        } else if (thisLevel.level == 10 && charlvl >= 19) {
                            thisLevel.maxSlots = bonusTenthLevel + 1;
                        }
                    }
                }
            }

            public void addSpell(String theName, int theLevel) {
                SpellLevel thisLevel = findLevel(theLevel);
                if (thisLevel == null) {
                    // A missing level is created visible, and adding a spell makes a hidden level
                    // visible again.
                    thisLevel = new SpellLevel(theLevel, "", false, false, false, this);
                    levels.add(thisLevel);
                }
                thisLevel.addSpellByName(theName);
                thisLevel.hidden = false;
            }

            //get all levels not hidden
            public List<SpellLevel> getVisibleLevels() {
                List<SpellLevel> thisVisibleLevels = new ArrayList<>();
                if (levels != null) {
                    for (SpellLevel thisLevel : levels) {
                        if (!thisLevel.isHidden()) {
                            thisVisibleLevels.add(thisLevel);
                        }
                    }

                }
                return thisVisibleLevels;
            }

            public JSONObject toJson() {
                JSONObject newSpellClass = new JSONObject();
                JSONArray spellLevelArray = new JSONArray();
                try {
                    newSpellClass.put("name", name);
                    if (!displayName.isEmpty()) {
                        newSpellClass.put("displayname", displayName);
                    }
                    newSpellClass.put("type", type);
                    newSpellClass.put("progressioncode", Integer.toString(progressionCode));
                    if (traditionCode > 0) {
                        newSpellClass.put("traditioncode", traditionCode);
                    }
                    if (bonusSpellsPerLevel != 0) {
                        newSpellClass.put("bonusspellsperlevel", Integer.toString(bonusSpellsPerLevel));
                    }
                    if (bonusTenthLevel != 0) {
                        newSpellClass.put("bonustenth", Integer.toString(bonusTenthLevel));
                    }
                    for (SpellLevel lvl : levels) {
                        spellLevelArray.put(lvl.toJson());
                    }
                    newSpellClass.put("spelllevels", spellLevelArray);
                } catch (Exception e) {
                }
                return newSpellClass;
            }

            public String getDisplayName() {
                if (!displayName.isEmpty()) {
                    return displayName;
                }
                return name;
            }

            public int getMaxSpellLevel() {
                int retVal = 0;
                int charLvl = getLevel();
                // Codes 1 to 3 give half the level rounded up (level 7 gives 4), and code 4 the
                // same capped at 9.
                if (progressionCode > 0 && progressionCode < 4) {
                    retVal = (charLvl + 1) / 2;
                } else if (progressionCode == 4) {
                    retVal = Math.min((charLvl + 1) / 2, 9);
                } else if (progressionCode == 10) {
                    retVal = 0;
                } else if (progressionCode == 11) {
                    // Codes 11, 12, 13 and 16 start later and stop at a cap: code 11 at level 8
                    // gives min(3, 3) = 3. Codes 15, 18, 19 and 20 give fixed values, and any
                    // other code gives 0.
                    retVal = Math.min(3, (charLvl / 2) - 1);
                } else if (progressionCode == 12) {
                    retVal = Math.min(6, (charLvl / 2) - 2);
                } else if (progressionCode == 13) {
                    retVal = Math.min(8, (charLvl / 2) - 2);
                }else if (progressionCode == 15) {
                    retVal = 1;
                }else if(progressionCode == 16) {
                    retVal = Math.min(4, (charLvl / 2) - 1);
                }else if (progressionCode == 18) {
                    retVal = 3;
                }else if (progressionCode == 19) {
                    retVal = 5;
                }else if (progressionCode == 20) {
                    retVal = 7;
                }
                return retVal;
            }

            public SpellLevel findLevel(int theLevel) {
                SpellLevel thisLevel = null;
                for (SpellLevel lvl : levels) {
                    if (lvl.level == theLevel) {
                        thisLevel = lvl;
                        break;
                    }
                }
                return thisLevel;
            }

            public List<SpellLevel> getLevels() {
                return levels;
            }

            public void hideAllLevels() {
                for (SpellLevel lvl : levels) {
                    lvl.hidden = true;
                }
            }

            public void addAbilitiesLevel() {
                SpellLevel abilitySpellLevel =  new SpellLevel(-1,  "Abilities",
                        false, false, false, this);
                levels.add(abilitySpellLevel);
                createLevels();
                progressionCode = -1;
            }

            public void makeFocusClass() {
                SpellLevel theFoci = new SpellLevel(0, "Focus Cantrips",
                        true, false,
                        true, this);
                levels.add(theFoci);
                theFoci = new SpellLevel(-1, "Focus Spells",
                        true, false,
                        true, this);
                levels.add(theFoci);
                progressionCode = -2;
                name = "Focus";
            }

            public void createLevels() {
                String spellLevelText;
                String displayName;
                int level;
                // Titles read "Cantrips", "1st Level Spells", "2nd Level Spells", "3rd Level
                // Spells" and "4th Level Spells" onward, up to level 10.
                for (level = 0; level < 11; ++level) {
                    if(level > 0) {
                        spellLevelText = Integer.toString(level);
                        if(level == 1) {
                            spellLevelText += "st";
                        } else if(level == 2) {
                            spellLevelText += "nd";
                        } else if(level == 3) {
                            spellLevelText += "rd";
                        } else {
                            spellLevelText += "th";
                        }
                        spellLevelText += " Level Spells";
                    } else {
                        spellLevelText = "Cantrips";
                    }
                    //give more description
                    displayName = getDisplayName();
                    // A display name is put in front, so "X" gives "X 3rd Level Spells".
                    if(!displayName.isEmpty()) {
                        spellLevelText = displayName + " " + spellLevelText;
                    }
                    // Levels above 0 start hidden for codes 1 and 3 and show slot counts; cantrips
                    // do neither.
                    levels.add(new SpellLevel(level, spellLevelText,
                            level != 0 && (this.progressionCode == 1 || this.progressionCode == 3), level != 0,
                            false, this));
                }
            }

            public void applyProgression() {
                // Each progression code range picks a hide rule and a slot rule; codes outside
                // these ranges, such as the Focus list's -2, leave levels unchanged.
                if (progressionCode == 1) {
                    lockUncastableLevels();
                    applyLowBonusSpells();
                } else if (progressionCode == 3) {
                    lockUncastableLevels();
                    applyHighBonusSpells();
                } else if (progressionCode == 4) {
                    lockUnreachableLevels();
                    updateSpellSlotsFromRemaining();
                } else if (progressionCode == -1 || progressionCode == 2) {
                    // Lists with code -1 or 2 show only levels that contain spells.
                    hideEmptyLevels();
                } else if (progressionCode >= 10 && progressionCode <= 13) {
                    updateLevelLocks();
                    grantSlotsWithBonus();
                } else if (progressionCode >= 15 && progressionCode <= 16) {
                    lockAboveMaxLevel();
                    grantLowLevelSlots();
                } else if (progressionCode >= 18 && progressionCode <= 20) {
                    lockLevelsByProgression();
                    grantSlotsByLevel();
                } else if (progressionCode == 22) {
                    // Code 22 hides every level below 3.
                    hideLowLevels();
                } else if (progressionCode > 100) {
                    updateLevelVisibility();
                    grantSlotsToVisibleLevels();
                }
            }

            public void resetSpellSlots() {
                if(levels != null) {
                    for(SpellLevel lvl : levels) {
                        lvl.resetSlots();
                    }
                }
            }

            public void loadFromJson(JSONObject theObj) {
                if (theObj != null) {
                    //no checking for existence
                    name = theObj.optString("name");
                    displayName = theObj.optString("displayname");
                    type = theObj.optString("type");
                    // The progression code is written as a string and optInt parses it back.
                    progressionCode = theObj.optInt("progressioncode", 0);
                    traditionCode = theObj.optInt("traditioncode", 0);
                    bonusSpellsPerLevel = theObj.optInt("bonusspellsperlevel");
                    bonusTenthLevel = theObj.optInt("bonustenth");
                    levels = new ArrayList<>();
                    JSONArray levelArr = theObj.optJSONArray("spelllevels");
                    if (levelArr != null) {
                        for (int i = 0; i < levelArr.length(); ++i) {
                            JSONObject levelObj = levelArr.optJSONObject(i);
                            if (levelObj != null) {
                                // Each level keeps a reference to this list as its owner.
                                SpellLevel thisLevel = new SpellLevel(this);
                                thisLevel.loadFromJson(levelObj);
                                levels.add(thisLevel);
                            }
                        }
                    }
                }
            }

            public void lockAboveMaxLevel() {
                int maxSpellLevelAllowed = getMaxSpellLevel();
                for (SpellLevel thisLevel : levels) {
                    // Levels above getMaxSpellLevel are hidden: code 15 allows only level 1 and
                    // below.
                    thisLevel.hidden = thisLevel.level > maxSpellLevelAllowed;
                }
            }

            public void grantLowLevelSlots() {
                int charLevel = getLevel();
                for (SpellLevel thisLevel : levels) {
                    // Visible levels 1 to 4 get one slot each.
                    if (!thisLevel.hidden && thisLevel.level > 0 && thisLevel.level < 5) {
                        thisLevel.maxSlots = 1;
                    }
                }
            }

            public void hideLowLevels() {
                for (SpellLevel thisLevel : levels) {
                    thisLevel.hidden = thisLevel.level < 3;
                }
            }

            public void lockLevelsByProgression() {
                for(SpellLevel lvl : levels) {
                    // Cantrips stay hidden here. Level 1 is shown from code 15, levels 2 and 3
                    // from 18, 4 and 5 from 19, and 6 and 7 at 20; negative levels follow the
                    // levels 2 to 3 rule.
                    boolean isHidden = true;
                    if(lvl.level != 0) {
                        if(lvl.level == 1) {
                            isHidden = progressionCode < 15;
                        } else if(lvl.level <= 3) {
                            isHidden = progressionCode < 18;
                        } else if(lvl.level <= 5) {
                            isHidden = progressionCode < 19;
                        } else if(lvl.level <= 7) {
                            isHidden = progressionCode < 20;
                        } else {
                            // levels above 7 keep their current visibility
                            continue;
                        }
                    }
                    lvl.hidden = isHidden;
                }
            }


            public void grantSlotsByLevel() {
                int charLevel = getLevel();
                for (SpellLevel lvl : levels) {
                    // Visible levels 1 to 7 get one slot, plus the bonus below the top level: code
                    // 19 (maximum 5) gives levels 1 to 4 the bonus and level 5 just 1.
                    if (!lvl.hidden && lvl.level > 0 && lvl.level < 8) {
                        lvl.maxSlots = 1;
                        if(lvl.level <= (getMaxSpellLevel() - 1)) {
                            lvl.maxSlots = lvl.maxSlots + bonusSpellsPerLevel;
                        }
                    }
                }
            }

            public void lockUnreachableLevels() {
                int charLvl = getLevel();
                int maxSpellLevelAllowed = (charLvl + 1) / 2;
                for (SpellLevel lvl : levels) {
                    lvl.hidden = true;
                    // Levels up to half the character level rounded up and at most 9 are shown, so
                    // level 10 stays hidden; negative levels are shown.
                    if (maxSpellLevelAllowed >= lvl.level && lvl.level <= 9) {
                        lvl.hidden = false;
                    }
                }
            }

            public void updateSpellSlotsFromRemaining() {
                int charLvl = getLevel();
                int preparedMinusLevel;
                int spellBonusLimit;
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden && thisLevel.level > 0 && thisLevel.level < 10) {
                        // The slot count depends on how far the character level is above twice the
                        // spell level. At character level 5, level 2 (difference 1) gets 1 slot
                        // and level 1 (difference 3) gets 2.
                        preparedMinusLevel = charLvl - thisLevel.level * 2;
                        spellBonusLimit = 0;
                        // A positive bonus widens the two-slot window from below 5 to below 7:
                        // level 1 at character level 8 (difference 6) gets 2 with a bonus and 0
                        // without.
                        if (this.bonusSpellsPerLevel > 0) {
                            spellBonusLimit = 2;
                        }
                        // The one-slot case applies only to levels 1 and 2; level 3 at character
                        // level 7 has difference 1 and gets 2.
                        if (preparedMinusLevel == 1 && thisLevel.level < 3) {
                            thisLevel.maxSlots = 1;
                        } else if (preparedMinusLevel < 5 + spellBonusLimit) {
                            thisLevel.maxSlots = 2;
                        } else {
                            thisLevel.maxSlots = 0;
                        }
                    }
                }
            }

            public void updateLevelVisibility() {
                for (SpellLevel lvl : levels) {
                    // Hidden when progressionCode (above 100 here) lacks the level's bit.
                    lvl.hidden = ((1 << (lvl.level + 21)) & this.progressionCode) == 0;
                }
            }

            public void grantSlotsToVisibleLevels() {
                for (SpellLevel lvl : levels) {
                    if (!lvl.hidden) {
                        lvl.maxSlots = 1;
                    }
                }
            }

            public void hideEmptyLevels() {
                for (SpellLevel thisLevel : levels) {
                    // Hidden exactly when empty; addSpell makes a level visible again.
                    thisLevel.hidden = thisLevel.getSpellCount() == 0;
                }
            }

            public void updateLevelLocks() {
                int charLvl = getLevel();
                for (SpellLevel lvl : levels) {
                    // Code 10 shows only cantrips; 11 also shows levels 1 to 3, 12 levels 4 to 6
                    // and 13 levels 7 and 8, each once the level formula reaches them. At
                    // character level 4, (4 - 2) / 2 = 1 shows level 1 only.
                    if (lvl.level == 0) {
                        lvl.hidden = this.progressionCode < 10;
                    } else if (lvl.level <= 3) {
                        lvl.hidden = this.progressionCode < 11 || (charLvl - 2) / 2 < lvl.level;
                    } else if (lvl.level <= 6) {
                        lvl.hidden = this.progressionCode < 12 || (charLvl - 4) / 2 < lvl.level;
                    } else if (lvl.level <= 8) {
                        lvl.hidden = this.progressionCode != 13 || (charLvl - 4) / 2 < lvl.level;
                    } else {
                        lvl.hidden = true;
                    }
                }
            }

            public void grantSlotsWithBonus() {
                int charLevel = getLevel();
                for (SpellLevel lvl : levels) {
                    // Visible levels 1 to 8 get one slot, plus the bonus for levels at least two
                    // below the maximum.
                    if (!lvl.hidden && lvl.level > 0 && lvl.level < 9) {
                        lvl.maxSlots = 1;
                        if (lvl.level <= getMaxSpellLevel() - 2) {
                            lvl.maxSlots = lvl.maxSlots + bonusSpellsPerLevel;
                        }
                    }
                }
            }
        }

        public class SpellLevel {
            int level;
            String title;
            int maxSlots;
            int currentSlots;

            boolean showSlots;
            boolean collapsed;
            boolean hidden;
            boolean focus;
            List<SpellEntry> spells;
            SpellClass owner;

            /**
             * Arguments after the title are hidden, showSlots and focus, in that order.
             */
            public SpellLevel(int theLevel, String theTitle, boolean isHidden, boolean isShowSlots,
                              boolean isFocus, SpellClass theOwner) {
                level = theLevel;
                title = theTitle;
                maxSlots = 0;
                currentSlots = 0;
                showSlots = isShowSlots;
                collapsed = false;
                hidden = isHidden;
                focus = isFocus;
                spells = new ArrayList<>();
                owner = theOwner;
            }

            public SpellLevel(SpellClass theOwner) {
                level = 0;
                title = "";
                maxSlots = 0;
                currentSlots = 0;
                // This constructor is used when loading, where fromJson overwrites every field.
                showSlots = true;
                collapsed = false;
                hidden = false;
                focus = false;
                spells = new ArrayList<>();
                owner = theOwner;
            }

            public void addSpellEntry(Spell theSpell, boolean isPrepared) {
                if (theSpell != null) {
                    addEntry(new SpellEntry(level, theSpell, isPrepared));
                }
            }

            public void addSpellByName(String theName) {
                if (theName != null) {
                    // Spells added by name are marked prepared.
                    addSpellEntry(new Spell(theName), true);
                }
            }

            public void addEntry(SpellEntry theEntry) {
                if (spells != null && theEntry != null) {
                    spells.add(theEntry);
                }
            }

            // 0 when collapsed, otherwise the spell count plus one
            public int getSlotLevel() {
                int retVal;
                if (isCollapsed()) {
                    retVal = 0;
                } else {
                    retVal = getSpellCount() + 1;

                }
                return retVal;
            }

            public JSONObject toJson() {
                JSONObject newWeapon = new JSONObject();
                JSONArray spellArray = new JSONArray();
                try {
                    newWeapon.put("level", level);
                    newWeapon.put("spellleveltitle", title);
                    newWeapon.put("maxspellslots", maxSlots);
                    newWeapon.put("currentspellslots", currentSlots);
                    // Only true flags are written, and fromJson reads missing ones as false.
                    if (showSlots) {
                        newWeapon.put("showspellslots", showSlots);
                    }
                    if (collapsed) {
                        newWeapon.put("collapsed", collapsed);
                    }
                    if (hidden) {
                        newWeapon.put("hidden", hidden);
                    }
                    if (focus) {
                        newWeapon.put("focus", focus);
                    }
                    for (SpellEntry thisEntry : spells) {
                        spellArray.put(thisEntry.toJson());
                    }
                    newWeapon.put("spelllist", spellArray);
                } catch (Exception e) {
                }
                return newWeapon;
            }

            public SpellEntry getSpellEntry(int theIndex) {
                if (theIndex >= 0 && theIndex < spells.size()) {
                    return spells.get(theIndex);
                }
                return null;
            }

            public int getTraditionCode() {
                if (owner != null) {
                    // Levels without an owner report tradition 0.
                    return owner.traditionCode;
                }
                return 0;
            }

            public boolean isCollapsed() {
                return collapsed;
            }

            public boolean isFocus() {
                return focus;
            }

            public boolean isHidden() {
                return hidden;
            }

            public void restoreSpellSlot() {
                currentSlots++;
                // Restoring a slot adds one and stops at the maximum.
                if (currentSlots > maxSlots) {
                    currentSlots = maxSlots;
                }
            }

            public void removeSpellEntry(SpellEntry theEntry) {
                if (theEntry != null) {
                    spells.remove(theEntry);
                }
            }

            public void resetSlots() {
                currentSlots = maxSlots;
            }

            public void loadFromJson(JSONObject theObj) {
                if (theObj != null) {
                    //no checking for existence
                    level = theObj.optInt("level", 0);
                    title = theObj.optString("spellleveltitle");
                    maxSlots = theObj.optInt("maxspellslots", 0);
                    currentSlots = theObj.optInt("currentspellslots", 0);
                    // A missing showspellslots reads as false, unlike this constructor's default
                    // of true.
                    showSlots = theObj.optBoolean("showspellslots", false);
                    collapsed = theObj.optBoolean("collapsed", false);
                    hidden = theObj.optBoolean("hidden", false);
                    focus = theObj.optBoolean("focus", false);
                    spells = new ArrayList<>();
                    JSONArray thisSpellArray = theObj.optJSONArray("spelllist");
                    if (thisSpellArray != null) {
                        for (int i = 0; i < thisSpellArray.length(); ++i) {
                            JSONObject thisSpellEntryObj = thisSpellArray.optJSONObject(i);
                            if (thisSpellEntryObj != null) {
                                SpellEntry thisEntry = new SpellEntry();
                                thisEntry.loadFromJson(thisSpellEntryObj);
                                spells.add(thisEntry);
                            }
                        }
                    }
                }
            }

            public int getSpellCount() {
                return spells.size();
            }

            public void toggleCollapsed() {
                collapsed = !collapsed;
            }

            public void useSpellSlot() {
                // Using a slot takes one away and stops at 0.
                --currentSlots;
                if (currentSlots < 0) {
                    currentSlots = 0;
                }
            }

        }

        public class SpellEntry {
            int slotLevel;
            Spell spell;
            boolean prepared;
            boolean locked;

            public SpellEntry() {
                slotLevel = 0;
                spell = null;
                prepared = false;
                locked = false;
            }

            public SpellEntry(int theSlotLevel, Spell theSpell, boolean isPrepared) {
                slotLevel = theSlotLevel;
                spell = theSpell;
                prepared = isPrepared;
                locked = false;
            }

            /**
             * Used for the closing row: no spell is set, and a locked entry ignores
             * togglePrepared.
             */
            public SpellEntry(int theSlotLevel, boolean isLocked) {
                slotLevel = theSlotLevel;
                prepared = false;
                locked = isLocked;
            }

            public JSONObject toJson() {
                JSONObject newWeapon = new JSONObject();
                try {
                    newWeapon.put("spellslotlevel", slotLevel);
                    newWeapon.put("spell", spell.toJson());
                    newWeapon.put("prepared", prepared);
                } catch (Exception e) {
                }
                return newWeapon;
            }

            public String getSpellName() {
                String retVal = "";
                if (spell != null) {
                    retVal = spell.spellName;
                }
                return retVal;
            }

            public String getSpellDisplayName() {
                String retVal = "";
                if (spell != null) {
                    retVal = spell.getName();
                }
                return retVal;
            }

            public void loadFromJson(JSONObject theObj) {
                if (theObj != null) {
                    //no checking for existence
                    slotLevel = theObj.optInt("spellslotlevel", 0);
                    spell = new Spell();
                    spell.fromJson(theObj.optJSONObject("spell"));
                    prepared = theObj.optBoolean("prepared", false);
                }
            }

            public void togglePrepared() {
                // Locked entries keep their prepared state.
                if (!locked) {
                    prepared = !prepared;
                }
            }

        }

        public class Spell{
            String spellName;
            String displayName;
            int spellLevel;
            List<String> keywords;
            String castingComponents;
            String castingRange;
            String targets;
            String duration;
            String spellText;
            String save;
            String heightenText;

            public Spell() {
                spellName = "";
                displayName = "";
                spellLevel = 0;
                keywords = new ArrayList<String>();
                castingComponents = "";
                castingRange = "";
                targets = "";
                duration = "";
                spellText = "";
                save = "";
                heightenText = "";
            }

            public Spell(String spellName) {
                this();
                this.spellName = spellName;
            }

            public JSONObject toJson() {
                JSONObject returnVal = new JSONObject();
                try {
                returnVal.put("spellname", spellName);
                returnVal.put("displayname", displayName);
                returnVal.put("spelllevel", spellLevel);
                returnVal.put("keywords", new JSONArray(keywords));
                returnVal.put("castingcomponents", castingComponents);
                returnVal.put("castingrange", castingRange);
                returnVal.put("targets", targets);
                returnVal.put("duration", duration);
                returnVal.put("spelltext", spellText);
                returnVal.put("save", save);
                returnVal.put("heightentext", heightenText);
                } catch(Exception e) {

                }
                return returnVal;
            }

            public String getName() {
                String name = spellName;
                // A non-empty display name is shown in place of the spell name.
                if (displayName != null && displayName.length() > 0) name = displayName;
                return name;
            }

            public void fromJson(JSONObject data) {
                if(data != null) {
                    spellName = data.optString("spellname");
                    displayName = data.optString("displayname");
                    spellLevel = data.optInt("spelllevel", 0);
                    keywords = new ArrayList<>();
                    JSONArray jList = data.optJSONArray("keywords");
                    if (jList != null) {
                        for (int i = 0; i < jList.length(); i++) {
                            // Empty keywords are skipped.
                            String element = jList.optString(i, "");
                            if (!element.isEmpty()) {
                                keywords.add(element);
                            }
                        }
                    }
                    castingComponents = data.optString("castingcomponents");
                    castingRange = data.optString("castingrange");
                    targets = data.optString("targets");
                    duration = data.optString("duration");
                    spellText = data.optString("spelltext");
                    save = data.optString("save");
                    heightenText = data.optString("heightentext");
                }
            }
        }
    }

    /**
     * Free-text notes in titled sections; several Character methods write to sections by position
     * in the default order built by resetSections.
     */
    public static class Notes {
        public static class Note {
            String label;
            int maxLines;
            String text;

            public Note() {
                label = "";
                // Integer.MAX_VALUE means no line limit, and toJson writes maxlines only when a
                // limit is set.
                maxLines = Integer.MAX_VALUE;
                this.text = "";
            }

            public Note(String label, String text) {
                this.label = label;
                this.text = text;
                this.maxLines = Integer.MAX_VALUE;
            }

            public JSONObject toJson() {
                JSONObject returnVal = new JSONObject();
                try {
                    returnVal.put("notelabel", label);
                    returnVal.put("notetext", text);
                    if (maxLines != Integer.MAX_VALUE) returnVal.put("maxlines", maxLines);
                } catch (Exception e){

                }

                return returnVal;
            }

            public void fromJson(JSONObject data) {
                if (data != null) {
                    label = data.optString("notelabel");
                    text = data.optString("notetext");
                    maxLines = data.optInt("maxlines", Integer.MAX_VALUE);
                }
            }

            public String getText() {
                if (text == null) return "";
                return text;
            }

            public void setText(String text) {
                // A null text is ignored, so the old text stays.
                if (text != null) this.text = text;
            }

            public void setMaxLines(int lines) {
                maxLines = lines;
            }

            public boolean isEmpty() {
                if (text == null || text.length() <= 0) return true;
                return false;
            }
        }

        /**
         * A titled list of notes; singleEntry marks sections that hold one value, such as class or
         * gold.
         */
        public class Section {
            String sectionTitle;
            List<Note> notes;
            boolean singleEntry;

            public Section() {
                sectionTitle = "";
                singleEntry = false;
                notes = new ArrayList<>();
            }

            public Section(String title, boolean singleEntry) {
                sectionTitle = title;
                this.singleEntry = singleEntry;
                notes = new ArrayList<>();
                // Sections built here start with one empty note, so note 0 exists for setNoteText
                // until removeEmptyNotes drops it.
                notes.add(new Note());
            }

            public void addNote(Note note) {
                if (note != null) notes.add(note);
            }

            public void addNoteText(String text) {
                if (text != null) notes.add(new Note("", text));
            }

            public void setSingleLine() {
                for (Note note : notes) {
                    note.setMaxLines(1);
                }
            }

            public JSONObject toJson() {
                JSONObject returnVal = new JSONObject();
                JSONArray noteList = new JSONArray();
                try {
                    returnVal.put("sectiontitle", sectionTitle);
                    returnVal.put("singleentry", singleEntry);
                    for (Note oneNote : notes) {
                        noteList.put(oneNote.toJson());
                    }
                    returnVal.put("notelist", noteList);
                } catch (Exception e) {

                }

                return returnVal;
            }

            public void fromJson(JSONObject data) {
                if (data != null) {
                    sectionTitle = data.optString("sectiontitle");
                    singleEntry = data.optBoolean("singleentry", false);
                    notes = new ArrayList<>();
                    JSONArray noteList = data.optJSONArray("notelist");
                    if (noteList != null) {
                        for (int i = 0; i < noteList.length(); i++) {
                            JSONObject oneNote = noteList.optJSONObject(i);
                            if (oneNote != null) {
                                Note note = new Note();
                                note.fromJson(oneNote);
                                notes.add(note);
                            }
                        }
                    }
                }
            }

            public Note getNote(int noteNumber) {
                Note returnVal = null;
                // Returns null when the index is past the end.
                if (notes != null && notes.size() > noteNumber) returnVal = notes.get(noteNumber);
                return returnVal;
            }

            public void setMaxLines(int whichNote, int maxLines) {
                Note note = getNote(whichNote);
                if (note != null) note.setMaxLines(maxLines);
            }

            public int getMaxLines(int whichNote) {
                int maxLines = Integer.MAX_VALUE;
                Note note = getNote(whichNote);
                if (note != null) maxLines = note.maxLines;
                return maxLines;
            }

            public Note getNoteByLabel(String noteLabel) {
                Note note = null;
                if (notes != null && noteLabel != null && noteLabel.length() > 0) {
                    for (Note oneNote : notes) {
                        // The first note whose label matches ignoring case is returned; null or
                        // empty labels give null.
                        if (noteLabel.equalsIgnoreCase(oneNote.label)) {
                            note = oneNote;
                            break;
                        }
                    }
                }

                return note;
            }

            public String getNoteText(int noteNumber) {
                String returnVal = "";
                Note note = getNote(noteNumber);
                if (note != null) returnVal = note.text;

                return returnVal;
            }

            public int getNoteCount() {
                return notes.size();
            }

            public void removeEmptyNotes() {
                for (Iterator<Note> iterator = notes.iterator(); iterator.hasNext(); ) {
                    Note note = iterator.next();
                    if (note.isEmpty()) iterator.remove();
                }
            }

            public void setNoteTexts(List<String> noteTexts) {
                // Texts are copied only when both lists have the same length.
                if (noteTexts != null && notes != null && noteTexts.size() == notes.size()) {
                    for (int i = 0; i < notes.size(); i++){
                        notes.get(i).setText(noteTexts.get(i));
                    }
                }
            }
        }

        public String characterName;
        public List<Section> sections;

        public Notes() {
            sections = new ArrayList<>();
            characterName = "";
            resetSections();
        }

        public void resetSections() {
            if (sections != null) {
                sections.clear();

                // The position of each section is used elsewhere: 0 Class, 1 Ancestry, 2
                // Background, 4 Experience, 5 Ancestry Features, 7 Class Features, 8 General
                // Features, 9 Weapon Proficiencies, 10 Armor Proficiencies and 14 Skill Features.
                sections.add(new Section("Class", true));
                sections.add(new Section("Ancestry", true));
                sections.add(new Section("Background", true));
                sections.add(new Section("Alignment", true));
                sections.add(new Section("Experience", true));
                sections.add(new Section("Ancestry Features", false));
                sections.add(new Section("Background Features", false));
                sections.add(new Section("Class Features", false));
                sections.add(new Section("General Features", false));
                sections.add(new Section("Weapon Proficiencies", false));
                sections.add(new Section("Armor Proficiencies", false));
                sections.add(new Section("Languages Known", false));
                sections.add(new Section("Character Details", false));
                sections.add(new Section("Notes", false));
                sections.add(new Section("Skill Features", false));
                sections.add(new Section("Equipment", false));
                sections.add(new Section("CP", true));
                sections.add(new Section("SP", true));
                sections.add(new Section("GP", true));
                sections.add(new Section("PP", true));
            }
        }

        public JSONObject toJson() {
            JSONObject returnVal = new JSONObject();
            JSONArray sectionsList = new JSONArray();
            try {
                returnVal.put("charactername", characterName);
                for(Section oneSection : sections){
                    sectionsList.put(oneSection.toJson());
                }
                returnVal.put("sectionlist", sectionsList);
            } catch (Exception e) {

            }

            return returnVal;
        }

        public void fromJson(JSONObject data) {
            if (data != null) {
                // The saved sections replace the default list, so section numbers follow the saved
                // order.
                characterName = data.optString("charactername");
                sections = new ArrayList<>();

                JSONArray sectionList = data.optJSONArray("sectionlist");
                if (sectionList != null) {
                    for (int i = 0; i < sectionList.length(); i++) {
                        JSONObject oneItem = sectionList.optJSONObject(i);
                        if (oneItem != null) {
                            Section  section = new Section();
                            section.fromJson(oneItem);
                            sections.add(section);
                        }
                    }
                }
            }
        }

        public String getCharacterName() {
            return characterName;
        }

        public void setCharacterName(String charName) {
            characterName = charName;
        }

        public String getCharacterNoteText() {
            String returnVal = "";
            Note note = getNote(0, 0);
            if (note != null) returnVal = note.getText();
            return returnVal;
        }

        public void setCharacterNoteText(String text) {
            setNoteText(text, 0, 0);
        }

        public Note getNote(int sectionNumber, int noteNumber) {
            Note returnVal = null;
            // Section or note numbers out of range give null.
            if (sections != null && sections.size() > sectionNumber) {
                Section section = sections.get(sectionNumber);
                if (section != null) {
                    returnVal = section.getNote(noteNumber);
                }
            }

            return returnVal;
        }

        public void setNoteText(String text, int sectionNumber, int noteNumber) {
            Note note = getNote(sectionNumber, noteNumber);
            // A missing note means the text is dropped without error.
            if (note != null) note.setText(text);
        }

        public Note getNoteByLabel(int sectionNumber, String noteLabel) {
            Note returnVal = null;
            if (sections != null && sections.size() > sectionNumber) {
                Section section = sections.get(sectionNumber);
                if (section != null) {
                    returnVal = section.getNoteByLabel(noteLabel);
                }
            }
            return returnVal;
        }

        public Section getSectionByTitle(String sectionTitle) {
            Section returnVal = null;
            if (sections != null && sectionTitle != null && sectionTitle.length() > 0) {
                for (Section elem : sections) {
                    if (elem.sectionTitle.equalsIgnoreCase(sectionTitle)) {
                        returnVal = elem;
                        break;
                    }
                }
            }

            return returnVal;
        }

        public void addNote(String note, String title, int whichSection) {
            // Out-of-range sections are ignored and the note is appended even if its label exists.
            if (whichSection >= 0 && whichSection < sections.size()) {
                Section section = sections.get(whichSection);
                section.addNote(new Note(title, note));
            }
        }

        public void setOrAddNote(String text, String title, int sectionNumber) {
            // An existing note with this label, ignoring case, gets the new text; otherwise a new
            // note is appended.
            Note note = getNoteByLabel(sectionNumber, title);
            if (note != null) {
                note.setText(text);
            } else addNote(text, title, sectionNumber);
        }
    }

    /**
     * Item stacks in named containers, the four coin counts, and the purchase state. Entries
     * marked pending during add or remove mode are settled by commitPurchase or finishTurn.
     */
    public class Equipment{
        List<Container> containers = new ArrayList<Container>();
        int copper = 0;
        int silver = 0;
        int gold = 0;
        int platinum = 0;

        public class EquipmentEntry{
            ItemInfo item;
            int count;
            boolean equipped;
            boolean invested;
            boolean custom;
            /**
             * 0 is a settled entry, 1 pending in an add and 2 pending in a removal, matching
             * transactionState.
             */
            int status;

            /**
             * Links the part split off a stack with the stack it came from; clearPending and
             * resolvePending move counts between them.
             */
            EquipmentEntry partner;

            public EquipmentEntry(){
                item = new ItemInfo();
                count = 1;
                equipped = false;
                invested = false;
                // Entries built without an item start as custom, and findStack does not merge into
                // custom entries.
                custom = true;
                status = 0;
                partner = null;
            }

            public EquipmentEntry(ItemInfo info, int count){
                this.item = info;
                this.count = count;
                equipped = false;
                invested = false;
                custom = false;
                status = 0;
                partner = null;
            }
            public JSONObject toJson(){
                //Pending purchases are not stored as part of the character data
                if (status == 1){
                    return null;
                }
                JSONObject oTo = new JSONObject();
                try {
                    if (item != null) {
                        oTo.put("equipment", item.toJson());
                    }
                    if (count != 1){
                        oTo.put("count", count);
                    }
                    if (equipped){
                        oTo.put("equipped", "true");
                    }
                    if (invested) {
                        oTo.put("invested", "true");
                    }
                    if (custom) {
                        oTo.put("custom", "true");
                    }
                } catch (Exception e) {

                }
                return oTo;
            }

            public void fromJson(JSONObject oFrom){
                if (oFrom == null) {
                    return;
                }
                item = new ItemInfo();
                JSONObject oEquipment = oFrom.optJSONObject("equipment");
                if (oEquipment != null) {
                    item.fromJson(oEquipment);
                }
                count = oFrom.optInt("count", 1);
                equipped = oFrom.optBoolean("equipped");
                invested = oFrom.optBoolean("invested");
                custom = oFrom.optBoolean("custom");
            }

        }

        public class ItemInfo{
            String name;
            String displayName;
            int cost;
            int bulk;
            int baseUnit;
            int typeCode;

            public ItemInfo(){
                name = "";
                displayName = "";
                cost = 0;
                bulk = 0;
                baseUnit = 1;
                typeCode = 0;
            }
            public ItemInfo(Item item){
                name = item.name;
                displayName = item.displayName;
                cost = item.priceInCopper;
                bulk = item.bulk;
                baseUnit = item.getMultiple();
                // The type code records the model class: 1 for Weapon2, 2 for Armor, 3 for Weapon
                // and 0 for others.
                if (item instanceof Weapon2) {
                    typeCode = 1;
                } else if (item instanceof Armor) {
                    typeCode = 2;
                } else if (item instanceof Weapon) {
                    typeCode = 3;
                } else {
                    typeCode = 0;
                }
            }

            public JSONObject toJson(){
                JSONObject oTo = new JSONObject();
                try {
                    oTo.put("name", name);
                    if (!displayName.isEmpty()){
                        oTo.put("displayname", displayName);
                    }
                    if (cost > 0){
                        oTo.put("cost", cost);
                    }
                    if (bulk > 0){
                        oTo.put("bulk", bulk);
                    }
                    if (baseUnit > 1){
                        oTo.put("baseunit", baseUnit);
                    }
                    if (typeCode > 0){
                        oTo.put("typecode", typeCode);
                    }
                }catch (Exception e){

                }
                return oTo;
            }

            public String getDisplayName(){
                if (displayName != null && !displayName.isEmpty()){
                    return displayName;
                }
                return name;
            }

            public void fromJson(JSONObject oFrom){
                if (oFrom == null){
                    return;
                }
                name = oFrom.optString("name");
                displayName = oFrom.optString("displayname");
                cost = oFrom.optInt("cost");
                bulk = oFrom.optInt("bulk");
                baseUnit = oFrom.optInt("baseunit", 1);
                typeCode = oFrom.optInt("typecode");
            }

            @Override
            public boolean equals(Object other){
                if (!(other instanceof ItemInfo)){
                    return false;
                }
                // Two items are the same when name and display name match ignoring case and cost
                // and bulk are equal; base unit and type code are not compared.
                return this.name.equalsIgnoreCase(((ItemInfo)other).name)
                        && this.displayName.equalsIgnoreCase(((ItemInfo)other).displayName)
                        && this.cost == ((ItemInfo)other).cost
                        && this.bulk == ((ItemInfo)other).bulk;
            }

        }

        public class Container{
            String name;
            boolean collapsed;
            List<EquipmentEntry> stacks;

            public Container(){
                name = "";
                collapsed = false;
                stacks = new ArrayList<EquipmentEntry>();
            }

            public Container(String containerName){
                name = containerName;
                collapsed = false;
                stacks = new ArrayList<EquipmentEntry>();
            }
            public int addStack(ItemInfo item, int count){
                int index = -1;
                if(item != null) {
                    // Adding to a matching non-custom stack increases its count; otherwise a new
                    // stack is appended.
                    EquipmentEntry existingEquipment = findStack(item);
                    if (existingEquipment != null) {
                        existingEquipment.count += count;

                    } else {
                        EquipmentEntry newEquipment = new EquipmentEntry(item, count);
                        stacks.add(newEquipment);
                        existingEquipment = newEquipment;
                    }
                    // The stack's position is returned and the container is expanded; a null item
                    // gives -1.
                    index = stacks.indexOf(existingEquipment);
                    collapsed = false;
                }
                return index;
            }

            public int addItem(Item item){
                // The count added is the item's multiple, so an item sold in tens adds 10.
                return addStack(new ItemInfo(item), item.getMultiple());
            }

            public void clearPending(int state){
                Iterator<EquipmentEntry> iterator = stacks.iterator();
                while (iterator.hasNext()) {
                    EquipmentEntry iterEquipment = iterator.next();
                    if (state == 1 && iterEquipment.status == 1) {  //Delete the equipment entry, but add the count to the equipment entry for the -1 count
                        if (iterEquipment.partner == null || iterEquipment.partner.partner == null){
                            iterEquipment.status = 0;
                            continue;
                        }
                        // Pending added units with a live partner give their count back to the
                        // stack they were split from and are removed.
                        iterEquipment.partner.count += iterEquipment.count;
                        iterEquipment.partner.partner = null;
                    } else if (state == 2 && iterEquipment.status == 2){
                        // Pending removals are dropped from the container, and their partner is
                        // unlinked.
                        if (iterEquipment.partner != null) {
                            iterEquipment.partner.partner = null;
                        }
                    } else{
                        continue;
                    }
                    // Use the Iterator's remove method which works during iteration
                    iterator.remove();
                }
            }

            public void resolvePending(int state){
                Iterator<EquipmentEntry> iterator = stacks.iterator();
                while (iterator.hasNext()) {
                    EquipmentEntry iterEquipment = iterator.next();
                    // Pending added units are removed here without returning their count to their
                    // partner.
                    if (state == 1 && iterEquipment.status == 1) {
                        if (iterEquipment.partner != null && iterEquipment.partner.partner != null){
                            iterEquipment.partner.partner = null;
                        }
                    } else if (state == 2 && iterEquipment.status == 2){
                        // Pending removals with a live partner return their count to it; unpaired
                        // ones become settled entries.
                        if (iterEquipment.partner == null || iterEquipment.partner.partner == null){
                            iterEquipment.status = 0;
                            continue;
                        }
                        iterEquipment.partner.count += iterEquipment.count;
                        iterEquipment.partner.partner = null;
                    } else{
                        continue;
                    }
                    // Use the Iterator's remove method which works during iteration
                    iterator.remove();
                }
            }

            public JSONObject toJson(){
                JSONObject oTo = new JSONObject();
                try {
                    oTo.put("name", name);
                    JSONArray aStacks = new JSONArray();
                    for(EquipmentEntry equipment : stacks){
                        // Pending additions produce null and are left out of the saved list.
                        if (equipment.toJson() != null) {
                            aStacks.put(equipment.toJson());
                        }
                    }
                    //Skip this field entirely if the container's stack list is empty
                    if (aStacks.length() > 0) {
                        if (collapsed){
                            oTo.put("collapsed", "true");
                        }
                        oTo.put("equipmentlist", aStacks);
                    }
                }catch (Exception e){

                }
                return oTo;
            }

            public int getBulk(int index){
                if (index < 0 || index >= stacks.size()){
                    return 0;
                }
                // Bulk is the item bulk times the count, rounded down to a multiple of 10: bulk 3
                // times 7 gives 21, stored as 20.
                return (stacks.get(index).item.bulk * stacks.get(index).count)/10 * 10;
            }

            public int getValue(int index){
                if (index < 0 || index >= stacks.size()){
                    return 0;
                }
                // Cost is per base unit: a cost of 10 per 10 units with 25 units gives 25.
                return (stacks.get(index).item.cost * stacks.get(index).count) / stacks.get(index).item.baseUnit;
            }

            public EquipmentEntry getStack(int index){
                if (index < 0 || index >= stacks.size()){
                    return null;
                }
                return stacks.get(index);
            }

            public EquipmentEntry findStack(ItemInfo item){
                if (item != null) {
                    for (EquipmentEntry equipment : stacks) {
                        // Custom entries are never matched, so custom items are kept in separate
                        // stacks.
                        if (!equipment.custom && equipment.item.equals(item)) {
                            return equipment;
                        }
                    }
                }
                return null;
            }

            public int totalBulk(){
                int total = 0;
                for (int i = 0; i < stacks.size(); i++){
                    total += getBulk(i);
                }
                return total;
            }

            public int totalValue(){
                int total = 0;
                for (int i = 0; i < stacks.size(); i++){
                    total += getValue(i);
                }
                return total;
            }

            public void setStackStatus(int index, int status){
                EquipmentEntry equipment = getStack(index);
                // Only settled entries can be marked.
                if (equipment == null || equipment.status != 0){
                    return;
                }
                // Without a partner, a single item is marked as a whole; a larger stack splits one
                // unit into a new pending entry right after it.
                if (equipment.partner == null){
                    if (equipment.count == 1){
                        equipment.status = status;
                    } else {
                        equipment.count -= 1;
                        EquipmentEntry partner = new EquipmentEntry();
                        partner.item = equipment.item;
                        partner.status = status;
                        partner.partner = equipment;
                        equipment.partner = partner;
                        stacks.add(index + 1, partner);
                    }
                } else{
                    // With a partner, a last unit takes the partner's whole count back and removes
                    // it; otherwise one more unit moves to the partner. A stack of 3 goes to 2+1,
                    // then 1+2, then back to 3.
                    if (equipment.count == 1){
                        equipment.count += equipment.partner.count;
                        stacks.remove(equipment.partner);
                        equipment.partner = null;
                    } else{
                        equipment.count -= 1;
                        equipment.partner.count += 1;
                    }
                }
            }
            public void fromJson(JSONObject oFrom){
                if (oFrom == null){
                    return;
                }
                name = oFrom.optString("name");
                stacks = new ArrayList<EquipmentEntry>();
                collapsed = oFrom.optBoolean("collapsed");
                JSONArray aStacks = oFrom.optJSONArray("equipmentlist");
                if (aStacks == null){
                    return;
                }
                for (int i = 0; i < aStacks.length(); i++){
                    JSONObject oEquipmentTo = aStacks.optJSONObject(i);
                    if (oEquipmentTo != null){
                        EquipmentEntry newEquipment = new EquipmentEntry();
                        newEquipment.fromJson(oEquipmentTo);
                        stacks.add(newEquipment);
                    }
                }
            }

            public int visibleCount(){
                // A collapsed container shows only its header row.
                if(stacks == null || collapsed){
                    return 0;
                }
                return stacks.size();
            }

            public void toggleCollapsed(){
                // Only a container with stacks can be collapsed; toggling an empty one leaves it
                // expanded.
                collapsed = !collapsed && (stacks.size() > 0);
            }
        }

        int transactionState = 0; //0 for view; 1 for add-equipment; 2 for remove-equipment
        /**
         * In add mode, items added to the containers are mirrored here, and commitPurchase prices
         * the purchase from this container.
         */
        Container pending = new Container();

        public Equipment(){
            addDefaultContainers();
        }
        public int getCoin(int coinCode){
            // Codes are 0 copper, 1 silver, 2 gold and 4 platinum; any other code gives 0.
            switch (coinCode){
                case 0:
                    return copper;
                case 1:
                    return silver;
                case 2:
                    return gold;
                case 4:
                    return platinum;
                default:
                    return 0;
            }
        }

        public void setCoin(int coinCode, int amount){
            switch (coinCode){
                case 0:
                    copper = amount;
                    break;
                case 1:
                    silver = amount;
                    break;
                case 2:
                    gold = amount;
                    break;
                case 4:
                    platinum = amount;
                    break;
                default:
                    break;
            }
        }

        public Container findContainer(String containerName){
            if (containers == null){
                return null;
            }
            for (Container container: containers){
                // Container names are compared ignoring case.
                if (container.name.equalsIgnoreCase(containerName)){
                    return container;
                }
            }
            return null;
        }

        public Object getEntry(int index){
            int i = 0;
            int j = 0;
            // Each container takes one header row plus its visible stacks. With a container of 2
            // visible stacks followed by another, rows are 0 header, 1 and 2 stacks, 3 next
            // header; row 2 returns stack 1 of the first.
            while (i < containers.size()){
                j += 1 + containers.get(i).visibleCount();
                if (index < j){
                    if (index == j - (1 + containers.get(i).visibleCount())){
                        return containers.get(i);
                    }
                    return containers.get(i).getStack(index - j + (1 + containers.get(i).visibleCount()) - 1);
                }
                i++;
            }
            return null;
        }

        public void addContainer(String containerName){
            // Names already present, ignoring case, are not added again.
            if(findContainer(containerName) == null){
                containers.add(new Container(containerName));
            }
        }

        public void addItem(Item item){
            Container targetContainer = null;
            // Model weapons go to "Weapons", armor and shields to "Armor", activatable items to
            // "Consumables" and Weapon items to "Equipment"; other types are not added anywhere.
            if (item instanceof Weapon2){
                targetContainer = findContainer("Weapons");
            } else if (item instanceof Armor || item instanceof Shield){
                targetContainer = findContainer("Armor");
            } else if (item instanceof Activatable){
                targetContainer = findContainer("Consumables");
            } else if (item instanceof Weapon){
                targetContainer = findContainer("Equipment");
            }
            if (targetContainer != null){
                int index = targetContainer.addItem(item);
                // In add mode the added units are marked pending (a new stack as a whole), and the
                // item is mirrored into pending so commitPurchase can price it.
                if (transactionState == 1 && index >= 0){
                    // A stack holding exactly the added units is new, so the whole stack is marked
                    // pending.
                    if (targetContainer.getStack(index).count == item.getMultiple()){
                        targetContainer.getStack(index).status = transactionState;
                    } else {
                        // For a merged stack, setStackStatus is called once per added unit, moving
                        // those units into the pending partner entry.
                        for (int i = 0; i < item.getMultiple(); i++) targetContainer.setStackStatus(index, transactionState);
                    }
                    pending.addItem(item);
                }
            }
        }

        public void removeEntry(EquipmentEntry equipment){
            if (transactionState > 0){
                // During a transaction the pending copy loses the removed count, or is dropped
                // when the count covers it.
                if (equipment != null && equipment.item != null){
                    EquipmentEntry pendingStack = pending.findStack(equipment.item);
                    if (pendingStack != null){
                        if (equipment.count >= pendingStack.count) {
                            pending.stacks.remove(pendingStack);
                        } else{
                            pendingStack.count -= equipment.count;
                        }
                    }
                }
            }
            // Only the first container holding this exact entry loses it.
            for (Container container: containers) {
                if (container.stacks.contains(equipment)) {
                    container.stacks.remove(equipment);
                    break;
                }
            }
        }
        public void fromJson(JSONObject oFrom){
            if (oFrom == null){
                return;
            }
            // Saved containers replace the current ones; default containers missing from the save
            // are not re-added.
            containers = new ArrayList<Container>();
            JSONArray aContainers = oFrom.optJSONArray("containerlist");
            if (aContainers != null){
                for (int i = 0; i < aContainers.length(); i++){
                    JSONObject oContainer = aContainers.optJSONObject(i);
                    if (oContainer != null){
                        Container newContainer = new Container();
                        newContainer.fromJson(oContainer);
                        containers.add(newContainer);
                    }
                }
            }
            // Missing coin counts read as 0.
            copper = oFrom.optInt("cp");
            silver = oFrom.optInt("sp");
            gold = oFrom.optInt("gp");
            platinum = oFrom.optInt("pp");
        }

        public JSONObject toJson(){
            JSONObject oTo = new JSONObject();
            try {
                JSONArray aContainers = new JSONArray();
                for(int i = 0; i < containers.size(); i++){
                    aContainers.put(containers.get(i).toJson());
                }
                //Skip the containerlist field entirely if the containers list is empty
                if (aContainers.length() > 0) {
                    oTo.put("containerlist", aContainers);
                }

                // Coin counts of 0 or less are not written.
                if (copper > 0){
                    oTo.put("cp", copper);
                }
                if (silver > 0){
                    oTo.put("sp", silver);
                }
                if (gold > 0){
                    oTo.put("gp", gold);
                }
                if (platinum > 0){
                    oTo.put("pp", platinum);
                }
            } catch (Exception e){

            }
            return oTo;
        }

        public void addDefaultContainers(){
            // Five default containers are created in this order, which is also the row order in
            // the flat list.
            final String[] DEFAULT_CONTAINERS = {"Weapons", "Armor", "Equipment", "Consumables", "Misc"};
            for (int i = 0; i < DEFAULT_CONTAINERS.length; i++){
                addContainer(DEFAULT_CONTAINERS[i]);
            }
        }

        public int totalBulk(){
            int total = 0;
            for (Container container: containers){
                total += container.totalBulk();
            }
            return total;
        }

        public int flatSize(){
            int i = 0;
            for (Container container: containers){
                // The count matches getEntry: one header per container plus its visible stacks.
                i += 1 + container.visibleCount();
            }
            return i;
        }

        public boolean isGroupIndex(final int index){
            int i = 0;
            int j = 0;
            // Header rows are the first row of each container's block.
            while (i < containers.size()){
                if (index == j){
                    return true;
                } else if (index < j) {
                    return false;
                }
                j += 1 + containers.get(i).visibleCount();
                i++;
            }
            return false;
        }

        public int totalCopper(){
            // One silver is 10 copper, one gold 100 and one platinum 1000.
            return (copper + (10 * silver) + (100 * gold) + (1000 * platinum));
        }

        public void commitPurchase(){
            // Purchases are settled only in add mode.
            if (transactionState != 1){
                return;
            }
            int priceInCopper = pending.totalValue();
            // A price above the total funds sets every coin count to 0; otherwise spendCopper pays
            // it.
            if (priceInCopper > totalCopper()){
                copper = 0;
                silver = 0;
                gold = 0;
                platinum = 0;
            }else{
                spendCopper(priceInCopper);
            }
            // Pending additions are merged into their stacks or kept as new stacks, then pending
            // is emptied and the state returns to viewing.
            for (Container container: containers){
                container.clearPending(transactionState);
            }
            pending.stacks.clear();
            transactionState = 0;
        }

        public void finishTurn(boolean openMode){
            for (Container container: containers){
                // Pending entries are resolved for the current state, and the pending container is
                // emptied.
                container.resolvePending(transactionState);
            }
            pending.stacks.clear();
            // With openMode set the transaction state stays as it is.
            if (!openMode) {
                transactionState = 0;
            }
        }
        public void spendCopper(int price) {
            // Copper alone pays when enough.
            if (price <= copper) {
                copper = copper - price;
            } else if (price <= copper + (silver * 10)) {
                // Silver is broken for the remainder, rounded up, and the change is kept as
                // copper. With 3 copper, 5 silver and price 25, 22 copper are needed, 3 silver are
                // broken, and 2 silver and 8 copper remain, 28 in all.
                int sp = price - copper;
                int sponew = (sp / 10);
                if ((price - copper) % 10 > 0){
                    sponew += 1;
                }
                copper = (sp - (sponew * 10)) * -1;
                silver = silver - sponew;
            } else if (price <=  copper + (silver * 10) + (gold * 100)) {

                // Gold is broken for the rest after copper and silver, and the change is split
                // into silver and copper. With 5 copper, 1 silver, 2 gold and price 150, 135
                // copper are needed, 2 gold are broken, leaving 6 silver and 5 copper, 65 in all.
                int gp = price - (copper + (10 * silver));
                int gpnew = (gp / 100);
                if ((gp % 100) > 0){
                    gpnew += 1;
                }
                int changedgp = gp - (gpnew * 100);
                gold = gold - gpnew;
                copper = (changedgp * -1) % 10;
                silver = (changedgp * -1) / 10;
            } else {
                // Platinum is broken in the same way, and the change is split into gold, silver
                // and copper.
                int pp = price - (copper + (10 * silver) + (100 * gold));
                int ppnew = (pp / 1000);
                if ((pp % 1000) > 0){
                    ppnew += 1;
                }
                int changedpp = pp - (ppnew * 1000);
                platinum = platinum - ppnew;
                copper = (changedpp * -1) % 10;
                silver = ((changedpp * -1) % 100) / 10;
                gold = (changedpp * -1) / 100;
            }
        }
    }
}
