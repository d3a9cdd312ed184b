package com.calletor.second_character_sheet.model;

import org.json.JSONObject;

public class NamedItem implements Comparable<NamedItem>
{
	public String name = "";
	public String displayName = "";
	public String variant = "";
	public String infoText = "";
	    
    // Comparison for proper alphabetic sorting in a list
    @Override
    public int compareTo(NamedItem other)
    {
        // A null item compares as equal
        if(other == null)
        {
            return 0;
        }

        // Compare by sort name (the display name if there is one)
        return(this.getSortName().compareTo(other.getSortName()));
    }
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			// The name is always written. The other fields are written only when non-empty.
			json.put("name", name);
			if(displayName != null && !displayName.isEmpty()) {json.put("displayname", displayName);}
			if(variant != null && !variant.isEmpty()) {json.put("variant", variant);}
			if(infoText != null && !infoText.isEmpty()) {json.put("infotext", infoText);}
		}
		catch(Exception e)
		{}
		
		return(json);
	}
	
    // Sort by the display name when one is set, otherwise by the name
    public String getSortName()
    {
        if(displayName != null && !displayName.isEmpty())
        {
            return(displayName);
        }
        else
        {
            return(name);
        }
    }
    
    @Override
    public boolean equals(Object other)
    {
    	if(other instanceof NamedItem)
    	{
    		// Equality compares only the name and ignores case. Sorting uses the display name and
    		// respects case, so items that are equal can still sort apart.
    		return name.equalsIgnoreCase(((NamedItem)other).name);
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public String getInfoText()
    {
    	return(infoText);
    }
	
    // Access the item name
    public String getName()
    {
    	return(name);
    }
	
	public void fromJson(JSONObject in_object)
	{
		if(in_object != null)
		{
			// Missing keys give empty strings.
			name = in_object.optString("name");
			displayName = in_object.optString("displayname");
			variant = in_object.optString("variant");
			infoText = in_object.optString("infotext");
		}
	}
}
