/*
 * Loads an armor entry from JSON, mapping its category name to a number from 0 to 3 and reading
 * its AC, Dex cap, penalties, Strength, group and four property flags. describe builds an HTML
 * block from these values and toSummary builds a plain-text summary; both take the property list
 * from getPropertiesText. isValid reports false when the "nothing" flag was set.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Armor extends Item
{
	public int category;
	public int armorClass;
	/**
	 * 100 when no cap is given, both as the starting value and as the JSON default.
	 */
	public int dexCap = 100;
	public int checkPenalty;
	public int speedPenalty;
	public int strength;
	public String group;
	public boolean bulwark;
	public boolean comfort;
	public boolean flexible;
	public boolean noisy;
	/**
	 * Set from the "nothing" key and read only by isValid.
	 */
	boolean nothing;
	
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);
		
		if(in_object != null)
		{
			// Matching ignores case, so "Medium" gives 2; a missing key or any other name gives 0,
			// the same as "unarmored".
			String catString = in_object.optString("category", "unarmored");
			category = catString.equalsIgnoreCase("light") ? 1 :
					   catString.equalsIgnoreCase("medium") ? 2 :
					   catString.equalsIgnoreCase("heavy") ? 3 : 0;
			armorClass = in_object.optInt("ac");
			dexCap = in_object.optInt("dexcap", 100);
			checkPenalty = in_object.optInt("checkpenalty");
			speedPenalty = in_object.optInt("speedpenalty");
			strength = in_object.optInt("strength");
			group = in_object.optString("group");
			bulwark = in_object.optBoolean("bulwark");
			comfort = in_object.optBoolean("comfort");
			flexible = in_object.optBoolean("flexible");
			noisy = in_object.optBoolean("noisy");
			nothing = in_object.optBoolean("nothing");
		}
	}

	@Override
	public Spanned describe()
	{
		SpannableStringBuilder return_string = new SpannableStringBuilder();
		return_string.append(Html.fromHtml("<b>AC:</b> " + formatValue(armorClass) +
										   " <b>Dex Cap: </b>" + formatValue(dexCap) +
										   "<br><b>Check Penalty:</b> " + formatValue(checkPenalty) +
										   " <b>Speed Penalty:</b> " + formatValue(speedPenalty) +
										   " <b>Strength:</b> " + formatValue(strength) + "<br>"));
		// The group line is left out when group is empty, which is what a missing "group" key
		// gives.
		if(!group.isEmpty())
		{
			return_string.append(Html.fromHtml("<b>Group:</b> " + group + "<br>"));
		}
		String properties = getPropertiesText();
		if(!properties.isEmpty())
		{
			return_string.append(Html.fromHtml("<b>Properties:</b> " + properties + "<br>"));
		}
		return(return_string);
	}

	@Override
	public String toSummary()
	{
		// The category name follows the base summary directly with no separator, while group and
		// properties each go on their own line.
		return super.toSummary() +
				getCategoryName() +
				"\n" + group +
				"\n" + getPropertiesText();
	}
	
	@Override
	public boolean isValid()
	{
		return(!nothing);	
	}
	
	/**
	 * The inverse of the mapping in fromJson; any value outside 1 to 3 is named "unarmored".
	 */
	public String getCategoryName()
	{
		switch(category)
		{
		case 1: return("light");
		case 2: return("medium");
		case 3: return("heavy");
		default: return("unarmored");
		}
	}
	
	public String getPropertiesText()
	{
		String propertiesText = "";
		List<String> propertiesList = new ArrayList<String>();
		if(bulwark) {propertiesList.add("bulwark");}
		if(comfort) {propertiesList.add("comfort");}
		if(flexible) {propertiesList.add("flexible");}
		if(noisy) {propertiesList.add("noisy");}
		// Only the first entry is capitalised, so with bulwark and noisy set this returns
		// "Bulwark, noisy"; with no flag set it returns "".
		if(propertiesList.size() > 0)
		{
			if(propertiesList.get(0).length() > 0)
			{
				propertiesList.set(0, propertiesList.get(0).substring(0, 1).toUpperCase() +
						propertiesList.get(0).substring(1));
			}
			propertiesText = TextUtils.join(", ", propertiesList);
		}
		return(propertiesText);
	}
}
