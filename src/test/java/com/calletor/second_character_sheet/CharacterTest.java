/*
 * Tests Character's model without an activity. One test saves and loads a sheet that touches
 * nearly every section, and another checks display rules that must not overwrite stored data. A
 * third checks how weapon proficiency spreads through a CreationManager. The round trip compares
 * the JSON strings, so any field that loadFromJson drops, or that toJson writes differently the
 * second time, makes it fail.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calletor.second_character_sheet.model.CharacterClass;
import com.calletor.second_character_sheet.model.CreationManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterTest {

    @Test
    public void savedCharacterLoadsBackTheSame() throws Exception {
        Character c = new Character();
        // Each setter below fills a different part of the saved JSON, so one round trip covers all
        // of them.
        c.setCharacterName("Hero");
        c.setCharacterNote("Fighter 3");
        c.setLevel(3);
        c.feats.className = "Fighter";
        c.feats.ancestryName = "Elf";
        c.feats.classHitPoints = 10;
        c.feats.ancestryHitPoints = 6;
        c.feats.addSubclass("Fighter", "Duelist");
        c.feats.addFeat("Power Attack", "class", "", "", true);
        c.putMenuSelection("Styles", Arrays.asList("Dueling"));
        c.abilities.setScore(0, 18);
        c.abilities.setSaveProficiency(0, 4);
        c.armor.armor.armorName = "Leather";
        c.armor.setProficiency(1, 2);
        c.setSkillRank("Athletics", "", 4);
        c.addLoreSkills(Arrays.asList("Sailing"));
        c.setHitPointChoice(8, 1);
        c.resources.addNewResource().maxValue = 2;
        c.weapons.martialTraining = 2;
        c.weapons.trainedWeapons.add("Longsword");
        c.weapons.addEmptyWeaponContainer();
        c.weapons.weaponContainers.get(0).weapon.name = "Longsword";
        c.weapons.weaponContainers.get(0).setFirstDamageDice(1, 8);
        c.addSpell("Shield", "", 0);
        c.addNote("Loves boats", "Hobby", "Character Details");
        // ItemInfo is an inner class, so it is created through the equipment instance that owns
        // it.
        Character.Equipment.ItemInfo rope = c.equipment.new ItemInfo();
        rope.name = "Rope";
        rope.cost = 5;
        c.equipment.findContainer("Equipment").addStack(rope, 1);
        c.equipment.gold = 15;
        c.equipment.silver = 3;

        String saved = c.toJson().toString();
        Character loaded = new Character();
        loaded.loadFromJson(new JSONObject(saved));

        // Comparing the serialized text catches lost fields and changed ordering in a single
        // check.
        assertEquals(saved, loaded.toJson().toString());
        // The stack count is also checked on the loaded object itself, not only through its JSON.
        assertEquals(1, loaded.equipment.findContainer("Equipment").getStack(0).count);
    }

    // Shown values, spell level visibility, note lookups and class skills
    @Test
    public void sheetRulesReadWithoutLosingData() {
        Character c = new Character();
        c.weapons.addEmptyWeaponContainer();
        Character.WeaponProficiencies.Weapon fist = c.weapons.weaponContainers.get(0).weapon;
        fist.name = "Fist";
        c.weapons.weaponContainers.get(0).setFirstDamageDice(1, 4);
        // The sheet-wide unarmed die changes what formatDamageDice shows for damage entry 0.
        c.setUnarmedDamageDie(6);
        assertEquals("1d6", fist.formatDamageDice(0));
        c.setUnarmedDamageDie(8); // the shown die follows the setting, the stored one stays d4
        assertEquals("1d8", fist.formatDamageDice(0));

        c.addSpellList("Wizard", "Arcane", 1, "Arcane");
        c.setProgressionCode("Wizard", (1 << 21) | (1 << 22)); // cantrips and level 1
        // Progression codes take effect only once applied, so level visibility is read after this
        // call.
        c.applySpellProgressions();
        Character.Spellcasting.SpellClass wizard = c.spellcasting.findClass("Wizard");
        assertFalse(wizard.findLevel(1).isHidden());
        assertTrue(wizard.findLevel(2).isHidden());

        // A note with a null label is stored in section 9 first, so the labelled lookup has to
        // pass over it.
        c.notes.setOrAddNote("untitled", null, 9);
        c.notes.setOrAddNote("Loves boats", "Hobby", 9);
        assertEquals("Loves boats", c.notes.getNoteByLabel(9, "Hobby").text);

        c.setSkillRank("Athletics", "", 4);
        CharacterClass fighter = new CharacterClass();
        fighter.skills.add("Athletics");
        // Applying a class that lists Athletics must not lower the rank of 4 already set; the
        // second argument is null here.
        c.applyClass(fighter, null);
        assertEquals(4, c.getSkillRank("Athletics", ""));
    }

    // Weapon ranks: an "any" match list and an odd deity rank
    @Test
    public void weaponRanksSpreadByMatchAndOddRanks() {
        Character c = new Character();
        CreationManager manager = new CreationManager(null, c);
        // Data is loaded before any rank call, since each proficiency method takes the manager.
        manager.loadData(null);
        c.addMatchProficiency("Dagger", "any");
        // Dagger was matched to "any", so a rank of 2 given to Club reaches it too.
        c.applyWeaponRank("Club", 2, manager);
        assertEquals(2, c.getWeaponProficiency("Dagger", manager));
        c.addDeityWeapon("Staff", manager);
        c.setDeityProficiency(3, manager); // a rank with no list of its own: the weapon keeps its rank
        assertEquals(2, c.getWeaponProficiency("Staff", manager));
    }
}
