/*
 * Weapon item that adds a hands value from JSON. Its HTML description shows a centred sort name,
 * level, bulk text, rarity only when above common, and hands.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.json.JSONObject;

public class Weapon extends Item {
	public String hands;
	@Override
	public void fromJson(final JSONObject jObj) {
		super.fromJson(jObj);
		if (jObj != null)
			hands = jObj.optString("hands");		
	}
	@Override
	public Spanned describe()
	{
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(Html.fromHtml("<center><b>"+getSortName()+"</b></center><br><b>Level:</b> "+Integer.toString(level)+"<br><b>Bulk:</b> "+bulkText()+"<br>"));
		if ( rarity > 0)
			result.append(Html.fromHtml("<b>Rarity:</b> "+getRarityName() + "<br>"));
		result.append(Html.fromHtml("<b>Hands:</b> "+ hands + "<br>"));
		return result;
	}
	@Override
	public String toSummary()
	{
		return super.toSummary();
	}
}
