/*
 * The static parse methods turn JSON into Action objects (Statblocks tagged with a kind code,
 * lists, menus, if-branches and requirement trees) and record unrecognised types in static lists
 * shared by every engine. Each engine instance serves one CreationManager and owns a Sequencer
 * that calls applyRule for each queued rule. startRule then opens a controller dialog, queues
 * nested rules, or changes the sheet directly through applyEffect. Shared features and menus push
 * a parameter map onto controller.variables and queue an endparameters marker that pops it again.
 * The waiting flag and finishPending are the handshake by which a dialog hands control back to the
 * run.
 */
package com.calletor.second_character_sheet.model;

import android.util.Log;

import com.calletor.second_character_sheet.Character;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the rule elements and conditions of the data files and runs them for CreationManager.
 * Queued elements run through a Sequencer: the list queued last runs first, each list in order.
 * A rule that opens a dialog stops the run until the dialog's handler calls finishPending. When
 * the run ends during creation, the creator moves to its next step.
 *
 * Rule element format (lower-case keys; a "features" level holds a list of these):
 *   {"type":"selectclassfeat"} and likewise selectancestryfeat, selectgeneralfeat, selectskillfeat,
 *       selectmulticlassdedication: one feat of that kind (canAddFeat)
 *   {"type":"selection","key":"heritage"|"subclass","name":ancestry or class,"label":title}
 *   {"type":"skillmenu","count":n,"maxrank":rank,"increase":rank}
 *   {"type":"weaponmenu","category":"martial","range":"melee","action":"trainweapon"}
 *   {"type":"assurance"}, {"type":"abilityboosts"}: the Assurance skill and ability boost dialogs
 *   {"type":"sharedfeature"|"sharedmenu","name":label,"selections":n,"replace":n}: runs the shared
 *       feature or opens the shared menu of that label; its parameters (getMenuParam) last until it
 *       is done
 *   {"type":"advancedfeature","name":key}: the chosen subclass's advanced feature of that key
 *   {"type":"if","condition":condition,"then":[rules],"else":[rules]}
 *   effects: {"type":"ancestryfeatcategory","name":ancestry}, {"type":"skillrank","name":skill,
 *       "rank":rank}, {"type":"weaponrank","name":weapon or category,"rank":rank},
 *       {"type":"saverank","name":save,"rank":rank}, {"type":"speed","value":feet},
 *       {"type":"hitpoints","value":hp}
 * Only in the sharedfeatures and sharedmenus lists:
 *   {"type":"list","name":label,"rules":[rules]}
 *   {"type":"menu","name":label,"description":text,"selections":n} (entries come from menuentries)
 * Condition format (prerequisites and "if"):
 *   {"operator":"and"|"or"|"not","conditions":[conditions]} ("not": not all of them hold)
 *   {"check":"skill"|"ability","name":name,"value":n}: skill rank or ability score at least n
 *   {"check":"feat"|"ancestry","name":name}, {"check":"menuchoice","name":menu,"value":entry}
 * Anything else parses to null and is skipped; its type is kept for logTypeLists.
 */
public class RuleEngine {
	/**
	 * These are the kind codes startRule switches on; parseRuleElement never sets kinds 11, 16 or
	 * 22, so such rules come from code outside the parser.
	 */
	static final int KIND_SELECTION = 1;
	static final int KIND_FEAT = 2;
	static final int KIND_SKILL_MENU = 3;
	static final int KIND_WEAPON_MENU = 4;
	static final int KIND_ASSURANCE = 5;
	static final int KIND_ABILITY_BOOSTS = 6;
	static final int KIND_SHARED_FEATURE = 7;
	static final int KIND_SHARED_MENU = 8;
	static final int KIND_ADVANCED_FEATURE = 9;
	static final int KIND_EFFECT = 10;
	static final int KIND_END_PARAMETERS = 11;
	static final int KIND_HIT_POINTS_MENU = 16;
	static final int KIND_FINISH_LEVELING = 22;

