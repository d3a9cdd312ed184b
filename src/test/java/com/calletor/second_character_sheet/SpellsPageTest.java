/*
 * Drives the spells page of a started MainActivity through AppTest's helpers and checks the rows,
 * the dialogs and the model. page() selects the page, holder() forces a layout pass so rows are
 * bound, and row(), header() and text() read a row by its adapter position; names() and spell() do
 * the same for a SpellListDialog. Tests often call restart() midway to check that a change is
 * still shown afterwards.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** Issue 9: the spells page's jobs (44 to 50) run from the start. */
public class SpellsPageTest extends AppTest {

    /**
     * The page is selected again on every call, so the helpers read activity.spells even after
     * restart() or a dialog.
     */
    private SpellsFragment page() {
        activity.setCurrentPage(4);
        idle();
        return activity.spells;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Rows may not be bound before a layout pass, so the list is measured exactly at its own
        // size and laid out in place; a position with no bound row still gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = holder(page().recyclerView, position);
        return holder instanceof SpellsFragment.SpellAdapter.HeaderViewHolder
                ? ((SpellsFragment.SpellAdapter.HeaderViewHolder) holder).header
                : ((SpellsFragment.SpellAdapter.SlotViewHolder) holder).button;
    }

    private DoubleButtonView header(int position) {
        return (DoubleButtonView) row(position);
    }

    private String text(int position) {
        View view = row(position);
        // A header gives its main text, '|', then the second button's text only while that button
        // is VISIBLE, so 'Cantrips|' is a header whose counter is not shown.
        if (!(view instanceof DoubleButtonView))
            return ((TextView) view).getText().toString();
        DoubleButtonView header = (DoubleButtonView) view;
        return header.mainButton.getText() + "|"
                + (header.secondButton.getVisibility() == View.VISIBLE ? header.secondButton.getText() : "");
    }

    /** A finger's tap (unlike performClick, it skips a view that is not clickable). */
    private void tap(View view) {
        // Down and up land on the view's centre 50 ms apart; the click they produce may be posted
        // to the main thread, so idle() comes last.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Long-press the empty entry under a level, type a name, OK. */
    private void addSpell(int emptyRow, String name) {
        // Only an empty entry opens SpellSelectionDialog; a filled one opens SpellListDialog
        // (job49), so emptyRow must be blank.
        longClick(row(emptyRow));
        SpellSelectionDialog add = dialog(SpellSelectionDialog.class);
        type(add.editText.editText, name);
        ok(add);
    }

    private static String names(SpellListDialog list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.adapter.getItemCount(); i++)
            names.append(i > 0 ? "|" : "").append(list.adapter.getSpellName(i));
        return names.toString();
    }

    private static View spell(SpellListDialog list, int position) {
        return holder(list.spellRecyclerView, position).itemView;
    }

    @Test
    public void job44_pageListsLevelsSpellsAndSlots() {
        start();
        // Headers sit at 0, 2 and 4 with one entry row under each; Abilities and Cantrips show no
        // counter, while 1st level already shows '0 / 0' before any slot is set.
        assertEquals("Abilities|", text(0));
        assertEquals("Cantrips|", text(2));
        assertEquals("1st Level Spells|0 / 0", text(4));
        addSpell(5, "Ink Bolt");
        assertEquals("Ink Bolt", text(5));
        assertEquals(1.0f, row(5).getAlpha(), 0);
        assertEquals(0.5f, row(6).getAlpha(), 0);
        // A real tap on the 1st level header collapses it: 25 rows drop to 23 as Ink Bolt at 5 and
        // the blank entry at 6 are hidden, and 2nd level moves up from 7 to 5.
        assertEquals(25, page().adapter.getItemCount());
        tap(header(4));
        assertEquals(23, page().adapter.getItemCount());
        assertEquals("2nd Level Spells|0 / 0", text(5));
        restart();
        assertEquals("2nd Level Spells|0 / 0", text(5));
        click(header(4));
        assertEquals("Ink Bolt", text(5));
    }

    @Test
    public void job45_tapSpellTogglesPrepared() {
        start();
        addSpell(5, "Ink Bolt");
        // Each click flips the entry between full and half alpha, and restart() keeps the
        // half-alpha state.
        click(row(5));
        assertEquals(0.5f, row(5).getAlpha(), 0);
        restart();
        assertEquals(0.5f, row(5).getAlpha(), 0);
        click(row(5));
        assertEquals(1.0f, row(5).getAlpha(), 0);
    }

