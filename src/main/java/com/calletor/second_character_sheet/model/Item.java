/*
 * Base equipment entry that reads level, bulk, rarity, price and multiple from JSON into integers
 * and turns them back into display text. Bulk is kept in hundredths, so whole bulk is multiplied
 * by 100 and light bulk is 10. Price is kept in copper pieces. Subclasses build on fromJson and
 * override describe.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.Spanned;

import org.json.JSONObject;

public class Item extends NamedItem {
	public int level;
	public int bulk;
	public int priceInCopper;
	public int rarity;
	public int multiple;

	public boolean equals(final Object other)
	{
		return other instanceof Item && name.equalsIgnoreCase(((Item)other).name) && displayName.equalsIgnoreCase(((Item)other).displayName) && level == ((Item)other).level && bulk == ((Item)other).bulk && priceInCopper == ((Item)other).priceInCopper && rarity == ((Item)other).rarity && multiple == ((Item)other).multiple;
	}

	@Override
	public void fromJson(final JSONObject jObj)
	{
		super.fromJson(jObj);
		if ( jObj != null)
		{
			level = jObj.optInt("level");

			// A numeric bulk is scaled, so 2 becomes 200. A non-numeric value falls back to -1,
			// which is then checked for text: "L" gives 10, and anything else uses fractionalbulk
			// or 0.
			bulk = jObj.optInt("bulk", -1);
			if ( bulk == -1)
			{
				String bulkText = jObj.optString("bulk");
				if (bulkText.equalsIgnoreCase("L"))
					bulk = 10;
				else
					bulk = jObj.optInt("fractionalbulk",0);
			}
			else if ( bulk > 0)
				bulk *= 100;

			// A missing or unknown rarity counts as common (0). uncommon, rare and unique map to
			// 1, 2 and 3, and getRarityName maps these back.
			String rarityText = jObj.optString("rarity", "common");
			if( rarityText.equalsIgnoreCase("uncommon"))
				rarity = 1;
			else if ( rarityText.equalsIgnoreCase("rare"))
				rarity = 2;
			else if ( rarityText.equalsIgnoreCase("unique"))
				rarity = 3;
			else
				rarity = 0;

			String priceText = "";
			// The price key takes precedence over cost.
			if ( jObj.has("price"))
				priceText = "price";
			else if ( jObj.has("cost"))
				priceText = "cost";

			if (!priceText.isEmpty())
			{
				Object moneyObj = jObj.opt(priceText);
				// An object sums its coins, so {"gp":2,"sp":5} becomes 200 + 50 = 250 copper. A
				// plain number is read as silver, so 3 becomes 30.
				if ( moneyObj instanceof JSONObject)
				{
					JSONObject jMoney = (JSONObject) moneyObj;
					priceInCopper = jMoney.optInt("cp");
					priceInCopper += (jMoney.optInt("sp") * 10);
					priceInCopper += (jMoney.optInt("gp") * 100);
					priceInCopper += (jMoney.optInt("pp") * 1000);
				}
				else
				{
					priceInCopper = 10*jObj.optInt(priceText);
				}
			}
			multiple = jObj.optInt("multiple");
		}

	}
	/**
	 * Integer division drops fractions, so 250 shows "2". Values from 10 to 99 show "L", and
	 * anything below 10 shows "-".
	 */
	public String bulkText()
	{
		return bulk >= 100 ? ""+bulk / 100 :
				bulk >= 10 ? "L" : "-";
	}
	public Spanned describe()
	{
		return Html.fromHtml("");
	}

	/**
	 * Zero or negative counts are treated as 1.
	 */
	public int getMultiple() {
		return multiple <= 1 ? 1 : multiple;
	}
	public String getRarityName() {
		return rarity == 3 ? "unique" : rarity == 2 ? "rare" : rarity == 1 ? "uncommon" : "common";
	}
	public String toSummary() {
		return name+"\n"+displayName+"\n"+getRarityName() +"\n";	
	}

	/**
	 * 0 and anything 100 or above show "-", while 5 shows "5".
	 */
	public String formatValue(int value)
	{
		return value == 0 || value >= 100 ? "-" : ""+value;
	}


	public boolean isValid()
	{
		return true;
	}

}
