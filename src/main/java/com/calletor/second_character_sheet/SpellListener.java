/*
 * A single callback that receives a tradition, a spell level and slot details when a spell list
 * should be opened, with the option to update that slot.
 */
package com.calletor.second_character_sheet;

/**
 * Opens the spell list for a tradition and spell level; SpellsFragment implements it for
 * SpellSelectionDialog's "open spell list" button.
 */
public interface SpellListener
{
	void openSpellList(int tradition, int spellLevel, Character.Spellcasting.SpellLevel activeSlot,
					   boolean updateSlot, Character.Spellcasting.SpellEntry slot);
}
