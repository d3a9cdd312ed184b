/*
 * Reads one weapon's JSON entry into integer codes and a trait list, and builds the sheet's text
 * from them. fromJson runs Item's own parsing first and then overwrites every weapon field, so a
 * second call replaces the traits rather than adding to them. dieText, rangeText and getProperties
 * read only these parsed fields, and describe joins their output into styled lines. The trait
 * checks match whole trait names ignoring case; the thrown range is the one value read from inside
 * a trait's text.
 */
package com.calletor.second_character_sheet.model;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.calletor.second_character_sheet.Character;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A weapon from the "weapons" data: Item keys plus "category" (simple, martial, advanced or
 * unarmed), "damage" ("1d8"), "damagetype" (B, P or S), "range" (feet, 0 or missing for melee),
 * "group", "racial" (the ancestry feature that makes it one category easier) and "traits".
 * Finesse, agile, "thrown N" and propulsive are read from the traits.
 */
public class Weapon2 extends Item {
	// 0 simple, 1 martial, 2 advanced, 3 unarmed, -1 none
	public int category = -1;
	// 1 ranged, 0 melee
	public int rangeType = 0;
	/**
	 * Distance in feet from "range"; optInt gives 0 when the key is missing or not a number, and 0
	 * is also what marks the weapon as melee.
	 */
	public int range = 0;
	public String group = "";
	public String racial = "";
	// 1 bludgeoning, 2 piercing, 3 slashing, 0 none
	public int damageType = 0;
	/**
	 * Sides of the die, taken from the text after the first 'd'; 0 means no die, which dieText
	 * shows as "-".
	 */
	public int dieSize = 0;
	// The category again, kept on the sheet's copy of the weapon
	public int difficultyType = -1;
	/**
	 * Non-empty trait strings in their source order, rebuilt by each fromJson call that is given
	 * an object.
	 */
	List<String> traits = new ArrayList<>();

	/**
	 * Sorts by sort name, the same text the weapon dialogs show.
	 */
	public static class NameComparator implements Comparator<Weapon2> {
		@Override
		public int compare(Weapon2 first, Weapon2 second) {
			// Case is ignored, so "dagger" and "Dagger" compare equal; getSortName is inherited,
			// not defined here.
			return first.getSortName().compareToIgnoreCase(second.getSortName());
		}
	}

	@Override
	public void fromJson(final JSONObject jObj) {
		super.fromJson(jObj);
		// With a null object every weapon field keeps its current value.
		if (jObj != null) {
			String categoryText = jObj.optString("category");
			// A missing key gives an empty string from optString, which matches none of the four
			// names and so gives -1.
			category = categoryText.equalsIgnoreCase("simple") ? 0 :
					categoryText.equalsIgnoreCase("martial") ? 1 :
					categoryText.equalsIgnoreCase("advanced") ? 2 :
					categoryText.equalsIgnoreCase("unarmed") ? 3 : -1;
			difficultyType = category;
			range = jObj.optInt("range");
			// Any positive range makes the weapon ranged: 20 gives rangeType 1, and 0 gives 0.
			rangeType = range > 0 ? 1 : 0;
			group = jObj.optString("group");
			racial = jObj.optString("racial");
			// Only the first letter counts: "S" and "slashing" both give 3.
			String typeText = jObj.optString("damagetype").toUpperCase();
			damageType = typeText.startsWith("B") ? 1 : typeText.startsWith("P") ? 2 : typeText.startsWith("S") ? 3 : 0;
			// "1d8" gives 8; anything without a "d" leaves 0.
			String damage = jObj.optString("damage").toLowerCase();
			// The die count before the 'd' is not kept, so "2d6" also stores 6.
			dieSize = damage.contains("d") ? Character.parseIntOrZero(damage.substring(damage.indexOf('d') + 1).trim()) : 0;
			traits = new ArrayList<>();
			JSONArray array = jObj.optJSONArray("traits");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String trait = array.optString(i);
					// Blank entries are skipped so getProperties never joins empty items.
					if (trait != null && !trait.isEmpty())
						traits.add(trait);
				}
			}
		}
	}

	private boolean hasTrait(String name) {
		for (String trait : traits) {
			// A trait must match the whole name: "Agile" matches "agile", but "agile 2" would not.
			if (trait.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	public String dieText() {
		// Always shows a single die whatever count the data had: dieSize 6 gives "1d6".
		return dieSize > 0 ? "1d" + Integer.toString(dieSize) : "-";
	}

	public String rangeText() {
		// Used by describe: 30 gives "30 ft.", and 0 gives "melee".
		return range > 0 ? Integer.toString(range) + " ft." : "melee";
	}

	public String getRange() {
		// Gives the bare number for input fields; 0 gives an empty string rather than "0".
		return range > 0 ? Integer.toString(range) : "";
	}

	public String getProperties() {
		return TextUtils.join(", ", traits);
	}

	public boolean isFinesse() {
		return hasTrait("finesse");
	}

	public boolean isAgile() {
		return hasTrait("agile");
	}

	public boolean isHalfAbilityDamage() {
		return hasTrait("propulsive");
	}

	/**
	 * "thrown 20" gives 20, a bare "thrown" gives 10, no thrown trait gives 0.
	 */
	public int getThrownRange() {
		for (String trait : traits) {
			String text = trait.toLowerCase();
			// The first trait starting with "thrown" decides, and its distance is whatever follows
			// those six letters, trimmed.
			if (text.startsWith("thrown")) {
				int feet = Character.parseIntOrZero(text.substring(6).trim());
				// A zero or unreadable distance falls back to 10 feet.
				return feet > 0 ? feet : 10;
			}
		}
		return 0;
	}

	@Override
	public Spanned describe() {
		SpannableStringBuilder result = new SpannableStringBuilder();
		// Damage, range and bulk always appear; every part goes through Html.fromHtml, so group
		// and trait text is read as HTML too.
		result.append(Html.fromHtml("<b>Damage:</b> " + dieText() + " <b>Range:</b> " + rangeText() + " <b>Bulk:</b> " + bulkText() + "<br>"));
		// The group and trait lines are added only when they have content, so a plain weapon shows
		// one line.
		if (!group.isEmpty())
			result.append(Html.fromHtml("<b>Group:</b> " + group + "<br>"));
		if (!traits.isEmpty())
			result.append(Html.fromHtml("<b>Traits:</b> " + getProperties() + "<br>"));
		return result;
	}
}
