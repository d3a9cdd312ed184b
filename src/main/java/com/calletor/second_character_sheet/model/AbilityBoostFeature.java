package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbilityBoostFeature extends LeveledItem
{
	public AbilityBoosts abilityBoosts = new AbilityBoosts();
	
	/**
	 * Three ability lists read from the "abilityscoreboosts" object. After a load, each list holds
	 * only non-empty strings.
	 */
	public class AbilityBoosts
	{
		List<String> staticBonuses = new ArrayList<String>();
		List<String> penalties = new ArrayList<String>();
		List<String> choices = new ArrayList<String>();
		
		// Whether there are any ability boosts defined by this class
		public boolean isEmpty()
		{
			return(staticBonuses.isEmpty() &&
				   penalties.isEmpty() &&
				   choices.isEmpty());
		}
		
		// Load the ability boosts from the proper JSON
		public void load(JSONObject in_object)
		{
			// A null object leaves the current lists untouched. Otherwise all three lists are
			// replaced, and a missing key leaves that list empty.
			if(in_object == null)
			{
				return;
			}
			
			staticBonuses = new ArrayList<String>();
			JSONArray bonus_list = in_object.optJSONArray("staticbonuses");
			if(bonus_list != null)
			{
				for(int i = 0; i < bonus_list.length(); i++)
				{
					String bonus = bonus_list.optString(i);
					if(bonus != null && !bonus.isEmpty())
					{
						staticBonuses.add(bonus);
					}
				}
			}
			
			penalties = new ArrayList<String>();
			JSONArray penalty_list = in_object.optJSONArray("penalties");
			if(penalty_list != null)
			{
				for(int i = 0; i < penalty_list.length(); i++)
				{
					String penalty = penalty_list.optString(i);
					if(penalty != null && !penalty.isEmpty())
					{
						penalties.add(penalty);
					}
				}
			}
			
			choices = new ArrayList<String>();
			JSONArray choice_list = in_object.optJSONArray("choices");
			if(choice_list != null)
			{
				for(int i = 0; i < choice_list.length(); i++)
				{
					String choice = choice_list.optString(i);
					if(choice != null && !choice.isEmpty())
					{
						choices.add(choice);
					}
				}
			}
		}
	}
	
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		if(in_object != null)
		{
			// Reset before reading, so a feature whose JSON lacks "abilityscoreboosts" ends with
			// no boosts rather than keeping earlier ones.
			abilityBoosts = new AbilityBoosts();
			JSONObject ability_boost_data = in_object.optJSONObject("abilityscoreboosts");
			if(ability_boost_data != null)
			{
				abilityBoosts.load(ability_boost_data);
			}
		}
	}
	
	// The ability scores this feature lets the player choose from
	public List<String> getChoices()
	{
		// Returns the live list, not a copy, so changes made by callers alter this feature.
		return(abilityBoosts.choices);
	}
	
	// The ability scores that incur penalties from this feature
	public List<String> getPenalties()
	{
		return(abilityBoosts.penalties);
	}
	
	// The abilities that are statically incremented by this feature
	public List<String> getStaticBonuses()
	{
		return(abilityBoosts.staticBonuses);
	}
	
	// Whether this feature presents any ability boosts
	public boolean hasAbilityBoosts()
	{
		return(!abilityBoosts.isEmpty());
	}
}
