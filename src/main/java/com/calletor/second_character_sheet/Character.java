package com.calletor.second_character_sheet;

import android.util.Pair;

import com.calletor.second_character_sheet.model.Armor;
import com.calletor.second_character_sheet.model.CharacterClass;
import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.Feat;
import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Character {
    BuildData feats = new BuildData();
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    public static final String[] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};
    public static final String[] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};
    AbilityScores abilities = new AbilityScores();
    ArmorData armor = new ArmorData();
    Skills skills = new Skills();
    Resources2 resources = new Resources2();
    WeaponProficiencies weapons = new WeaponProficiencies();
    Spellcasting spellcasting = new Spellcasting();
    Notes notes = new Notes();
    AbilityScores2 abilityScores = new AbilityScores2();


    Equipment equipment = new Equipment();
    /**
     * -1 means nothing is selected.
     */
    int selectedIndex = -1;

    public Character() {
        super();
    }

    /**
     * Starts from empty parts and then copies through copyFrom(), so a null source gives an empty
     * character.
     */
    public Character(Character character) { this(); copyFrom(character); }

    /**
     * A null list, a null value or an empty value gives false.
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

    public void addSpellList(String name, String tradition, int slotsPerLevel, String rollName) {
        int sheetIndex = this.spellcasting.indexOfTradition(rollName);

        this.spellcasting.createNamedSpellList(name, tradition, slotsPerLevel, sheetIndex);
    }

    public void addSpell(String name, String spellKey, int rank) {
        this.spellcasting.addSpell(name, spellKey, rank);
    }

    /**
     * An unrecognised roll name gives an empty tradition, and no proficiency is set.
     */
    public void setTraditionProficiency(String rollName, int rank) {
        String tradition = getTraditionName(rollName);

        if (!tradition.isEmpty()) {
            this.spellcasting.setProficiencyByName(tradition, rank);
        }
    }

    /**
     * Values are stored by position, not by parameter name: numberOfDie goes to maxValue, dieSize
     * to minValue, id to secondaryValue, maxValue to typeCode and currentValue to the base
     * setting. A resource whose name already exists is left unchanged.
     */
    public void addResourceFull(String rollName, String tracker, int numberOfDie, int dieSize, int id, int maxValue, int currentValue) {
        if (getResourceByName(rollName) != null) {
            return;
        }

        Resources2.Resource resource = this.resources.addNewResource();

        resource.name = rollName;
        resource.displayName = tracker;

        resource.maxValue = numberOfDie;
        resource.minValue = dieSize;
        resource.secondaryValue = id;
        resource.typeCode = maxValue;
        resource.valueSettings.base = currentValue;
    }

    /**
     * Null, non-numeric and out-of-range input all give 0.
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

    /**
     * A null feat gives false rather than reaching the build data.
     */
    public boolean hasFeat(Feat myFeat, String category) {
        return myFeat != null ? this.feats.hasFeat(myFeat, category) : false;
    }

    public String getClassName() {
        return this.feats.className;
    }

    public String getSubclassName() {
        return this.feats.getSubclass(this.feats.className);
    }

    public void removeEmptyNotes() {
        for (Notes.Section noteSection : this.notes.sections) {
            noteSection.removeEmptyNotes();
        }
    }

    /**
     * Pending weapons (typeCode 1) and armor (typeCode 2) become sheet entries only when
     * selectNext is set and a manager is given. Other entry types, and items the manager can't
     * find, are only committed. The pending entries are read before commitPurchase(), which runs
     * in every case.
     */
    public void applyFeatures(boolean selectNext, CreationManager creationManager) {
        if (selectNext && creationManager != null) {
            for (Equipment.EquipmentEntry equipmentEntry : this.equipment.pending.entries) {
                Equipment.ItemInfo itemInfo = equipmentEntry.item;

                if (itemInfo.typeCode == 1) {
                    Weapon2 weapon2 = creationManager.findWeapon(itemInfo.name);

                    if (weapon2 != null) {
                        this.weapons.addWeaponContainerFromItem(weapon2, creationManager);
                    }
                } else if (itemInfo.typeCode == 2) {
                    Armor armor = creationManager.findArmor(itemInfo.name);

                    if (armor != null) {
                        this.armor.loadArmor(armor);
                    }
                }
            }
        }

        this.equipment.commitPurchase();
    }

    /**
     * The class's first spell proficiency wins, and the subclass is only consulted when the class
     * has none. A startingRank of -1 skips the spell rolls but still sets the saving DC. Spell
     * progressions are applied even when the class is not found. creationManager must be non-null.
     */
    public void applyClassProficiency(CreationManager creationManager, int startingRank) {
        int startingSpells = 0;

        CharacterClass charClass = creationManager.findClass(getClassName());
        CharacterClass charSubClass = creationManager.findSubclass(getSubclassName(), getClassName());

        String traditionName = "";

        if (charClass != null) {
            if (charClass.spellProficiencies.size() > 0) {
                traditionName = charClass.spellProficiencies.get(0).name;
                startingSpells = charClass.spellProficiencies.get(0).rank;
            } else if (charSubClass != null && charSubClass.spellProficiencies.size() > 0) {
                traditionName = charSubClass.spellProficiencies.get(0).name;
                startingSpells = charSubClass.spellProficiencies.get(0).rank;
            }

            if (traditionName != null && !traditionName.isEmpty() && startingRank != -1) {
                addSkillRolls(charClass.getName(), traditionName, startingSpells, startingRank);
            }

            setSavingDc(charClass.getName(), charClass.classProficiency, startingRank);
        }

        applySpellProgressions();
    }

    public void applySpellProgressions() {
        Spellcasting currentSpellcasting = this.spellcasting;
        if (currentSpellcasting != null) {
            currentSpellcasting.applyProgressions();
        }
    }

    public boolean hasSubclass(String heritage, String item) {
        return this.feats.hasSubclass(heritage, item);
    }

    /**
     * Creates a pair of resources for one tradition: a DC and a roll. Both take the same sheet
     * index and rank and are linked to fixed ids 303 and 302. channelType must be non-empty,
     * because the display name takes its first character. For example, "arcane" gives "Arcane DC"
     * and "Arcane Roll".
     */
    public void addSkillRolls(String traditionName, String channelType, int subclassLevel, int proficiencyRank) {
        this.spellcasting.setProficiencyByName(channelType, subclassLevel);

        int sheetIndex = this.spellcasting.indexOfTradition(channelType);
        String displayName = channelType.substring(0, 1).toUpperCase() + channelType.substring(1);

        String dcRollName = buildRollName(traditionName, channelType, true);
        Resources2.Resource dcResource = this.resources.addResourceWithType(dcRollName, sheetIndex, proficiencyRank, true);

        dcResource.displayName = (displayName + " DC");
        this.resources.linkResourceId(dcRollName, 303);

        String typeRollName = buildRollName(traditionName, channelType, false);

        Resources2.Resource attackResource = this.resources.addResourceWithType(typeRollName, sheetIndex, proficiencyRank, false);

        attackResource.displayName = (displayName + " Roll");
        this.resources.linkResourceId(typeRollName, 302);
    }

    public boolean hasMenuSelectionKey(String selectionKey) {
        return this.feats.menuSelections.containsKey(selectionKey.toLowerCase());
    }

    /**
     * Index 1 to 3 maps to resource id 201 to 203. Anything outside that range gives null.
     */
    public Resources2.Resource getSpecialResource(int resourceIndex) {
        if (resourceIndex < 1 || resourceIndex > 3) {
            return null;
        }

        Resources2.Resource specialResource = this.resources.findById(resourceIndex + 200);

        if (specialResource != null) {
            return specialResource;
        }

        return null;
    }

    /**
     * Full and short save names are accepted in any case. Any other name leaves the index at -1,
     * which is passed on unchanged.
     */
    public int getSaveProficiencyByName(String saveName) {
        int saveIndex = -1;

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

    public void setProficiencyByName(String rollName, int startingSpells) {
        this.spellcasting.setProficiencyByName(rollName, startingSpells);
    }

    public Resources2.Resource getResourceByName(String rollName) {
        return this.resources.findByName(rollName);
    }

    /**
     * Weapon category notes are written only for ranks 2 to 8. Weapon notes go to section 9, armor
     * notes to section 10, and armor needs only rank 2 or more.
     */
    public void addProficiencyFeats() {
        int weaponRank;

        weaponRank = this.weapons.simpleTraining;

        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description = Proficiency.nameFor(this.weapons.simpleTraining) + " in Simple Weapons";

            this.notes.setOrAddNote(description, "Simple Weapon Proficiency", 9);
        }

        weaponRank = this.weapons.martialTraining;

        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description2 = Proficiency.nameFor(this.weapons.martialTraining) + " in Martial Weapons";

            this.notes.setOrAddNote(description2, "Martial Weapon Proficiency", 9);
        }

        weaponRank = this.weapons.advancedTraining;

        if ((weaponRank >= 2) && (weaponRank <= 8)) {
            String description3 = Proficiency.nameFor(this.weapons.advancedTraining) + " in Advanced Weapons";

            this.notes.setOrAddNote(description3, "Advanced Weapon Proficiency", 9);
        }

        // Each rank from 2 to 8 is listed separately, so a group is noted at every rank whose list
        // contains it.
        for (int woRank = 2; woRank <= 8; woRank++) {
            List<String> weaponGroups = this.weapons.listForRank(woRank);

            if (weaponGroups != null) {
                for (String weaponGroupName : weaponGroups) {
                    String ruleDescription = Proficiency.nameFor(woRank) + " in the " + weaponGroupName;
                    this.notes.setOrAddNote(ruleDescription, weaponGroupName + " Proficiency", 9);
                }
            }
        }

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

    /**
     * Only settings 0 to 5 are accepted. Anything else, or an unknown name, leaves the resource
     * unchanged.
     */
    public void setResourceSetting(String rollName, int settingValue) {
        Resources2.Resource resource = this.resources.findByName(rollName);

        if (resource != null && settingValue >= 0 && settingValue < 6) {
            resource.valueSettings.base = settingValue;
            resource.updateCurrent();
        }
    }

    public void setSaveProficiency(int saveIndex, int rank, boolean isModified) {
        if (saveIndex >= 0 && saveIndex < 3) {
            this.abilities.setSaveProficiency(saveIndex, rank, isModified);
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
        this.weapons.addMatchProficiency(genericName, deityWeaponName);
    }

    public void lockLore(String loreName) {
        this.skills.lockLore(loreName);
    }

    public void setNoteText(String value) {
        this.notes.setNoteText(value, 0, 0);
    }

    public List<String> getRecurringActionNames() {
        return this.feats.getRecurringActionNames();
    }

    /**
     * Gives 0 when the character has no Lore skills.
     */
    public int getLoreRank() {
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
        return this.spellcasting.getValue(name);
    }

    public boolean hasRacialWeapon(String weaponName) {
        return this.weapons.hasRacialWeapon(weaponName);
    }

    public void addRacialWeapon(String rollName) {
        this.weapons.addRacialWeapon(rollName);
    }

    public void addDeityWeapon(String rollName, CreationManager CM) {
        this.weapons.addDeityWeapon(rollName, CM);
    }

    /**
     * Slot levels 1 to 9 use the level itself as the resource id. Anything outside that range
     * gives null.
     */
    public Resources2.Resource getSpellSlot(int slotLevel) {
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

    public void setCharacterName(String rollName) {
        this.notes.setCharacterName(rollName);
    }

    public List<String> getSkillNames() {
        return this.skills.getLoreSubtypes();
    }

    public List<String> getSkillList() {
        return this.skills.getTrainedSkillNames();
    }

    public boolean hasTemporaryHitPoints() {
        Resources2.Resource res = this.resources.findByName("Temporary Hit Points");

        return (res != null) ? (res.currentValue > 0) : false;
    }

    /**
     * A missing resource counts as 0.
     */
    public int getTotalHitPoints() {
        Resources2.Resource res = this.resources.findByName("Hit Points");
        Resources2.Resource res2 = this.resources.findByName("Temporary Hit Points");

        int totalHitPoints = 0;

        if (res != null) {
            totalHitPoints += res.currentValue;
        }

        if (res2 != null) {
            totalHitPoints += res2.currentValue;
        }

        return totalHitPoints;
    }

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

    /**
     * The current value is adjusted before the max is replaced, and updateCurrent() then runs
     * against the new max.
     */
    public void adjustHitPointsPair(int value, int value2) {
        adjustHitPoints(value, true);

        setHitPointsMax(value2, false);
    }

    public boolean hasFeat(String searchText) {
        return this.feats.hasFeat(searchText);
    }

    public List<String> getSubtypeSkills(String skillNames) {
        return this.skills.getSubtypeSkills(skillNames);
    }

    public void raiseSkillRank(String rollName, String skillValue) {
        raiseSkillRank(rollName, skillValue, 8);
    }

    public void raiseSkillRank(String rollName, String skillValue, int second) {
        this.skills.raiseSkillRank(rollName, skillValue, second);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Temporary hit points never stack; only a larger value replaces the current one. At 5, a
     * value of 3 leaves 5.
     */
    public void raiseTemporaryHitPoints(int value) {
        Resources2.Resource res = this.resources.findByName("Temporary Hit Points");

        if (res != null && value > res.currentValue) {
            res.currentValue = value;
        }
    }

    /**
     * A name that parses as a proficiency category uses that category's training. Any other name
     * is looked up as an individual weapon.
     */
    public int getWeaponProficiency(String rollName, CreationManager creationManager) {
        int proficiencyFor = this.weapons.parseProficiency(rollName);

        return (proficiencyFor >= 0) ? this.weapons.getTrainingFor(proficiencyFor) : this.weapons.getProficiencyFor(rollName, creationManager);
    }

    public int getWeaponTraining(String rollName) {
        return this.weapons.getTrainingForName(rollName);
    }

    public int getWeaponCount() {
        return this.weapons.getHighestProficiency();
    }

    /**
     * Takes the best of every Lore rank and the listed skills, which are looked up with an empty
     * subtype.
     */
    public int getHighestSkillRank() {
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

    /**
     * Negative values are damage and positive values are healing. The result is clamped to the
     * range 0 to computeMax(), and Dying is only started when hit points reach 0 while Dying is
     * still 0.
     */
    public void applyHitPointChange(int value) {
        Resources2.Resource res = this.resources.findByName("Hit Points");
        Resources2.Resource res2 = this.resources.findByName("Temporary Hit Points");

        if (res == null) {
            return;
        }

        int newValue;

        // Damage is taken from temporary hit points first.
        if (value < 0 && res2 != null && res2.currentValue > 0) {
            // Temporary hit points absorb damage before hit points do. With 5 temporary and -8
            // damage, value becomes -3, temporary drops to 0 and the remaining -3 reaches hit
            // points. With -3 damage, value becomes 2, temporary is left at 2 and hit points are
            // untouched.
            value += res2.currentValue;
            res2.currentValue = value;
            if (value < 0) {
                res2.currentValue = 0;
            } else {
                return;
            }
        }

        int newValue3 = res.currentValue + value;

        if (newValue3 > res.computeMax()) {
            newValue = res.computeMax();
        } else if (newValue3 >= 0) {
            newValue = newValue3;
        } else {
            newValue = 0;
        }

        res.currentValue = newValue;

        // getDyingValue() returns -1 when there is no Dying resource, so a character without one
        // never gets here.
        if (newValue == 0 && getDyingValue() == 0) {
            adjustDyingCurrent();
        }
    }

    public int getDyingValue() {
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
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (resourceByName != null) {
            return resourceByName.valueSettings.max;
        }

        return 0;
    }

    public int getComputedMaxHitPoints() {
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (resourceByName != null) {
            return resourceByName.computeMax();
        }

        return 0;
    }

    /**
     * A "Hit Points" resource must exist before this is called. isHalfHitPoint selects adding to
     * the max instead of replacing it.
     */
    public void setHitPointsMax(int value, boolean isHalfHitPoint) {
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (isHalfHitPoint) {
            final Resources2.Resource.ResourceValues resourceValues = resourceByName.valueSettings;

            resourceValues.max += value;
        } else {
            resourceByName.valueSettings.max = value;
        }

        resourceByName.updateCurrent();
    }

    /**
     * Same rules as setHitPointsMax, applied to extra.base.
     */
    public void setHitPointValue(int value, boolean isHalfHitPoint) {
        Resources2.Resource resourceByName = this.resources.findByName("Hit Points");

        if (isHalfHitPoint) {
            final Resources2.Resource.ResourceValues resourceValues = resourceByName.valueSettings;

            resourceValues.extra.base += value;
        } else {
            resourceByName.valueSettings.extra.base = value;
        }

        resourceByName.updateCurrent();
    }

    /**
     * With isHalfHitPoint set, the value is added to the base. With isLevelBased set, the base is
     * only ever raised: a base of 25 becomes 30 for value 30 but stays 25 for value 20. Otherwise
     * the value replaces the base. Nothing happens when there is no Speed resource.
     */
    public void setSpeed(int value, boolean isHalfHitPoint, boolean isLevelBased) {
        Resources2.Resource resource = this.resources.findByName("Speed");

        if (resource != null) {
            if (isHalfHitPoint) {
                final Resources2.Resource.ResourceValues resourceValues = resource.valueSettings;

                resourceValues.extra.base += value;
            } else if (!isLevelBased || resource.valueSettings.extra.base < value) {
                resource.valueSettings.extra.base = value;
            }
        }
    }

    /**
     * With isHalfHitPoint set, the value is added to the bonus. Otherwise it replaces the bonus,
     * and with isLevelBased set it does so only when the value exceeds the current base.
     */
    public void setSpeedBonus(int value, boolean isHalfHitPoint, boolean isLevelBased) {
        Resources2.Resource resource = this.resources.findByName("Speed");

        if (resource != null) {
            if (isHalfHitPoint) {
                final Resources2.Resource.ResourceValues resourceValues = resource.valueSettings;

                resourceValues.extra.bonus += value;
            } else if (!isLevelBased || resource.valueSettings.extra.base < value) {
                resource.valueSettings.extra.bonus = value;
            }
        }
    }

    /**
     * Menu keys are stored lowercased, so lookups must lowercase too, as the methods below do.
     */
    public void putMenuSelection(String menuName, List<String> selection) {
        this.feats.menuSelections.put(menuName.toLowerCase(), selection);
    }

    /**
     * A missing menu gives a new empty list. Adding to that list stores nothing.
     */
    public List<String> getMenuEntries(String menuName) {
        HashMap<String, List<String>> menuSelections = this.feats.menuSelections;

        if ((menuSelections != null) && menuSelections.containsKey(menuName.toLowerCase())) {
            return this.feats.menuSelections.get(menuName.toLowerCase());
        }

        return new ArrayList<>();
    }

    public void setResourceValue(String resourceName, int min, boolean hasMax) {
        this.resources.setResourceValue(resourceName, min, hasMax);
    }

    /**
     * With hasMax set, min is added to maxValue and the sum is capped at resourceValue: 3 plus 2
     * with a cap of 4 gives 4. Otherwise min replaces maxValue with no cap.
     */
    public void setMaxValueCapped(String resourceName, int min, boolean hasMax, int resourceValue) {
        Resources2.Resource resource = this.resources.findByName(resourceName);
        if (resource != null) {
            if (hasMax) {
                resource.maxValue += min;

                if (resource.maxValue > resourceValue) {
                    resource.maxValue = resourceValue;
                }
            } else {
                resource.maxValue = min;
            }

            resource.updateCurrent();
        }
    }

    /**
     * Integer.MAX_VALUE as the cap leaves the addition effectively uncapped.
     */
    public void adjustMaxValue(String resourceName, int min, boolean hasMax) {
        setMaxValueCapped(resourceName, min, hasMax, Integer.MAX_VALUE);
    }

    /**
     * hasMax selects adding to secondaryValue instead of replacing it.
     */
    public void setSecondaryValue(String resourceName, int min, boolean hasMax) {
        Resources2.Resource resource = this.resources.findByName(resourceName);

        if (resource != null) {
            if (hasMax) {
                resource.secondaryValue += min;
            } else {
                resource.secondaryValue = min;
            }

            resource.updateCurrent();
        }
    }

    /**
     * Values of 0 or less are ignored.
     */
    public void setDyingMaxValue(int value) {
        Resources2.Resource res = this.resources.findByName("Dying");
        if (res != null && value > 0) {
            res.maxValue = value;
        }
    }

    public int getLevel() {
        return this.feats.level;
    }

    public int incrementLevel() {
        return ++this.feats.level;
    }

    // Each spell level takes one header position followed by its entries.
    public boolean isSpellLevelStart(int position) {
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

    /**
     * The single character is wrapped as {"characters":[...]}. Any failure is swallowed, which
     * yields an empty object or one with an incomplete character.
     */
    public String toJsonString() {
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

    /**
     * Each part is put in turn, so an exception keeps the keys already written and drops the rest.
     * characterinfo joins the name and the note as "name, note".
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject c = this.abilities.toJson();
            jsonObject.put("characterabilityscores", c);
            jsonObject.put("characterarmor", this.armor.toJson());
            jsonObject.put("characterskills", this.skills.toJson());
            jsonObject.put("characterresources", this.resources.toJson());
            jsonObject.put("characterweapons", this.weapons.toJson());
            jsonObject.put("characterspellcasting", this.spellcasting.toJson());
            jsonObject.put("characternotes", this.notes.toJson());
            jsonObject.put("characterinfo", getCharacterName() + ", " + getCharacterNote());
            jsonObject.put("characterdata", this.feats.toJson());
            jsonObject.put("characterequipment", this.equipment.toJson());
        } catch (Exception e) {

        }

        return jsonObject;
    }

    /**
     * abilityScores is copied directly because toJson() does not write it. Every other part
     * reaches this object only through a JSON round trip, so the copy carries exactly what
     * toJson() serializes. A null source leaves this object unchanged.
     */
    public void copyFrom(Character other) {
        if (other == null) {
            return;
        }

        this.abilityScores = new AbilityScores2(other.abilityScores);

        JSONObject jo2;

        if ((jo2 = other.toJson()) != null) {
            loadFromJson(jo2);
        }
    }

    public String getCharacterNote() { return this.notes.getCharacterNoteText(); }

    public int getHitPoints() { return this.resources.findByName("Hit Points").maxValue; }

    public int getHitPointValue() {
        return this.resources.findByName("Hit Points").valueSettings.extra.base;
    }

    /**
     * Case and spaces are ignored, so "Light Armor" and "light" both match index 1. Unknown names
     * pass -1 on.
     */
    public int getArmorProficiency(String armorName) {
        int armorIndex = -1;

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
        this.equipment.gold = gold;
    }

    /**
     * A null or empty background is ignored. Otherwise the background is recorded and also added
     * as a Lore skill.
     */
    public void setBackground(String background) {
        if (background == null || background.isEmpty()) {
            return;
        }

        this.skills.setBackgroundLore(background);

        this.skills.addNewSkill("Lore", background, 3, 2, false);
    }

    public List<BuildData.FeatEntry> getRecurringFeats() {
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
        return this.feats.findFeatNames(typeToMatch, "", true);
    }

    public List<String> findFeatNames(String typeToMatch, String typeToIgnore) {
        return this.feats.findFeatNames(typeToMatch, typeToIgnore, false);
    }

    public void addLoreSkills(List<String> loreText) {
        if (loreText != null) {
            for (String s : loreText) {
                this.skills.addNewSkill("Lore", s, 3, 2, false);
            }
        }
    }

    public void removeLoreSkill(String loreName) {
        this.skills.removeSkill("Lore", loreName);
    }

    public void setAutoScale(String autoscale, String updated, int defaultValue) {
        this.skills.setAutoScale(autoscale, updated, defaultValue);
    }

    public boolean hasSkill(String bootNameValue, String bootKeyValue) {
        return this.skills.isLocked(bootNameValue, bootKeyValue);
    }

    public void setSkillRank(String bootNameValue, String bootKeyValue, int skillRank) {
        setSkillRank(bootNameValue, bootKeyValue, skillRank, false);
    }

    public void setSkillRank(String skillName, String subtype, int skillRank, boolean highestTier) {
        this.skills.setSkillRank(skillName, subtype, skillRank, highestTier);
    }

    public void addSkill(String skillName, String subtype) {
        this.skills.addSkill(skillName, subtype);
    }

    /**
     * Every part is replaced with a new instance and the selection is cleared to -1.
     */
    public void resetAll() {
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
     * existing resources get the new base. When the DC resource exists, the matching roll resource
     * is expected to exist too.
     */
    public void setSkillDc(String spellbookName, String proficiency, int skillDc) {
        Resources2.Resource resource = this.resources.findByName(buildRollName(spellbookName, proficiency, true));
        if (resource == null) {
            addSkillRolls(spellbookName, proficiency, 2, skillDc);
        } else {
            resource.valueSettings.base = skillDc;
            this.resources.findByName(buildRollName(spellbookName, proficiency, false)).valueSettings.base = skillDc;
        }
    }

    public boolean hasMenuChoice(String choiceName, String choiceValue) {
        return this.feats.hasMenuSelection(choiceName, choiceValue);
    }

    public boolean hasAncestryName(String ancestryName) {
        return this.feats.ancestryName.equalsIgnoreCase(ancestryName);
    }

    public boolean hasHeritageName(String string) {
        return this.feats.heritageName.equalsIgnoreCase(string);
    }

    public void applyWeaponRank(String serializedWeaponData, int odd, CreationManager creationManager) {
        if (serializedWeaponData != null && !serializedWeaponData.isEmpty()) {
            this.weapons.applyWeaponRank(serializedWeaponData, odd, true, creationManager);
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
        for (Skills.Skill skillByName :  this.skills.skillList) {
            if (skillByName.name.equalsIgnoreCase("Lore")) {
                loreCount++;
            }
        }
        return loreCount;
    }

    public void linkResourceId(String rollName, int spellbookName) {
        this.resources.linkResourceId(rollName, spellbookName);
    }

    public void setTransactionState(int transactionState) {
        this.equipment.transactionState = transactionState;
    }

    public boolean hasFocusPoints() { Resources2.Resource resource = this.resources.findByName("Focus Points"); return (resource != null) ? (resource.maxValue > 0) : false; }

    public boolean hasLineage(String lineageName) {
        return this.feats.hasLineage(lineageName);
    }

    public void updateAllResources() {
        for (Resources2.Resource resource : this.resources.resourceList) {
            resource.updateCurrent();
        }
    }

    public void addNote(String noteText, String noteTitle, String sectionName) {
        Notes.Section noteSection = this.notes.findSection(sectionName);
        if (noteSection != null) {
            noteSection.addNote(new Notes.Note(noteTitle, noteText));
        }
    }

    /**
     * Anything other than exactly six scores is ignored as a whole.
     */
    public void setAbilityScores(int[] scores) {
        if (scores != null && scores.length == 6) {
            for (int index = 0; index < 6; index++) {
                this.abilities.setScore(index, scores[index]);
            }
        }
    }

    public void setEquippedArmor(int armorIndex) {
        this.armor.setEquippedArmor(armorIndex);
    }

    public void updateArmorClassResources() {
        this.resources.setValue("Armor Class", getArmorClass());
        this.resources.setValue("Touch", getTouchArmorClass());
    }
}
