/*
 * Spell activity that is read from and written to JSON. fromJson fills every field itself without
 * calling the superclass parser, and the constructor sets the strings to "" so that an unloaded
 * spell serialises cleanly. toJson always writes the name and level, and writes other fields only
 * when they are non-empty. Reading that output back therefore gives an equal set of fields.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Spell extends Activity2 {
	public int level = 0;
	public List<String> traditions = new ArrayList<>();
	public String cast = "";
	public String range;
	public String area;
	public String targets;
	public String savingThrow;
	public String duration;
	public String heightenedText;
	public boolean focus = false;
	@Override
	public void fromJson(final JSONObject jObj){
		// A null object leaves every field as it was.
		if ( jObj != null)
		{
			this.name = jObj.optString("name");
			this.displayName = jObj.optString("displayname");
			level = jObj.optInt("level");

			// Both lists are rebuilt on each load, and empty entries are dropped.
			traits = new ArrayList<>();
			JSONArray array = jObj.optJSONArray("traits");
			if ( array != null)
			{
				for(int index = 0; index < array.length(); ++index)
				{
					String aTrait = array.optString(index);
					if ( aTrait != null && aTrait.length() > 0)
						traits.add(aTrait);
				}
			}
			traditions = new ArrayList<>();
			array = jObj.optJSONArray("traditions");
			if ( array != null)
			{
				for (int index = 0; index < array.length(); ++index)
				{
					String aTradition = array.optString(index);
					if ( aTradition != null && aTradition.length() > 0)
						traditions.add(aTradition);
				}
			}

			cast = jObj.optString("cast");
			trigger = jObj.optString("trigger");
			requirements = jObj.optString("requirements");
			cost = jObj.optString("cost");
			range = jObj.optString("range");
			area = jObj.optString("area");
			targets = jObj.optString("targets");
			duration = jObj.optString("duration");
			savingThrow = jObj.optString("savingthrow");
			this.infoText = jObj.optString("text");

			criticalSuccess = jObj.optString("criticalsuccess");
			success = jObj.optString("success");
			failure = jObj.optString("failure");
			criticalFailure = jObj.optString("criticalfailure");

			JSONObject heightened = jObj.optJSONObject("heightened");
			// The nested heightened object's text wins over the flat heightenedtext key. toJson
			// always writes the nested form.
			heightenedText = heightened != null ? heightened.optString("text") : jObj.optString("heightenedtext");
			focus = jObj.optBoolean("focusspell");
		}
	}
	
	public Spell()
	{
		super();
		traits = new ArrayList<>();
		traditions = new ArrayList<>();
		cast = "";
		cost = "";
		range = "";
		area = "";
		targets = "";
		duration = "";
		savingThrow = "";
		heightenedText = "";
		focus = false;
	}
	@Override
	public JSONObject toJson()
	{
		JSONObject result = new JSONObject();
		try {
			result.put("name", name);
			if (displayName != null && !displayName.isEmpty())
				result.put("displayname", displayName);
				
			// The level is written as a string. JSONObject.optInt parses numeric strings, so
			// fromJson reads it back as a number.
			result.put("level", Integer.toString(level));

			if (traits != null)
			{
				// Empty lists are omitted. Their absence makes fromJson produce empty lists again.
				JSONArray array = new JSONArray(traits);
				if (array.length() > 0)
					result.put("traits", array);
			}

			if (traditions != null)
			{
				JSONArray array = new JSONArray(traditions);
				if (array.length() > 0)
					result.put("traditions", array);
			}
				

			if (cast != null && !cast.isEmpty())
				result.put("cast", cast);
			if (trigger != null && !trigger.isEmpty())
				result.put("trigger", trigger);
			if (requirements != null && !requirements.isEmpty())
				result.put("requirements", requirements);

			if (cost != null && !cost.isEmpty())
				result.put("cost", cost);
			if (range != null && !range.isEmpty())
				result.put("range", range);
			if (area != null && !area.isEmpty())
				result.put("area", area);
			if (targets != null && !targets.isEmpty())
				result.put("targets", targets);
			if (savingThrow != null && !savingThrow.isEmpty())
				result.put("savingthrow", savingThrow);
			if (duration != null && !duration.isEmpty())
				result.put("duration", duration);
			if (infoText != null && !infoText.isEmpty())
				result.put("text", infoText);
			if (criticalSuccess != null && !criticalSuccess.isEmpty())
				result.put("criticalsuccess", criticalSuccess);
			if (success != null && !success.isEmpty())
				result.put("success", success);
			if (failure != null && !failure.isEmpty())
				result.put("failure", failure);
			if (criticalFailure != null && !criticalFailure.isEmpty())
				result.put("criticalfailure", criticalFailure);

			// The heightened object is added only when it received text.
			JSONObject value = new JSONObject();
			if ( heightenedText != null && !heightenedText.isEmpty())
				value.put("text", heightenedText);
			if ( value.length() > 0)
				result.put("heightened", value);
				
			// Written as the string "true", which optBoolean accepts when reading it back.
			if ( focus)
				result.put("focusspell", "true");
		} catch (Exception e) {
		}
		return result;
	}

}
