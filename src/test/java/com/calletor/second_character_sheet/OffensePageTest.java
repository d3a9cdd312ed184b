/*
 * Exercises the offense page through its weapon rows and dialogs: weapons are added with
 * AddWeaponDialog, edited with WeaponDialogFragment, cycled with the attack button and removed
 * after a MessageDialog. page() moves the pager to item 3 before every lookup, so each helper
 * works whatever page an earlier step left showing. Assertions read the shown button texts through
 * shown, and several check them again after restart to prove the values were stored in
 * characterData.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

/** Issue 8: the offense page's jobs (39 to 43) run from the start. */
public class OffensePageTest extends AppTest {

    private OffenseFragment page() {
        // Paging and idling before returning lets the fragment be created and laid out, so callers
        // can read its views directly.
        activity.setCurrentPage(3);
        idle();
        return activity.offense;
    }

    /** New Weapon, a category (0 simple, 1 martial) and melee (0) or ranged (1), a choice, Done. */
    private void addWeapon(int category, int range, int choice) {
        click(page().newWeaponButton);
        AddWeaponDialog add = dialog(AddWeaponDialog.class);
        // An idle follows each spinner change because the next spinner's items depend on the
        // earlier selection, as the choice lists in the ancestry test show.
        add.categorySpinner.setSelection(category);
        idle();
        add.rangeSpinner.setSelection(range);
        idle();
        add.choiceSpinner.setSelection(choice);
        idle();
        ok(add);
    }

    private WeaponView weapon(int index) {
        // Rows are children of weaponLayout in the order the weapons were added.
        return (WeaponView) page().weaponLayout.getChildAt(index);
    }

    private String shown(WeaponView view) {
        // An empty field shows as nothing between two bars; in Maul||Slashing the range is blank.
        return view.nameButton.getText() + "|" + view.rangeButton.getText() + "|" + view.typeButton.getText()
                + "|" + view.attackButton.getText() + "|" + view.damageButton.getText();
    }

    @Test
    public void job39_pageListsWeaponsAndOffenseResources() {
        start();
        OffenseFragment page = page();
        // A fresh character's first resource button is titled Actions and shows 3.
        assertEquals("Actions", page.offenseButtons[0].titleView.getText().toString());
        assertEquals("3", page.offenseButtons[0].button.getText().toString());
        assertEquals("Focus Pts", page.offenseButtons[1].titleView.getText().toString());
        assertEquals("Resource", page.offenseButtons[2].titleView.getText().toString());
        // The training level and the weapon are written straight into characterData, past the
        // dialogs, so the page only shows them after updateFragmentFlags.
        activity.characterData.weapons.martialTraining = 2;
        activity.characterData.weapons.addWeaponContainerFromItem(activity.character.findWeapon("Ridge Bow"), activity.character);
        activity.updateFragmentFlags(516);
        // With training set to 2 the bow shows +3; untrained, job40 shows the same bow at +0.
        assertEquals("Ridge Bow|60|Piercing|+3|1d8", shown(weapon(0)));
    }

    @Test
    public void job40_newWeaponAddsAChosenOrCustomWeapon() {
        start();
        click(page().newWeaponButton);
        AddWeaponDialog add = dialog(AddWeaponDialog.class);
        // Category 1 and range 1 narrow the choices to one weapon, whose stats fill the preview
        // texts.
        add.categorySpinner.setSelection(1);
        idle();
        add.rangeSpinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Ridge Bow"), add.choiceLabels);
        assertEquals("1d8 piercing", add.damageText.getText().toString());
        assertEquals("60 ft.", add.rangeText.getText().toString());
        assertEquals("propulsive", add.propertiesText.getText().toString());
        ok(add);
        click(page().newWeaponButton);
        add = dialog(AddWeaponDialog.class);
        // Choosing custom and pressing OK adds a weapon with an empty name and empty damage text.
        click(add.customRadio);
        ok(add);
        assertEquals(2, page().weaponLayout.getChildCount());
        // untrained: the level is not added
        assertEquals("Ridge Bow|60|Piercing|+0|1d8", shown(weapon(0)));
        assertEquals("|", weapon(1).nameButton.getText() + "|" + weapon(1).damageButton.getText());
    }

    @Test
    public void job41_weaponEditorWritesEveryFieldAndItSurvivesAReload() {
        start();
        addWeapon(1, 0, 1);
        longClick(weapon(0).damageButton);
        WeaponDialogFragment edit = dialog(WeaponDialogFragment.class);
        // A long press on damage opens the editor with content layout 2 shown and the spinners set
        // from the weapon.
        assertEquals(View.VISIBLE, edit.contentLayouts[2].getVisibility());
        assertEquals("Bludgeoning|Melee|One Handed", edit.optionSpinners[0].getSelectedItem() + "|"
                + edit.optionSpinners[1].getSelectedItem() + "|" + edit.optionSpinners[2].getSelectedItem());
        type(edit.editText.editText, "Maul");
        // Spinner 0 becomes Slashing, and spinner 2 at index 1 makes the weapon two-handed, which
        // the last assertion reads from the stored weapon.
        edit.optionSpinners[0].setSelection(2);
        edit.optionSpinners[2].setSelection(1);
        click(edit.tabLayouts[1]);
        edit.attackSpinners[0].setSelection(2);
        // idle lets the attack spinner's change take effect before the bonus is typed; the total
        // then reads +6.
        idle();
        type(edit.attackEditTexts[2].editText, "1");
        assertEquals("+6", edit.attackTotalView.getText().toString());
        click(edit.tabLayouts[2]);
        type(edit.damageEditTexts[1].editText, "1");
        type(edit.damageEditTexts[2].editText, "2");
        // Checking the first extra-die box shows its die field, and a 4 there adds +1d4 between
        // the base dice and the flat 2.
        click(edit.extraDieCheckBoxes[0]);
        type(edit.dieEditTexts[3], "4");
        assertEquals("2d10+1d4+2", edit.damageTotalView.getText().toString());
        ok(edit);
        assertEquals("Maul||Slashing|+6|2d10+1d4+2", shown(weapon(0)));
        restart();
        // After reload the row matches exactly, so every edited field was saved.
        assertEquals("Maul||Slashing|+6|2d10+1d4+2", shown(weapon(0)));
        assertTrue(activity.characterData.weapons.weaponContainers.get(0).weapon.twoHanded);
    }