    @Test
    public void job46_spellcastingDialogSetsShownLevelsAndSlots() {
        start();
        longClick(header(4));
        SpellcastingDialog levels = dialog(SpellcastingDialog.class);
        assertTrue(levels.checkBoxes[0].isChecked());
        assertEquals("0", levels.editTexts[2].getText().toString());
        // Unchecking box 0 takes Abilities off the page, so every header moves up two rows:
        // Cantrips to 0, 1st level to 2 reading 0 / 3, and 2nd level to 4, whose counter is gone
        // once editTexts[3] is emptied.
        click(levels.checkBoxes[0]);
        type(levels.editTexts[2], "3");
        type(levels.editTexts[3], "");
        ok(levels);
        assertEquals("Cantrips|", text(0));
        assertEquals("1st Level Spells|0 / 3", text(2));
        assertEquals(View.GONE, header(4).secondButton.getVisibility());
        restart();
        assertEquals("1st Level Spells|0 / 3", text(2));
        assertEquals(View.GONE, header(4).secondButton.getVisibility());
    }

    @Test
    public void job47_slotCounterCastsRegainsAndResets() {
        start();
        // With no slot left yet, the first OK brings 1st level to 3 / 3; the next OK, from full,
        // takes one for 2 / 3, and slotRadios[1] later gives it back.
        activity.characterData.spellcasting.getSpellAt(2).maxSlots = 3;
        activity.characterData.spellcasting.getSpellAt(3).maxSlots = 1;
        click(header(4).secondButton);
        ok(dialog(SpellSlotsDialog.class));
        assertEquals("1st Level Spells|3 / 3", text(4));
        click(header(4).secondButton);
        ok(dialog(SpellSlotsDialog.class));
        assertEquals("1st Level Spells|2 / 3", text(4));
        restart();
        assertEquals("1st Level Spells|2 / 3", text(4));
        click(header(4).secondButton);
        SpellSlotsDialog slots = dialog(SpellSlotsDialog.class);
        click(slots.slotRadios[1]);
        ok(slots);
        assertEquals("1st Level Spells|3 / 3", text(4));
        click(header(4).secondButton);
        ok(dialog(SpellSlotsDialog.class));
        // The reset check box on the 2nd level dialog refills every level: 1st goes from 2 / 3 to
        // 3 / 3 and 2nd to its max of 1.
        click(header(6).secondButton);
        slots = dialog(SpellSlotsDialog.class);
        click(slots.resetCheckBox);
        ok(slots);
        assertEquals("1st Level Spells|3 / 3|2nd Level Spells|1 / 1", text(4) + "|" + text(6));
    }

