package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calletor.second_character_sheet.model.Weapon2;

public class Character {
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence",
            "Wisdom", "Charisma"};

    public static final String[] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};

    public static final String[] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};

    int selectedIndex = -1;
    Conditions conditions = new Conditions();
    Background background = new Background();
    BuildData buildData = new BuildData();
    ArmorState skills = new ArmorState();
    Resources2 characterResources = new Resources2();
    AttackState attacks = new AttackState();
    SkillState spellcasting = new SkillState();
    Inventory inventory = new Inventory();
    AbilityScores2 abilityScores = new AbilityScores2();
    Notes notes = new Notes();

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
         * Copies the six scores, so changing the copy does not change the source.
         */
        public AbilityScores2(AbilityScores2 x) {
            strength = x.strength;
            dexterity = x.dexterity;
            constitution = x.constitution;
            intelligence = x.intelligence;
            wisdom = x.wisdom;
            charisma = x.charisma;
        }
    }

    public class AttackState {
        boolean initialized = false;
        List<AbilityScores2> abilityScoreSets;
        List<Attack> attackList;
        List<String> simpleWeapons;
        List<String> martialWeapons;
        List<String> advancedWeapons;
        List<String> otherWeapons;
        int simpleProficiency;
        int martialProficiency;
        int advancedProficiency;
        int unarmedProficiency;
        boolean customFist;
        int fistDieSize;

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

            /**
             * Weapon2's damageType is stored one lower here. toJson and fromJson keep the shifted
             * value, so the shift happens only on this conversion. twoHanded always starts false,
             * and ranged is set only for rangeType 1.
             */
            public Weapon(Weapon2 p_weapon) {
                name = p_weapon.getName();
                range = p_weapon.getRange();
                properties = p_weapon.getProperties();
                damageType = p_weapon.damageType - 1;
                difficultyType = p_weapon.difficultyType;
                weaponDice = new ArrayList<>();
                // A converted weapon always starts with a single die of Weapon2's size and no
                // extra dice.
                Dice baseDice = new Dice(1, p_weapon.dieSize);
                weaponDice.add(baseDice);
                extraDice = new ArrayList<>();
                finesse = p_weapon.isFinesse();
                agile = p_weapon.isAgile();
                twoHanded = false;
                ranged = p_weapon.rangeType == 1;
                thrown = p_weapon.getThrownRange() > 0;
                halfAbilityDamage = p_weapon.isHalfAbilityDamage();
            }

            /**
             * If a put fails, the fields written so far are kept and the object is still returned.
             */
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

            /**
             * Weapon dice are joined with "+" without spaces, while formatExtraDice uses " + ".
             * Empty dice add nothing and add no separator.
             */
            public String formatDamageDice(int p_extraSteps) {
                StringBuilder builder = new StringBuilder();
                if (weaponDice != null) {
                    for (Dice entry : weaponDice) {
                        // an unarmed fist uses the configured die size instead of its default d4
                        if (name.equalsIgnoreCase("fist") && entry.size == 4) {
                            int dieSize = AttackState.this.fistDieSize;
                            if (dieSize != 4) {
                                entry.size = dieSize;
                            }
                        }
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

            /**
             * A null object leaves every field unchanged. Otherwise both dice lists are rebuilt
             * from scratch, and entries that are not objects are skipped.
             */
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
            int count = 1;
            int size = 6;

            public Dice() {}

            public Dice(int p_count, int p_size) {
                count = p_count;
                size = p_size;
            }

            // the dice count is multiplied by one more than the given number of steps
            public String format(int p_steps) {
                // Negative steps are clamped so the count is never reduced below its base.
                if (p_steps < 0) {
                    p_steps = 0;
                }
                String result = "";
                if (size > 0 && count > 0) {
                    result = "" + Integer.toString(count * (p_steps + 1));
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

            /**
             * Missing keys read as 0 here, not the field defaults of 1 and 6, so such a die
             * formats as "".
             */
            public void fromJson(JSONObject object) {
                if (object != null) {
                    count = object.optInt("number", 0);
                    size = object.optInt("size", 0);
                }
            }
        }
    }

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

            /**
             * Duplicate ids are not added; the list is created if it is null.
             */
            public void addResourceId(int p_id) {
                if (resourceIds == null) {
                    resourceIds = new ArrayList<Integer>();
                }
                if (!hasResourceId(p_id)) {
                    resourceIds.add(p_id);
                }
            }

            /**
             * Bit 0x02 marks a resource that counts up toward its maximum; updateCurrent and
             * adjustCurrent treat it that way.
             */
            public boolean isDerived() {
                return (typeCode & 0x02) > 0;
            }


            /**
             * Zero, false and empty fields are left out. fromJson reads missing fields back as the
             * same defaults, so a save and load gives the same values. Flags are written as the
             * string "true", which optBoolean also accepts.
             */
            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("resourcename", this.name);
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
                    // resourceIds is written even when empty.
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

            /**
             * Values 1 to 4 select a tradition proficiency at index value - 1, in TRADITION_NAMES
             * order. Value 5 looks up the skill named by externalName. Any other value gives 0.
             */
            public int getExternalBonus() {
                if ((externalProficiency > 0) && (externalProficiency < 5)) {
                    int proficiency_type = externalProficiency - 1;
                    return spellcasting.getProficiency(proficiency_type);
                } else if (externalProficiency == 5) {
                    return skills.getProficiency(externalName, "");
                }
                return 0;
            }

            /**
             * The type bits decide what is added to maxValue. Below 0x20 maxValue is returned as
             * is; 0x20 adds the value settings total, 0x40 adds proficiency and then level, and
             * 0x80 adds 10. For type 0xe4 with maxValue 0, a total of 3, proficiency 2 and level
             * 5, the result is 0 + 3 + 2 + 5 + 10 = 20.
             */
            public int computeMax() {
                if (typeCode < 0x20) { //level is ignored
                    return maxValue;
                }

                int result = maxValue;
                if ((valueSettings != null) && ((typeCode & 0x20) > 0)) {
                    result += valueSettings.getTotalValue();
                }
                if ((valueSettings != null) && (typeCode & 0x40) > 0) {
                    int bonusForProficiency = this.proficiency;
                    // A non-zero externalProficiency replaces the resource's own proficiency
                    // completely. The two are never summed.
                    if (this.externalProficiency > 0) {
                        bonusForProficiency = getExternalBonus();
                    }
                    // Halving uses integer division, so 3 becomes 1 and 1 becomes 0. At 0 the
                    // level is not added either.
                    if (this.halfProficiency) {
                        bonusForProficiency /= 2;
                    }
                    result += bonusForProficiency;
                    if (bonusForProficiency > 0) {
                        result += getLevel();
                    }
                }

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

            /**
             * Manual resources show computeMax instead of currentValue. For value 3,
             * secondaryValue 6 and bits 0x01|0x08 the text is "+3d6". A "+" is added only above
             * zero, so 0 shows "0" and negatives keep their own "-".
             */
            public String formatValue() {
                int myValue = currentValue;

                if ((typeCode & 0x04) > 0) { //max type
                    myValue = computeMax();
                }
                String result = Integer.toString(myValue);

                if ((typeCode & 0x01) > 0) {  //dice type
                    result += 'd' + Integer.toString(secondaryValue);
                }

                if ((typeCode & 0x08) > 0) {  //signed type
                    if (myValue > 0) {
                        result = "+" + result;
                    }
                }

               return result;
            }

            /**
             * Bit 0x20 is also the threshold in computeMax; any type at or above it is computed
             * rather than returned as maxValue.
             */
            public boolean usesLevel() {
                return (typeCode & 0x20) > 0;
            }

            public boolean hasDice() {
                return (typeCode & 0x01) > 0;
            }

            public boolean hasResourceId(int p_id) {
                if (resourceIds != null) {
                    for (Integer id : this.resourceIds) {
                        // The Integer is unboxed here, so ids are compared by value.
                        if (id == p_id) {
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * Bit 0x04 is shared: it marks a manual resource and also makes formatValue show the
             * computed maximum.
             */
            public boolean isManual() {
                return (typeCode & 0x04) > 0;
            };

            /**
             * Removes every matching entry, not only the first.
             */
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

            /**
             * Manual resources (0x04) keep their current value. Derived ones (0x02) count up from
             * minValue, and all others start full at computeMax.
             */
            public void updateCurrent() {
                if ((typeCode & 0x04) == 0) { //not a manual resource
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
                            // The sentinel marks entries that are not integers, so they are
                            // skipped. A stored id equal to the sentinel is dropped the same way.
                            int temp = array.optInt(i, -3825);
                            if (temp != -3825) {
                                resourceIds.add(temp);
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

            /**
             * One step in the resource's direction. Derived resources go up and stop at
             * computeMax, others go down and stop at minValue. Manual resources are not changed.
             */
            public void adjustCurrent() {
                if ((typeCode & 0x04) == 0) { //not a manual resource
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

        List<Resource> resources = new ArrayList<>();

        /**
         * Every new instance starts with the default set; fromJson later replaces the list
         * completely.
         */
        public Resources2() {
            loadDefaults();
        }

        /**
         * Kept in list order and unsorted; only the numbered-name search uses it.
         */
        private List<String> resourceNames() {
            List<String> results = new ArrayList<>();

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
            List<String> resourceNames = resourceNames();
            List<Integer> suffixes = new ArrayList<>();
            for (String entry : resourceNames) {
                int a = parseIntOrZero(entry.substring(8));
                    if (a != 0) {
                        suffixes.add(a);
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
            // Manual, level, proficiency and +10 bits; these match the type of the default "Spell
            // DC" and "Class DC" resources.
            final int RESOURCE_DC_BITS = 0xe4;
            Resource newResource = new Resource( p_name, 0, 0, 0, 0, RESOURCE_DC_BITS);
            newResource.proficiency = p_proficiency;
            newResource.valueSettings.abilityCode = p_abilityCode;
            add2(newResource);
            return newResource;
        }

        /**
         * The new resource has type 0, so it is neither manual nor computed and starts at 0.
         */
        public Resource addNewResource() {
            Resource newResource = new Resource(nextResourceName(), 0, 0, 0, 0, 0);
            this.resources.add(newResource);
            return newResource;
        }

        public Resource addResourceWithType( String p_name, int p_proficiency, int p_dc, boolean p_byLevel ) {
            // 0xe4 is manual, level, proficiency and +10, as used for DCs. 0x6c is manual, level,
            // proficiency and signed without the +10, as used for rolls.
            int typeBits = p_byLevel ? 0xe4 : 0x6c;
            Resource newResource = new Resource( p_name, 0, 0, 0, 0, typeBits);
            // Shifted up by one because 0 in externalProficiency means "use own proficiency". A
            // tradition index of 0 to 3 is therefore stored as 1 to 4.
            newResource.externalProficiency = p_proficiency + 1;
            newResource.valueSettings.abilityCode = p_dc;
            this.resources.add(newResource);
            return newResource;
        }

        /**
         * A null resource is ignored.
         */
        public void add2(Resource p_collection) {
            if ( (this.resources != null) && (p_collection != null) ) {
                resources.add(p_collection);
            }
        }

        /**
         * Clears every resource, including user-added ones, before rebuilding the fixed set. The
         * updateCurrent pass runs last, after every resource has its type and value settings.
         */
        public void loadDefaults() {
            if (this.resources != null) {
                this.resources.clear();
                this.resources.add(new Resource("Dying", 4, 0, 0, 0, 0x22, true));

                Resource newCollection = new Resource( "Resonance", 0, 0, 0, 0, 0x20, false);
                newCollection.valueSettings.abilityCode = 5; //charisma;
                newCollection.valueSettings.addPerLevel = 1;
                this.resources.add(newCollection);

                Resource speedResource = new Resource( "Speed", 30, 30, 0, 0, 0x24, true);
                speedResource.addResourceId(3);
                resources.add(speedResource);
                resources.add(new Resource( "Climb", 0, 0, 0, 0, 0x24,true));
                resources.add(new Resource( "Swim", 0, 0, 0, 0, 0x24,true));
                resources.add(new Resource( "Fly", 0, 0, 0, 0, 0x24,true));

                Resource hitPoints = new Resource( "Hit Points", 0, 0, 0, 0, 0x30, true);
                hitPoints.valueSettings.addBaseAbility("Level_Constitution");
                this.resources.add(hitPoints);

                this.resources.add(new Resource( "Temporary Hit Points", 0, 0, 0, 0, 0, true));

                Resource armorClass =  new Resource( "Armor Class", 0, 0, 0, 0,
                        0x04, true);
                armorClass.addResourceId(5);
                this.resources.add(armorClass);

                Resource touch = new Resource( "Touch", 0, 0, 0, 0, 0x04, true);
                this.resources.add(touch);

                Resource actions = new Resource( "Actions", 3, 3, 0, 0, 0, true);
                actions.addResourceId(201);
                this.resources.add(actions);

                Resource generalResource = new Resource("Resource", 0, 0, 0, 0, 0, false);
                generalResource.addResourceId(203);
                this.resources.add(generalResource);

                Resource focusPoints = new Resource("Focus Points", 0, 0, 0, 0, 0, true);
                focusPoints.displayName = "Focus Pts";
                focusPoints.addResourceId(4);
                focusPoints.addResourceId(202);
                focusPoints.addResourceId(301);
                this.resources.add(focusPoints);

                Resource spellPoints = new Resource( "Spell Points", 0, 0, 0, 0, 0x20, false);
                spellPoints.displayName= "Spell Pts";
                this.resources.add(spellPoints);

                Resource spellcasting = new Resource("Spell Roll", 0, 0, 0, 0, 0x6c, false);
                spellcasting.valueSettings.addPerLevel = 1;
                spellcasting.addResourceId(302);
                this.resources.add(spellcasting);

                Resource spellDC = new Resource("Spell DC", 0, 0, 0, 0, 0xe4, false);
                spellDC.valueSettings.addPerLevel = 1;
                spellDC.addResourceId(303);
                this.resources.add(spellDC);


                 // Class DC is a default resource, unlike Spell DC.
                 Resource classDC = new Resource("Class DC", 0, 0, 0, 0, 0xe4, true);
                    classDC.addResourceId(6);
                this.resources.add(classDC);



                // Current values are set only after every default is in the list.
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

        /**
         * Returns a sorted copy of all names; the list itself keeps its order.
         */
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

        /**
         * Returns the first resource in list order that holds the id, or null.
         */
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

        /**
         * Matching ignores case and returns the first hit. A null or empty name always gives null.
         */
        public Resource findByName(String p_name) {
            if ((this.resources != null) && (p_name != null) && (p_name.length() > 0)) {
                for (Resource entry : this.resources) {
                    if (entry.name.equalsIgnoreCase(p_name)) {
                        return entry;
                    }
                }
            }
            return null;
        }

        /**
         * Matching ignores case and excludes the given instance, so a resource being renamed does
         * not collide with itself.
         */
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

        /**
         * The loaded list replaces the defaults entirely, so defaults missing from the saved data
         * are not restored. Non-object entries are skipped. A null object leaves the current list
         * in place.
         */
        public void fromJson(JSONObject object)
        {
            if (object != null) {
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

        /**
         * This changes the per-level amount in the value settings, not the resource's current or
         * maximum value. With p_add the amount is added to the existing one.
         */
        public void setResourceValue( String p_resourceName, int p_value, boolean p_add ) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                if (p_add) {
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

        /**
         * An id belongs to at most one resource. It is taken off the first resource holding it
         * before being added to the target, so it always ends up on the target even if the target
         * already held it. If the target name is not found, nothing changes.
         */
        public void linkResourceId(String p_resourceName, int p_resourceId) {
            Resource collectionRef = findByName(p_resourceName);
            if (collectionRef != null) {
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
                resourceRef.maxValue = p_maxValue;
            }
        }

        public void setDieCount(String p_resourceName, int p_dieCount) {
            Resource resourceRef = findByName(p_resourceName);
            if (resourceRef != null) {
                resourceRef.valueSettings.bonuses.miscBonus = p_dieCount;
            }
        }

    }

    public class SkillState {
        /**
         * Indexed in TRADITION_NAMES order; getExternalBonus reads it through externalProficiency
         * - 1.
         */
        int[] proficiencies;
        List<SpellClass> classes;

        public SkillState() {
            proficiencies = new int[4];
            this.classes = new ArrayList<>();
            resetDefaults();
        }

        /**
         * A proficiency of 0 files the entry at level 0, and any other proficiency uses level -1.
         */
        public void addFocusEntry(String p_name, int p_proficiency) {
            SpellClass focusClass = findClass("Focus");
            if (focusClass != null) {
                int targetLevel = -1;
                if (p_proficiency == 0) {
                    targetLevel = 0;
                }
                focusClass.addSpell(p_name, targetLevel);
            }
        }

        /**
         * p_class must not be null. An empty class uses the default list, and the spell is dropped
         * if there is none. An unknown class name creates a new list with type 2 and tradition
         * index 0.
         */
        public void addSpell(String p_name, String p_class, int p_level) {
            SpellClass spellClass = null;
            if (p_class.isEmpty()) {
                spellClass = getDefaultSpellList();
            } else {
                spellClass = findClass(p_class);
                if (spellClass == null) {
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

        /**
         * The new list is appended after the existing ones, so earlier lists keep their place in
         * searches.
         */
        public SpellClass createNamedSpellList(String p_name, String p_classFeature, int p_type, int p_tradition) {
            SpellClass myClass = new SpellClass(p_name, p_classFeature, p_type);
            myClass.traditionCode = p_tradition;
            this.classes.add(myClass);
            return myClass;
        }

        /**
         * Always restores exactly two lists, the abilities-level list and then the focus list,
         * discarding any others.
         */
        public void resetDefaults() {
            if (this.classes != null) {
                this.classes.clear();

                SpellClass cantrips = new SpellClass();
                cantrips.addAbilitiesLevel();
                this.classes.add(cantrips);

                SpellClass focusPowers = new SpellClass();
                focusPowers.makeFocusClass();
                this.classes.add(focusPowers);
            }
        }

        /**
         * Visible levels are concatenated in the order of the class lists.
         */
        public List<SpellLevel> getAllSpells() {
            List<SpellLevel> result = new ArrayList<>();
            for (SpellClass entry : this.classes) {
                result.addAll(entry.getVisibleLevels());
            }
            return result;
        }

        /**
         * Only positive tradition proficiencies are written, under keys such as
         * "arcaneproficiency", in TRADITION_NAMES order.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                for (SpellClass entry : classes) {
                    array.put(entry.toJson());
                }
                object.put("collectionlist", array);
                for (int i = 0; i < 4; ++i) {
                    if (this.proficiencies[i] > 0) {
                        object.put(TRADITION_NAMES[i].toLowerCase() +"proficiency", this.proficiencies[i]);
                    }
                }
            } catch (Exception ex) {

            }
            return object;
        }

        /**
         * Returns the first list whose progressionCode equals the level, or null.
         */
        public SpellClass findSpellListByLevel(int p_level) {
            if (this.classes != null) {
                for (SpellClass spellClass : this.classes) {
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
            return new SpellEntry(p_level, true);
        }

        public int getSpellListLevel(String p_name) {
            SpellClass theClass = findClass(p_name);
            if (theClass != null) {
                return theClass.getMaxSpellLevel();
            }
            return 0;
        }

        /**
         * Only indexes 0 to 11 are served, and only when the default list has at least 12 levels;
         * otherwise null.
         */
        public SpellLevel getSpellAt(int p_level) {
            SpellClass defaultClass = getDefaultSpellList();
            if (defaultClass != null) {
                List<SpellLevel> spellLevels = defaultClass.getLevels();
                if ((p_level >= 0 ) && ( p_level < 12 )
                     && ( spellLevels != null )) {
                    if (spellLevels.size() >= 12) {
                        return spellLevels.get(p_level);
                    }
                }
            }
            return null;
        }

    }
}
