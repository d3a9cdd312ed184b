/*
 * Drives the running activity through the toolbar's options menu and its dialogs, then checks what
 * the character store, the pager and the visible views show. Each test begins with start or
 * startPaid, and the private helpers here combine AppTest calls such as menu, dialog, ok and
 * cancel into renaming, creating a character, reading list rows and making touch gestures. Several
 * tests write through the UI and then assert after restart or recreate, so a value only passes if
 * the rebuilt activity reads it back from storage.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Issue 11: the options menu, the stored characters and backups, the paging and premium. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuStorageTest extends AppTest {

    /**
     * The menu is taken from the appcompat Toolbar with the action_bar id, and tests read each
     * item's visibility and enabled state from it.
     */
    private Menu options() {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * The name as the defense page's name button shows it; a new blank character gives an empty
     * string.
     */
    private String name() {
        return activity.defense.charNameButton.getText().toString();
    }

    /**
     * Goes the way a user does: a long press on the name button opens a NameOrLevelDialog, the
     * name is typed into its field and OK commits it, so later assertions see the dialog's own OK
     * handling.
     */
    private void rename(String name) {
        longClick(activity.defense.charNameButton);
        NameOrLevelDialog dialog = dialog(NameOrLevelDialog.class);
        type(dialog.editText.editText, name);
        ok(dialog);
    }

    /**
     * Three steps are needed: the character menu item, OK in the NewCharacterDialog, then
     * dismissing the MessageDialog that follows, so no dialog is left over the sheet for the next
     * step.
     */
    private void newCharacter() {
        menu(R.id.action_character);
        ok(dialog(NewCharacterDialog.class));
        cancel(dialog(MessageDialog.class)); // "Use Character Creator?"
    }

    /** Part 0 (the name) or 1 (the delete button) of a list dialog's row. */
    private TextView row(RecyclerView list, int row, int part) {
        // findViewByPosition only returns rows that are laid out, so the row must be on screen;
        // otherwise it gives null and the cast chain throws.
        return (TextView) ((ViewGroup) list.getLayoutManager().findViewByPosition(row)).getChildAt(part);
    }

    private void touch(int action, float x, float y, long down, long at) {
        // Every event of one gesture shares the same down time, so the view system takes them as
        // one gesture; each event is recycled after dispatch because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger goes down at x, moves to toX in 100 ms (toX == x: holds still for 700 ms), lifts. */
    private void drag(float x, float y, float toX) {
        // Example: drag(100, 600, 600) moves to x = 150, 200 and so on up to 600 in ten steps of
        // 50 px, with 10 frames between steps, while drag(x, y, x) waits 70 frames before each
        // step so the press lasts long enough to count as a long press.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down, down);
        for (int i = 1; i <= 10; i++) {
            frames(x == toX ? 70 : 10);
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y, down, SystemClock.uptimeMillis());
        }
        touch(MotionEvent.ACTION_UP, toX, y, down, SystemClock.uptimeMillis());
        // The trailing frames let any scroll started by the release run before the caller asserts
        // on the pager.
        frames(1000);
    }

    private Bitmap mirrored(MirrorFragment mirror) {
        // The cast fails if the image view holds some other drawable, so callers run frames after
        // start before reading a mirror.
        return ((BitmapDrawable) mirror.mirrorImage.getDrawable()).getBitmap();
    }

    // jobs 2 and 5
    @Test
    public void lastCharacterOpensAgainAfterPauseAndRestart() {
        start();
        assertEquals(1, activity.store.getCharacterNumber());
        rename("Ezren");
        activity.dataManager.loadCharacter(2); // no such row: the sheet and the stored number stay
        assertEquals(1, activity.store.getCharacterNumber());
        // restart rebuilds the activity, so the name has to come back from storage; a count of 1
        // shows that loading number 2 created no row.
        restart();
        assertEquals("Ezren", name());
        assertEquals(1, activity.store.getCharacterCount());
    }

    // job 6
    @Test
    public void dialogOkRefreshesThePagesOfItsCode() {
        start();
        // Lets the first captures fill the mirrors, so before holds a real bitmap to compare
        // against.
        frames(400);
        Bitmap before = mirrored(activity.mirror2);
        activity.defense.lastCaptureTime = null; // a page is captured at most once a second: the second has passed
        // the capture task runs on a thread of its own, as on a device; the page is drawn on the UI thread
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            // join keeps the test synchronous: execute returns only after the capture task has
            // finished, so the assertions below see its result.
            try { thread.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        // A one-element array lets the anonymous drawable record a thread from inside draw; it
        // stays null as long as every draw of the page background runs on the main looper's
        // thread.
        Thread[] drawnOffTheUiThread = new Thread[1];
        activity.defense.pageView.setBackground(new ColorDrawable(Color.WHITE) {
            @Override
            public void draw(Canvas canvas) {
                if (Thread.currentThread() != activity.getMainLooper().getThread()) drawnOffTheUiThread[0] = Thread.currentThread();
                super.draw(canvas);
            }
        });
        rename("Ezren"); // code 529: defense, notes and the mirrors
        assertNull(drawnOffTheUiThread[0]);
        assertEquals("Ezren", activity.getSupportActionBar().getTitle());
        assertEquals("Ezren", name());
        // sameAs compares pixels, so a changed mirror shows that the rename caused a fresh capture
        // of the defense page.
        assertFalse(before.sameAs(mirrored(activity.mirror2)));
    }

    // job 7
    @Test
    public void swipingPastTheEndsWrapsAndMirrorsShowTheirPages() {
        start();
        rename("Ezren");
        frames(400);
        drag(100, 600, 600); // right, past the first page: the notes mirror, then the notes
        // Item 0 and item 7 are mirrors, so wrapping lands on 6 and 1, the pages that those
        // mirrors copy.
        assertEquals(6, pager().getCurrentItem());
        assertTrue(mirrored(activity.mirror1).sameAs(activity.notes.captureBitmap()));
        drag(600, 600, 100); // left, past the last page: the defense mirror, then defense
        assertEquals(1, pager().getCurrentItem());
        Bitmap shown = mirrored(activity.mirror2);
        assertTrue(shown.sameAs(activity.defense.captureBitmap()));
        // The captured bitmap is as wide as the pager and as tall as screenHeight times density,
        // rounded to pixels, and the mirror view is back at scale 1 once the swipe has settled.
        assertEquals(pager().getWidth(), shown.getWidth());
        assertEquals(Math.round(activity.screenHeight * activity.density), shown.getHeight());
        assertEquals(1f, activity.mirror2.getView().getScaleX(), 0f);

        // recreate rebuilds the activity and its fragments, so the adapter must again hold all 8
        // items and re-add defense with the stored name.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(8, pager().getAdapter().getCount());
        assertTrue(activity.defense.isAdded());
        assertEquals("Ezren", name());
    }

    // the paging: a scaled page takes taps all over the pager
    @Test
    public void pagesTakeTapsOnTheirRightHalf() {
        start();
        int[] at = new int[2];
        activity.defense.speedButton.getLocationInWindow(at);
        // The button lies in the right half of the pager, so the long press below lands on the
        // half that the scaled page still takes.
        assertTrue(at[0] > pager().getWidth() / 2);
        drag(at[0] + 20, at[1] + 20, at[0] + 20); // a long press
        assertNotNull(dialog(MovementDialog.class));
    }

    // jobs 10 and 11
    @Test
    public void characterListSwitchesAndNewCharacterStartsBlank() {
        start();
        rename("Ezren");
        newCharacter();
        // A new character starts with an empty name and is stored as number 2.
        assertEquals("", name());
        assertEquals(2, activity.store.getCharacterNumber());
        rename("Kyra");
        menu(R.id.action_character);
        RecyclerView list = dialog(NewCharacterDialog.class).recyclerView;
        // A list row's label is the name followed by a comma and a space.
        assertEquals("Kyra, ", row(list, 1, 0).getText().toString());
        // Picking row 0 closes the dialog and loads the first character, while the second stays
        // stored under number 2.
        click(row(list, 0, 0));
        assertNull(dialog(NewCharacterDialog.class));
        assertEquals("Ezren", name());
        assertEquals(1, activity.store.getCharacterNumber());
        assertTrue(activity.store.getCharacterJson(2).contains("Kyra"));
        // deleting one after the loaded one keeps the selection
        menu(R.id.action_character);
        // Part 1 of row 1 is the second character's delete button; removing a row after the loaded
        // one must not move the loaded character or its stored number.
        click(row(dialog(NewCharacterDialog.class).recyclerView, 1, 1));
        ok(dialog(MessageDialog.class));
        assertEquals("Ezren", name());
        assertEquals(1, activity.characterData.selectedIndex);
        assertEquals(1, activity.store.getCharacterNumber());
    }

    // jobs 12 and 13
    @Test
    public void deletingBacksTheCharacterUpFirst() {
        start();
        rename("A");
        newCharacter();
        rename("B");
        newCharacter();
        rename("C");
        menu(R.id.action_character);
        RecyclerView list = dialog(NewCharacterDialog.class).recyclerView;
        click(row(list, 1, 1));
        MessageDialog confirm = dialog(MessageDialog.class);
        // The confirmation uses the same label as the list row.
        assertEquals("Delete B, ?", confirm.message);
        ok(confirm);
        assertEquals(2, list.getAdapter().getItemCount());
        // A backup is written when deleting, and its label ends with the deleted character's
        // label.
        assertTrue(activity.store.getBackupList().get(0).first.endsWith(" B, "));
        restart(); // C moved to id 2, and opens
        assertEquals("C", name());
        // Deleting the loaded character from the menu falls back to A, leaves one stored character
        // and adds C's backup after B's.
        menu(R.id.action_delete);
        ok(dialog(MessageDialog.class)); // "Delete C?"
        assertEquals("A", name());
        assertEquals(1, activity.store.getCharacterCount());
        assertTrue(activity.store.getBackupList().get(1).first.endsWith(" C, "));
    }

    // jobs 19 and 20
    @Test
    public void backupRestoresAsNewCharacterAndCanBeDeleted() {
        start();
        // Each pass deletes the only character, the app replaces it with a blank one, and the
        // creator prompt is cancelled; the loop ends with one blank character and two backups.
        for (String name : new String[] {"A", "B"}) {
            rename(name);
            menu(R.id.action_delete);
            ok(dialog(MessageDialog.class));
            cancel(dialog(MessageDialog.class)); // the creator prompt of the new blank one
        }
        assertEquals("", name());
        assertEquals(1, activity.store.getCharacterCount());
        menu(R.id.action_restore);
        RecyclerView backups = dialog(CharacterSelectDialog.class).recyclerView;
        assertTrue(row(backups, 0, 0).getText().toString().endsWith(" B, "));
        // Part 1 of row 1 deletes A's backup after confirmation.
        click(row(backups, 1, 1));
        ok(dialog(MessageDialog.class)); // "Delete <date> A, ?"
        assertEquals(1, activity.store.getBackupList().size());
        // Tapping the remaining backup closes the backup dialog and opens the character list with
        // B restored as the second row after the blank one, while the backup stays stored.
        click(row(backups, 0, 0));
        assertNull(dialog(CharacterSelectDialog.class));
        RecyclerView characters = dialog(NewCharacterDialog.class).recyclerView;
        assertEquals("B, ", row(characters, 1, 0).getText().toString());
        assertEquals(1, activity.store.getBackupList().size());
    }

    // jobs 3, 4, 8 and 9, and Level up without premium
    @Test
    public void unpaidShowsTheAdAndOffersPremium() {
        start();
        View ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(options().findItem(R.id.action_premium).isVisible());
        // Without premium these items stay in the menu but are disabled.
        for (int id : new int[] {R.id.action_settings, R.id.action_rest, R.id.action_custom, R.id.action_help})
            assertFalse(options().findItem(id).isEnabled());
        menu(R.id.action_premium);
        cancel(dialog(PremiumDialog.class));
        // Level also opens the premium offer; while nothing is owned, purchase and restore leave
        // the same dialog open, showAll false and the level at 1.
        menu(R.id.action_level);
        PremiumDialog premium = dialog(PremiumDialog.class);
        click(premium.purchaseButton);
        click(premium.restoreButton);
        assertFalse(activity.character.showAll);
        assertSame(premium, dialog(PremiumDialog.class));
        assertEquals(1, activity.characterData.getLevel());

        BillingClient.setOwnedForTest("premium_upgrade"); // bought on another device
        // Restore now finds the owned product: showAll turns on, the dialog closes, and the ad and
        // the premium item are hidden.
        click(premium.restoreButton);
        assertTrue(activity.character.showAll);
        assertNull(dialog(PremiumDialog.class));
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(options().findItem(R.id.action_premium).isVisible());
    }

    // job 3, owned at start; job 21's premium label
    @Test
    public void paidStartHidesTheAdAndAboutSaysPremium() {
        // Premium is owned from the first launch, so the ad is gone at once and About adds Premium
        // after two spaces.
        startPaid();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(options().findItem(R.id.action_premium).isVisible());
        menu(R.id.action_about);
        assertEquals("v1.0  Premium", dialog(AboutDialogFragment.class).versionText.getText().toString());
    }

    // jobs 21 and 22
    @Test
    public void aboutShowsVersionLicenseAndReview() {
        start();
        menu(R.id.action_about);
        AboutDialogFragment about = dialog(AboutDialogFragment.class);
        assertEquals("v1.0", about.versionText.getText().toString());
        // The license dialog's OK button reads Done and closes it; the last button starts an
        // activity whose data is the store details URI for this package.
        click(about.licenseButton);
        LicenseDialog license = dialog(LicenseDialog.class);
        assertEquals("Done", license.okButton.getText().toString());
        ok(license);
        assertNull(dialog(LicenseDialog.class));
        click(about.reviewButton);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
