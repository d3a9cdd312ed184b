/*
 * Loads an ancestry's hit points, size, speed, language lists and traits from JSON, on top of the
 * name, features and ability boosts read by the parent classes. Each list is rebuilt on every
 * load, and entries that are empty strings are dropped.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ancestry extends AbilityBoostFeature
{
	public int hitPoints;
	public String size;
	public int speed;
	public List<String> baseLanguages = new ArrayList<String>();
	public List<String> extraLanguages = new ArrayList<String>();
	public List<String> traits = new ArrayList<String>();
	
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		// A null input skips this block, leaving these fields at their previous values.
		if(in_object != null)
		{
			// Missing numeric keys read as 0, and a missing size reads as an empty string.
			hitPoints = in_object.optInt("hitpoints");
			size = in_object.optString("size");
			speed = in_object.optInt("speed");
			baseLanguages = new ArrayList<String>();
			JSONArray languageList = in_object.optJSONArray("baselanguages");
			if(languageList != null)
			{
				for(int i = 0; i < languageList.length(); i++)
				{
					String language = languageList.optString(i);
					if(language != null && !language.isEmpty())
					{
						baseLanguages.add(language);
					}
				}
			}
			
			extraLanguages = new ArrayList<String>();
			// The same variable is reused here, and extraLanguages is filled only from the
			// "extralanguages" array.
			languageList = in_object.optJSONArray("extralanguages");
			if(languageList != null)
			{
				for(int i = 0; i < languageList.length(); i++)
				{
					String language = languageList.optString(i);
					if(language != null && !language.isEmpty())
					{
						extraLanguages.add(language);
					}
				}
			}
			
			traits = new ArrayList<String>();
			JSONArray traitList = in_object.optJSONArray("traits");
			if(traitList != null)
			{
				for(int i = 0; i < traitList.length(); i++)
				{
					String trait = traitList.optString(i);
					if(trait != null && !trait.isEmpty())
					{
						traits.add(trait);
					}
				}
			}
		}
	}
}
