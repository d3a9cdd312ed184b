/*
 * Checks the skills and notes pages by writing to characterData or typing into fields, then
 * reading the shown texts and the stored note sections, often after restart to prove the values
 * were saved. swipeTo moves the pager and runs frames so paging side effects happen before an
 * assertion; row finds a skill row by its shown name across every ability layout; section reads a
 * notes section by its title.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** Issue 7: the skills page (jobs 35 to 38) and the notes page (jobs 56, 57). */
public class SkillsNotesPagesTest extends AppTest {

    /** Pages the pager to that item and runs its scroll to the end, as the screen's frames do. */
    private void swipeTo(int item) {
        activity.setCurrentPage(item);
        frames(1000);
        idle();
    }

    /** The skills page's row showing that name, or null. */
    private SkillRow row(String name) {
        // Child 0 of each layout is skipped and every later child is cast to SkillRow; a null
        // layout is passed over.
        for (LinearLayout layout : activity.skills.skillLayouts)
            for (int i = 1; layout != null && i < layout.getChildCount(); i++)
                if (name.equals(((SkillRow) layout.getChildAt(i)).skillName))
                    return (SkillRow) layout.getChildAt(i);
        return null;
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    private Character.Notes.Section section(String title) {
        return activity.characterData.notes.getSectionByTitle(title);
    }

    @Test
    public void job35SkillsShowByAbilityWithArmorPenalty() {
        start();
        activity.characterData.setAbilityScores(new int[] {16, 14, 10, 12, 10, 8});
        activity.characterData.armor.getArmor().armorCheck = -1;
        // The scores and the armor check were written straight into the data, so restart rebuilds
        // the page from them.
        restart();
        assertEquals("Strength   +3", text(activity.skills.skillTexts[0]));
        assertEquals("Charisma   -1", text(activity.skills.skillTexts[5]));
        // Example: Strength +3 with armor check -1 gives Athletics +2, and Dexterity +2 with the
        // same -1 gives Acrobatics +1.
        assertEquals("+2", text(row("Athletics").button));
        assertEquals("+1", text(row("Acrobatics").button));
        assertEquals("+1", text(row("Arcana").button));
        // Stealth sits under layout 1, the second ability.
        assertTrue(row("Stealth").getParent() == activity.skills.skillLayouts[1]);
    }

    @Test
    public void job36SkillFeaturesNoteShowsAndHidesOnPaging() {
        start();
        activity.characterData.addNote("Roll twice", "Keen Eyes", "Skill Features");
        restart();
        swipeTo(2);
        FeatNoteButton note = activity.skills.skillNotesButton;
        assertEquals("Keen Eyes: Roll twice", text(note.noteButton));
        click(note.noteButton);
        // The last child of editLayout is the text field of the opened note.
        EditText field = (EditText) note.editLayout.getChildAt(note.editLayout.getChildCount() - 1);
        type(field, "Roll twice, take the best");
        // Paging away closes the editor, and the button then shows the edited text.
        swipeTo(3);
        assertEquals(View.GONE, note.editLayout.getVisibility());
        assertEquals("Keen Eyes: Roll twice, take the best", text(note.noteButton));
    }

    @Test
    public void job37LongPressEditsSkill() {
        start();
        longClick(row("Lore").button);
        LoreDialog dialog = dialog(LoreDialog.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, dialog.loreEditText.editText.getInputType());
        type(dialog.levelEditText.editText, "3");
        type(dialog.miscBonusEditText.editText, "1");
        // Untrained, the typed level of 3 adds nothing and only the bonus of 1 counts; proficiency
        // choice 2 brings in the level, and the total becomes 8.
        assertEquals("1", text(dialog.bonusTotalText));
        dialog.proficiencySpinner.setSelection(2);
        idle();
        assertEquals("8", text(dialog.bonusTotalText));
        type(dialog.loreEditText.editText, "Sailing");
        ok(dialog);
        assertEquals("+8", text(row("Lore: Sailing").button));
        // The level typed in the lore dialog becomes the character's level.
        assertEquals(3, activity.characterData.getLevel());
    }

    @Test
    public void job38AddAndRemoveLore() {
        start();
        longClick(row("Lore").button);
        // the only lore cannot be removed
        assertFalse(dialog(LoreDialog.class).removeLoreButton.isEnabled());
        click(dialog(LoreDialog.class).addLoreButton);
        MessageDialog confirm = dialog(MessageDialog.class);
        assertEquals("Add a New Lore?", confirm.message);
        // Confirming closes the lore dialog, stays on page 2 and adds a lore with a blank name,
        // shown as Lore: followed by two spaces.
        ok(confirm);
        assertNull(dialog(LoreDialog.class));
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, activity.characterData.countLore());
        longClick(row("Lore:  ").button);
        LoreDialog dialog = dialog(LoreDialog.class);
        assertTrue(dialog.removeLoreButton.isEnabled());
        click(dialog.removeLoreButton);
        ok(dialog(MessageDialog.class));
        assertEquals(1, activity.characterData.countLore());
        assertNull(row("Lore:  "));
    }

