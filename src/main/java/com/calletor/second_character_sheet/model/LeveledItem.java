/*
 * Reads a "features" value from JSON into a list of FeatureLevel groups, each holding the rule
 * elements that RuleEngine parses for one level. An object maps the keys "1" up to "maxlevel"
 * (default 20) to numbered levels, "all" to level -1 and "base" to level -5, while a bare array is
 * taken as the base level. hasLevelAbove inspects these levels, and FeatureLevel orders them by
 * level number.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeveledItem extends NamedItem
{
	public List<FeatureLevel> features = new ArrayList<FeatureLevel>();
	
	public class Proficiency
	{
		public String name;
		public int value;
		
		/**
		 * A null input leaves name null and value 0; missing keys give "" and 0.
		 */
		public void load(JSONObject proficiency_json_data)
		{
			if(proficiency_json_data != null)
			{
				name = proficiency_json_data.optString("proficiencyname");
				value = proficiency_json_data.optInt("proficiencyvalue");
			}
		}
	}
	
	/**
	 * Appends to the given list without clearing it, in the order 1 to maxLevel, then "all", then
	 * "base", and never adds a level that ends up with no entries.
	 */
	public static void parseFeatures(Object features_object, List<FeatureLevel> features)
	{
		FeatureLevel level = null;
		if(features_object instanceof JSONObject)
		{
			JSONObject features_json = (JSONObject) features_object;
			// Keys above maxLevel are never read; with "maxlevel" set to 10, a "15" key is
			// ignored.
			int maxLevel = features_json.optInt("maxlevel", 20);
			for(int i = 1; i <= maxLevel; i++)
			{
				Object level_object = features_json.opt(Integer.toString(i));
				if(level_object != null)
				{
					level = FeatureLevel.parseLevel(i, level_object);
					if(!level.isEmpty())
					{
						features.add(level);
					}
				}
			}
			
			//Look for other levels
			Object all_object = features_json.opt("all");
			if(all_object != null)
			{
				level = FeatureLevel.parseLevel(-1, all_object);
				if(!level.isEmpty())
				{
					features.add(level);
				}
			}
			
			Object base_object = features_json.opt("base");
			if(base_object != null)
			{
				level = FeatureLevel.parseLevel(-5, base_object);
				if(!level.isEmpty())
				{
					features.add(level);
				}
			}
		}
		else if(features_object instanceof JSONArray)
		{
			level = FeatureLevel.parseLevel(-5, features_object);
			if(!level.isEmpty())
			{
				features.add(level);
			}
		}
	}
	
	@Override
	public void fromJson(JSONObject in_json)
	{
		super.fromJson(in_json);
		
		if(in_json != null)
		{
			// A new list, so reloading drops levels from the previous load before parseFeatures
			// appends.
			features = new ArrayList<FeatureLevel>();
			Object input_features = in_json.opt("features");
			if(input_features != null)
			{
				parseFeatures(input_features, features);
			}
		}
	}
	
	/**
	 * Returns true when any level is -1 or greater than in_level, and the base level -5 never
	 * counts. With levels 1, 5 and -5, in_level 5 gives false and in_level 4 gives true.
	 */
	public boolean hasLevelAbove(int in_level)
	{
		if(features != null && features.size() > 0)
		{
			for(FeatureLevel feature_level : features)
			{
				if(feature_level.level != -1 && feature_level.level <= in_level)
				{
					continue;
				}
				return(true);
			}
		}
		return(false);
	}
	
	public static class FeatureLevel implements Comparable<FeatureLevel>
	{
		public int level;
		public List<Action> entries;
		
		public FeatureLevel()
		{
			this(0);
		}
		
		public FeatureLevel(int in_level)
		{
			level = in_level;
			entries = new ArrayList<Action>();
		}
		
		public static FeatureLevel parseLevel(int in_level, Object level_json)
		{
			FeatureLevel level = new FeatureLevel(in_level);
			
			// Array elements that are not objects are skipped, and input of any other type yields
			// an empty level.
			if(level_json instanceof JSONArray)
			{
				JSONArray level_array = (JSONArray) level_json;
				for(int i = 0; i < level_array.length(); i++)
				{
					JSONObject entry_object = level_array.optJSONObject(i);
					if(entry_object != null)
					{
						level.addEntry(entry_object);
					}
				}
			}
			else if(level_json instanceof JSONObject)
			{
				level.addEntry((JSONObject) level_json);
			}
			
			return(level);
		}
		
		public void addEntry(JSONObject in_entry_json)
		{
			Action rule_element = RuleEngine.parseRuleElement(in_entry_json);
			
			// Elements for which RuleEngine returns null are left out.
			if(rule_element != null)
			{
				entries.add(rule_element);
			}
		}

		@Override
		public int compareTo(FeatureLevel other_level)
		{
			// Sorts ascending, so -5 (base) comes before -1 (all), and both come before level 1.
			return(this.level - other_level.level);
		}
		
		public boolean isEmpty()
		{
			return(entries.isEmpty());
		}
	}
}