    @Test
    public void job42_attackButtonCyclesOneTwoThreeAttacks() {
        start();
        addWeapon(0, 0, 0);
        addWeapon(1, 0, 0);
        // Each click adds one attack with a falling penalty, -5 then -10, and a further click
        // after three wraps back to one.
        click(weapon(0).attackButton);
        assertEquals("+0/-5", weapon(0).attackButton.getText().toString());
        click(weapon(0).attackButton);
        assertEquals("+0/-5/-10", weapon(0).attackButton.getText().toString());
        // an agile weapon takes -4 and -8; the modes survive a reload
        click(weapon(1).attackButton);
        click(weapon(1).attackButton);
        assertEquals("Hookblade|+0/-4/-8", weapon(1).nameButton.getText() + "|" + weapon(1).attackButton.getText());
        restart();
        assertEquals("+0/-4/-8", weapon(1).attackButton.getText().toString());
        // The first weapon was left at three attacks before the restart, so one click brings it
        // back to +0.
        click(weapon(0).attackButton);
        assertEquals("+0", weapon(0).attackButton.getText().toString());
    }

    @Test
    public void job43_removeWeaponAfterConfirmation() {
        start();
        addWeapon(0, 0, 0);
        // The row's extra button asks before removing; cancel keeps both the row and the stored
        // container.
        click(weapon(0).extraButton);
        MessageDialog confirm = dialog(MessageDialog.class);
        assertEquals("Remove Knotted Club?", confirm.message);
        cancel(confirm);
        assertEquals(1, page().weaponLayout.getChildCount());
        click(weapon(0).extraButton);
        ok(dialog(MessageDialog.class));
        assertEquals(0, page().weaponLayout.getChildCount());
        assertTrue(activity.characterData.weapons.weaponContainers.isEmpty());
    }

    @Test
    public void ancestryWeaponsCountOneCategoryLower() {
        start();
        // After applying this ancestry, two weapons appear under category 0 and Hookblade under
        // category 1.
        activity.characterData.applyAncestry(activity.character.findAncestry("Stoneborn"));
        click(page().newWeaponButton);
        AddWeaponDialog add = dialog(AddWeaponDialog.class);
        assertEquals(Arrays.asList("Knotted Club", "Pike Hammer"), add.choiceLabels);
        add.categorySpinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Hookblade"), add.choiceLabels);
    }

    @Test
    public void extraDiceSavedUpToTheFirstUncheckedBox() {
        start();
        addWeapon(0, 0, 0);
        longClick(weapon(0).damageButton);
        WeaponDialogFragment edit = dialog(WeaponDialogFragment.class);
        // Boxes 1 and 2 are checked, then box 1 is unchecked, so box 2 stays checked but hidden;
        // only the 1d4 before the first unchecked box counts, and one extra die is stored.
        click(edit.extraDieCheckBoxes[0]);
        type(edit.dieEditTexts[3], "4");
        click(edit.extraDieCheckBoxes[1]);
        click(edit.extraDieCheckBoxes[2]);
        click(edit.extraDieCheckBoxes[1]);
        // the third box is still checked but hidden: neither the total nor OK takes it
        assertEquals(View.GONE, edit.extraDieLayouts[2].getVisibility());
        assertEquals("1d6+1d4", edit.damageTotalView.getText().toString());
        ok(edit);
        assertEquals("1d6+1d4", weapon(0).damageButton.getText().toString());
        assertEquals(1, activity.characterData.weapons.weaponContainers.get(0).weapon.extraDice.size());
    }

    @Test
    public void halfAbilityBoxHalvesTheDamageBonus() {
        start();
        // A score of 14 gives +2; the ranged martial weapon starts with the half-ability box
        // checked and shows +1, half of +2.
        activity.characterData.abilities.setScore(0, 14);
        addWeapon(1, 1, 0);
        assertEquals("1d8+1", weapon(0).damageButton.getText().toString());
        longClick(weapon(0).damageButton);
        WeaponDialogFragment edit = dialog(WeaponDialogFragment.class);
        assertEquals("1d8+1", edit.damageTotalView.getText().toString());
        // Unchecking the box restores the full +2, and OK writes it to the row.
        click(edit.halfAbilityCheckBox);
        assertFalse(edit.halfAbilityCheckBox.isChecked());
        assertEquals("1d8+2", edit.damageTotalView.getText().toString());
        ok(edit);
        assertEquals("1d8+2", weapon(0).damageButton.getText().toString());
    }
}
