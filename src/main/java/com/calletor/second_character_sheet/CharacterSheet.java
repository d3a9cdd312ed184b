package com.calletor.second_character_sheet;
import android.util.Pair;

import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.Feat;
import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the data of a character sheet
 */
public class CharacterSheet {

    /**
     * Position in this array gives the ability code. Below, getAbilityMod(0) is taken as Strength
     * and getAbilityMod(1) as Dexterity.
     */
    public static final String[] ABILITY_NAMES = { "Strength",
            "Dexterity",
            "Constitution",
            "Intelligence",
            "Wisdom",
            "Charisma"
    };

    public static final String[] SAVE_NAMES = { "Fortitude",
            "Reflex",
            "Will"
    };

    public static final String[] TRADITION_NAMES = { "Arcane",
            "Divine",
            "Occult",
            "Primal"
    };

    /**
     * Index of this character sheet, -1 if not set
     */
    int index = -1;

    /**
     * Build information about this character
     */
    BuildData feats = new BuildData();

    AbilityScores abilities = new AbilityScores();

    ArmorData armor = new ArmorData();

    ArmorState skills = new ArmorState();

    Resources2 armor2 = new Resources2();

    /**
     * Weapon proficiencies and the weapons the character has attacks for
     */
    WeaponProficiencies weapons = new WeaponProficiencies();

    SkillState spellcasting = new SkillState();

    AttackState conditions = new AttackState();

    AbilityScores2 abilityScores = new AbilityScores2();

    Conditions feats2 = new Conditions();

    ///////////////////// CHARACTER SHEET DATA CLASSES /////////////////////////

    /**
     * Container for the six ability values
     */
    public class AbilityScores2 {

        public int strength = 0;

        public int dexterity = 0;

        public int constitution = 0;

        public int intelligence = 0;

        public int wisdom = 0;

        public int charisma = 0;

        /**
         * Blank constructor
         */
        public AbilityScores2() { }

        /**
         * Copy constructor
         */
        public AbilityScores2(AbilityScores2 abilityScores) {
            // abilityScores must not be null; all six values are copied.
            strength = abilityScores.strength;
            dexterity = abilityScores.dexterity;
            constitution = abilityScores.constitution;
            intelligence = abilityScores.intelligence;
            wisdom = abilityScores.wisdom;
            charisma = abilityScores.charisma;
        }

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

                    // Empty fields are left out. fromJson reads missing keys as "", so they come
                    // back empty.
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

            // Null names and class features already present, ignoring case, are skipped.
            if (className == null || isClassFeature(className)) {
                return;
            }

            classFeatures.add(className);
        }

        /**
         * Fold a single ancestry feat category into the build data
         */
        public void addAncestryFeatCategory(String categoryName) {

            // Null names are skipped, as are names that the enclosing sheet's isKnownAncestry
            // accepts.
            if (categoryName == null || CharacterSheet.this.isKnownAncestry(categoryName)) {
                return;
            }

            this.ancestryFeatCategories.add(categoryName);
        }

        /**
         * Given a particular feat and an info string source, add to the feat list
         */
        public void addFeatFromSheet(Feat feat, String info) {

            // An ancestry feat with the lineage trait becomes the lineage; a later one replaces
            // the earlier name.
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

            feats.add(featData);

            // The same FeatEntry instance goes into both lists, so removing it from recurringFeats
            // leaves it in feats.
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
                    // Both parts of the pair are compared ignoring case, so one class may hold
                    // several different subclasses.
                    if (current.first.equalsIgnoreCase(className)) {
                        if (current.second.equalsIgnoreCase(subclassName)) {
                            return; // already have this
                        }
                    }
                }

