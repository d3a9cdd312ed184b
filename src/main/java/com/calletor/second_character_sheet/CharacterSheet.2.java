package com.calletor.second_character_sheet;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CharacterSheet {
	
	public static final String[] ABILITY_NAMES = new String[] { "Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma" };
	
	public static final String[] SAVE_NAMES =  new String[] { "Fortitude", "Reflex", "Will" };

	public static final String[] TRADITION_NAMES = { "Arcane", "Divine", "Occult", "Primal" };

	int selectedIndex = -1;
	CharacterInfo info = new CharacterInfo();
	AbilityScores abilityScores = new AbilityScores();
	ArmorData armor = new ArmorData();
	SkillState skills = new SkillState();
	FeatData feats = new FeatData();
	SpellData spells = new SpellData();
	HitPoints hitPoints = new HitPoints();
	Settings settings = new Settings();
	Conditions conditions = new Conditions();
	Notes notes = new Notes();

	public class SkillState
	{
		List<Skill> skillList = createDefaultSkills();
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
			// findSkill treats an empty subtype as a wildcard. As a result, a skill with no
			// subtype is rejected whenever any skill of that name already exists, whatever that
			// skill's subtype.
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
				// getLinkedSkills hands back an unstored new list when the key is missing, so that
				// list is stored here before entries are added. Keys and entries are kept
				// lowercase, and duplicate entries are skipped.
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
					// Target 8 lets the background lore climb to whatever cap the current level
					// allows.
					skill.autoScale = 8;
					applyAutoScale();
				}
			}
		}

		public int getAddLevelToUntrained() {
			return addLevelToUntrained;
		}

		/**
		 * Any exception leaves a partly filled object instead of propagating. The keys must match
		 * those read in fromJson.
		 */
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

		/**
		 * The second argument is an index into ABILITY_NAMES, from 0 (Strength) to 5 (Charisma).
		 * Perception is marked hidden, so getTrainedSkillNames leaves it out.
		 */
		public List<Skill> createDefaultSkills() {
			List<Skill> list = new ArrayList<>();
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
			list.add(new Skill("Perception", 4, 0, true));
			list.add(new Skill("Performance", 5, 0, false));
			list.add(new Skill("Religion", 4, 0, false));
			list.add(new Skill("Society", 3, 0, false));
			list.add(new Skill("Stealth", 1, 0, false));
			list.add(new Skill("Survival", 4, 0, false));
			list.add(new Skill("Thievery", 1, 0, false));
			return list;
		}

		/**
		 * This is always 0, but getSkillBonus still adds it.
		 */
		public int getGlobalSkillBonus() {
			return 0;
		}

		public Skill getInitiativeSkill() {
			// An empty initiativeSubtype matches the first skill with the stored name, whatever
			// its subtype.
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
					// A skill counts as trained from proficiency 2 up. Unlike the other name
					// lists, this one keeps list order and is not sorted.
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
				// -99 marks a skill that does not exist, not a real bonus.
				return -99;
			}
			return skill.getTotalBonus() + getGlobalSkillBonus();
		}

		public void increaseProficiency(String name, String subtype, int maxProficiency) {
			Skill skill = findSkill(name, subtype);
			if (skill != null) {
				int proficiency = skill.proficiency;
				// Proficiency rises in steps of 2, and only while it is below maxProficiency and
				// maxProficiency is at most 8. For example, 4 with a maximum of 6 becomes 6.
				if (proficiency < maxProficiency && maxProficiency <= 8) {
					proficiency += 2;
					skill.proficiency = proficiency;
				}
			} else if (name.equalsIgnoreCase("lore")) {
				List<String> lores = Collections.singletonList(subtype);
				CharacterSheet.this.addLoreSkills(lores);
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

		/**
		 * This replaces the whole skill list, so a missing "skills" array leaves no skills and the
		 * defaults are not restored. linkedSkills is not part of this JSON and keeps its current
		 * contents. Missing strings read as "" and missing numbers as 0.
		 */
		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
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
					initiativeSkill = skill.name;
					String subtype = skill.subtype;
					// A null subtype is stored as "", which findSkill treats as matching any
					// subtype.
					initiativeSubtype = subtype == null ? "" : subtype;
				}
			}
		}

		/**
		 * @param onlyIfHigher If true, only upgrade the skill, never lower it
		 */
		public void setProficiency(String name, String subtype, int proficiency, boolean onlyIfHigher) {
			Skill skill = findSkill(name, subtype);
			if (skill != null && (!onlyIfHigher || skill.proficiency < proficiency)) {
				skill.proficiency = proficiency;
			}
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

				// Any proficiency above 0 adds the full level. Otherwise the level is scaled by
				// addLevelToUntrained in halves, with integer division. For example, at level 5 a
				// setting of 0 adds 0, 1 adds 2 and 2 adds 5.
				int levelPart =
						(classPart > 0) ?
								getLevel() :
								(getLevel() * getAddLevelToUntrained()) / 2;
				return valueSettings.getTotalValue() + classPart + levelPart;
			}

			public String getDisplayName() {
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
				// A score of 10 gives modifier 0.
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

			// For example, 16 becomes 18, but 18 becomes 19.
			scores[index] = scores[index] + (scores[index] < 18 ? 2 : 1);
		}

		public String getAbilityAbbreviation(int index) {
			if (index < 0 || index > 5)
				return "";
			// This gives the first three letters, such as "Str".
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
			// For example, score 10 gives 0, 15 gives 2 and 8 gives -1. An index outside 0 to 5
			// reaches getScore's -99 and so gives -54.
			return (((getScore(index))/2)-5);
		}

		public int getModifierByName(String abilityName) 
		{
			int ind = indexOfAbility(abilityName);
			if (ind >= 0) return getModifier(ind);
			// -999 matches the invalid marker that AbilityMatrix checks for.
			return -999;
		}

		public int getScore(int index)
		{
			if (index < 0 || index > 5) return -99;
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
			// The total is the save's own settings, plus level, plus the armor's resilient value,
			// plus the save proficiency.
			int retval = saveValues[index].getTotalValue() + CharacterSheet.this.getLevel() + CharacterSheet.this.armor.getArmor().resilient + saveProficiencies[index];
			List<String> keywords = new ArrayList<>();
			keywords.add("save");
			keywords.add(SAVE_NAMES[index].toLowerCase());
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
						// A listed ability without "score" reads as 0. An ability missing from the
						// JSON keeps its current score.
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
			// Equal values also return early, so the stored proficiency only ever rises in this
			// mode.
			if (onlyIfHigher && proficiency <= saveProficiencies[saveIndex]) return;
			saveProficiencies[saveIndex] = proficiency;
		}
	}

	public class AbilityMatrix {
		/** Which type of ability matrix. -1 indicates choose the lesser of all, 0 for addition, 1 for highest of all */	
		int matrixType;
		List<String> abilities;
		/** Tag for distinguishing interacting bonuses */
		String bonusType;

		public AbilityMatrix() {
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

		/**
		 * Accepted forms are "level", "level_X" (X's modifier times level), "X_score",
		 * "X_modifier" and a bare ability name "X". Unknown names give -999, which callers treat
		 * as invalid and skip. The length checks are strict, so "level_" on its own falls through
		 * to the name lookup and gives -999.
		 */
		public int resolveAbility(String theAb) {		
			if (theAb == null || theAb.length() <= 0) return -999;
			if (theAb.equalsIgnoreCase("level"))
				return getLevel();

			if (theAb.length() > 6 && theAb.substring(0,6).equalsIgnoreCase("level_"))
			{
				int abVal = abilityScores.getModifierByName(theAb.substring(6));
				// An unknown ability gives -999 here, which this test screens out. For example, a
				// Strength modifier of 2 at level 4 gives 8.
				if (abVal > -10) return abVal*getLevel();
				return -999;
			}		

			if (theAb.length() > 6 && theAb.substring(theAb.length()-6).equalsIgnoreCase("_score"))
				return abilityScores.getScoreByName(theAb.substring(0,theAb.length()-6));
			if (theAb.length() > 9 && theAb.substring(theAb.length()-9).equalsIgnoreCase("_modifier"))
				theAb = theAb.substring(0,theAb.length()-9);

			return abilityScores.getModifierByName(theAb);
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
			
			// Ties keep the earlier entry. A type-0 matrix, which fromJson produces when
			// "matrixtype" is missing, has no best ability.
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
			// The start value is 999 for a minimum matrix, -999 for a maximum matrix, and 0 for an
			// additive one.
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
			// A minimum or maximum matrix whose entries all failed to resolve still holds its ±999
			// start value, so it yields 0. Additive totals at or beyond ±999 also yield 0. For
			// example, a maximum over modifiers 3 and 1 gives 3, and an additive matrix over the
			// same gives 4.
			if (rollingVal <= -999 || rollingVal >= 999) return 0;
			return rollingVal;
		}

		public void fromJson(JSONObject jObject) {
			if (jObject == null) return;
			// The default here is 0 (additive), while both constructors use 1 (maximum). Round
			// trips still keep the type because toJson always writes it.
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

			// All base abilities share one matrix built with type 1 (maximum), so only the best of
			// them counts.
			AbilityMatrix am = findMatrix("base");
			if (am == null) {
				am = new AbilityMatrix(newAbility, "base");
				advancedValues.add(am);
			} else {
				am.abilities.add(newAbility);
			}
		}

		/**
		 * An "abilityreplacement" matrix swaps in its best-resolving ability. A best ability that
		 * is unknown or empty falls back to abilityCode.
		 */
		public int getEffectiveAbility() {
			if (advancedValues == null || advancedValues.size() <= 0) return abilityCode;
			AbilityMatrix am = findMatrix("abilityreplacement");
			if (am != null) {
				String bestAbility = am.getBestAbility();
				int newAbility = abilityScores.indexOfAbility(bestAbility);
				if (newAbility >= 0 && newAbility < 6) return newAbility;
			}
			return abilityCode;
		}

		public int getAbilityModifier() {
			return abilityScores.getModifier(getEffectiveAbility());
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
			// Matrices that share a bonusType do not stack: only the highest total per type
			// counts, and the different types are then summed. For example, two "item" matrices
			// worth 2 and 3 plus a "status" matrix worth 1 give 4. Type keys here compare exactly,
			// while findMatrix ignores case.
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
				// An all-zero bonus set is left out entirely. fromJson then leaves every bonus at
				// 0, which matches the original values.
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
				// Only positive modifiers are halved, rounding down. For example, 3 becomes 1,
				// while -1 stays -1.
				if (halfAbility && abil > 0) abil /= 2;
				retval += abil;
			}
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

		public class ValueBonuses {
			public int miscBonus = 0;
			public int statusBonus = 0;
			public int circumstanceBonus = 0;
			public int itemBonus = 0;

			public JSONObject toJson() {
				// Zero fields are omitted, and fromJson reads missing ones back as 0.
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
}
