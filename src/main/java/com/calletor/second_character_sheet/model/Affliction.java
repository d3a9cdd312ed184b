/*
 * Extends an activatable entry with an affliction's saving throw, onset, maximum duration and
 * numbered stages, all read from JSON. describe appends them to the inherited description as
 * bold-labelled HTML fragments.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Affliction extends Activatable {

	String savingThrow = "";
	String onset = "";
	String maximum = "";
	List<String> stages = new ArrayList<>();

	@Override
	public void fromJson(final JSONObject jObj)
	{
		super.fromJson(jObj);
		savingThrow = jObj.optString("savingthrow");
		onset = jObj.optString("onset");
		maximum = jObj.optString("maximum");

		stages = new ArrayList<>();
		// Reads consecutive keys stage1, stage2 and so on, stopping at the first missing number.
		// For example, stage1 and stage3 alone give one stage, and stage3 is ignored.
		for(int index = 1;jObj.has("stage"+Integer.toString(index)); ++index)
		{
			stages.add( jObj.optString("stage"+Integer.toString(index)));
		}
	}
	/**
	 * optString stores "" for missing keys, which the isEmpty checks rely on. Each of the three
	 * fields is followed by "; ". The stages are numbered from 1 and joined with "; " with no
	 * trailing separator, so two stages give "Stage 1 a; Stage 2 b".
	 */
	public Spanned describe()
	{
		SpannableStringBuilder result = new SpannableStringBuilder( super.describe());

		if (!savingThrow.isEmpty())
			result.append(Html.fromHtml("<b>Saving Throw </b>"+savingThrow)).append("; ");
		if (!onset.isEmpty())
			result.append(Html.fromHtml("<b>Onset </b>"+onset)).append("; ");
		if (!maximum.isEmpty())
			result.append(Html.fromHtml("<b>Maximum Duration </b>"+maximum)).append("; ");

		if ( stages != null)
		{
			for(int index = 0; index < stages.size(); ++index)
			{
				String aStage = stages.get(index);
				result.append(Html.fromHtml("<b>Stage "+Integer.toString(index+1)+"</b> "+aStage));
				if ( index + 1 < stages.size())
					result.append("; ");
			}
		}
		return result;
	}
}
