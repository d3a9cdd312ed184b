/*
 * A feature with a menu name, where two Feat2 values are equal when both their menu names and
 * their names match ignoring case.
 */
package com.calletor.second_character_sheet.model;

import org.json.JSONObject;

public class Feat2 extends Feature{

	public String menuName = "";

	public boolean equals(final Object other)
	{
		return other instanceof Feat2 && menuName.equalsIgnoreCase(((Feat2)other).menuName) && name.equalsIgnoreCase(((Feat2)other).name);
	}

	@Override
	public void fromJson(final JSONObject jObj)
	{
		super.fromJson(jObj);

		menuName = jObj.optString("menuname");
	}

}