                Pair<String, String> newEntry = new Pair<>(className, subclassName);
                subclasses.add(newEntry);
            }
        }

        /**
         * Get the subclass chosen for the given class
         */
        public String getSubclass(String className) {
            if (subclasses != null && !subclasses.isEmpty()) {
                for (int i = 0; i < subclasses.size(); i++) {
                    Pair<String, String> current = subclasses.get(i);
                    // When a class holds several subclasses, the first one added is returned; ""
                    // means none was chosen.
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
                    // A non-empty info must match the stored info, ignoring case. An empty info
                    // matches any entry with the same name, category and subtype. info must not be
                    // null.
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

            if (lineageName.isEmpty()) {
                return false;
            }

            // An empty argument matches any lineage that is set. With no lineage set, the result
            // is always false.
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

            // The lookup uses the lower-cased title, so selections match only when stored under a
            // lower-case key. Entry names are compared ignoring case.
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

            // The new list holds the matching entries themselves, so changing them changes the
            // build.
            List<FeatEntry> feats = new ArrayList<>();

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
                // With includeEveryone the subtype is ignored and every feat of the category is
                // returned.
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
                // Both the "archetype" category and the archetype name are compared ignoring case.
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

            if (multiclassNames != null && !multiclassNames.isEmpty()) {
                for (String multiclassName : multiclassNames) {
                    // Every multiclass archetype needs at least two archetype feats whose subtype
                    // is its name. An empty or null list passes.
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
            // FeatEntry does not override equals, so this removes only the same instance, not an
            // entry with equal fields.
            recurringFeats.remove(previousFeat);
        }

        /**
         * Remove an entry from the recurring menu entries
         */
        public void removeRecurringMenuEntry(Pair<String, String> previousRecurringMenuEntry) {
            // Pair compares both fields with equals, so this removes the first entry with the same
            // menu and entry strings.
            recurringMenuEntries.remove(previousRecurringMenuEntry);
        }

        /**
         * Create the JSON object to contain this
         */
        public JSONObject toJson() {

            JSONObject buildObject = new JSONObject();

            try {
                // The version is always written as the string "1". optInt parses it back to 1 on
                // load, and files without it load as 0.
                buildObject.put("version", Integer.toString(1));

                buildObject.put("level", level);

                buildObject.put("ancestryname", ancestryName);

                buildObject.put("heritagename", heritageName);

                // Written only when set; on load a missing key becomes "", so the value survives
                // the round trip.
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
                    // Each list value becomes a JSON array keyed by menu title, the form that
                    // fromJson reads back.
                    JSONObject menuObject = new JSONObject(menuSelections);
                    buildObject.put("menuselections", menuObject);
                }

            } catch (Exception ex) {  }

            // An exception stops further writing; the partly filled object is still returned.
            return buildObject;
        }

        /**
         * Should contain the level, class, feat list, etc
         */
        public void fromJson(JSONObject buildObject) {

            if (buildObject != null) {

                version = buildObject.optInt("version", 0);

                level = buildObject.optInt("level", 1);

                ancestryName = buildObject.optString("ancestryname");

                heritageName = buildObject.optString("heritagename");

                lineageName = buildObject.optString("lineagename");

                backgroundName = buildObject.optString("backgroundname");

                className = buildObject.optString("classname");

                subclasses = new ArrayList<>();
                JSONArray subclassesArray = buildObject.optJSONArray("subclasses");
                if (subclassesArray != null) {
                    for (int i = 0; i < subclassesArray.length(); i++) {
                       JSONObject subclassObject = subclassesArray.optJSONObject(i);

                       // Entries lacking either key are skipped.
                       if (subclassObject.has("class") && subclassObject.has("subclass")) {
                           String className = subclassObject.optString("class");
                           String subclassName = subclassObject.optString("subclass");
                           Pair<String, String> newItem = new Pair<>(className, subclassName);
                           subclasses.add(newItem);
                       }
                    }
                }

                ancestryHitPoints = buildObject.optInt("ancestryhitpoints");

                classHitPoints = buildObject.optInt("classhitpoints");

                // Sheets saved without a size load as "medium", while a new BuildData holds "".
                size = buildObject.optString("size", "medium");

                traits = new ArrayList<>();
                JSONArray traitArray = buildObject.optJSONArray("traits");
                if (traitArray != null) {
                    for (int i = 0; i < traitArray.length(); i++) {
                        String trait = traitArray.optString(i);
                        // Empty strings are dropped on load, here and in the other name lists
                        // below.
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
                            // Recurring entries are built as separate objects, so after a load
                            // they are not the instances held in feats.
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
                            Pair<String, String> newMenuEntry = new Pair<>(menuName, entryName);
                            recurringMenuEntries.add(newMenuEntry);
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

                            // Menus with no non-empty selection are not restored. Keys are kept as
                            // written, without lower-casing.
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

            // STEP 1: Create a new weapon object from the item
            Weapon weapon = new Weapon(newWeapon);

            // STEP 2: Create a new weapon container
            WeaponContainer weaponContainer = new WeaponContainer();
            weaponContainer.weapon = weapon;

            // STEP 3: Set attack value settings
            if (weapon.ranged) {
                // Ranged attacks use Dexterity (code 1). Only thrown or half-ability weapons get
                // Strength (code 0) for damage, halved when halfAbilityDamage is set. Other ranged
                // weapons keep the container's own damage settings.
                weaponContainer.attackValueSettings.abilityCode = 1;
                if (weapon.thrown || weapon.halfAbilityDamage) {
                    weaponContainer.damageValueSettings.abilityCode = 0;
                    weaponContainer.damageValueSettings.halfAbility = weapon.halfAbilityDamage;
                }
            }
            else {

                // Indexes 0 and 1 are taken as Strength and Dexterity, in the order of
                // ABILITY_NAMES; abilityCode uses the same codes.
                int strMod = getAbilityMod(0);
                int dexMod = getAbilityMod(1);

                // Determine if Dex or Str is higher mod (used for finesse weapons)
                int betterMod = 0;
                // A tie keeps Strength, because betterMod moves to Dexterity only when its
                // modifier is strictly higher.
                if (dexMod > strMod) {
                    betterMod = 1;
                }


                if (weapon.finesse) {
                    weaponContainer.attackValueSettings.abilityCode = betterMod;
                }
                else {
                    weaponContainer.attackValueSettings.abilityCode = 0;
                    weaponContainer.damageValueSettings.abilityCode = 0;
                }

                // This always replaces the damage code set above. Finesse or agile weapons use the
                // better of Strength and Dexterity only with finesseStriker; every other melee
                // weapon uses Strength (code 0).
                if (finesseStriker && (weapon.finesse || weapon.agile)) {
                    weaponContainer.damageValueSettings.abilityCode = betterMod;
                }
                else {
                    weaponContainer.damageValueSettings.abilityCode = 0;
                }
            }

            // STEP 4: Set weapon proficiency
            if (creationManager != null) {
                // With no creation manager the rank falls back to 0 and the weapon is not looked
                // up.
                weaponContainer.weaponProficiency = getProficiencyFor(weapon.name, creationManager);
            }
            else {
                weaponContainer.weaponProficiency = 0;
            }

            // STEP 5: Add to list
            weaponContainers.add(weaponContainer);
        }

        /**
         * Given a known weapon, add to containers
         */
        public void addWeaponContainer(Weapon weapon) {

            WeaponContainer weaponContainer = new WeaponContainer();

            // A null weapon is replaced by a blank one, so every container holds a weapon object.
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

            String value = normalizeCategory(proficiencyWeapon);

            String key = normalizeCategory(source);

            // Each source key holds a list without repeats; the same weapon under two sources is
            // kept under both.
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
            // Null or empty names are ignored. Names are kept as given, not lower-cased.
            if (weaponName != null && !weaponName.isEmpty()) {
                racialWeapons.add(weaponName);
            }
        }

        /**
         * Adds an entry to deity weapons
         * @param weaponName is the name of the weapon
         */
        public void addDeityWeapon(String weaponName, CreationManager creationManager) {

            if (weaponName == null || weaponName.isEmpty()) { return; }

            // Names are stored in lower case, so the contains check treats different
            // capitalizations as the same weapon.
            String weaponNameFixed = weaponName.toLowerCase();

            if (!deityWeapons.contains(weaponNameFixed)) {
                deityWeapons.add(weaponNameFixed);
            }

            // Deity weapon rules are applied again on every call, even when the name was already
            // listed.
            applyDeityWeapons(creationManager);
        }

        /**
         * Given a specific weapon, return the weapon proficiency
         */
        public int getProficiencyFor(String weaponName, CreationManager creationManager) {

            if (weaponName == null || weaponName.isEmpty()) {
                return 0;
            }

            // creationManager must not be null here; addWeaponContainerFromItem checks for that
            // before calling.
            Weapon2 newWeapon = creationManager.findWeapon(weaponName);
            // A weapon the creation manager cannot find gets category -1. getTrainingFor maps that
            // to 0, so only the named-weapon lists can give such a weapon a rank.
            int categoryProficiency = getTrainingFor(newWeapon != null ? newWeapon.category : -1);
            int proficiencyToReturn = categoryProficiency;

            // Ranks are checked from 8 down to 2 in steps of two, and the first list that names
            // the weapon wins. The loop stops once a rank falls below the category rank, because a
            // listing there could not raise the result. Example: with martial training 4 and the
            // weapon listed only at rank 2, it checks 8, 6 and 4, then breaks and returns 4.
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
            // Only codes 0 to 2 count toward this maximum; unarmedTraining is not part of it.
            for (int i = 0; i < 3; i++) {
                if (getTrainingFor(i) > highestProficency) { highestProficency = getTrainingFor(i); }
            }
            // Named-weapon lists raise the result only when their rank beats the best category
            // training. Example: with simple 2, martial 4 and a non-empty rank 6 list, rank 8 is
            // checked first and then 6 is taken. Had martial been 6, the loop would break at 6
            // without checking that list.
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

            // Any other code, including -1 from an unknown category, gives 0.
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

            // Case and spaces are ignored, so "Martial Weapons" becomes "martialweapons" and maps
            // to 1. proficiency must not be null.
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
                    JSONObject weaponContainerObject = weaponContainer.toJson();
                    weaponContainerArray.put(weaponContainerObject);
                }
                // Lists are written only when they are non-empty, so a missing key stands for no
                // entries.
                if (weaponContainerArray.length() > 0) {
                    weaponProficienciesObject.put("weaponcontainerlist", weaponContainerArray);
                }

                // Store action list
                JSONArray actionContainerArray = new JSONArray();
                for (ActionContainer actionContainer : actionContainers) {
                    JSONObject actionContainerObject = actionContainer.toJson();
                    actionContainerArray.put(actionContainerObject);
                }
                if (actionContainerArray.length() > 0) {
                    weaponProficienciesObject.put("actioncontainerlist", actionContainerArray);
                }

                // Store individual weapon proficiency levels
                weaponProficienciesObject.put("simpleweapontraining", Integer.toString(simpleTraining));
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
                // Values equal to their defaults are left out. deityProficiency is written only
                // above 2 and unarmedDamageDie only when it is not 4. Flags are written only when
                // true, as the string "true".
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

                    // Keys with empty lists are skipped, and the whole object is left out if none
                    // remain.
                    if (matchProficiencyObject.length() > 0) {
                        weaponProficienciesObject.put("matchproficiency", matchProficiencyObject);
                    }
                }

            }
            catch (Exception ex) {  }

            // An exception while building stops further writing; the fields written so far are
            // still returned.
            return weaponProficienciesObject;
        }
    }

}