	// The feat rule labels and the canAddFeat type each one asks for
	static final List<String> FEAT_RULES = Arrays.asList("selectclassfeat", "selectancestryfeat", "selectgeneralfeat", "selectskillfeat", "selectmulticlassdedication");
	/**
	 * Must stay parallel to FEAT_RULES, because startRule looks the type up by the rule's index:
	 * selectgeneralfeat is index 2, so it asks for "general".
	 */
	static final String[] FEAT_TYPES = {"class", "ancestry", "general", "skill", "multiclassdedication"};
	/**
	 * Every effect uses the same Statblock fields: name goes to reference, rank to rank and value
	 * to bonus, and applyEffect tells them apart by label.
	 */
	static final List<String> EFFECTS = Arrays.asList("ancestryfeatcategory", "skillrank", "weaponrank", "saverank", "speed", "hitpoints");
	/**
	 * The index is the save number passed to setSaveProficiency; an unknown name gives -1.
	 */
	static final List<String> SAVES = Arrays.asList("fortitude", "reflex", "will");
	// A check's code is its index here
	static final List<String> CHECKS = Arrays.asList("skill", "ability", "feat", "ancestry", "menuchoice");

	/**
	 * Static, so they collect types across every engine and every parse until resetTypeLists; each
	 * type is recorded only once.
	 */
	static List<String> unknownRules = new ArrayList<>();
	static List<String> unknownChecks = new ArrayList<>();

	CreationManager controller;
	Sequencer sequencer;
	// True only while a rule waits for its dialog
	boolean waiting = false;

	public RuleEngine(CreationManager controller) {
		this.controller = controller;
		sequencer = new Sequencer(this);
	}

	public static void resetTypeLists() {
		unknownRules.clear();
		unknownChecks.clear();
	}

	public static void logTypeLists() {
		if (!unknownRules.isEmpty())
			Log.i("RULES", "Unknown rule types: " + unknownRules);
		if (!unknownChecks.isEmpty())
			Log.i("RULES", "Unknown condition checks: " + unknownChecks);
	}

