/*
 * Holds one activity's action cost, traits, trigger and cost texts, outcome texts and
 * debilitations, read by fromJson and written back by toJson under the same keys. The base class's
 * info text is written here as "text" as well. The action cost is stored as an integer from -1
 * (reaction) to 3, and -2 marks text that matched nothing; toJson turns the number back into a
 * name from actionNames. Empty strings and empty lists are left out of the output.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity2 extends NamedItem
{
	public int actions = 1;
	public List<String> traits = new ArrayList<String>();
	public String frequency = "";
	public String trigger = "";
	public String requirements = "";
	public String cost = "";
	public String criticalSuccess = "";
	public String success = "";
	public String failure = "";
	public String criticalFailure = "";
	public String special = "";
	public List<String> debilitations = new ArrayList<String>();
	
	/**
	 * Indexed by actions + 1, so -1 maps to "reaction" at index 0 and 3 maps to "3 actions" at
	 * index 4.
	 */
	String[] actionNames = {"reaction", "free", "1 action", "2 actions", "3 actions"};
	
	@Override
	public JSONObject toJson()
	{
		JSONObject json = super.toJson();
		
		try
		{
			// Values outside -1..3, including the -2 set for unrecognised text, write no "actions"
			// key at all.
			if(actions >= -1 && actions <= 3)
			{
				json.put("actions", actionNames[actions + 1]);
			}
			
			if(traits != null)
			{
				// A list with no entries is omitted rather than written as an empty array.
				JSONArray castJson = new JSONArray(traits);
				if(castJson.length() > 0)
				{
					json.put("traits", castJson);
				}
			}
			
			if(frequency != null && !frequency.isEmpty()) {json.put("frequency", frequency);}
			if(trigger != null && !trigger.isEmpty()) {json.put("trigger", trigger);}
			if(requirements != null && !requirements.isEmpty()) {json.put("requirements", requirements);}
			if(cost != null && !cost.isEmpty()) {json.put("cost", cost);}
			if(infoText != null && !infoText.isEmpty()) {json.put("text", infoText);}
			
			if(criticalSuccess != null && !criticalSuccess.isEmpty()) 
				{json.put("criticalsuccess", criticalSuccess);}
			if(success != null && !success.isEmpty()) 
				{json.put("success", success);}
			if(failure != null && !failure.isEmpty()) 
				{json.put("failure", failure);}
			if(criticalFailure != null && !criticalFailure.isEmpty()) 
				{json.put("criticalfailure", criticalFailure);}
			if(special != null && !special.isEmpty()) 
				{json.put("special", special);}
			
			if(debilitations != null)
			{
				JSONArray castJson = new JSONArray(debilitations);
				if(castJson.length() > 0)
				{
					json.put("debilitations", castJson);
				}
			}
		}
		catch(Exception e)
		{}
		
		return(json);
	}
	
	@Override
	public void fromJson(JSONObject in_object)
	{
		// Returns before the base class runs, so a null input leaves every field, including the
		// name, unchanged.
		if(in_object == null)
		{
			return;
		}
		
		super.fromJson(in_object);
		
		String actionText = in_object.optString("actions");
		// When the key is missing or empty, actions keeps its current value, which is 1 for a new
		// object.
		if(actionText != null && !actionText.isEmpty())
		{
			// Lower-casing and removing spaces lets spelling variants share one case: "Two
			// Actions" becomes "twoactions" and sets 2.
			actionText = actionText.toLowerCase().replace(" ", "");
			switch(actionText)
			{
			case "reaction": actions = -1; break;			
			case "free": case "freeaction": actions = 0; break;
			case "1": case "1action": case "oneaction": actions = 1; break;
			case "2": case "2actions": case "twoactions": actions = 2; break;
			case "3": case "3actions": case "threeactions": actions = 3; break;
			default: actions = -2; break;
			}
		}
		
		// Rebuilt on each load, and trait entries that are empty strings are skipped.
		traits = new ArrayList<String>();
		JSONArray trait_array = in_object.optJSONArray("traits");
		if(trait_array != null)
		{
			for(int i = 0; i < trait_array.length(); i++)
			{
				String trait = trait_array.optString(i);
				if(trait != null && trait.length() > 0)
				{
					traits.add(trait);
				}
			}
		}
		
		frequency = in_object.optString("frequency");
		trigger = in_object.optString("trigger");
		requirements = in_object.optString("requirements");
		cost = in_object.optString("cost");
		// Overwrites what the base class read from "infotext", so only "text" feeds infoText here,
		// and a missing "text" key leaves it empty.
		infoText = in_object.optString("text");
		
		criticalSuccess = in_object.optString("criticalsuccess");
		success = in_object.optString("success");
		failure = in_object.optString("failure");
		criticalFailure = in_object.optString("criticalfailure");
		special = in_object.optString("special");
		
		debilitations = new ArrayList<String>();
		JSONArray debil_array = in_object.optJSONArray("debilitations");
		if(debil_array != null)
		{
			for(int i = 0; i < debil_array.length(); i++)
			{
				String debil = debil_array.optString(i);
				if(debil != null && debil.length() > 0)
				{
					debilitations.add(debil);
				}
			}
		}		
	}
}
