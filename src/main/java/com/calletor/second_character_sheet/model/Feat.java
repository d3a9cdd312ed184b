/*
 * Loads a feat's prerequisite text, level, subtype, category, skill, reselect and choice flags,
 * and traits from JSON, on top of what Feature reads. These values are exposed through getters and
 * a trait lookup that ignores case.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feat extends Feature
{
	String prerequisiteText = "";
	/**
	 * 1 by default, and also when the "level" key is missing.
	 */
	int level = 1;
	String subtype = "";
	String category = "";
	String skill = "";
	boolean reselect = false;
	boolean choiceFlag = false;
	List<String> traits = new ArrayList<String>();
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		if(in_object != null)
		{
			prerequisiteText = in_object.optString("prerequisitetext");
			level = in_object.optInt("level", 1);
			subtype = in_object.optString("featsubtype");
			category = in_object.optString("featcategory");
			// The skill name comes from the "featskill" key.
			skill = in_object.optString("featskill");
			reselect = in_object.optBoolean("reselect");
			choiceFlag = in_object.optBoolean("choiceflag");
			in_object.optBoolean("ancestry");
			in_object.optBoolean("general");
			in_object.optBoolean("skill");
			in_object.optBoolean("class");
			in_object.optBoolean("archetype");
			in_object.optBoolean("dedication");
			
			// Rebuilt on each load, and entries that are empty strings are dropped.
			traits = new ArrayList<String>();
			JSONArray traitArray = in_object.optJSONArray("traits");
			if(traitArray != null)
			{
				for(int i = 0; i < traitArray.length(); i++)
				{
					String trait = traitArray.optString(i);
					if(trait != null && !trait.isEmpty())
					{
						traits.add(trait);
					}
				}
			}
		}
	}

	public boolean isReselect()
	{
		return reselect;
	}
	
	public String getCategory() {return(category);}
	
	public String getSkill() {return(skill);}
	
	public String getSubtype() {return(subtype);}
	
	public int getLevel() {return(level);}

	public String getPrerequisiteText() {return(prerequisiteText);}

	public boolean isChoiceFlag() {return(choiceFlag);}
	
	/**
	 * Ignores case, so a trait stored as "General" matches "general"; the result is false when the
	 * list is empty.
	 */
	public boolean hasTrait(String in_name)
	{
		for(String trait : traits)
		{
			if(trait.equalsIgnoreCase(in_name))
			{
				return(true);
			}
		}
		return(false);
	}
}