	/**
	 * Entries that are not objects, and rules that parse to null, are dropped, so the result can
	 * be shorter than the array; a null array gives an empty list.
	 */
	static List<Action> parseRuleElements(JSONArray array) {
		List<Action> rules = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				Action rule = parseRuleElement(array.optJSONObject(i));
				if (rule != null)
					rules.add(rule);
			}
		}
		return rules;
	}

	/**
	 * Null in, or an unknown type, gives null.
	 */
	public static Action parseRuleElement(JSONObject json) {
		if (json == null)
			return null;
		// Lowering the type here makes the match case-insensitive.
		String type = json.optString("type").toLowerCase();
		// Each branch below sets its own kind and reads only the keys it needs.
		Action.Statblock rule = new Action.Statblock(0, type);
		if (FEAT_RULES.contains(type)) {
			rule.kind = KIND_FEAT;
			return rule;
		}
		if (EFFECTS.contains(type)) {
			rule.kind = KIND_EFFECT;
			rule.reference = json.optString("name");
			rule.rank = json.optInt("rank");
			rule.bonus = json.optInt("value");
			return rule;
		}
		switch (type) {
			case "list":
				Action.ActionList list = new Action.ActionList();
				list.label = json.optString("name");
				list.members = parseRuleElements(json.optJSONArray("rules"));
				return list;
			case "menu":
				Action.FeatList menu = new Action.FeatList();
				menu.label = json.optString("name");
				menu.description = json.optString("description");
				// The menu's number of picks is stored in minLevel, one by default.
				menu.minLevel = json.optInt("selections", 1);
				return menu;
			case "if":
				Action.Requirements condition = parseCondition(json.optJSONObject("condition"));
				// An if whose condition cannot be parsed is dropped whole, its then and else lists
				// with it.
				if (condition == null)
					return null;
				Action.IfThenElse branch = new Action.IfThenElse();
				branch.addCondition(condition);
				branch.thenBranch = parseRuleElements(json.optJSONArray("then"));
				branch.elseBranch = parseRuleElements(json.optJSONArray("else"));
				return branch;
			case "selection":
				rule.kind = KIND_SELECTION;
				rule.summary = json.optString("key");
				rule.reference = json.optString("name");
				rule.notes = json.optString("label");
				return rule;
			case "skillmenu":
				rule.kind = KIND_SKILL_MENU;
				// A missing count gives one skill and a missing maxrank gives 2; a missing
				// increase gives 0.
				rule.count = json.optInt("count", 1);
				rule.maxRank = json.optInt("maxrank", 2);
				rule.rank = json.optInt("increase");
				return rule;
			case "weaponmenu":
				rule.kind = KIND_WEAPON_MENU;
				rule.summary = json.optString("category");
				rule.reference = json.optString("range");
				rule.notes = json.optString("action");
				return rule;
			case "assurance":
				rule.kind = KIND_ASSURANCE;
				return rule;
			case "abilityboosts":
				rule.kind = KIND_ABILITY_BOOSTS;
				return rule;
			case "sharedfeature":
			case "sharedmenu":
				rule.kind = type.equals("sharedfeature") ? KIND_SHARED_FEATURE : KIND_SHARED_MENU;
				rule.reference = json.optString("name");
				// A missing selections becomes -1, so pushParameters can tell it apart from an
				// explicit 0; a missing replace gives 0, which pushParameters also treats as
				// unset.
				rule.count = json.optInt("selections", -1);
				rule.extra = json.optInt("replace");
				return rule;
			case "advancedfeature":
				rule.kind = KIND_ADVANCED_FEATURE;
				rule.reference = json.optString("name");
				return rule;
		}
		if (!unknownRules.contains(type))
			unknownRules.add(type);
		return null;
	}

	/**
	 * Null in, or an unknown check, gives null. A check is held in first (code = its index in
	 * CHECKS, text = name) and second (the value as a number and as text).
	 */
	public static Action.Requirements parseCondition(JSONObject json) {
		if (json == null)
			return null;
		Action.Requirements condition = Action.newRequirements();
		String operator = json.optString("operator").toLowerCase();
		// An operator group ignores any check keys, and children that fail to parse are left out,
		// so an "and" over only unknown checks has no children and evaluates true.
		if (operator.equals("and") || operator.equals("or") || operator.equals("not")) {
			condition.operator = operator;
			JSONArray array = json.optJSONArray("conditions");
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					Action.Requirements child = parseCondition(array.optJSONObject(i));
					if (child != null)
						condition.addChild(child);
				}
			}
			return condition;
		}
		String check = json.optString("check").toLowerCase();
		if (!CHECKS.contains(check)) {
			if (!unknownChecks.contains(check))
				unknownChecks.add(check);
			return null;
		}
		condition.first = new Action.Check();
		// For example, the check "feat" gets code 2.
		condition.first.code = CHECKS.indexOf(check);
		condition.first.text = json.optString("name");
		condition.second = new Action.Check();
		// Both forms are kept: the numeric checks compare code and menuchoice compares text; a
		// value that is not a number gives code 0.
		condition.second.code = json.optInt("value");
		condition.second.text = json.optString("value");
		return condition;
	}

	/**
	 * A group with no operator (the prerequisite root) needs all its children, so an empty one is
	 * true.
	 */
	public boolean evaluateCondition(Action.Requirements condition) {
		if (condition.first != null)
			return evaluateCheck(condition.first, condition.second);
		// Children true and false give any true and all false, so "or" is true, "not" is true and
		// the default is false; with no children, "or" and "not" are false.
		boolean any = false, all = true;
		if (condition.children != null) {
			for (Action.Requirements child : condition.children) {
				boolean result = evaluateCondition(child);
				any |= result;
				all &= result;
			}
		}
		if ("or".equals(condition.operator))
			return any;
		if ("not".equals(condition.operator))
			return !all;
		return all;
	}

	boolean evaluateCheck(Action.Check check, Action.Check value) {
		Character sheet = controller.getCurrentSheet();
		switch (CHECKS.get(check.code)) {
			case "skill":
				// These are at-least comparisons: a required value of 2 passes with rank 2 or 3.
				return sheet.getSkillRank(check.text, "") >= value.code;
			case "ability":
				return sheet.getAbilityScoreByName(check.text) >= value.code;
			case "feat":
				return sheet.hasFeat(check.text);
			case "ancestry":
				return sheet.hasAncestryName(check.text);
			// menuchoice is the only code left here, since parseCondition rejects any check that
			// is not in CHECKS.
			default:
				return sheet.hasMenuChoice(check.text, value.text);
		}
	}

	public void applyElement(Action rule) {
		// The rule is queued as its own list, so it runs before anything queued earlier.
		applyElements(Collections.singletonList(rule));
	}

	public void applyElements(List<Action> rules) {
		// Null or empty lists are never handed to the Sequencer from here.
		if (rules != null && !rules.isEmpty())
			sequencer.push(rules);
	}

	/**
	 * On gaining the item (levelUp false) the base and "all" entries and every level up to level
	 * are queued; on a level-up only the "all" entries and those of that level.
	 */
	public void applyRuleSets(List<LeveledItem.FeatureLevel> levels, int level, boolean levelUp) {
		// For example, levelUp false gives includeBase true and exactLevel false.
		applyRuleSetsWithFlags(levels, level, !levelUp, levelUp);
	}

	/**
	 * Queues, in level order, the "all" entries, the base ones when includeBase, and those of
	 * level, or of every level up to it unless exactLevel.
	 */
	public void applyRuleSetsWithFlags(List<LeveledItem.FeatureLevel> levels, int level, boolean includeBase, boolean exactLevel) {
		if (levels == null)
			return;
		// The copy is sorted, so the caller's list keeps its own order.
		List<LeveledItem.FeatureLevel> sorted = new ArrayList<>(levels);
		Collections.sort(sorted);
		List<Action> rules = new ArrayList<>();
		for (LeveledItem.FeatureLevel featureLevel : sorted) {
			// At level 3 on gaining, levels -1, -5, 1, 2 and 3 are queued; on a level-up only -1
			// and 3. Level 0 entries are queued only when level is 0.
			if (featureLevel.level == -1 || (includeBase && featureLevel.level == -5) || featureLevel.level == level
					|| (!exactLevel && featureLevel.level > 0 && featureLevel.level < level))
				rules.addAll(featureLevel.entries);
		}
		// All matching entries go in as one list, so they run in the sorted order.
		applyElements(rules);
	}

	/**
	 * Drops everything queued, the menu parameters with it.
	 */
	public void clearQueue() {
		sequencer.clear();
		// variables is emptied too, because the endparameters markers that would pop it are gone
		// with the queue.
		controller.variables.clear();
		waiting = false;
	}

	/**
	 * Called when a dialog is done (or a step has queued its rules): resumes the run. Called from
	 * inside a rule it only clears the wait, and the running loop goes on.
	 */
	public void finishPending() {
		waiting = false;
		sequencer.run();
		// The step advances only when nothing waits and nothing is queued; if this run opens
		// another dialog, advancing waits for that dialog's finishPending.
		if (!waiting && sequencer.isEmpty() && controller.isCreating())
			controller.advanceStep();
	}

	/**
	 * Called back by the Sequencer. False stops the run: the rule opened a dialog that has not
	 * called finishPending yet.
	 */
	public boolean applyRule(Action rule) {
		// waiting is raised before startRule, so if a dialog calls finishPending at once while it
		// is being opened, the flag is already cleared and the run goes on as if no dialog had
		// opened.
		waiting = true;
		if (!startRule(rule))
			waiting = false;
		return !waiting;
	}

	/**
	 * True when the rule opened a dialog.
	 */
	boolean startRule(Action rule) {
		if (rule instanceof Action.IfThenElse) {
			Action.IfThenElse branch = (Action.IfThenElse) rule;
			applyElements(evaluateCondition(branch.condition) ? branch.thenBranch : branch.elseBranch);
			return false;
		}
		if (!(rule instanceof Action.Statblock))
			return false;
		Action.Statblock block = (Action.Statblock) rule;
		switch (block.kind) {
			case KIND_FEAT:
				// parseRuleElement never builds an addfeat block; it applies its feat directly
				// instead of asking for one.
				if (block.label.equals("addfeat")) {
					// Goes on whether or not the feat could be taken
					controller.tryApplyFeat(block.summary, block.choice, block.prereqWaived);
					return false;
				}
				int index = FEAT_RULES.indexOf(block.label);
				// Following startRule's contract, canAddFeat returning false is taken to mean a
				// dialog is now open; an unmatched label (index -1) counts as done.
				return index >= 0 && !controller.canAddFeat(FEAT_TYPES[index], "", block.maxValue);
			case KIND_SELECTION:
				controller.showSelectionDialog(block.summary, block.reference, block.notes);
				return true;
			case KIND_SKILL_MENU:
				controller.showSkillDialog(block.count, new ArrayList<String>(), block.maxRank, false, block.rank, 0);
				return true;
			case KIND_WEAPON_MENU:
				controller.showWeaponDialog(block.summary, block.reference, block.notes);
				return true;
			case KIND_ASSURANCE:
				controller.showAssuranceDialog();
				return true;
			case KIND_ABILITY_BOOSTS:
				controller.showAbilityBoostDialog();
				return true;
			case KIND_HIT_POINTS_MENU:
				controller.showHitPointsDialog();
				return true;
			case KIND_FINISH_LEVELING:
				controller.refreshSheet();
				return false;
			case KIND_SHARED_FEATURE:
				Action.ActionList feature = controller.findSharedFeature(block.reference);
				if (feature != null) {
					pushParameters(block);
					// Copied, so appending the marker does not change the shared feature's own
					// list.
					List<Action> rules = new ArrayList<>(feature.members);
					rules.add(new Action.Statblock(KIND_END_PARAMETERS, "endparameters"));
					// The trailing marker pops the map pushed above once the members have run; a
					// missing feature skips both the push and the marker, so variables stays
					// balanced.
					sequencer.push(rules);
				}
				return false;
			case KIND_SHARED_MENU:
				Action.FeatList menu = controller.findSharedMenu(block.reference);
				if (menu == null)
					return false;
				pushParameters(block);
				// Runs after whatever the menu's picks queue
				applyElement(new Action.Statblock(KIND_END_PARAMETERS, "endparameters"));
				// showCustomMenuDialog returning true is taken to mean the menu finished without a
				// wait, so no dialog wait starts.
				return !controller.showCustomMenuDialog(menu);
			case KIND_END_PARAMETERS:
				// Guarded, so a marker with nothing to pop is ignored.
				if (!controller.variables.isEmpty())
					controller.variables.pop();
				return false;
			case KIND_ADVANCED_FEATURE:
				Character character = controller.getCurrentSheet();
				ClassDef subclass = controller.findSubclass(character.getSubclassName(), character.getClassName());
				// Without a matching subclass nothing is queued; a null list for the key is
				// ignored by applyElements.
				if (subclass != null)
					applyElements(subclass.advancedFeatures.get(block.reference));
				return false;
			case KIND_EFFECT:
				applyEffect(controller.getCurrentSheet(), block);
				return false;
		}
		return false;
	}

	/**
	 * The parameters of the enclosing shared menu or feature carry on unless this one sets its own.
	 */
	void pushParameters(Action.Statblock reference) {
		// Copied rather than shared, so an inner menu's settings do not leak into the outer one
		// once its marker pops. For example, outer {selections:2} plus an inner rule with
		// selections -1 and replace 1 gives {selections:2, replace:1}.
		HashMap<String, String> parameters = controller.variables.isEmpty() ? new HashMap<String, String>() : new HashMap<>(controller.variables.peek());
		if (reference.count >= 0)
			parameters.put("selections", Integer.toString(reference.count));
		if (reference.extra > 0)
			parameters.put("replace", Integer.toString(reference.extra));
		controller.variables.push(parameters);
	}

	void applyEffect(Character sheet, Action.Statblock effect) {
		switch (effect.label) {
			case "ancestryfeatcategory":
				sheet.addAncestryFeatCategory(effect.reference);
				break;
			case "skillrank":
				sheet.setSkillRank(effect.reference, "", effect.rank, true);
				break;
			case "weaponrank":
				sheet.applyWeaponRank(effect.reference, effect.rank, controller);
				break;
			case "saverank":
				sheet.setSaveProficiency(SAVES.indexOf(effect.reference.toLowerCase()), effect.rank, true);
				break;
			case "speed":
				sheet.setSpeedBonus(effect.bonus, true, false);
				break;
			case "hitpoints":
				sheet.adjustAncestryHitPoints(effect.bonus, true);
				// After creation the maximum no longer follows the ancestry hit points
				if (!controller.isCreating())
					sheet.adjustHitPoints(effect.bonus, true);
				break;
		}
	}
}
