package com.calletor.second_character_sheet;

import com.calletor.second_character_sheet.model.Ancestry;
import com.calletor.second_character_sheet.model.Ancestry2;
import com.calletor.second_character_sheet.model.Background;
import com.calletor.second_character_sheet.model.CharacterClass;
import com.calletor.second_character_sheet.model.ClassDef;
import com.calletor.second_character_sheet.model.CleanList;
import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.Feat;
import java.util.List;
import org.json.JSONObject;

public class Character{

    /**
     * The array index is the ability index used by getAbilityScore and getAbilityMod.
     */
    public static final String[] ABILITY_NAMES = {"Strength","Dexterity","Constitution","Intelligence","Wisdom","Charisma"};
    public static final String[] TRADITION_NAMES = {"Arcane","Divine","Occult","Primal"};

    BuildData feats = new BuildData();
    AbilityScores abilities = new AbilityScores();
    ArmorData armor = new ArmorData();
    ArmorState skills = new ArmorState();
    Resources2 armor2 = new Resources2();
    WeaponProficiencies weapons = new WeaponProficiencies();
    SkillState spellcasting = new SkillState();
    AttackState conditions = new AttackState();
    AbilityScores2 abilityScores = new AbilityScores2();
    Conditions feats2 = new Conditions();
    public static final String[] SAVE_NAMES = {"Fortitude","Reflex","Will"};
    int sel_level = -1;

    public ArmorState.Skill findSkill(String nameWithSpace) {
        if(nameWithSpace == null || nameWithSpace.length() <=0) return null;
        String name = nameWithSpace;
        String space = "";
        if(nameWithSpace.contains(":")) {
            int index = nameWithSpace.indexOf(':');
            name = nameWithSpace.substring(0, index);
            // "Lore: Sailing" splits into "Lore" and "Sailing", skipping the one character after
            // the colon. "Lore:" and "Lore: " both leave the second part empty.
            if(nameWithSpace.length() >= index+2)
                space = nameWithSpace.substring(index + 2);
        }
        return skills.findSkill(name,space);
    }

    public void refreshSkills() {
        skills.applyLevelCaps();
    }

    public void resetHitPoints() {
        // This is the level 1 total, with class and ancestry hit points counted once each.
        int newMax = feats.ancestryHitPoints + feats.classHitPoints;
        Resources2.Resource hpItem = armor2.findByName("Hit Points");
        hpItem.maxValue = newMax;
        hpItem.updateCurrent();
    }

    // caps the hit points at the level based maximum unless they are set by hand
    public void clampHitPoints() {
        // An override below 1 means the hit points were not set by hand.
        if(feats.hitPointOverride < 1) {
            int current = getHitPoints();
            // Class hit points count once per level and ancestry hit points count once. For
            // example, 8 class, level 3 and 10 ancestry give 8 * 3 + 10 = 34.
            int maximum = feats.classHitPoints * getLevel() + feats.ancestryHitPoints;
            if(current > maximum) {
                adjustHitPoints(maximum, false);
            }
        }
    }

    public void resetSkillRanks() {
        skills.applyBackgroundLore();
    }

    public int getSkillBonus(String name, String space) {
        return skills.getSkillBonus(name, space);
    }

    public int getSkillRank(String name) {
        return getSkillBonus(name,"");
    }
    public int getSkillRankWithAbility(String name, String ability) {
        return skills.getProficiency(name, ability);
    }

    public int getAbilityScoreByName(String name) {
        for(int i = 0; i < 6; ++i) {
            // Both the plain name and the name with "score" appended, with no space, match in any
            // case. No match returns 0, and name must not be null.
            if(name.equalsIgnoreCase(ABILITY_NAMES[i]) || name.equalsIgnoreCase(ABILITY_NAMES[i] + "score")) {
                return getAbilityScore(i);
            }
        }
        return 0;
    }

    public int getAbilityScore(int abilityIndex) {
        return abilities.getScore(abilityIndex);
    }
    public int getAbilityMod(int abilityIndex) {
        return abilities.getModifier(abilityIndex);
    }

    public void adjustHitPoints(int delta, boolean isDelta) {
        Resources2.Resource hpItem = armor2.findByName("Hit Points");
        // When isDelta is set the value is added to the maximum. Otherwise it replaces the
        // maximum. The current value is updated afterwards in both cases.
        if(isDelta) {
            hpItem.maxValue += delta;
        }
        else {
            hpItem.maxValue = delta;
        }
        hpItem.updateCurrent();
    }

