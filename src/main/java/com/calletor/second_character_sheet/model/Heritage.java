/*
 * A leveled item that also carries an ancestry string, read from the "ancestry" key after the
 * parent has read its own JSON fields.
 */
package com.calletor.second_character_sheet.model;

import org.json.JSONObject;

public class Heritage extends LeveledItem {
	public String ancestry = "";

	
	@Override
	public void fromJson(JSONObject jObj)
	{
		super.fromJson(jObj);
		// With null input, ancestry keeps its empty default.
		if ( jObj != null)
			ancestry = jObj.optString("ancestry");
	}

}