    @Test
    public void job48_addSpellByNameOrFromTheList() {
        start();
        longClick(row(5));
        SpellSelectionDialog add = dialog(SpellSelectionDialog.class);
        assertEquals("1st Level Spells", add.spellLevelSpinner.getSelectedItem());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, add.editText.editText.getInputType());
        type(add.editText.editText, "Ink Bolt");
        ok(add);
        assertEquals("Ink Bolt", text(5));
        longClick(row(6));
        // The list button closes the selection dialog first; SpellListDialog then opens on level
        // '1', and position 1 fills the long-pressed row 6.
        click(dialog(SpellSelectionDialog.class).openSpellListButton);
        assertNull(dialog(SpellSelectionDialog.class));
        SpellListDialog list = dialog(SpellListDialog.class);
        assertEquals("1", list.levelSpinner.getSelectedItem());
        assertEquals("Ink Bolt|Quiet Step", names(list));
        click(spell(list, 1));
        ok(list);
        assertEquals("Quiet Step", text(6));
        restart();
        assertEquals("Ink Bolt|Quiet Step", text(5) + "|" + text(6));
    }

    @Test
    public void job49_replaceOrRemoveTheSpellOfAnEntry() {
        start();
        addSpell(5, "Ink Bolt");
        // A filled entry opens SpellListDialog on its spell, with the buttons relabelled Remove,
        // Edit and Done; Edit turns it into a picker that replaces the spell in place.
        longClick(row(5));
        SpellListDialog list = dialog(SpellListDialog.class);
        assertEquals("Ink Bolt", list.selectedFeatLayout.nameText.getText().toString());
        assertEquals("Remove|Edit|Done", list.cancelButton.getText() + "|" + list.neutralButton.getText()
                + "|" + list.okButton.getText());
        click(list.neutralButton);
        click(spell(list, 1));
        ok(list);
        assertEquals("Quiet Step", text(5));
        restart();
        assertEquals("Quiet Step", text(5));
        longClick(row(5));
        list = dialog(SpellListDialog.class);
        // Remove asks first; confirming blanks the entry and empties 1st level's spells, so the
        // blank row still shown at 5 is not one of them.
        cancel(list);
        MessageDialog confirm = dialog(MessageDialog.class);
        assertEquals("Remove Quiet Step?", confirm.message);
        ok(confirm);
        assertNull(dialog(SpellListDialog.class));
        assertEquals("", text(5));
        assertTrue(activity.characterData.spellcasting.getSpellAt(2).spells.isEmpty());
    }

    @Test
    public void job50_browseTheCatalogWithFilters() {
        start();
        click(page().navButtons[0]);
        SpellListDialog list = dialog(SpellListDialog.class);
        assertEquals("Spark Flick|Glimmer Ward|Ink Bolt|Quiet Step", names(list));
        // Filters combine: tradition 2 keeps Glimmer Ward, level position 2 gives the 1st level
        // pair, and 'SOUND' leaves Quiet Step, whose name lacks that word, so the search ignores
        // case and reaches the description.
        list.traditionSpinner.setSelection(2);
        idle();
        assertEquals("Glimmer Ward", names(list));
        list.traditionSpinner.setSelection(0);
        list.levelSpinner.setSelection(2);
        idle();
        assertEquals("Ink Bolt|Quiet Step", names(list));
        type(list.filterEditText, "SOUND");
        assertEquals("Quiet Step", names(list));
        click(spell(list, 0));
        assertEquals(View.VISIBLE, list.spellInfoScrollView.getVisibility());
        assertEquals("Traditions Arcane, Primal\nCast 2\nRange touch\nDuration 10 minutes\n"
                + "The target's footsteps make no sound.\n", list.spellInfoTextView.getText().toString());
        // cancel on the details returns to the list rather than closing, so the same dialog is
        // filtered again.
        cancel(list);
        type(list.filterEditText, "ink");
        click(spell(list, 0));
        assertTrue(list.spellInfoTextView.getText().toString().endsWith("\nHeightened (+2) The splash widens."));
        cancel(list);
        assertEquals(View.VISIBLE, list.spellListLayout.getVisibility());
        ok(list);
        assertNull(dialog(SpellListDialog.class));
    }

    @Test
    public void slotsDialogDisablesCastWithNoSlotLeftAndRegainWhenFull() {
        start();
        // With max 2 and no slot left, a real tap cannot choose Cast (slotRadios[0]), which shows
        // red, so slotRadios[2] stays checked and the reset box is offered.
        activity.characterData.spellcasting.getSpellAt(2).maxSlots = 2;
        click(header(4).secondButton);
        SpellSlotsDialog slots = dialog(SpellSlotsDialog.class);
        tap(slots.slotRadios[0]);
        assertTrue(slots.slotRadios[2].isChecked());
        assertEquals(Color.RED, slots.slotRadios[0].getCurrentTextColor());
        assertEquals(View.VISIBLE, slots.resetCheckBox.getVisibility());
        ok(slots);
        // From full slots, Regain (slotRadios[1]) is the refused, red choice instead, and
        // slotRadios[0] stays checked.
        click(header(4).secondButton);
        slots = dialog(SpellSlotsDialog.class);
        tap(slots.slotRadios[1]);
        assertTrue(slots.slotRadios[0].isChecked());
        assertEquals(Color.RED, slots.slotRadios[1].getCurrentTextColor());
    }

    @Test
    public void emptyEntriesDoNotTogglePrepared() {
        start();
        Character.Spellcasting.SpellEntry empty =
                (Character.Spellcasting.SpellEntry) activity.characterData.getSpellListItem(5);
        empty.togglePrepared();
        assertFalse(empty.prepared);
    }

    @Test
    public void spellListsShowHigherLevelsOnlyWithPremium() {
        // With startPaid, level position 3 (one past the 1st level position used in job50) lists
        // Frost Lattice.
        startPaid();
        click(page().navButtons[0]);
        SpellListDialog list = dialog(SpellListDialog.class);
        list.levelSpinner.setSelection(3);
        idle();
        assertEquals("Frost Lattice", names(list));
    }
}
