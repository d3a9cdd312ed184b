/*
 * Loads a character class from JSON: base numbers for hit points, perception, saves and skills,
 * three proficiency lists, spellcasting type, class proficiency, and the fixed and choosable
 * skills. These are read on top of the features and ability boosts that the parent classes read.
 * Each list is replaced on every load, so a reload never mixes in earlier entries. Each
 * proficiency element becomes an instance of the inner Proficiency class inherited from
 * LeveledItem, which fills in its own name and value.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CharacterClass extends AbilityBoostFeature
{
	//STATS
	public int hitPoints = 0;
	public int perception = 0;
	public int fortitude = 0;
	public int reflex = 0;
	public int will = 0;
	
	//SKILLS
	public int baseSkillCount = 0;	
	
	//Proficiencies
	public String spellcastingType = "";
	
	/**
	 * Package-private, unlike the fields around it, and read from "skillchoicecount".
	 */
	int skillChoiceCount = 0;
	public List<Proficiency> weaponProficiencies = new ArrayList<Proficiency>();
	public List<Proficiency> armorProficiencies = new ArrayList<Proficiency>();
	public List<Proficiency> spellProficiencies = new ArrayList<Proficiency>();
	public int classProficiency = 0;
	public List<String> skills = new ArrayList<String>();
	public List<String> skillChoices = new ArrayList<String>();
		
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		// A null input skips all of this, leaving every field at its previous value.
		if(in_object != null)
		{
			// Missing numeric keys read as 0.
			hitPoints = in_object.optInt("hitpoints");
			perception = in_object.optInt("perception");
			fortitude = in_object.optInt("fortitude");
			reflex = in_object.optInt("reflex");
			will = in_object.optInt("will");
			
			baseSkillCount = in_object.optInt("baseskillcount");
			
			weaponProficiencies = new ArrayList<Proficiency>();
			JSONArray weaponProfArray = in_object.optJSONArray("weaponproficiencies");
			if(weaponProfArray != null)
			{
				for(int i = 0; i < weaponProfArray.length(); i++)
				{
					// Elements that are not JSON objects are skipped.
					JSONObject weaponProfObject = weaponProfArray.optJSONObject(i);
					if(weaponProfObject != null)
					{
						Proficiency wProf = new Proficiency();
						wProf.load(weaponProfObject);
						weaponProficiencies.add(wProf);
					}
				}
			}
			
			armorProficiencies = new ArrayList<Proficiency>();
			JSONArray armorProfArray = in_object.optJSONArray("armorproficiencies");
			if(armorProfArray != null)
			{
				for(int i = 0; i < armorProfArray.length(); i++)
				{
					JSONObject armorProfObject = armorProfArray.optJSONObject(i);
					if(armorProfObject != null)
					{
						Proficiency aProf = new Proficiency();
						aProf.load(armorProfObject);
						armorProficiencies.add(aProf);
					}
				}
			}
						
			spellProficiencies = new ArrayList<Proficiency>();
			JSONArray spellProfArray = in_object.optJSONArray("spellproficiencies");
			if(spellProfArray != null)
			{
				for(int i = 0; i < spellProfArray.length(); i++)
				{
					JSONObject spellProfObject = spellProfArray.optJSONObject(i);
					if(spellProfObject != null)
					{
						Proficiency sProf = new Proficiency();
						sProf.load(spellProfObject);
						spellProficiencies.add(sProf);
					}
				}
			}
			
			in_object.optString("spellcastingability");
			spellcastingType = in_object.optString("spellcastingtype");
			
			skills = new ArrayList<String>();
			JSONArray skillArray = in_object.optJSONArray("skills");
			if(skillArray != null)
			{
				for(int i = 0; i < skillArray.length(); i++)
				{
					String skill = skillArray.optString(i);
					// Skill entries that are empty strings are dropped.
					if(skill != null && !skill.isEmpty())
					{
						skills.add(skill);
					}
				}
			}
			
			// A missing key gives 0.
			classProficiency = in_object.optInt("classproficiency");
			
			skillChoiceCount = in_object.optInt("skillchoicecount");
			skillChoices = new ArrayList<String>();
			// The key is the singular "skillchoice", although it fills skillChoices.
			JSONArray skillChoiceArray = in_object.optJSONArray("skillchoice");
			if(skillChoiceArray != null)
			{
				for(int i = 0; i < skillChoiceArray.length(); i++)
				{
					String skill = skillChoiceArray.optString(i);
					if(skill != null && !skill.isEmpty())
					{
						skillChoices.add(skill);
					}
				}
			}
		}
	}
}
