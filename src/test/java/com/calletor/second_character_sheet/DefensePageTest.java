/*
 * Drives the defense page through its real views and dialogs, checking what each button shows
 * after the character data changes or a dialog is confirmed. Each test calls begin() first, which
 * starts the app and caches the defense page and the character data that the helpers read. Tests
 * either write to the data directly and then call updateFragmentFlags, or open a dialog with click
 * or longClick, fill its fields with type or pick, and confirm it with ok. Several tests call
 * restart() to show that a value reaches storage, and others look at the offense and spells pages
 * to show that resource slots share one source.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.Spinner;

import org.junit.Test;

/** Issue 6: the defense page's jobs (23 to 34), run from the start on the page's real views. */
public class DefensePageTest extends AppTest {

    /**
     * Set by begin(); both fields are null until it runs, so every test must call begin() before
     * any helper.
     */
    CharacterSheetFragment page;
    Character sheet;

    private void begin() {
        start();
        page = activity.defense;
        sheet = activity.characterData;
    }

    /**
     * Joins a button's title and value with one space, so a test can compare a single string such
     * as "HP 20".
     */
    private static String shown(TitledButton b) {
        return b.titleView.getText() + " " + b.button.getText();
    }

    /**
     * Selects every entry whose text equals item; if nothing matches, the selection stays as it
     * was and the test fails later on the shown text.
     */
    private void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        // Lets the selection listener run before the caller reads anything.
        idle();
    }

    /**
     * Looks a resource up by its stored name, so the tests can set values the page only reads.
     */
    private Character.Resources2.Resource res(String name) {
        return sheet.resources.findByName(name);
    }

    @Test
    public void job23_showsTheSummary() {
        begin();
        sheet.setCharacterName("Valeros");
        sheet.setCharacterNote("Fighter 3");
        // Current 15 plus temporary 5 is why the button later reads HP 20 and not HP 15.
        res("Hit Points").maxValue = 20;
        res("Hit Points").currentValue = 15;
        res("Temporary Hit Points").currentValue = 5;
        // A score of 14 in slot 1 gives +2, which shows up as Armor Class 12 (10 + 2) and Reflex
        // +2.
        sheet.abilities.setScore(1, 14);
        // Views refresh only after this call, so the writes above are not on screen until it runs.
        activity.updateFragmentFlags(1);
        assertEquals("Valeros", page.charNameButton.getText().toString());
        assertEquals("Fighter 3", page.charLevelButton.getText().toString());
        assertEquals("HP 20", shown(page.hpButton));
        assertEquals(0xFF086BFF, page.hpButton.button.getCurrentTextColor());
        assertEquals("Perception 0", shown(page.initButton));
        assertEquals("Speed 30", shown(page.speedButton));
        assertEquals("Armor Class 12", shown(page.armorButtons[1]));
        assertEquals("14 +2", page.statScoreButtons[1].getText() + " " + page.statModTexts[1].getText());
        assertEquals("Reflex +2", shown(page.saveButtons[1]));
        // A dying count above zero replaces the hit point total on the same button.
        res("Dying").currentValue = 2;
        activity.updateFragmentFlags(1);
        assertEquals("Dying 2", shown(page.hpButton));
    }

    @Test
    public void job24_renamesTheCharacter() {
        begin();
        longClick(page.charNameButton);
        NameOrLevelDialog dialog = dialog(NameOrLevelDialog.class);
        // The input type is compared as the OR of both flags, so adding or dropping either flag
        // fails this check.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, dialog.editText.editText.getInputType()); // a text keyboard
        type(dialog.editText.editText, "Valeros");
        ok(dialog);
        assertEquals("Valeros", sheet.getCharacterName());
        assertEquals("Valeros", page.charNameButton.getText().toString());
    }

    @Test
    public void job25_editsTheLevelText() {
        begin();
        longClick(page.charLevelButton);
        NameOrLevelDialog dialog = dialog(NameOrLevelDialog.class);
        type(dialog.editText.editText, "Fighter 3");
        ok(dialog);
        assertEquals("Fighter 3", page.charLevelButton.getText().toString());
    }

    /**
     * The mode index chooses the radio button: 0 damages, 1 heals and 2 adds temporary hit points,
     * as the numbers in job26 show.
     */
    private void health(int mode, String amount) {
        click(page.hpButton);
        HealthDialog dialog = dialog(HealthDialog.class);
        click(dialog.modeRadios[mode]);
        type(dialog.editText.editText, amount);
        ok(dialog);
    }

    @Test
    public void job26_damageHealTemporaryAndDying() {
        begin();
        res("Hit Points").maxValue = 20;
        res("Hit Points").currentValue = 20;
        // 20 minus 7 leaves 13; healing 3 gives 16; 5 temporary hit points show as 21.
        health(0, "7");
        assertEquals("HP 13", shown(page.hpButton));
        health(1, "3");
        assertEquals("HP 16", shown(page.hpButton));
        health(2, "5");
        assertEquals("HP 21", shown(page.hpButton));
        // damage takes the temporary hit points first
        health(0, "3");
        assertEquals(2, res("Temporary Hit Points").currentValue);
        // The first 2 of these 4 points empty the temporary pool and the other 2 take current from
        // 16 to 14.
        health(0, "4");
        assertEquals("HP 14", shown(page.hpButton));
        assertEquals(0, res("Temporary Hit Points").currentValue);
        // 30 damage is more than the 14 left, so the button switches to a dying count of 1.
        health(0, "30");
        assertEquals("Dying 1", shown(page.hpButton));
        click(page.hpButton);
        HealthDialog dialog = dialog(HealthDialog.class);
        // Hit points stop at zero; they do not go negative.
        assertEquals("0", dialog.hitPointsText.getText().toString());
        assertTrue(dialog.dyingButtons[0].isEnabled()); // a stored count can be lowered
        // Raises the stored count from 1 to 2.
        click(dialog.dyingButtons[1]);
        ok(dialog);
        assertEquals("Dying 2", shown(page.hpButton));
    }

    @Test
    public void healthDialogChecks_noAmountChangesNothing_dyingIsCapped() {
        begin();
        res("Hit Points").maxValue = 20;
        res("Hit Points").currentValue = 20;
        // Neither a zero amount nor text that does not parse may change the total.
        health(0, "0");
        health(0, "abc");
        assertEquals(20, sheet.getTotalHitPoints());
        click(page.hpButton);
        HealthDialog dialog = dialog(HealthDialog.class);
        // Typing 9 into the first labeled field is stored as 4, which shows the dying count has an
        // upper bound.
        type(dialog.labeledFields[0].editText, "9");
        ok(dialog);
        assertEquals(4, sheet.getDyingValue());
    }

    @Test
    public void job27_maxHitPointsSurviveARestart() {
        begin();
        // With the score in slot 2 at 14 and level 3, the dialog offers 6 before any typing.
        sheet.abilities.setScore(2, 14);
        sheet.setLevel(3);
        longClick(page.hpButton);
        MaxHealthDialog dialog = dialog(MaxHealthDialog.class);
        assertEquals("6", dialog.editText.getText());
        type(dialog.editText.editText, "30");
        ok(dialog);
        // The recreated activity has new fragments, so the page must be read from activity.defense
        // and not from the cached field.
        restart();
        longClick(activity.defense.hpButton);
        assertEquals("30", dialog(MaxHealthDialog.class).editText.getText());
    }

    @Test
    public void job28_choosesTheInitiativeSkillAndEditsIt() {
        begin();
        longClick(page.initButton);
        InitiativeDialog dialog = dialog(InitiativeDialog.class);
        // The skill choice and the proficiency set in the nested LoreDialog both have to survive
        // two OK presses, the inner one first.
        pick(dialog.skillSpinner, "Stealth");
        click(dialog.editButton);
        LoreDialog editor = dialog(LoreDialog.class);
        pick(editor.proficiencySpinner, "Trained");
        ok(editor);
        ok(dialog);
        // With default scores, Stealth at Trained reads 3.
        assertEquals("Stealth 3", shown(page.initButton));
    }

    @Test
    public void job29_editsAMovementType() {
        begin();
        longClick(page.speedButton);
        MovementDialog dialog = dialog(MovementDialog.class);
        pick(dialog.proficiencySpinner, "Climb");
        type(dialog.editText.editText, "20");
        type(dialog.miscBonusEditText.editText, "5");
        // The total updates while typing: 20 plus the misc bonus of 5 is 25, before OK.
        assertEquals("25", dialog.bonusTotalText.getText().toString());
        ok(dialog);
        assertEquals("Climb 25", shown(page.speedButton));
    }

    @Test
    public void job30_usesAndRegainsResourcesOnEveryPage() {
        begin();
        // The defense page's first armor slot, the spells page's first resource slot and the
        // shared Focus Points resource are one value, so a change on one page shows on the others.
        res("Focus Points").maxValue = 3;
        click(page.armorButtons[0]);
        ResourceDialog dialog = dialog(ResourceDialog.class);
        // Action 2 followed by action 0 leaves 2 of the 3 points.
        click(dialog.actionButtons[2]);
        click(dialog.actionButtons[0]);
        ok(dialog);
        assertEquals("Focus Pts 2", shown(page.armorButtons[0]));
        click(activity.spells.resourceButtons[0]);
        dialog = dialog(ResourceDialog.class);
        // Action 1 from the spells page brings the value shown on the defense page back to 3.
        click(dialog.actionButtons[1]);
        ok(dialog);
        assertEquals("Focus Pts 3", shown(page.armorButtons[0]));
        click(activity.offense.offenseButtons[0]);
        dialog = dialog(ResourceDialog.class);
        click(dialog.actionButtons[0]);
        ok(dialog);
        assertEquals("Actions 2", shown(activity.offense.offenseButtons[0]));
        // The second armor slot shows Armor Class, not a resource, so a plain tap opens no value
        // dialog.
        click(page.armorButtons[1]);
        assertNull(dialog(ResourceDialog.class));
    }

    @Test
    public void job31_configuresAndAddsResourcesOnEveryPage() {
        begin();
        longClick(page.armorButtons[2]);
        ResourceEditorDialog dialog = dialog(ResourceEditorDialog.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, dialog.editText.editText.getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, dialog.displayNameField.editText.getInputType());
        // Creates Rage with a maximum of 4 and a d6 die; its current value starts at 0, hence
        // "Rage 0d6".
        click(dialog.newResourceButton);
        type(dialog.editText.editText, "Rage");
        type(dialog.maxValueField.editText, "4");
        click(dialog.showDiceBox);
        type(dialog.dieSizeField.editText, "6");
        ok(dialog);
        assertEquals("Rage 0d6", shown(page.armorButtons[2]));
        longClick(activity.offense.offenseButtons[2]);
        dialog = dialog(ResourceEditorDialog.class);
        type(dialog.editText.editText, "Ki");
        ok(dialog);
        assertEquals("Ki 0", shown(activity.offense.offenseButtons[2]));
        longClick(activity.spells.resourceButtons[2]);
        dialog = dialog(ResourceEditorDialog.class);
        // A slot on another page can point at an existing resource by choosing it in the spinner.
        pick(dialog.resourceSpinner, "Rage");
        ok(dialog);
        assertEquals("Rage 0d6", shown(activity.spells.resourceButtons[2]));
        longClick(activity.spells.resourceButtons[2]);
        dialog = dialog(ResourceEditorDialog.class);
        // Removing sets the name field back to the first name in the list.
        click(dialog.removeResourceButton);
        assertEquals(dialog.resourceNames.get(0), dialog.editText.getText());
        ok(dialog);
        // The emptied slot falls back to showing Actions.
        assertEquals("Actions 3", shown(activity.spells.resourceButtons[2]));
        // The defense slot still points at the removed Rage.
        click(page.armorButtons[2]); // its resource is gone: no value dialog
        assertNull(dialog(ResourceDialog.class));
        // Removal takes effect even when the dialog is then cancelled: each slot stops opening a
        // value dialog.
        for (TitledButton button : new TitledButton[] {activity.offense.offenseButtons[2], activity.spells.resourceButtons[1]}) {
            longClick(button);
            dialog = dialog(ResourceEditorDialog.class);
            click(dialog.removeResourceButton);
            cancel(dialog);
            click(button);
            assertNull(dialog(ResourceDialog.class));
        }
        restart();
        // The removal was saved, so after a restart no resource named Rage is found.
        assertNull(activity.characterData.resources.findByName("Rage"));
    }

    @Test
    public void resourceEditorChecks_emptyOrDuplicateNameIsRefused() {
        begin();
        longClick(page.armorButtons[0]);
        ResourceEditorDialog dialog = dialog(ResourceEditorDialog.class);
        // An empty name is refused with an error and the dialog stays open.
        type(dialog.editText.editText, "");
        ok(dialog);
        assertEquals("Name is required", dialog.editText.editText.getError().toString());
        // "speed" is refused even though its case differs from the existing name, so the duplicate
        // check ignores case.
        type(dialog.editText.editText, "speed");
        ok(dialog);
        assertEquals("A resource with that name already exists", dialog.editText.editText.getError().toString());
        assertSame(dialog, dialog(ResourceEditorDialog.class));
        // Neither refused attempt renamed the slot's resource.
        assertEquals("Focus Points", sheet.getSpellSlot(4).name);
    }

    @Test
    public void job32_editsTheArmorClass() {
        begin();
        // A score of 16 gives +3, which the dialog shows before any editing.
        sheet.abilities.setScore(1, 16);
        longClick(page.armorButtons[1]);
        ArmorClassFragment dialog = dialog(ArmorClassFragment.class);
        assertEquals("3", dialog.editText.getText());
        type(dialog.armorBonus.editText, "4");
        type(dialog.maxDexBonus.editText, "2");
        type(dialog.miscBonusEditText.editText, "2");
        // A maximum Dexterity bonus of 2 caps the +3, so 10 + 4 armor + 2 + 2 misc gives 18.
        assertEquals("18", dialog.bonusTotalText.getText().toString());
        ok(dialog);
        restart();
        assertEquals("Armor Class 18", shown(activity.defense.armorButtons[1]));
    }

    @Test
    public void job33_editsASavingThrow() {
        begin();
        longClick(page.saveButtons[1]);
        SaveThrowEditFragment dialog = dialog(SaveThrowEditFragment.class);
        // With the default score, Expert plus the misc bonus of 1 reads +6.
        pick(dialog.proficiencySpinner, "Expert");
        type(dialog.miscBonusEditText.editText, "1");
        ok(dialog);
        assertEquals("Reflex +6", shown(page.saveButtons[1]));
    }

    @Test
    public void job34_editsAnAbilityScoreAndRefreshesThePages() {
        begin();
        longClick(page.statScoreButtons[1]);
        AbilityScoreDialog dialog = dialog(AbilityScoreDialog.class);
        type(dialog.editText.editText, "16");
        ok(dialog);
        // One edit refreshes the score, its modifier, the Reflex save and the armor class, each
        // from 14 to 16, or +2 to +3.
        assertEquals("16 +3", page.statScoreButtons[1].getText() + " " + page.statModTexts[1].getText());
        assertEquals("Reflex +3", shown(page.saveButtons[1]));
        assertEquals("Armor Class 13", shown(page.armorButtons[1]));
    }
}
