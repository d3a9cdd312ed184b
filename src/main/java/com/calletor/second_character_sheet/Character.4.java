package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calletor.second_character_sheet.model.Activity2;
import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.Weapon2;

public class Character {

    public static final String [] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    public static final String [] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};
    public static final String [] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};

    int selectedIndex = -1;
    BuildData buildData = new BuildData();
    AttackState attackState = new AttackState();
    ArmorData armorData = new ArmorData();
    ArmorState armorState = new ArmorState();
    Resources2 resources = new Resources2();
    WeaponProficiencies weaponProficiencies = new WeaponProficiencies();
    SkillState skillState = new SkillState();
    SheetSettings sheetSettings = new SheetSettings();
    AbilityScores2 abilityScores = new AbilityScores2();
    Conditions conditions = new Conditions();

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
         * Copies every score field by field. source must not be null.
         */
        public AbilityScores2( AbilityScores2 source ) {
            strength = source.strength;
            dexterity = source.dexterity;
            constitution = source.constitution;
            intelligence = source.intelligence;
            wisdom = source.wisdom;
            charisma = source.charisma;
        }
    }

    public class WeaponProficiencies {
        List<WeaponContainer> weaponContainers;
        List<ActionContainer> actionContainers;
        boolean finesseStriker = false;
        int simpleTraining;
        int martialTraining;
        int advancedTraining;
        int unarmedTraining;
        List<String> expertWeapons;
        List<String> masterWeapons;
        List<String> legendaryWeapons;
        List<String> trainedWeapons;
        List<String> trainedGroups;
        List<String> expertGroups;
        List<String> masterGroups;
        List<String> legendaryGroups;
        List<String> racialWeapons;
        List<String> deityWeapons;
        boolean increaseDeityDieSize;

        public class Dice {
            int count = 1;
            int sides = 6;

            public Dice() {}
            public Dice(int n, int s) { count = n; sides = s; }

            public String describeBase() {
                return describe(0);
            }

            /**
             * instances adds whole copies of the base dice: 2d6 with instances 1 gives "4d6". A
             * die of 1 side shows only the number (3 x 1 gives "3"). A zero or negative count or
             * size gives "". Negative instances are treated as 0.
             */
            public String describe(int instances) {
                if (instances < 0) { instances = 0; }
                String desc = "";
                if((sides > 0) && (count > 0)) {
                    desc = "" + Integer.toString(count * (instances + 1));
                    if (sides > 1) {
                        desc += "d" + Integer.toString(sides);
                    }
                }
                return desc;
            }

            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("number", count);
                    object.put("size", sides);
                } catch (Exception e) {}
                return object;
            }

            /**
             * Missing keys become 0, unlike the 1d6 from the no-argument constructor, so
             * describe() then returns "". A null object leaves the current values.
             */
            public void fromJson(JSONObject object) {
                if(object != null) {
                    count = object.optInt("number", 0);
                    sides = object.optInt("size", 0);
                }
            }
        }

        int unarmedDamageDie;
        int deityProficiency;
        boolean monkWeaponsUseUnarmed;
        Map<String, List<String>> matchProficiency;

        /**
         * Ranks are even steps: 2 trained, 4 expert, 6 master, 8 legendary. Any other value,
         * including 0 (untrained), has no list and returns null.
         */
        public List<String> listForRank( int rank ) {
            List<String> result = null;
            if( rank == 2 ) { result = trainedWeapons; }
            else if( rank == 4 ) { result = expertWeapons; }
            else if( rank == 6 ) { result = masterWeapons; }
            else if( rank == 8 ) { result = legendaryWeapons; }
            return result;
        }

        /**
         * Case-insensitive. A null or empty name is never matched.
         */
        public boolean hasRacialWeapon( String weaponName ) {
            if( weaponName != null && !weaponName.isEmpty() ) {
                for( String w : racialWeapons ) {
                    if( w.equalsIgnoreCase(weaponName))
                        return true;
                }
            }
            return false;
        }

        /**
         * Removes every name whose weapon definition has a category equal to the given value.
         * Names the creation manager cannot find are kept.
         */
        public void removeWeaponsOfRank( List<String> weaponList, int rank, CreationManager creationManager ) {
            if( weaponList == null || creationManager == null ) {
                // Without the creation manager, we can not access weapon definitions
                return;
            }

            Iterator<String> iterator = weaponList.iterator();
            while( iterator.hasNext() ) {
                String weaponName = iterator.next();
                Weapon2 weaponInfo = creationManager.findWeapon( weaponName );
                if( weaponInfo != null ) {
                    if( weaponInfo.category == rank ) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Removes the name case-insensitively from the list at rank and each lower even rank down
         * to 2. An odd rank matches no list, so nothing is removed.
         */
        public void removeFromLowerRanks( String weaponName, int rank ) {
            if( weaponName == null || weaponName.isEmpty() || rank <= 0 || rank >= 8 ) {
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

        /**
         * Accepts 1-8. Deity weapons are reapplied with onlyIfBetter, so a lower deity proficiency
         * never lowers a rank already held.
         */
        public void setDeityProficiency( int proficiency, CreationManager creationManager ) {
            if( proficiency <= 0 || proficiency > 8 ) { return; }
            deityProficiency = proficiency;
            applyDeityWeapons( creationManager );
        }

        /**
         * Every list and the match map are rebuilt from scratch, so this replaces rather than
         * merges. Blank names are skipped. These collections are null until this runs, and
         * hasRacialWeapon, applyMatchProficiency and the rank methods rely on them.
         */
        public void fromJson( JSONObject object ) {
            if( object != null ) {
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

                // Missing keys give trained (2) for deity weapons and 4 for the unarmed die. The
                // other flags and trainings default to 0 or false.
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
                            // A match entry with no usable names is dropped, so a present key
                            // always has at least one name.
                            if( !matchList.isEmpty() ) {
                                matchProficiency.put( key, matchList );
                            }
                        }
                    }
                }
            }
        }

        /**
         * Category 0 is simple, 1 martial, 2 advanced and 3 unarmed; any other value does nothing.
         * With onlyIfBetter false the rank is stored even if it is lower.
         */
        public void setCategoryRank( int category, int rank, boolean onlyIfBetter, CreationManager creationManager ) {
            int currentRank = 0;
            if( category < 0 || category >= 4 ) { return; }
            if( category == 0) { currentRank = simpleTraining; if( currentRank < rank || !onlyIfBetter ) { simpleTraining = rank; } }
            else if( category == 1) { currentRank = martialTraining; if( currentRank < rank || !onlyIfBetter ) { martialTraining = rank; } }
            else if( category == 2) { currentRank = advancedTraining; if( currentRank < rank || !onlyIfBetter ) { advancedTraining = rank; } }
            else { currentRank = unarmedTraining; if( currentRank < rank || !onlyIfBetter ) { unarmedTraining = rank; } }

            // currentRank was read before the assignment above, so this is true only when the rank
            // really went up. Individual entries are removed only on an upgrade.
            if( currentRank < rank ) {
                // If we are upgrading the category rank, remove all individual ranks which the
                // category rank covers.
                for( int r = rank; r >= 2; r=r-2 ) {
                    List<String> weaponList = listForRank( r );
                    if( weaponList != null ) {
                        // The weapon category (0-3) is passed as the value compared against each
                        // weapon definition's category, not the rank. This clears names from every
                        // list from rank down to trained.
                        removeWeaponsOfRank( weaponList, category, creationManager );
                    }
                }
            }

            // Indexed by category, so this order must match the category numbers used above. Match
            // proficiency is applied with the lowercase category name even when the rank did not
            // change.
            String[] names = { "simple", "martial", "advanced", "unarmed" };
            applyMatchProficiency( names[ category], rank, creationManager );
        }

        public void setWeaponRank( String weaponName, int rank, CreationManager creationManager ) {
            applyWeaponRank( weaponName, rank, false, creationManager );
        }

        /**
         * The category names are matched case-insensitively and route to setCategoryRank. Any
         * other name is treated as an individual weapon.
         */
        public void applyWeaponRank( String weaponName, int rank, boolean onlyIfBetter, CreationManager creationManager ) {
            if( weaponName == null || weaponName.isEmpty() ) { return; }
            if( weaponName.equalsIgnoreCase("simple") || weaponName.equalsIgnoreCase("simple weapons") ) { setCategoryRank( 0, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("martial") || weaponName.equalsIgnoreCase("martial weapons") ) { setCategoryRank( 1, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("advanced") || weaponName.equalsIgnoreCase("advanced weapons") ) { setCategoryRank( 2, rank, onlyIfBetter, creationManager ); }
            else if( weaponName.equalsIgnoreCase("unarmed") || weaponName.equalsIgnoreCase("unarmed attack") ) { setCategoryRank( 3, rank, onlyIfBetter, creationManager ); }
            else {
                // Not a category name, so find the individual weapon.
                int weaponProf = getProficiencyFor( weaponName, creationManager );
                // Nothing is added when the weapon already has this rank or better, whether from
                // its category or its own list.
                if( weaponProf < rank ) {
                    if( weaponProf >= 2 ) {
                        // Clears the name from this rank and all lower lists, so each weapon sits
                        // in at most one rank list.
                        removeFromLowerRanks( weaponName, rank );
                    }
                    // rank must be 2, 4, 6 or 8 here; listForRank returns null for any other
                    // value.
                    List<String> weaponList = listForRank( rank );
                    weaponList.add( weaponName );

                }

                applyMatchProficiency( weaponName, rank, creationManager );
            }
        }

        /**
         * Unknown names come back lowercased but otherwise unchanged. category must not be null.
         */
        public String normalizeCategory( String category ) {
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
            // can ever match. The "any" entry is used only when the name has no entry of its own.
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
            else if( matchProficiency.containsKey("any")) {
                List<String> matchList = matchProficiency.get("any");
                if( matchList != null && !matchList.isEmpty() ) {
                    for( String match : matchList ) {
                        applyWeaponRank( match, rank, true, creationManager );
                    }
                }
            }
        }

        public void applyDeityWeapons( CreationManager creationManager ) {
            if( deityWeapons == null || deityWeapons.isEmpty() ) { return; }
            for( String deityWeapon : deityWeapons ) {
                applyWeaponRank( deityWeapon, deityProficiency, true, creationManager );
            }
        }

        public class WeaponContainer {
            Weapon weapon = null;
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

            /**
             * Cycles 1 -> 10 -> 83 -> 1, which is one, two, then three attacks in
             * formatAttackBonuses. Values below 8 hold a single 3-bit group and values below 64
             * hold two, so any other value (0 included) also moves to the next step of the cycle.
             */
            public void advanceAttackMode() {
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

            /**
             * If weapon is null, the first put throws. The exception is swallowed, so the object
             * comes back without any keys.
             */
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

            /**
             * Each group of 3 bits in attackMode is one attack, lowest bits first, and code c
             * gives base + (c-1) * penalty. Each value is inserted at the front, so the lowest
             * group ends up last. With base 7 and penalty -5, mode 10 (codes 2, 1) gives "+7/+2"
             * and mode 83 (codes 3, 2, 1) gives "+7/+2/-3". A code of 0 ends the list, so mode 0
             * gives "". At most 10 groups (30 bits) are read.
             */
            public String formatAttackBonuses() {
                StringBuilder result = new StringBuilder();
                int attackCode = attackMode;
                int base = getAttackBonus();
                int penalty = getMapPenalty();
                for( int i=0; i < 10; i++  ) {
                    int code = attackCode & 7;
                    attackCode = attackCode >> 3;
                    if( code == 0 ) {
                        break;
                    }
                    if( result.length() > 0 ) {
                        result.insert( 0, "/" );
                    }
                    int value = base + ((code-1)*penalty);
                    result.insert( 0, Integer.toString(value));
                    // Negative values already carry their "-" from Integer.toString, so only zero
                    // and positive values get a "+".
                    if( value >= 0 ) {
                        result.insert( 0, "+" );
                    }
                }
                return result.toString();
            }

            /**
             * Proficiency (0, 2, 4, 6, 8) is added directly as a bonus. With an ability total of
             * 4, level 3, expert (4) and potency 1, the bonus is 12.
             */
            public int getAttackBonus() {
                int attackBonus = attackValueSettings.getTotalValue() + Character.this.getLevel() +
                        weaponProficiency + weaponPotency;
                return attackBonus;
            }

            public Dice getFirstDamageDice() {
                if( weapon != null && weapon.dice != null && weapon.dice.size() >= 1 ) {
                    return weapon.dice.get( 0 );
                }
                return null;
            }

            public int getDamageValueBase() {
                return damageValueSettings.abilityCode;
            }

            /**
             * repetition is a 0-based index into the extra dice; it returns null when out of range
             * or when there is no weapon.
             */
            public Dice getDamageDice( int repetition ) {
                if( weapon != null && weapon.extraDice.size() > repetition ) {
                    return weapon.extraDice.get( repetition );
                }
                return null;
            }

            /**
             * Returned per step: it is multiplied by (code - 1) in formatAttackBonuses, so the
             * third attack of an agile weapon is at -8.
             */
            public int getMapPenalty() {
                if( weapon != null ) {
                    if( weapon.agile ) {
                        return -4;
                    }
                }
                return -5;
            }

            public int getDamageBonus() {
                return damageValueSettings.getTotalValue();
            }

            /**
             * Order is striking text, then base dice, then the flat bonus, joined with "+". A
             * negative bonus brings its own "-", as in "1d8-1". A positive bonus with nothing
             * before it gets no "+", as in "3".
             */
            public String describeDamage() {
                StringBuilder d = new StringBuilder();
                if( weapon != null ) {
                    String strikes = weapon.getDamageText(weaponStriking);
                    String dice = weapon.getDamageDice();
                    int bonus = getDamageBonus();

                    if( strikes.length() > 0 ) { d.append(strikes); }
                    if( dice.length() > 0 ) {
                        if( d.length() > 0 ) { d.append("+"); }
                        d.append(dice);
                    }
                    if( bonus != 0 ) {
                        if( d.length() > 0 && bonus > 0 ) { d.append("+"); }
                        d.append(Integer.toString(bonus));
                    }
                }
                return d.toString();
            }

            public String getDamageTypeName() {
                if( weapon != null ) {
                    // Indexes 0-2 map to damageTypes; any other value gives "".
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

            /**
             * Replaces the first die or appends it when the list is empty. Nothing happens if the
             * weapon or its dice list is null.
             */
            public void setFirstDamageDice( int n, int s ) {
                if( weapon != null && weapon.dice != null ) {
                    Dice damageDice = new Dice( n, s );
                    if( weapon.dice.size() > 0 ) {
                        weapon.dice.set( 0, damageDice );
                    }
                    else {
                        weapon.dice.add( damageDice );
                    }
                }
            }

            public void setDamageValueBase( int code ) {
                damageValueSettings.abilityCode = code;
            }

            public void setDamageDice( List<Dice> diceList ) {
                if( diceList != null && weapon != null ) {
                    // The caller's list itself becomes the weapon's extra dice, so later changes
                    // to that list show on the weapon.
                    weapon.extraDice = diceList;
                }
            }

            /**
             * A missing attackmode reads as 0, so formatAttackBonuses shows nothing until
             * advanceAttackMode is called. A missing weaponcount reads as 0.
             */
            public void fromJson(JSONObject object) {
                if( object != null ) {
                    weapon = new Weapon();
                    weapon.fromJson( object.optJSONObject( "weapon" ) );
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
                            // A null slot is written as true so positions survive a save and load.
                            // An empty list omits the "weapons" key.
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

    }


}
