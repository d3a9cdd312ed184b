/*
 * Adds to a character class a class name and a map from feature keys to rule actions. Each key's
 * JSON array is turned into a list of actions by RuleEngine.parseRuleElement.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassDef extends CharacterClass {

	public String className = "";
	public Map<String,List<Action>> advancedFeatures = new HashMap<>();
	@Override
	public void fromJson( JSONObject jClassInfo)
	{
		super.fromJson( jClassInfo);
		if (jClassInfo != null)
		{
			className = jClassInfo.optString("classname");

			// The map is rebuilt on every fromJson call, so a reload drops old entries. Keys whose
			// value is not an array, or whose entries parse to nothing, are left out, so a lookup
			// on them returns null rather than an empty list.
			advancedFeatures = new HashMap<>();
			JSONObject jAdvancedFeatures = jClassInfo.optJSONObject("advancedfeatures");
			if (jAdvancedFeatures != null)
			{
				Iterator<String> iter = jAdvancedFeatures.keys();
				while ( iter.hasNext())
				{
					String key = iter.next();
					JSONArray jFeatures = jAdvancedFeatures.optJSONArray(key);
					if ( jFeatures != null)
					{
						List<Action> actions = new ArrayList<>();
						for(int index = 0; index < jFeatures.length(); ++index)
						{
							JSONObject jStatement = jFeatures.optJSONObject(index);
							// Non-object entries, and elements the parser returns null for, are
							// skipped.
							if (jStatement != null)
							{
								Action rule = RuleEngine.parseRuleElement( jStatement);
								if ( rule != null)
									actions.add(rule);
							}
						}

						if ( !actions.isEmpty())
							advancedFeatures.put(key, actions);
					}
				}
			}
		}
	}
}