    @Test
    public void job56CharacterNotesSurviveSwipeAndReload() {
        start();
        swipeTo(6);
        // As the keys test shows, field 0 is Class and field 4 is Experience; the coin fields get
        // 5 to 8, so PP, the last, holds 8.
        String[] texts = {"Fighter", "Elf", "Acolyte", "Neutral", "120"};
        for (int i = 0; i < 5; i++)
            type(activity.notes.sectionNoteFields[i].editText, texts[i]);
        for (int i = 0; i < 4; i++)
            type(activity.notes.coinNoteFields[i].editText, "" + (i + 5));
        swipeTo(1);
        // The defense page's level button shows the Class text typed on the notes page.
        assertEquals("Fighter", activity.defense.charLevelButton.getText().toString());
        swipeTo(6);
        restart();
        for (int i = 0; i < 5; i++)
            assertEquals(texts[i], text(activity.notes.sectionNoteFields[i].editText));
        for (int i = 0; i < 4; i++)
            assertEquals("" + (i + 5), text(activity.notes.coinNoteFields[i].editText));
        assertEquals("Fighter", section("Class").getNoteText(0));
        assertEquals("8", section("PP").getNoteText(0));
    }

    @Test
    public void job57FeatureNotesEditTheirSections() {
        start();
        swipeTo(6);
        // Each feature button opens its editor, and child 0 of editLayout is the text field.
        for (int i = 0; i < 10; i++) {
            click(activity.notes.featNoteFields[i].noteButton);
            type((TextView) activity.notes.featNoteFields[i].editLayout.getChildAt(0), "Feature " + i);
        }
        restart();
        for (int i = 0; i < 10; i++)
            assertEquals("Feature " + i, text(activity.notes.featNoteFields[i].noteButton));
        // Field 0 writes the Ancestry Features section and field 9 writes Equipment.
        assertEquals("Feature 0", section("Ancestry Features").getNoteText(0));
        assertEquals("Feature 9", section("Equipment").getNoteText(0));
    }

    /** Typed keys: a letter is refused by Experience and the coins, taken by Class. */
    @Test
    public void experienceAndCoinsTakeNumbersOnly() {
        start();
        swipeTo(6);
        EditText[] fields = {activity.notes.sectionNoteFields[0].editText, activity.notes.sectionNoteFields[4].editText,
                activity.notes.coinNoteFields[0].editText, activity.notes.coinNoteFields[3].editText};
        // Each field gets the key A and then the key 5; Class keeps both, while Experience and the
        // coins drop the letter.
        for (EditText field : fields)
            for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_5}) {
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
        assertEquals("a5", section("Class").getNoteText(0));
        assertEquals("5", section("Experience").getNoteText(0));
        assertEquals("5", section("CP").getNoteText(0));
        assertEquals("5", section("PP").getNoteText(0));
    }
}