    public void loadFromJson(JSONObject object) {
        // A null object leaves every section unchanged.
        if(object != null) {
            feats.readJson(object.optJSONObject("characterdata"));
            abilities.readJson(object.optJSONObject("characterabilityscores"));
            armor.readJson(object.optJSONObject("characterarmor"));
            skills.readJson(object.optJSONObject("characterskills"));
            armor2.readJson(object.optJSONObject("characterresources"));
            weapons.readJson(object.optJSONObject("characterweapons"));
            spellcasting.readJson(object.optJSONObject("characterspellcasting"));
            conditions.readJson(object.optJSONObject("characternotes"));
            feats2.readJson(object.optJSONObject("characterequipment"));
            // This runs last so that it sees the hit point values read into feats and the hit
            // point resource read into armor2. Missing keys reach each readJson as null through
            // optJSONObject.
            clampHitPoints();
        }
    }

    public void applyBackground(Background background) {
        if(background == null) return;
        if(background.skill != null && !background.skill.isEmpty()) {
            // A skill that is already at rank 2 or higher is not trained again. Instead it adds 1
            // to abilityScores.charisma.
            if(getSkillRankWithAbility(background.skill,"") >= 2) {
                abilityScores.charisma += 1;
            }
            else {
                trainSkill(background.skill,"", 2);
            }
        }

        feats.backgroundName = background.name;
        setLoreSkill(background.loreSkill);
        conditions.setNoteText(background.getName(), 2, 0);
    }

    public void applyClassFeatures(ClassDef classObject) {
        if(classObject == null) return;
        applyHeritage(classObject);
        int hitPointBonus = classObject.hitPoints;
        // Zero or a negative value keeps the class hit points already stored.
        if(hitPointBonus > 0 && hitPointBonus != feats.classHitPoints) {
            feats.classHitPoints = hitPointBonus;
        }

        List<String> skills = classObject.skills;
        if(skills != null) {
            for(String skillName : skills) {
                if(skillName == null || skillName.isEmpty()) {
                    continue;
                }
                if(getSkillRankWithAbility(skillName,"") >= 2) {
                    abilityScores.charisma += 1;
                }
                else {
                    trainSkill(skillName, "", 2);
                }
            }
        }
    }

    public void applyAncestryFeatures(CharacterClass classObject, CreationManager cman) {
        if(classObject == null) return;
        setSourceName(classObject.name);
        feats.classHitPoints = classObject.hitPoints;
        trainSkill("Perception","",classObject.perceptionRank);

        List<String> skillList = classObject.skills;
        if(skillList != null) {
            for(String nextSkill : skillList) {
                if(nextSkill == null || nextSkill.isEmpty()) {
                    continue;
                }
                if(getSkillRankWithAbility(nextSkill,"") >= 2) {
                    abilityScores.charisma += 1;
                }
                else {
                    trainSkill(nextSkill, "", 2);
                }
            }
        }
        // Indexes 0, 1 and 2 follow the order of SAVE_NAMES.
        abilities.setSaveProficiency(0,classObject.fortRank);
        abilities.setSaveProficiency(1,classObject.refRank);
        abilities.setSaveProficiency(2,classObject.willRank);

        List<CleanList.CleanItem> items = classObject.weaponProfs;
        // weaponProfs and armorProfs must not be null, or the loops throw.
        for(CleanList.CleanItem item : items) {
            if(item != null) {
                weapons.setWeaponRank(item.name, item.value, cman);
            }
        }

        items = classObject.armorProfs;
        for(CleanList.CleanItem nextItem : items) {
            if(nextItem != null) {
                armor.setProficiencyByName(nextItem.name, nextItem.value);
            }
        }

        items = classObject.spellProfs;
        for(CleanList.CleanItem nextItem : items) {
        }

        for(String nextSkill : classObject.skills) {
            trainSkill(nextSkill, "", 2);
        }

        String nextName = classObject.getName() + " 1";
        setClassLabel(nextName);

        conditions.setNoteText("" + 0,
                4, 0);
    }

    public void applyHeritage(ClassDef cleric) {
        feats.addSubclass(cleric.className,cleric.subclassName);
    }

    public void setClassName(String name) {
        feats.addTrait(name);
    }
    public void setSourceName(String name) {
        feats.className = name;
    }

