/*
 * Extends a weapon with a trait list, activation text and description text read from JSON. When
 * describe is called, these are appended as a block of bold-labelled HTML after the weapon's own
 * description.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activatable extends Weapon
{
	List<String> traits = new ArrayList<>();
	String activate = "";
	String description = "";

	// Convert from JSON
	@Override
	public void fromJson(JSONObject in_object)
	{
		super.fromJson(in_object);

		// The list is replaced rather than cleared, so a reload never keeps traits from an earlier
		// load, and entries that are empty strings are skipped.
		traits = new ArrayList<>();
		JSONArray array = in_object.optJSONArray("traits");
		if(array != null)
		{
			for(int i = 0; i < array.length(); i++)
			{
				String trait = array.optString(i);
				if(trait != null && !trait.isEmpty())
				{
					traits.add(trait);
				}
			}
		}

		activate = in_object.optString("activate");
		description = in_object.optString("description");
	}

	// Add to the summary string used when showing a list of this activatable.
	@Override
	public Spanned describe()
	{
		// Starts from the weapon's own description so that the activation details follow it.
		SpannableStringBuilder rval = new SpannableStringBuilder(super.describe());
		rval.append(Html.fromHtml("<b>Traits:</b> " + getTraitsText() +
				"<br><b>Activate:</b> " + activate +
				"<br>" + description + "<br>"));
		return(rval);
	}

	// Get a comma-separated string of the traits for display
	public String getTraitsText()
	{
		if(traits != null)
		{
			// For traits "Magical" and "Invested" this yields "Magical, Invested".
			return(TextUtils.join(", ", traits));
		}
		else
		{
			return("");
		}
	}

}
