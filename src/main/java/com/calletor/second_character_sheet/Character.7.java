package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Character {

    // The list of the names of the ability parameters.
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution",
            "Intelligence", "Wisdom", "Charisma"
    };

    public static final String[] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};
    public static final String[] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};

    int selectedIndex = -1;
    BuildData feats = new BuildData();
    AbilityScores abilities = new AbilityScores();
    ArmorData armor = new ArmorData();
    ArmorState skills = new ArmorState();
    Resources2 armor2 = new Resources2();
    WeaponProficiencies weapons = new WeaponProficiencies();
    SkillState spellcasting = new SkillState();
    AttackState conditions = new AttackState();
    SpellClass abilityScores = new SpellClass();
    Conditions feats2 = new Conditions();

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
            armorSettings = new AbilityValue(1, 0);

            proficiencies = new int[4];

            proficiencies[0] = 0;
            for (int i = 1; i < 4; i++) proficiencies[i] = 0;
            shield = 0;
        }

        /**
         * JSONObject.put declares a checked JSONException. A failure stops the remaining puts, so
         * the returned object may be partial.
         */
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

        /**
         * Armor and settings are always replaced, even when their keys are absent. The proficiency
         * array is reused, so a missing "armorproficiency" object leaves the previous values in
         * place.
         */
        public void fromJson(JSONObject data) {
            if(data != null) {
                armor = new Armor();
                armor.fromJson(data.optJSONObject("armor"));

                armorSettings = new AbilityValue();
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
            int shieldBonus = 0;
            Armor shield = getShield();

            return shieldBonus;
        }

        public int getProficiency(int armorType) {
            int returnVal = 0;
            // Same index scheme as armorType. Out-of-range indexes read as 0 instead of throwing.
            if (armorType >= 0 && armorType <= 3) returnVal = proficiencies[armorType];
            return returnVal;
        }

        /**
         * Sum of 10, the armor's item bonus and potency, the Dexterity modifier capped by the
         * armor, the proficiency value, the level when that value is above 0, and the shield
         * bonus. Example: Dex mod 4 capped by maxDex 2 gives 2, armorBonus 3 and potency 1 give
         * 14, proficiency 2 at level 5 adds 7, so 14 + 2 + 7 = 23.
         */
        public int getArmorClass() {
            int myDexMod = armorSettings.getAbilityModifier();
            int myLevel = Character.this.getLevel();

            Armor armor = getArmor();

            int maxDexBonus = 10;
            int armorProf;

            if (armor != null) {
                int maxDex = armor.maxDex;
                // Only caps from above; a negative Dexterity modifier passes through unchanged.
                if (myDexMod > maxDex) myDexMod = maxDex;
                maxDexBonus = 10 + armor.armorBonus + armor.potency;
                // armorType indexes proficiencies directly (0 unarmored, 1 light, 2 medium, 3
                // heavy); any other type reads as 0, which also drops the level bonus.
                armorProf = getProficiency(armor.armorType);
            } else {
                armorProf = 0;
            }

            // The level is only added when the character has some proficiency with the armor.
            int armorProfBonus = armorProf <= 0 ? 0 : myLevel;

            return maxDexBonus + myDexMod + armorProfBonus + armorProf + getShieldBonus();
        }

        /**
         * Unlike getArmorClass, this adds the level with no proficiency check and uses touchBonus
         * instead of armorBonus.
         */
        public int getTouchArmorClass() {
            int myDexMod = armorSettings.getAbilityModifier();
            int myLevel = Character.this.getLevel();

            Armor armor = getArmor();

            int maxDexBonus = 10;

            if (armor != null) {
                int maxDex = armor.maxDex;
                if (myDexMod > maxDex) myDexMod = maxDex;
                maxDexBonus = 10 + armor.touchBonus + armor.potency;
            }

            return maxDexBonus + myDexMod + myLevel + getShieldBonus();
        }

        public void setAllProficiencies(int prof) {
            for (int i = 0; i < 4; i++) {
                proficiencies[i] = prof;
            }
        }

        public void setProficiencyByName(String profName, int profValue) {
            // Values outside 2..8 and unknown names are ignored. Names match case-insensitively,
            // with or without the " armor" or " defense" suffix. The shield proficiency is not set
            // here.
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

        /**
         * Copies only the base stats. touchBonus and resilient keep their current values, and
         * potency is reset to 0.
         */
        public void loadArmor(com.calletor.second_character_sheet.model.Armor armorBase) {
            if (armorBase != null) {
                armor.armorName = armorBase.getName();
                armor.armorType = armorBase.category;
                armor.armorBonus = armorBase.armorClass;
                armor.maxDex = armorBase.dexCap;
                armor.armorCheck = armorBase.checkPenalty;
                armor.potency = 0;
            }
        }

        public void setProficiency(int whichOne, int value) {
            if (whichOne >= 0 && whichOne < 4) proficiencies[whichOne] = value;
        }
    }

    public class SkillState {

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

            /**
             * The display name wins whenever it is non-empty; otherwise the stored spell name is
             * shown.
             */
            public String getName() {
                String name = spellName;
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
                            // Non-string and empty entries are dropped, so a round trip can
                            // shorten the keyword list.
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

        List<SpellClass> classes;

        public SkillState() {
            classes = new ArrayList<>();
        }
    }

    /**
     * Holds the titled note sections of the sheet. Callers address sections and notes by index, so
     * the order built in resetSections is part of the contract.
     */
    public static class AttackState {
        public static class Note {
            String label;
            int maxLines;
            String text;

            public Note() {
                label = "";
                // Integer.MAX_VALUE means no line limit. toJson omits it, and fromJson restores it
                // as the default.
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
                // A null argument leaves the current text in place, so text can never be cleared
                // to null here.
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

        public class Section {
            String sectionTitle;
            List<Note> notes;
            boolean singleEntry;

            /**
             * Starts with no notes because fromJson fills the list; the titled constructor instead
             * seeds one empty note so note 0 always exists.
             */
            public Section() {
                sectionTitle = "";
                singleEntry = false;
                notes = new ArrayList<>();
            }

            public Section(String title, boolean singleEntry) {
                sectionTitle = title;
                this.singleEntry = singleEntry;
                notes = new ArrayList<>();
                // Guarantees getNote(0) returns a note for a freshly reset section.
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
                // An index at or past the end yields null instead of throwing.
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
                        // Case-insensitive; the first matching label wins when labels repeat.
                        if (oneNote.label.toLowerCase().equals(noteLabel.toLowerCase())) {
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
                // Removing through the iterator avoids the ConcurrentModificationException that
                // list.remove inside a for-each would raise.
                for (Iterator<Note> iterator = notes.iterator(); iterator.hasNext(); ) {
                    Note note = iterator.next();
                    if (note.isEmpty()) iterator.remove();
                }
            }

            public void setNoteTexts(List<String> noteTexts) {
                // Applies nothing unless there is exactly one text per existing note; null entries
                // leave that note's text unchanged.
                if (noteTexts != null && notes != null && noteTexts.size() == notes.size()) {
                    for (int i = 0; i < notes.size(); i++){
                        Note note = notes.get(i);
                        note.setText(noteTexts.get(i));
                    }
                }
            }
        }

        public String characterName;
        public List<Section> sections;

        public AttackState() {
            sections = new ArrayList<>();
            characterName = "";
            resetSections();
        }

        /**
         * Rebuilds the fixed layout. Index 0 is "Class", which getCharacterNoteText reads.
         * Reordering or inserting entries shifts every numeric section index used by callers.
         * Single-entry sections are the one-value fields, including the four coin amounts.
         */
        public void resetSections() {
            if (sections != null) {
                sections.clear();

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
                characterName = data.optString("charactername");
                // Sections come only from the saved data; the default layout is not restored.
                // Section indexes therefore follow the saved order, and a missing "sectionlist"
                // leaves no sections.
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

        /**
         * Reads the first note of section 0. It returns "" when there is no such section or note,
         * or when the note's text is null.
         */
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
                    // Case-insensitive; the first section with a matching title wins.
                    if (elem.sectionTitle.equalsIgnoreCase(sectionTitle)) {
                        returnVal = elem;
                        break;
                    }
                }
            }

            return returnVal;
        }

        public void addNote(String note, String title, int whichSection) {
            // An out-of-range section index is silently ignored.
            if (whichSection >= 0 && whichSection < sections.size()) {
                Section section = sections.get(whichSection);
                section.addNote(new Note(title, note));
            }
        }

        /**
         * Updates the first note in the section whose label matches, otherwise appends a new note
         * with that label. An empty or null title never matches, so it always appends.
         */
        public void setOrAddNote(String text, String title, int sectionNumber) {
            Note note = getNoteByLabel(sectionNumber, title);
            if (note != null) {
                note.setText(text);
            } else addNote(text, title, sectionNumber);
        }
    }
}
