/*
 * Shield item that reads AC, take-cover bonus, speed penalty, hardness, hit points and break
 * threshold as integers. describe renders them as HTML through formatValue, so 0 or values of 100
 * and above show "-".
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.json.JSONObject;

public class Shield extends Item {
	public int ac = 0;
	public int takeCover = 0;
	public int speedPenalty = 0;
	public int hardness = 0;
	public int hp = 0;
	public int bt = 0;

	@Override
	public void fromJson(final JSONObject jObj)
	{
		super.fromJson(jObj);
		if (jObj != null)
		{
			ac = jObj.optInt("ac");
			takeCover = jObj.optInt("takecover");
			speedPenalty = jObj.optInt("speedpenalty");
			hardness = jObj.optInt("hardness");
			hp = jObj.optInt("hp");
			bt = jObj.optInt("bt");
		}

	}
	public Spanned describe()
	{
		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(Html.fromHtml("<b>AC:</b> +"+formatValue(ac)));
		// The cover bonus is shown only when positive. For example, ac 2 with takeCover 4 reads
		// "AC: +2/+4".
		if ( takeCover > 0)
			result.append(Html.fromHtml("/+"+formatValue(takeCover)));
		result.append(Html.fromHtml("<br> <b>Speed Penalty:</b> "+formatValue(speedPenalty)+" <b>Bulk:</b> "+bulkText()+"<br> <b>Hardness:</b> "+formatValue(hardness)+"<br> <b>HP (BT):</b> "+formatValue(hp)+" ("+formatValue(bt)+")<br>"));
		return result;
	}
}
