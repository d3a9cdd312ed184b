/*
 * Tests the equipment page's list, coin purse, item picker and purchase flow on the real
 * RecyclerView and popup menus. page() refreshes the page and settles its layout, and row() reads
 * the laid-out view at an adapter position: 0 is the purse, then container headers with their
 * items, and the bulk summary comes last. Popup entries are chosen through Robolectric's
 * ShadowPopupMenu, and pickers are driven through their filter fields and first list row. The last
 * tests call Character.Equipment directly to check change-giving and the handling of pending
 * purchases.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.second_character_sheet.model.Weapon2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** Issue 10: the equipment page's jobs (51 to 55) run from the start. */
public class EquipmentPageTest extends AppTest {

    /** Pages to the equipment page, refreshed as the app refreshes it after a change. */
    private EquipmentFragment page() {
        // The flag value and page index are the ones the app itself uses to refresh and show this
        // page.
        activity.updateFragmentFlags(32);
        activity.setCurrentPage(5);
        // Runs animation frames so the page switch finishes and the list is laid out before rows
        // are read.
        frames(1000);
        idle();
        return activity.equipment;
    }

    /** The view shown at that row of the list: 0 coins, then headers and items, then bulk. */
    @SuppressWarnings("unchecked")
    private <T extends View> T row(int position) {
        idle();
        // Throws if the position is not laid out yet, so callers must have settled the page first.
        return (T) activity.equipment.equipmentList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the button and the entry of the popup it opens. */
    private void menu(View button, String entry, boolean longPress) {
        if (longPress)
            longClick(button);
        else
            click(button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the matching item; an entry that is missing is
        // silently skipped.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (entry.equals(item.getTitle().toString()))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    /** The picker's rows as "name bulk price". */
    private List<String> shown(ItemSelectDialog picker) {
        idle();
        List<String> rows = new ArrayList<>();
        // Reads only the children that are laid out, not the whole filtered list.
        for (int i = 0; i < picker.itemRecycler.getChildCount(); i++)
            rows.add(item((EquipmentItemView) picker.itemRecycler.getChildAt(i)));
        return rows;
    }

    private String item(EquipmentItemView row) {
        return text(row.nameText) + " " + text(row.bulkText) + " " + text(row.valueText);
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    /** Picks the named item in the open picker and presses Select. */
    private void select(String name) {
        ItemSelectDialog picker = dialog(ItemSelectDialog.class);
        // Uses the name filter so the wanted item is the first row, then taps it.
        type(picker.filterEdits[0], name);
        click(picker.itemRecycler.getChildAt(0));
        ok(picker);
    }

    private String coins() {
        CurrencyView purse = row(0);
        return text(purse.coinFields[0]) + "/" + text(purse.coinFields[1]) + "/" + text(purse.coinFields[2])
                + "/" + text(purse.coinFields[3]);
    }

    private void pay(String pp, String gp, String sp, String cp) {
        CurrencyView purse = row(0);
        type(purse.coinFields[0], pp);
        type(purse.coinFields[1], gp);
        type(purse.coinFields[2], sp);
        type(purse.coinFields[3], cp);
    }

    @Test
    public void job51_pageShowsContainersItemsAndBulkLimits() {
        start();
        // Strength 14 gives limits of 12 and 7; eight hammers of bulk 2 carry 16.
        activity.characterData.setAbilityScores(new int[] {14, 10, 10, 10, 10, 10});
        for (int i = 0; i < 8; i++)
            activity.characterData.equipment.addItem(activity.character.findWeapon("Pike Hammer"));
        page();
        EquipmentHeaderView weapons = row(1);
        assertEquals("Weapons", text(weapons.nameText));
        assertEquals("Pike Hammer 16 24 gp|x8", item(row(2)) + "|" + text(((EquipmentItemView) row(2)).countText));
        BulkView bulk = row(7);
        // 16 is more than 12, which gives encumbrance level 2 and a red border.
        assertEquals("12/7/16", text(bulk.valueTexts[0]) + "/" + text(bulk.valueTexts[1]) + "/" + text(bulk.valueTexts[2]));
        assertEquals(2, bulk.encumbranceLevel);
        assertEquals(Color.parseColor("#FF0000"), bulk.getColorForCurrentBorder());
        // Tapping a header collapses its container, so row 2 becomes the next header; tapping
        // again brings the items back.
        click(weapons.nameText);
        assertTrue(row(2) instanceof EquipmentHeaderView);
        click(((EquipmentHeaderView) row(1)).nameText);
        assertTrue(row(2) instanceof EquipmentItemView);
    }

    @Test
    public void job52_coinFieldsStoreAllFourCoinsAndSurviveARestart() {
        start();
        page();
        pay("1", "2", "3", "4");
        Character.Equipment purse = activity.characterData.equipment;
        // The getCoin index runs from copper at 0 to platinum at 4, opposite to the field order on
        // screen.
        assertEquals("1/2/3/4", purse.getCoin(4) + "/" + purse.getCoin(2) + "/" + purse.getCoin(1) + "/" + purse.getCoin(0));
        restart();
        page();
        assertEquals("1/2/3/4", coins());
        // a field that is not a number counts as zero
        type(((CurrencyView) row(0)).coinFields[1], "2x");
        type(((CurrencyView) row(0)).coinFields[3], "");
        // "2x" and an empty field both count as zero: 1 pp is 1000 copper and 3 sp is 30, giving
        // 1030.
        assertEquals(1030, activity.characterData.equipment.totalCopper());
    }

    @Test
    public void job53_addItemOpensThePickerOnTheContainersCategory() {
        start();
        page();
        menu(((EquipmentHeaderView) row(2)).deleteButton, "Add Item", false);
        ItemSelectDialog picker = dialog(ItemSelectDialog.class);
        // The picker opens on the category of the container whose menu was used.
        assertEquals("Armor", picker.spinners[0].getSelectedItem());
        assertEquals("[Quilted Coat L 5 sp, Scale Vest 2 3 gp, Round Board 1 1 gp]", shown(picker).toString());
        // The price filter of 1 and the name filter apply together and the name match ignores
        // case.
        type(picker.filterEdits[1], "1");
        type(picker.filterEdits[0], "board");
        assertEquals("[Round Board 1 1 gp]", shown(picker).toString());
        click(picker.itemRecycler.getChildAt(0));
        ok(picker);
        assertNull(dialog(ItemSelectDialog.class));
        // The chosen item is filed under the Armor header, ahead of the next header at row 4.
        assertEquals("Round Board 1 1 gp", item(row(3)));
        assertTrue(row(4) instanceof EquipmentHeaderView);
    }

    @Test
    public void job54_buyingSpendsTheTotalAndCancelOrRestartDropsThePendingItems() {
        start();
        page();
        pay("0", "5", "0", "0");
        // Once purchases are on, a plain tap on the header opens the picker directly.
        menu(((EquipmentHeaderView) row(1)).deleteButton, "Enable Purchases", false);
        click(((EquipmentHeaderView) row(1)).deleteButton);
        select("Hookblade");
        PurchaseItemView purchase = row(8);
        assertEquals("2gp", text(purchase.priceText));
        // The purchase row asks to confirm spending its running total.
        click(purchase.increaseButton);
        MessageDialog confirm = dialog(MessageDialog.class);
        assertEquals("Spend 2gp on equipment?", confirm.message);
        ok(confirm);
        // 5 gp minus 2 gp leaves 3 gp.
        assertEquals("0/3/0/0", coins());
        assertEquals("Hookblade 1 2 gp", item(row(2)));
        assertEquals(8, activity.equipment.adapter.getItemCount());
        // Cancel (the OK button of this confirm) drops the pending item and the purchase row,
        // leaving 8 rows; Restart (the neutral button) drops the item but keeps a zeroed purchase
        // row, leaving 9.
        for (String choice : new String[] {"Cancel", "Restart"}) {
            menu(((EquipmentHeaderView) row(3)).deleteButton, "Enable Purchases", false);
            click(((EquipmentHeaderView) row(3)).deleteButton);
            select("Scale Vest");
            assertEquals("Scale Vest 2 3 gp", item(row(4)));
            click(((PurchaseItemView) row(9)).decreaseButton);
            confirm = dialog(MessageDialog.class);
            if (choice.equals("Cancel"))
                ok(confirm);
            else
                click(confirm.neutralButton);
            assertTrue(row(4) instanceof EquipmentHeaderView);
            assertEquals(choice.equals("Cancel") ? 8 : 9, activity.equipment.adapter.getItemCount());
            if (choice.equals("Restart"))
                assertEquals("0cp", text(((PurchaseItemView) row(8)).priceText));
        }
        // Neither choice spent any coins.
        assertEquals("0/3/0/0", coins());
    }

    @Test
    public void job55_removeItemAfterConfirmation() {
        start();
        activity.characterData.equipment.addItem(activity.character.findWeapon("Hookblade"));
        page();
        menu(row(2), "Remove Item", true);
        MessageDialog confirm = dialog(MessageDialog.class);
        assertEquals("Remove Hookblade?", confirm.message);
        ok(confirm);
        assertTrue(row(2) instanceof EquipmentHeaderView);
        assertTrue(activity.characterData.equipment.containers.get(0).stacks.isEmpty());
    }

    @Test
    public void bulkLimitsFollowTheStrengthModifier() {
        start();
        page();
        // Limits follow the modifier as 10 plus it and 5 plus it: score 9 gives 9 and 4, score 7
        // gives 8 and 3, score 18 gives 14 and 9.
        String[] expected = {"9/4/4 0", "9/4/6 1", "8/3/6 1", "14/9/6 0"};
        int[] strength = {9, 9, 7, 18};
        for (int i = 0; i < 4; i++) {
            activity.characterData.setAbilityScores(new int[] {strength[i], 10, 10, 10, 10, 10});
            // Adds two hammers on the first pass, one on the second and none after, so 4 and then
            // 6 bulk are carried.
            for (int n = i; n < 2; n++)
                activity.characterData.equipment.addItem(activity.character.findWeapon("Pike Hammer"));
            activity.updateFragmentFlags(32);
            BulkView bulk = row(activity.equipment.adapter.getItemCount() - 1);
            // Level 0 while the load is at or under the lower limit, 1 above it, and 2 only above
            // the higher one: 4 against 4 is 0, 6 against 3 and 8 is 1.
            assertEquals(expected[i], text(bulk.valueTexts[0]) + "/" + text(bulk.valueTexts[1]) + "/"
                    + text(bulk.valueTexts[2]) + " " + bulk.encumbranceLevel);
        }
    }

    @Test
    public void spendCopperGivesChangeAndAShortPurchaseEmptiesThePurse() {
        start();
        Character.Equipment purse = activity.characterData.equipment;
        // Each case holds copper, silver, gold, platinum and then the copper to spend.
        int[][] cases = {{3, 5, 0, 0, 25}, {5, 2, 3, 0, 250}, {0, 0, 2, 2, 1500}, {7, 0, 0, 0, 7}};
        // Change comes back in the fewest coins up to gold: 53 minus 25 leaves 28 as 8 cp and 2
        // sp, and 2200 minus 1500 leaves 700 as 7 gp.
        String[] left = {"8/2/0/0", "5/7/0/0", "0/0/7/0", "0/0/0/0"};
        for (int i = 0; i < cases.length; i++) {
            purse.copper = cases[i][0];
            purse.silver = cases[i][1];
            purse.gold = cases[i][2];
            purse.platinum = cases[i][3];
            purse.spendCopper(cases[i][4]);
            assertEquals(left[i], purse.copper + "/" + purse.silver + "/" + purse.gold + "/" + purse.platinum);
        }
        purse.gold = 1;
        purse.transactionState = 1;
        purse.addItem(activity.character.findWeapon("Hookblade"));
        // 1 gp cannot pay the 2 gp item, yet the commit empties the purse and still keeps the
        // stack with status 0.
        purse.commitPurchase();
        assertEquals(0, purse.totalCopper());
        assertEquals(0, purse.containers.get(0).stacks.get(0).status);
        // a batch of ten added and then cancelled leaves nothing behind
        Weapon2 bolts = new Weapon2();
        bolts.name = "Bolts";
        bolts.displayName = "Bolts";
        bolts.multiple = 10;
        purse.transactionState = 1;
        purse.addItem(bolts);
        // Finishing with false removes the whole batch, leaving only the committed stack.
        purse.finishTurn(false);
        assertEquals(1, purse.containers.get(0).stacks.size());
    }

    @Test
    public void pickerFiltersByNameAndByPriceInGold() {
        start();
        page();
        menu(((EquipmentHeaderView) row(5)).deleteButton, "Add Item", false);
        ItemSelectDialog picker = dialog(ItemSelectDialog.class);
        assertEquals("Any", picker.spinners[0].getSelectedItem());
        // With the Any category and no filters, all 12 items are listed.
        assertEquals(12, picker.filteredItems.size());
        // The price filter is in gold: it keeps prices up to 1 gp, including silver ones such as 7
        // sp.
        type(picker.filterEdits[1], "1");
        assertEquals("[Knotted Club 1 1 sp, Quilted Coat L 5 sp, Round Board 1 1 gp, Travel Pack 1 2 sp, "
                + "Signal Lantern L 7 sp]", shown(picker).toString());
        // A price that does not parse turns that filter off rather than hiding every item.
        type(picker.filterEdits[1], "one");
        assertEquals(12, picker.filteredItems.size());
        type(picker.filterEdits[0], "RIDGE");
        assertEquals("[Ridge Bow 1 4 gp]", shown(picker).toString());
        type(picker.filterEdits[1], "3");
        // The Ridge Bow costs 4 gp, above 3, so the combined filters leave nothing.
        assertEquals(0, picker.filteredItems.size());
    }
}
