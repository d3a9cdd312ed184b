package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Character {
    public static final String[] ABILITY_NAMES = {
            "Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"
    };
    public static final String[] SAVE_NAMES = {
            "Fortitude", "Reflex", "Will"
    };
    public static final String[] TRADITION_NAMES = {
            "Arcane", "Divine", "Occult", "Primal"
    };
    int selectedIndex = -1;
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

    public class SkillState {
        int[] proficiencies = new int[4];
        List<SpellClass> classes = new ArrayList<>();

        /**
         * Case-insensitive and returns the first match. A null or empty name returns null without
         * searching.
         */
        public SpellClass findClass(String theName) {
            SpellClass thisSpellClass = null;
            if(theName != null && !theName.isEmpty() && classes != null) {
                for (int i = 0; i < classes.size(); ++i) {
                    if (classes.get(i).name.equalsIgnoreCase(theName)) {
                        thisSpellClass = classes.get(i);
                        break;
                    }
                }
            }
            return thisSpellClass;
        }

        /**
         * Searches every class and returns the first level whose title matches, ignoring case. A
         * null title matches nothing.
         */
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
            // Indexes outside 0-3 return 0 rather than throwing.
            if(theIndex >= 0 && theIndex < 4) {
                retVal = proficiencies[theIndex];
            }
            return retVal;
        }

        /**
         * Case-insensitive. The result follows TRADITION_NAMES order, which is the same order used
         * by the proficiencies array; -1 means no match.
         */
        public int indexOfTradition(String theName) {
            int retVal = -1;
            for(int i = 0; i < TRADITION_NAMES.length; ++i) {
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

                // Classes are replaced even when the array is missing, so a load always discards
                // what was there before.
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
                proficiencies = new int[]{0, 0, 0, 0};
                for (int i = 0; i < 4; ++i) {
                    // Keys are the lower-cased tradition name plus "proficiency", e.g.
                    // "arcaneproficiency". A missing key reads as 0.
                    proficiencies[i] = theObj.optInt(TRADITION_NAMES[i].toLowerCase() + "proficiency");
                }
            }
        }

        public void raiseProficiency(int theTraditionIndex, int theValue) {
            if(theTraditionIndex >= 0 && theTraditionIndex < 4) {
                // Keeps the higher of the current and new value, so repeated grants from different
                // sources cannot reduce a proficiency.
                if(proficiencies[theTraditionIndex] < theValue) {
                    proficiencies[theTraditionIndex] = theValue;
                }
            }
        }

        /**
         * Unknown or empty names do nothing. Known names only ever raise the stored value, never
         * lower it.
         */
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
                    thisClass.progressionCode = theCode;
                }
            }
        }

        public class SpellClass {
            String name;
            String displayName;
            String type;
            List<SpellLevel> levels;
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

                // Levels are created only for codes 0 to 20. Any other code yields an empty level
                // list that applyProgression then has nothing to act on.
                if (theProgCode >= 0 && theProgCode <= 20) {
                    //create default levels
                    createLevels();
                }

                applyProgression();
            }

            public void applyHighBonusSpells() {
                int charlvl = getCharacterLevel();
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden) {
                        if (thisLevel.level > 0 && thisLevel.level < 10) {
                            // Character level 2L-1 is when spell level L first opens: it gets
                            // bonusSpellsPerLevel + 3. At character level 2L it gets one more on
                            // top of the stored value, so the result depends on maxSlots already
                            // holding the earlier count.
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
                int charLvl = getCharacterLevel();
                for (SpellLevel thisLevel : levels) {
                    // Spell level L needs character level 2L-1. Character level 4 allows (4+1)/2 =
                    // 2, so levels 3 and up are hidden. Level 0 and negative levels are never
                    // hidden here.
                    thisLevel.hidden = (charLvl + 1) / 2 < thisLevel.level;
                }
            }

            public void applyLowBonusSpells() {
                int charlvl = getCharacterLevel();
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden) {
                        if (thisLevel.level > 0 && thisLevel.level < 10) {
                            // Same pattern as applyHighBonusSpells but with a base of 2. For
                            // example, with no bonus, character level 5 sets 3rd-level slots to 2
                            // and character level 6 raises them to 3.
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

            /**
             * When the level is missing, a new untitled level is appended. Adding a spell always
             * unhides the level it goes into.
             */
            public void addSpell(String theName, int theLevel) {
                SpellLevel thisLevel = findLevel(theLevel);
                if (thisLevel == null) {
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
                    // The code is written as a string. org.json's optInt parses numeric strings,
                    // so loadFromJson reads it back as an int.
                    newSpellClass.put("progressioncode", Integer.toString(progressionCode));
                    if (traditionCode > 0) {
                        newSpellClass.put("traditioncode", traditionCode);
                    }
                    // Zero values are omitted. loadFromJson defaults missing keys to 0, so the
                    // round trip keeps them.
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
                int charLvl = getCharacterLevel();
                if (progressionCode > 0 && progressionCode < 4) {
                    retVal = (charLvl + 1) / 2;
                } else if (progressionCode == 4) {
                    retVal = Math.min((charLvl + 1) / 2, 9);
                } else if (progressionCode == 10) {
                    retVal = 0;
                } else if (progressionCode == 11) {
                    // Integer division can make this negative at low character levels: code 11 at
                    // level 1 gives 0 - 1 = -1. Code 12 at level 2 gives -1, and code 16 at level
                    // 1 gives -1, which hides even cantrips in lockAboveMaxLevel.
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
                // createLevels runs before progressionCode becomes -1, so the initial hidden flags
                // of the new levels follow the previous code. After that, applyProgression hides
                // every empty level.
                createLevels();
                progressionCode = -1;
            }

            /**
             * Both focus levels start hidden, without slot display. progressionCode -2 has no
             * branch in applyProgression, so their visibility is left to other code.
             */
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
                    if(!displayName.isEmpty()) {
                        // Titles get the display name, or the name when there is none, as a
                        // prefix, e.g. "X 1st Level Spells". If both are empty, the bare ordinal
                        // text is used.
                        spellLevelText = displayName + " " + spellLevelText;
                    }
                    // Cantrips start visible and never show slots. Higher levels start hidden only
                    // for codes 1 and 3, which lockUncastableLevels later reopens by character
                    // level.
                    levels.add(new SpellLevel(level, spellLevelText,
                            level != 0 && (this.progressionCode == 1 || this.progressionCode == 3), level != 0,
                            false, this));
                }
            }

            /**
             * Each code pairs a visibility pass with a slot pass, and visibility must run first
             * because the slot passes skip hidden levels. Codes not listed, including -2 from
             * makeFocusClass, leave levels and slots as they are.
             */
            public void applyProgression() {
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
                                SpellLevel thisLevel = new SpellLevel(this);
                                thisLevel.loadFromJson(levelObj);
                                levels.add(thisLevel);
                            }
                        }
                    }
                }
            }

            /**
             * Anything above getMaxSpellLevel is hidden, including cantrips when that maximum is
             * negative.
             */
            public void lockAboveMaxLevel() {
                int maxSpellLevelAllowed = getMaxSpellLevel();
                for (SpellLevel thisLevel : levels) {
                    thisLevel.hidden = thisLevel.level > maxSpellLevelAllowed;
                }
            }

            public void grantLowLevelSlots() {
                int charLevel = getCharacterLevel();
                for (SpellLevel thisLevel : levels) {
                    // Only levels 1-4 get slots, one each, with no bonus.
                    if (!thisLevel.hidden && thisLevel.level > 0 && thisLevel.level < 5) {
                        thisLevel.maxSlots = 1;
                    }
                }
            }

            /**
             * Cantrips and levels 1-2 are hidden as well.
             */
            public void hideLowLevels() {
                for (SpellLevel thisLevel : levels) {
                    thisLevel.hidden = thisLevel.level < 3;
                }
            }

            public void lockLevelsByProgression() {
                for(SpellLevel lvl : levels) {
                    boolean isHidden = true;
                    // Level 0 is always hidden here because isHidden stays true. Negative levels
                    // fall into the "<= 3" branch and so open at code 18.
                    if(lvl.level != 0) {
                        if(lvl.level == 1) {
                            // Level 1 opens at code 15, levels 2-3 at 18, levels 4-5 at 19, and
                            // levels 6-7 at 20. This matches the caps of 1, 3, 5 and 7 returned by
                            // getMaxSpellLevel.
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
                int charLevel = getCharacterLevel();
                for (SpellLevel lvl : levels) {
                    if (!lvl.hidden && lvl.level > 0 && lvl.level < 8) {
                        lvl.maxSlots = 1;
                        // Every visible level from 1 to 7 has one slot. Levels below the maximum
                        // also get the bonus: code 19 has max 5, so levels 1-4 get 1 +
                        // bonusSpellsPerLevel and level 5 gets 1.
                        if(lvl.level <= (getMaxSpellLevel() - 1)) {
                            lvl.maxSlots = lvl.maxSlots + bonusSpellsPerLevel;
                        }
                    }
                }
            }

            public void lockUnreachableLevels() {
                int charLvl = getCharacterLevel();
                // Same unlock rule as lockUncastableLevels, but nothing above 9 is shown, so a
                // 10th level stays hidden at any character level.
                int maxSpellLevelAllowed = (charLvl + 1) / 2;
                for (SpellLevel lvl : levels) {
                    lvl.hidden = true;
                    if (maxSpellLevelAllowed >= lvl.level && lvl.level <= 9) {
                        lvl.hidden = false;
                    }
                }
            }

            public void updateSpellSlotsFromRemaining() {
                int charLvl = getCharacterLevel();
                int preparedMinusLevel;
                int spellBonusLimit;
                for (SpellLevel thisLevel : levels) {
                    if (!thisLevel.hidden && thisLevel.level > 0 && thisLevel.level < 10) {
                        // How far the character level is past the point where this level unlocks.
                        // For level 3, character level 7 gives 1 and character level 12 gives 6.
                        preparedMinusLevel = charLvl - thisLevel.level * 2;
                        spellBonusLimit = 0;
                        if (this.bonusSpellsPerLevel > 0) {
                            spellBonusLimit = 2;
                        }
                        // Worked rule: diff 1 on levels 1 and 2 gives one slot. A diff below 5
                        // (below 7 when bonusSpellsPerLevel is positive) gives two. Anything
                        // larger gives none. For level 1 at character level 11 the diff is 9, so
                        // zero slots with or without a bonus.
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
                    // Hidden only when the OR of the level's bit and progressionCode is zero;
                    // codes above 100 reach this method, so the OR is never zero there and every
                    // level stays visible.
                    lvl.hidden = ((1 << (lvl.level + 21)) | this.progressionCode) == 0;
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
                    // A level is visible only while it holds at least one spell.
                    thisLevel.hidden = thisLevel.getSpellCount() == 0;
                }
            }

            public void updateLevelLocks() {
                int charLvl = getCharacterLevel();
                for (SpellLevel lvl : levels) {
                    if (lvl.level == 0) {
                        lvl.hidden = this.progressionCode < 10;
                    } else if (lvl.level <= 3) {
                        // Level 0 needs code 10 or higher. Levels 1-3 need code 11 or higher and
                        // (charLvl-2)/2 >= level, so character level 4 opens level 1. Levels 4-6
                        // need code 12 and use charLvl-4. Levels 7-8 need exactly 13. Level 9 and
                        // up are always hidden.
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
                int charLevel = getCharacterLevel();
                for (SpellLevel lvl : levels) {
                    if (!lvl.hidden && lvl.level > 0 && lvl.level < 9) {
                        lvl.maxSlots = 1;
                        // The bonus applies only to levels at least two below the maximum. Code 12
                        // at character level 16 has max min(6, 8-2) = 6, so levels 1-4 get the
                        // bonus and levels 5-6 do not.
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
                    // Flags are written only when true. loadFromJson defaults each missing flag to
                    // false, which restores them. This includes showSlots, even though the
                    // single-argument constructor defaults it to true.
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

            /**
             * Keeps currentSlots at or below maxSlots. If it was already above, it drops back to
             * maxSlots.
             */
            public void restoreSpellSlot() {
                currentSlots++;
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

            /**
             * Never goes below zero, so spending with no slots left is a no-op.
             */
            public void useSpellSlot() {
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
                    // A Spell is always created, even when the "spell" key is missing.
                    spell = new Spell();
                    spell.fromJson(theObj.optJSONObject("spell"));
                    prepared = theObj.optBoolean("prepared", false);
                }
            }

            /**
             * Locked entries keep their prepared state.
             */
            public void togglePrepared() {
                if (!locked) {
                    prepared = !prepared;
                }
            }

        }
    }

    public class AbilityScores2 {
        public int strength;
        public int dexterity;
        public int constitution;
        public int intelligence;
        public int wisdom;
        public int charisma;

        public AbilityScores2() {
            strength = 0;
            dexterity = 0;
            constitution = 0;
            intelligence = 0;
            wisdom = 0;
            charisma = 0;
        }

        /**
         * The argument must not be null; reading its fields otherwise throws NullPointerException.
         */
        public AbilityScores2(AbilityScores2 theScores) {
            strength = theScores.strength;
            dexterity = theScores.dexterity;
            constitution = theScores.constitution;
            intelligence = theScores.intelligence;
            wisdom = theScores.wisdom;
            charisma = theScores.charisma;
        }

    }

}