    public void applyAncestry(Ancestry ancestry) {
        if(ancestry == null) return;
        feats.ancestryHitPoints = ancestry.hitPoints;

        feats.size = ancestry.size;
        armor2.setMaxValue("speed", ancestry.speed);

        List<String> ancestryTraits = ancestry.traits;
        feats.traits.addAll(ancestryTraits);

        String ancestryName = ancestry.name;
        feats.ancestryName = ancestryName;
        setAncestry(ancestryName);
        conditions.setNoteText(ancestry.getName(),
                1, 0);
    }

    public int getArmorTotal() {
        return armor.getArmorClass();
    }

    public void applyAbilityBoost(int abilityIndex) {
        abilities.increaseScore(abilityIndex);
    }

    public void setWeaponProficient(boolean isPriority) {
        weapons.increaseDeityDieSize = isPriority;
    }

    public void applyWeaponSkill(int weaponProf,CreationManager cman) {
        weapons.setDeityProficiency(weaponProf, cman);
    }

    public String getTraditionName(String className) {
        SkillState.SpellClass spellsClass = spellcasting.findClass(className);
        if(spellsClass == null) return "";
        int traditionCode = spellsClass.traditionCode;
        // Only codes 1 to 4 are valid, and they map onto TRADITION_NAMES shifted by one, so 2
        // gives "Divine". Any other code gives an empty string.
        if(traditionCode <= 0 || traditionCode >= 5) return "";
        return TRADITION_NAMES[traditionCode-1];
    }

    // each visible spell level takes one row for its header plus one per slot
    public int countSpellEntries() {
        int counter = 0;
        for(SkillState.SpellLevel spellLevel : spellcasting.getAllSpells()) {
            // Hidden levels add no rows.
            if(!spellLevel.isHidden()) {
                counter += spellLevel.getSlotLevel() + 1;
            }
        }
        return counter;
    }

