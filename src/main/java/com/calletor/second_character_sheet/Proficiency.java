/*
 * Turns a proficiency bonus from 0 to 8 into its rank name by halving it, so 6 gives "Master". Any
 * other value gives an empty string.
 */
package com.calletor.second_character_sheet;

public class Proficiency {
	public static final int UNTRAINED = 0, TRAINED = 2, EXPERT = 4,
		MASTER = 6, LEGENDARY = 8;


	public static final String[] NAMES = { "Untrained", "Trained", "Expert",
		"Master", "Legendary" };

	public static String nameFor(int bonus)
	{
		if(bonus >= UNTRAINED && bonus <= LEGENDARY)
			return NAMES[(bonus / 2)];
		else
			return "";
	}
}
