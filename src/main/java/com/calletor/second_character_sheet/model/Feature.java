/*
 * Adds to a leveled item a prerequisite condition tree, replacement actions and two flags, all
 * read from JSON. isEligible hands the tree to a RuleEngine to decide whether the feature can be
 * taken.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feature extends LeveledItem{

	public boolean recurring = false;

	/**
	 * Starts as an empty root so that isEligible has a tree even before fromJson runs. fromJson
	 * replaces it with a fresh root.
	 */
	Action.Requirements prerequisites = Action.newRequirements();
	public boolean hideIfNotEligible = false;
	public List<Action> replacementActions = new ArrayList<>();

	@Override
	public void fromJson(final JSONObject jObj)
	{
		super.fromJson(jObj);
		if ( jObj != null)
		{
			prerequisites = Action.newRequirements();
			JSONArray array = jObj.optJSONArray("prerequisites");
			if ( array != null)
			{
				for(int index = 0; index < array.length(); ++index)
				{
					// Each entry is parsed by RuleEngine.parseCondition and attached under the
					// root. Entries that parse to null are dropped.
					Action.Requirements aPreReq = RuleEngine.parseCondition( array.optJSONObject(index));
					if (aPreReq != null)
						prerequisites.addChild(aPreReq);
				}
			}
			hideIfNotEligible = jObj.optBoolean("hideifnoteligible");

			// Rebuilt on each load. Rules that RuleEngine.parseRuleElement cannot parse are
			// skipped.
			replacementActions = new ArrayList<>();
			array = jObj.optJSONArray("replacementactions");
			if ( array != null)
			{
				for( int index = 0; index < array.length(); ++index)
				{
					Action rule = RuleEngine.parseRuleElement( array.optJSONObject(index));
					if ( rule != null)
						replacementActions.add(rule);
				}
			}

			recurring = jObj.optBoolean("recurringeffect");

		}

	}


	/**
	 * A null engine means not eligible.
	 */
	public boolean isEligible(final RuleEngine engine) {
		return engine != null ? engine.evaluateCondition(prerequisites) : false;
	}

}