    public SkillState.SpellLevel getSpellLevelAt(int index) {
        int spellListCount = countSpellEntries();
        if(index >= 0 && index < spellListCount) {
            List<SkillState.SpellLevel> allSpells = spellcasting.getAllSpells();
            int lastIndex = 0;
            for(SkillState.SpellLevel nextLevel : allSpells) {
                // The rows are counted the same way as getSpellListItem counts them. Slot levels 3
                // then 2 give rows 0 to 3 for the first level, then rows 4 to 6 for the second.
                // The increment below steps past the footer row.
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
        // An empty list returns false.
        for(String nextTrait : traitList) {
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
        List<SkillState.SpellLevel> allSpells = spellcasting.getAllSpells();
        int headerIndex = 0;
        for(SkillState.SpellLevel nextHeader : allSpells) {
            if(index == headerIndex) {
                return nextHeader;
            }
            int lastIndex = nextHeader.getSlotLevel() + headerIndex;
            if(index < lastIndex) {
                return nextHeader.getSpellEntry(index - headerIndex - 1);
            }
            if(index == lastIndex) {
                return spellcasting.getLevelFooter(nextHeader.id);
            }
            headerIndex = lastIndex + 1;
        }
        return null;
    }

    public void setSpellSlots(String className, int value) {
        spellcasting.setBonusSpellsPerLevel(className,value);
    }
    public void setSpellCount(String className, int value) {
        spellcasting.setBonusTenthLevel(className,value);
    }

    public String getInfoValue(String label) {
        return feats.getSubclass(label);
    }

    public void setLevel(int level) {
        sel_level = level;
    }

    public void applyFeature(Feat feature, String choice) {
        if(feature != null) {
            // A feature that needs a choice is dropped when the choice is empty. In that case
            // choice must not be null.
            if(feature.isChoiceFlag() && choice.isEmpty()) return;
            feats.addFeatFromSheet(feature, choice);
            // This level is passed to addNote. General skill feats use 14, ancestry feats use 5,
            // class and dedication feats use 7, and everything else uses 8.
            int conditionLevel = 8;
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
                // " dedication" is 11 characters, so a prefix must exist before the name is cut.
                // "Wizard Dedication" is stored as "wizard".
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
            // For example "Name (choice): description". The parentheses are left out when there is
            // no choice.
            String shortDescription = feature.getName() + choiceText + ": " + feature.description;
            conditions.addNote(shortDescription, feature.name, conditionLevel);
        }
    }

    public boolean hasAncestry() {
        return feats.meetsMulticlassRequirements();
    }

    public void setWeaponPriority(boolean isSetPriority) {
        weapons.finesseStriker = isSetPriority;
    }

    public void applyNote(Ancestry2 ancestry) {
        if(ancestry == null) return;
        String shortDescription = ancestry.getName() + ": " + ancestry.description;
        String ancestryName = ancestry.name;
        feats.heritageName = ancestryName;
        // Heritage notes use the same level 5 as ancestry feats.
        conditions.addNote(shortDescription, ancestryName, 5);
    }

    public void setArmorRank(int slot, int rank) {
        armor.setProficiency(slot, rank);
    }

    public List<String> getLanguages() {
        return feats.getAncestryFeatCategories();
    }

    public void applySpellRepertoire(CharacterClass cls, ClassDef cleric) {
        if(cls == null) return;
        String type = cls.spellcastingType;
        List<CleanList.CleanItem> items = cls.spellProfs;
        // A non-empty spellcasting type or spell list on cleric replaces the one from cls.
        // cleric.spellcastingType must not be null.
        if(cleric != null) {
            if(!cleric.spellcastingType.isEmpty()) {
                type = cleric.spellcastingType;
            }
            if(cleric.spellProfs.size() > 0) {
                items = cleric.spellProfs;
            }
        }
        for(CleanList.CleanItem nextItem : items) {
            if(nextItem != null) {
                // This checks the type on cls, not the type that may have been replaced, so a
                // class without its own type adds no lists.
                if(cls.spellcastingType == null || cls.spellcastingType.isEmpty()) continue;
                int id = spellcasting.indexOfTradition(nextItem.name);
                String traditionCode = "";
                if(!cls.traditionName.isEmpty()) {
                    traditionCode = cls.traditionName;
                }
                // standard creates list kind 1, repertoire creates 3 and magus creates 4. Other
                // types create nothing, but hideCurrentClassLevels still runs.
                if(type.equalsIgnoreCase("standard")) {
                    spellcasting.createNamedSpellList(cls.getSpellListName(),traditionCode, 1, id);
                }
                else if(type.equalsIgnoreCase("repertoire")) {
                    spellcasting.createNamedSpellList(cls.getSpellListName(),traditionCode, 3, id);
                }
                else if(type.equalsIgnoreCase("magus")) {
                    spellcasting.createNamedSpellList(cls.getSpellListName(),traditionCode, 4, id);
                }
                spellcasting.hideCurrentClassLevels();
            }
        }
    }

    public void setSavingDc(String name, int dc, int bonus) {
        setDcAndRoll(name, dc, bonus, 6);
    }

    public void setDcAndRoll(String name, int dc, int bonus, int id) {
        // Resources are keyed by the name with " DC" appended, so "Spell" is stored as "Spell DC".
        name += " DC";
        Resources2.Resource resource = armor2.findByName(name);
        if(resource == null) {
            armor2.addResource(name, dc, bonus);
        }
        else {
            resource.proficiency = dc;
            // A bonus of -1 or lower keeps the existing base value.
            if(bonus > -1) {
                resource.valueSettings.base = bonus;
            }
        }
        // An id of zero or less leaves the resource unlinked. setSavingDc always links to 6.
        if(id > 0) {
            armor2.linkResourceId(name, id);
        }
    }

    // slots 1 to 3 are stored under the resource ids 301 to 303
    public Resources2.Resource getSlotResource(int slot) {
        if(slot >= 1 && slot <= 3) {
            Resources2.Resource resource = armor2.findById(slot + 300);
            if(resource != null) {
                return resource;
            }
        }
        return null;
    }

    public String buildRollName(String firstName, String category, boolean isDc) {
        // Both strings must be non-empty, or substring throws. For example "fire", "spell", true
        // gives "Spell-Fire_DC". The rest of category keeps its case, while the rest of firstName
        // is lowercased.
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

    public class AbilityScores2 {
        public int strength = 0;
        public int dexterity = 0;
        public int constitution = 0;
        public int intelligence = 0;
        public int wisdom = 0;
        public int charisma = 0;
        public AbilityScores2() {

        }

        /**
         * Copies all six fields. o must not be null.
         */
        public AbilityScores2(AbilityScores2 o) {
            this.strength = o.strength;
            this.dexterity = o.dexterity;
            this.constitution = o.constitution;
            this.intelligence = o.intelligence;
            this.wisdom = o.wisdom;
            this.charisma = o.charisma;
        }
    }
}
