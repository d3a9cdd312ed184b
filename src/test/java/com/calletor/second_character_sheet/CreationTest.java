/*
 * Drives the character creator and level-up through the real activity, answering each step's
 * dialog as a user would. runUntil does the work: it takes the newest BaseDialog, records its
 * title or class in seen, and answers it from the picks queue or with the first allowed choice. It
 * then presses OK and fails if the same dialog is still on top. Tests queue ancestry, heritage,
 * background, class and class feature names through creator or newCharacter. They then stop at the
 * dialog they want to check and work it by hand. Level-up tests start paid, and results are
 * checked on the sheet, on the page buttons and in the stored JSON.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.calletor.second_character_sheet.model.Feat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: the creation wizard and level-up, each step through its own dialog. */
public class CreationTest extends AppTest {

    /** The dropdown choices runUntil makes, in order; an empty queue takes the first option. */
    private final Deque<String> picks = new ArrayDeque<>();
    /** Class or title of every dialog runUntil answered. */
    private final List<String> seen = new ArrayList<>();

    /**
     * The newest added dialog of any BaseDialog subclass, or null once every dialog is closed.
     */
    private BaseDialog top() {
        return dialog(BaseDialog.class);
    }

    /**
     * Answers each dialog as a user taking the queued or first fitting choice would, until one
     * whose class or title is stop opens (stop null: until none is open).
     */
    private BaseDialog runUntil(String stop) {
        // Reads the top dialog again after each answer, since OK may open the next step or close
        // the wizard.
        for (BaseDialog d = top(); d != null; d = top()) {
            String name = d.getClass().getSimpleName();
            // stop matches either the class's simple name or the title, so both "Select Heritage"
            // and "FeatSelectDialog" work.
            if (name.equals(stop) || d.title.equals(stop))
                return d;
            // Dropdowns are recorded by title because many steps share that class; other dialogs
            // are recorded by class name.
            seen.add(d instanceof DropdownSelectionDialog ? d.title : name);
            // Only dropdowns use the queue; a dropdown with an empty queue keeps its preselected
            // option. A feat list takes its first takeable row, a boost dialog gets its first four
            // boxes, and a filterable list gets its first entry.
            if (d instanceof DropdownSelectionDialog && !picks.isEmpty())
                choose(((DropdownSelectionDialog) d).choiceSpinner, ((DropdownSelectionDialog) d).optionNames, picks.poll());
            else if (d instanceof FeatSelectDialog)
                pickFeat((FeatSelectDialog) d, null);
            else if (d instanceof AbilityScoresDialog)
                for (int i = 0; i < 4; i++)
                    click(((AbilityScoresDialog) d).abilityChecks[i]);
            else if (d instanceof FilterableListFragment)
                click(((SelectionDialog) d).checkBoxes.get(0).checkBox);
            // This dialog is answered through the positive button of its AlertDialog instead of
            // ok.
            if (d instanceof WeaponTrainingDialog)
                click(((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            else
                ok(d);
            // A dialog still on top after its answer means the choice was refused, and the loop
            // would spin forever, so the test fails naming the step.
            if (top() == d)
                fail("stuck at " + name + " " + d.title);
        }
        // Reaching this point means no dialog is open, which is the expected end only when stop is
        // null.
        assertNull(stop);
        return null;
    }

    private void choose(BasicSpinner spinner, List<String> names, String name) {
        // Asserting first makes a misspelled or absent option fail with its name rather than
        // selecting index -1.
        assertTrue(name, names.contains(name));
        // idle lets the spinner's selection listener run before the dialog is answered.
        spinner.setSelection(names.indexOf(name));
        idle();
    }

    /** Taps the row of that feat, or with null the rows in turn until one can be taken. */
    private void pickFeat(FeatSelectDialog d, String name) {
        RecyclerView list = d.featRecyclerView;
        // With null the loop stops as soon as the dialog reports a valid selection; with a name it
        // taps every matching row. Only rows currently laid out as children can be reached.
        for (int i = 0; i < list.getChildCount() && !(name == null && d.isSelectionValid()); i++) {
            FeatLayout row = (FeatLayout) list.getChildAt(i);
            if (name == null || row.nameText.getText().toString().equals(name))
                click(row);
        }
    }

    private SkillIncreaseButton skill(SkillMenuDialog d, String name) {
        for (SkillIncreaseButton b : d.skillButtons)
            if (b.skillName.equals(name))
                return b;
        return null;
    }

    /** Menu Characters, New Character, and Yes to the creator. */
    private void newCharacter(String... choices) {
        menu(R.id.action_character);
        // OK on the new-character dialog leads to the same creator prompt that a first start
        // shows.
        ok(dialog(NewCharacterDialog.class));
        creator(choices);
    }

    private void creator(String... choices) {
        MessageDialog prompt = dialog(MessageDialog.class);
        assertEquals("Use Character Creator?", prompt.title);
        ok(prompt);
        // The choices are queued only after the prompt is accepted; runUntil uses them later, one
        // per dropdown.
        picks.addAll(Arrays.asList(choices));
    }

    private Character sheet() {
        // Can be a different object from activity.characterData while creating; once the creator
        // is left, the two are the same.
        return activity.character.getCurrentSheet();
    }

    // Job 58 and the entry: a first start asks, Yes runs every step, Back undoes one
    @Test
    public void wizardMakesACharacterFromStartToFinish() throws Exception {
        // launch rather than start, so the first-start prompt stays open for creator to accept.
        launch();
        creator("Windkin");
        runUntil("Select Heritage");
        // Back from the heritage step returns to ancestry with the earlier pick still selected.
        cancel(top());
        DropdownSelectionDialog ancestry = (DropdownSelectionDialog) top();
        assertEquals("Select Ancestry", ancestry.title);
        assertEquals("Windkin", ancestry.choiceSpinner.getSelectedItem());
        // The queue is empty now; this new queue answers ancestry again, then heritage,
        // background, class and class feature in order.
        picks.addAll(Arrays.asList("Stoneborn", "Deepvein Stoneborn", "Ferryhand", "Warden", "Path of the Bulwark"));
        CreationAbilityScoresDialog scores = (CreationAbilityScoresDialog) runUntil("CreationAbilityScoresDialog");
        BasicCheckBox[][] boxes = scores.selectCheckBoxes;
        // A free ancestry boost, the subclass's key ability and four free boosts, the most allowed
        for (BasicCheckBox box : new BasicCheckBox[] {boxes[0][0], boxes[2][0], boxes[3][0], boxes[3][1], boxes[3][2], boxes[3][3]}) {
            assertTrue(box.isEnabled());
            click(box);
        }
        // Row 3's fifth box, index 4, is the first one past the limit.
        assertFalse(boxes[3][4].isEnabled());
        ok(scores);
        NameOrLevelDialog name = (NameOrLevelDialog) runUntil("NameOrLevelDialog");
        // Ancestry appears twice: once for the pick undone by Back, and once when it is chosen
        // again.
        assertEquals(Arrays.asList("Select Ancestry", "Select Ancestry", "Select Heritage", "FeatSelectDialog",
                "Select Background", "Select Class", "Select Class Feature", "SkillMenuDialog", "SkillMenuDialog",
                "FeatSelectDialog", "WeaponTrainingDialog", "HealthIncreaseDialog"), seen);
        // Finishing put the character on the pages and in the store before asking its name
        assertEquals("Warden 1", activity.defense.charLevelButton.getText().toString());
        // getCharacterNumber picks the row that finishing the wizard just wrote.
        JSONObject stored = new JSONObject(activity.store.getCharacterJson(activity.store.getCharacterNumber()));
        assertEquals("Warden", stored.getJSONObject("characterdata").getString("classname"));
        assertEquals(Arrays.asList("Stoneborn", "Humanoid"), activity.characterData.feats.traits);
        int[] expected = {16, 12, 14, 12, 12, 8};
        for (int i = 0; i < 6; i++)
            assertEquals(expected[i], activity.characterData.getAbilityScore(i));
        type(name.editText.editText, "Brakka");
        ok(name);
        assertEquals("Brakka", activity.defense.charNameButton.getText().toString());
        // Naming the character opens the equipment purchase question next.
        MessageDialog purchase = dialog(MessageDialog.class);
        assertEquals("Purchase Equipment?", purchase.title);
        ok(purchase);
        assertEquals(5, pager().getCurrentItem());
        assertEquals(1, activity.characterData.equipment.transactionState);
        assertFalse(activity.character.isCreating());
    }

    // An ancestry boost from a list of two plus a free one: clearing the listed pick frees the list again
    @Test
    public void clearingTheListedAncestryBoostFreesTheOtherListedAbility() throws Exception {
        launch();
        // Replaces Stoneborn's boosts with a two-item choice list and a free boost before the
        // creator reads them.
        activity.character.findAncestry("Stoneborn").abilityBoosts.load(
                new JSONObject("{\"choices\":[\"Strength\",\"Dexterity\"],\"staticbonuses\":[\"Free\"]}"));
        creator("Stoneborn", "Deepvein Stoneborn", "Ferryhand", "Warden", "Path of the Bulwark");
        BasicCheckBox[] ancestry = ((CreationAbilityScoresDialog) runUntil("CreationAbilityScoresDialog")).selectCheckBoxes[0];
        // Box 4, outside the list, takes the free boost, so box 0 then fills the listed choice and
        // box 1 locks.
        click(ancestry[4]);
        click(ancestry[0]);
        assertFalse(ancestry[1].isEnabled());
        // Unticking box 0 gives the listed slot back, which enables box 1 again.
        click(ancestry[0]);
        assertTrue(ancestry[1].isEnabled());
    }

    // Back on the first step leaves the creator and the new blank character as it is
    @Test
    public void backOnTheFirstStepLeavesTheCreator() {
        launch();
        creator();
        // Cancel on the first step, ancestry, leaves the creator rather than stepping back.
        cancel(top());
        assertNull(top());
        assertFalse(activity.character.isCreating());
        assertSame(activity.characterData, sheet());
    }

    // Job 14: two levels with premium set by the test
    @Test
    public void levelUpGainsTwoLevelsWithPremium() throws Exception {
        startPaid();
        newCharacter("Stoneborn", "Deepvein Stoneborn", "Ferryhand", "Warden", "Path of the Bulwark");
        // With null, every step is answered until no dialog remains, which finishes the level-1
        // character.
        runUntil(null);
        Character c = activity.characterData;
        // Hit points at level 1, the base for the total checked after two level-ups.
        int hitPoints = c.getHitPoints();
        menu(R.id.action_level);
        runUntil(null);
        assertEquals("Warden 2", activity.defense.charLevelButton.getText().toString());
        menu(R.id.action_level);
        SkillMenuDialog skills = (SkillMenuDialog) runUntil("SkillMenuDialog");
        assertEquals(0, c.getSkillRank("Thievery", ""));
        int lores = skills.loreButtons.size();
        // Adding with an empty name, and adding the same name twice, leave the lore count as it
        // was; only "Sailing" adds one.
        click(skills.addLoreButton); // no name: no lore
        type(skills.loreEditText, "Sailing");
        click(skills.addLoreButton);
        click(skills.addLoreButton); // listed already
        assertEquals(lores + 1, skills.loreButtons.size());
        click(skill(skills, "Thievery").button);
        ok(skills);
        runUntil(null);
        // Only the newest six entries are compared, since seen keeps every step since creation.
        assertEquals(Arrays.asList("FeatSelectDialog", "FeatSelectDialog", "AssuranceSkillDialog", "HealthIncreaseDialog",
                "FeatSelectDialog", "HealthIncreaseDialog"), seen.subList(seen.size() - 6, seen.size()));
        assertEquals("Warden 3", activity.defense.charLevelButton.getText().toString());
        JSONObject stored = new JSONObject(activity.store.getCharacterJson(activity.store.getCharacterNumber()));
        assertEquals(3, stored.getJSONObject("characterdata").getInt("level"));
        // Two d10 hit dice at their maximum, Hardy Traveler's 2 and the Bulwark's 3 at level 3
        assertEquals(hitPoints + 10 + 10 + 2 + 3, c.getHitPoints());
        assertTrue(c.hasFeat("Sweeping Blow") && c.hasFeat("Hardy Traveler"));
        // one rank per pick: untrained becomes trained
        assertEquals(2, c.getSkillRank("Thievery", ""));
    }

    // Job 59: an ancestry feat whose rule asks for a second heritage
    @Test
    public void ruleOpensTheHeritageChoice() {
        launch();
        // Only ancestry and heritage are queued, because the feat step is stopped at and answered
        // by hand.
        creator("Stoneborn", "Crossroads Blood");
        FeatSelectDialog feats = (FeatSelectDialog) runUntil("FeatSelectDialog");
        pickFeat(feats, "Second Root");
        ok(feats);
        DropdownSelectionDialog heritage = (DropdownSelectionDialog) top();
        assertEquals("Select a Second Heritage", heritage.title);
        assertEquals(Arrays.asList("Crossroads Blood", "Deepvein Stoneborn"), heritage.optionNames);
        choose(heritage.choiceSpinner, heritage.optionNames, "Deepvein Stoneborn");
        ok(heritage);
        assertEquals("Select Background", top().title);
        assertEquals(12, sheet().feats.ancestryHitPoints);
    }

    // Job 60: the level-5 boosts need exactly four
    @Test
    public void levelUpBoostsNeedExactlyFour() {
        startPaid();
        newCharacter("Windkin", "Galeborn Windkin", "Ferryhand", "Warden");
        runUntil(null);
        // Three level-ups take the character from 1 to 4, so the fourth opens the level-5 boosts.
        for (int i = 0; i < 3; i++) {
            menu(R.id.action_level);
            runUntil(null);
        }
        menu(R.id.action_level);
        AbilityScoresDialog boosts = (AbilityScoresDialog) runUntil("AbilityScoresDialog");
        for (int i = 0; i < 3; i++)
            click(boosts.abilityChecks[i]);
        // Three boxes are refused with a message, and the boost dialog stays open.
        ok(boosts);
        MessageDialog rules = dialog(MessageDialog.class);
        assertEquals("Select four boosts.", rules.message);
        ok(rules);
        // Box 5 is the fourth boost, so with four taken box 4 locks.
        click(boosts.abilityChecks[5]);
        assertFalse(boosts.abilityChecks[4].isEnabled());
        int[] before = new int[6];
        for (int i = 0; i < 6; i++)
            before[i] = sheet().getAbilityScore(i);
        ok(boosts);
        // Ticked boxes 0, 1, 2 and 5 each gain 2; the unticked boxes 3 and 4 stay the same.
        for (int i = 0; i < 6; i++)
            assertEquals(before[i] + (i == 3 || i == 4 ? 0 : 2), sheet().getAbilityScore(i));
    }

    // Job 61: the class's skill choice, with its limit
    @Test
    public void skillMenuTrainsUpToItsCount() {
        launch();
        creator("Stoneborn", "Deepvein Stoneborn", "Archive Clerk", "Warden", "Path of the Bulwark");
        SkillMenuDialog menu = (SkillMenuDialog) runUntil("SkillMenuDialog");
        assertEquals(2, menu.menuLayout.getChildCount());
        click(skill(menu, "Acrobatics").button);
        click(skill(menu, "Intimidation").button);
        // Acrobatics used the only pick, so the tap on Intimidation is refused.
        assertFalse(skill(menu, "Intimidation").trained);
        ok(menu);
        cancel(top()); // Back: the menu again, its pick kept and its limit reached
        menu = (SkillMenuDialog) top();
        click(skill(menu, "Intimidation").button);
        assertFalse(skill(menu, "Intimidation").trained);
        ok(menu);
        // Acrobatics is trained at rank 2 and Intimidation stays at 0, even after Back and a
        // second try.
        assertEquals(2, sheet().getSkillRank("Acrobatics", ""));
        assertEquals(0, sheet().getSkillRank("Intimidation", ""));
    }

    // Job 62: a feat with unmet prerequisites is refused with "Select a feat"
    @Test
    public void featChoiceChecksPrerequisites() {
        launch();
        creator("Windkin", "Crossroads Blood", "Archive Clerk", "Runescribe");
        // Stops by title here, since every feat step shares the FeatSelectDialog class.
        FeatSelectDialog feats = (FeatSelectDialog) runUntil("Select a General Feat");
        pickFeat(feats, "Nimble Tumble");
        Feat tumble = feats.selectedFeat;
        // Nimble Tumble can be selected, but OK refuses it with a toast and the dialog stays.
        ok(feats);
        assertEquals("Select a feat", ShadowToast.getTextOfLatestToast());
        assertSame(feats, top());
        // Ticking the requirements box drops from the list the feats whose prerequisites are not
        // met.
        click(feats.requirementsCheckBox);
        assertFalse(feats.filteredFeats.contains(tumble));
        pickFeat(feats, "Keen Eyes");
        ok(feats);
        assertTrue(sheet().hasFeat("Keen Eyes"));
        assertFalse(sheet().hasFeat("Nimble Tumble"));
    }

    // Job 63: a shared menu picks one at creation and swaps it on level-up
    @Test
    public void customMenuKeepsItsPickAndReplaceLimits() {
        startPaid();
        newCharacter("Windkin", "Galeborn Windkin", "Archive Clerk", "Runescribe");
        SelectionDialog menu = (SelectionDialog) runUntil("FilterableListFragment");
        click(menu.checkBoxes.get(0).checkBox);
        // One pick reaches the menu's limit, so the second entry is disabled.
        assertFalse(menu.checkBoxes.get(1).isEnabled());
        ok(menu);
        runUntil(null);
        Character c = activity.characterData;
        assertEquals(Arrays.asList("Flame Glyph"), c.getMenuEntries("Glyph Focus"));
        // Alongside the pick, Crafting is at rank 2 once creation is done.
        assertEquals(2, c.getSkillRank("Crafting", ""));
        menu(R.id.action_level);
        menu = (SelectionDialog) runUntil("FilterableListFragment");
        LoreEntryView flame = menu.checkBoxes.get(0), frost = menu.checkBoxes.get(1);
        // No new pick until the earlier one is given up, and then only one
        assertTrue(flame.isChecked() && flame.isEnabled());
        assertFalse(frost.isEnabled());
        click(flame.checkBox);
        assertTrue(frost.isEnabled());
        click(frost.checkBox);
        assertFalse(flame.isEnabled());
        ok(menu);
        assertEquals(Arrays.asList("Frost Glyph"), c.getMenuEntries("Glyph Focus"));
        // The swap leaves Frost Glyph as the only entry and Nature at rank 2.
        assertEquals(2, c.getSkillRank("Nature", ""));
    }

    // Job 64: hit points for a new level
    @Test
    public void hitPointsForALevel() {
        startPaid();
        newCharacter("Stoneborn", "Deepvein Stoneborn", "Ferryhand", "Warden", "Path of the Lance");
        runUntil(null);
        int hitPoints = activity.characterData.getHitPoints();
        menu(R.id.action_level);
        HealthIncreaseDialog health = (HealthIncreaseDialog) runUntil("HealthIncreaseDialog");
        // Average of the d10 used by this class, 5.5 rounded up: 6, the amount OK adds.
        click(health.avgHpButton);
        assertEquals("6", health.editText.getText());
        // The preview read before OK must equal the computed maximum afterwards.
        String next = health.nextHpText.getText().toString();
        ok(health);
        assertEquals(hitPoints + 6, activity.characterData.getHitPoints());
        assertEquals(next, Integer.toString(activity.characterData.getComputedMaxHitPoints()));
    }

    // Job 65: a rule's weapon menu trains the chosen weapon
    @Test
    public void weaponMenuTrainsTheChosenWeapon() {
        launch();
        creator("Windkin", "Galeborn Windkin", "Archive Clerk", "Runescribe");
        WeaponTrainingDialog weapons = (WeaponTrainingDialog) runUntil("WeaponTrainingDialog");
        assertEquals("Martial", weapons.categorySpinner.getSelectedItem());
        // The rule fixes the category to Martial and locks both filters, so only the weapon choice
        // is left.
        assertFalse(weapons.categorySpinner.isEnabled() || weapons.rangeSpinner.isEnabled());
        choose(weapons.choiceSpinner, weapons.choiceNames, "Pike Hammer");
        // Uses the positive button, as runUntil does for this dialog.
        click(((AlertDialog) weapons.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Pike Hammer"), sheet().weapons.trainedWeapons);
    }

    // Job 66: Assurance taken as a skill feat asks for its skill
    @Test
    public void assuranceAsksForItsSkill() {
        startPaid();
        newCharacter("Stoneborn", "Deepvein Stoneborn", "Ferryhand", "Warden", "Path of the Lance");
        runUntil(null);
        menu(R.id.action_level);
        // Stops by title at the skill feat step of the first level-up.
        FeatSelectDialog feats = (FeatSelectDialog) runUntil("Select a Skill Feat");
        pickFeat(feats, "Assurance");
        ok(feats);
        AssuranceSkillDialog assurance = dialog(AssuranceSkillDialog.class);
        List<String> offered = new ArrayList<>();
        // Reads each radio button's label to learn which skills are offered.
        for (int i = 0; i < assurance.radioGroup.getChildCount(); i++)
            offered.add(((RadioButton) assurance.radioGroup.getChildAt(i)).getText().toString());
        // Athletics already has Assurance from the background
        assertFalse(offered.contains("Athletics"));
        // The index in the offered list is the child index, so this taps Intimidation.
        click(assurance.radioGroup.getChildAt(offered.indexOf("Intimidation")));
        ok(assurance);
        List<String> skills = new ArrayList<>();
        // Each Assurance entry keeps its skill in info; the background's entry and this pick make
        // two.
        for (Character.BuildData.FeatEntry feat : sheet().findFeats("Assurance", "general", "skill"))
            skills.add(feat.info);
        assertEquals(Arrays.asList("Athletics", "Intimidation"), skills);
    }
}
