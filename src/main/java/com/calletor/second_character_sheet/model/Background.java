/*
 * Loads a background's granted feats, lore skill and skill from JSON, on top of the ability boosts
 * read by the parent class. Each feat entry keeps only the feat name and the feat choice.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Background extends AbilityBoostFeature
{
	public List<FeatEntry> feats = new ArrayList<FeatEntry>();
	public String loreSkill;
	public String skill = "";
	
	public class FeatEntry
	{
		String name = "";
		String choice = "";
		
		public void load(JSONObject in_json)
		{
			// With a null object, name and choice stay as empty strings.
			if(in_json == null) {return;}
			
			in_json.optString("featcategory");
			name = in_json.optString("featname");
			choice = in_json.optString("featchoice");
		}
	}
	
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		if(in_object != null)
		{
			feats = new ArrayList<FeatEntry>();
			JSONArray featArray = in_object.optJSONArray("feats");
			if(featArray != null)
			{
				// Elements that are not JSON objects are skipped.
				for(int i = 0; i < featArray.length(); i++)
				{
					JSONObject featObject = featArray.optJSONObject(i);
					if(featObject != null)
					{
						FeatEntry feat = new FeatEntry();
						feat.load(featObject);
						feats.add(feat);
					}
				}
			}
			
			loreSkill = in_object.optString("loreskill");
			// A missing key gives "".
			skill = in_object.optString("skill", "");
		}
	}
}
