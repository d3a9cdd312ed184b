package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;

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
        c.setBoostChoice(8, 1);
        c.resources.addNewResource().maxValue = 2;
        c.weapons.martialTraining = 2;
        c.weapons.trainedWeapons.add("Longsword");
        c.weapons.addEmptyWeaponContainer();
        c.weapons.weaponContainers.get(0).weapon.name = "Longsword";
        c.weapons.weaponContainers.get(0).setFirstDamageDice(1, 8);
        c.addSpell("Shield", "", 0);
        c.addNote("Loves boats", "Hobby", "Character Details");
        Character.Equipment.ItemInfo rope = c.equipment.new ItemInfo();
        rope.name = "Rope";
        rope.cost = 5;
        c.equipment.findContainer("Equipment").addStack(rope, 1);
        c.equipment.gold = 15;
        c.equipment.silver = 3;

        String saved = c.toJson().toString();
        Character loaded = new Character();
        loaded.loadFromJson(new JSONObject(saved));

        assertEquals(saved, loaded.toJson().toString());
        assertEquals(1, loaded.equipment.findContainer("Equipment").getStack(0).count);
    }
}
