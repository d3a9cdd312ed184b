/*
 * Shared Robolectric harness for the UI tests. Subclasses build MainActivity through its real
 * startup with launch, start or startPaid, then drive it with menu, click, longClick, type and the
 * dialog helpers. Every action ends with idle, so work posted on the main looper runs before the
 * test checks anything. frames lets time pass in 16 ms steps for delayed work and pager scrolling.
 * Setup makes async tasks run inline, and teardown clears the billing owner so a paid start never
 * carries into the next test.
 */
package com.calletor.second_character_sheet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the job tests: starts MainActivity as the launcher does and works its real views and
 * dialogs as a user would (tap, long-press, type, OK).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /**
     * Kept so restart can take the same activity through pause, stop and destroy.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void captureInPlace() {
        // The page capture task runs where it is started, not on a thread of its own: a test sees
        // its result at once and never races it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void unpaid() {
        // Passes null, undoing the owned purchase that startPaid sets.
        BillingClient.setOwnedForTest(null);
    }

    /** Starts the app; a first start (nothing stored) leaves "Use Character Creator?" open. */
    protected MainActivity launch() {
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets work posted during startup, such as the first-start prompt, run before the caller
        // looks.
        idle();
        return activity;
    }

    /** Starts the app and answers the creator prompt of a first start with Cancel. */
    protected MainActivity start() {
        launch();
        MessageDialog prompt = dialog(MessageDialog.class);
        // Only that titled prompt is cancelled; a start with a stored character, or one showing
        // another dialog, is left as it is.
        if (prompt != null && "Use Character Creator?".equals(prompt.title))
            cancel(prompt);
        return activity;
    }

    /** Starts with the premium purchase owned, as only a test may set it. */
    protected MainActivity startPaid() {
        BillingClient.setOwnedForTest("premium_upgrade");
        return start();
    }

    /** Saves on pause, closes the app and starts it again on the stored character. */
    /** A restart comes later than the start's own delayed page refresh (300 ms). */
    protected void restart() {
        frames(300);
        // Teardown follows lifecycle order; the start that follows builds a new activity and
        // reassigns controller and activity.
        controller.pause().stop().destroy();
        start();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps that item of the options menu. */
    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    /** Time passes as on a screen: the looper runs and the pager scrolls frame by frame. */
    protected void frames(int ms) {
        // Rounds up to whole 16 ms frames: 300 ms runs 19 frames, 304 ms in all.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Moves any pager scroll animation on by one step, as a drawn frame would.
            pager().computeScroll();
        }
    }

    /** The newest open dialog fragment of that class, or null. */
    protected <T extends Fragment> T dialog(Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Walks from the end because newer fragments come later in the list; isAdded skips dialogs
        // that have already been dismissed.
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (type.isInstance(fragments.get(i)) && fragments.get(i).isAdded())
                return type.cast(fragments.get(i));
        return null;
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected void longClick(View view) {
        view.performLongClick();
        idle();
    }

    protected void type(TextView view, String text) {
        // Sets the text directly, so text watchers fire but no key events are sent.
        view.setText(text);
        idle();
    }

    protected void ok(BaseDialog dialog) {
        // click idles afterwards, so whatever the dialog does on OK or Cancel has run when this
        // returns.
        click(dialog.okButton);
    }

    protected void cancel(BaseDialog dialog) {
        click(dialog.cancelButton);
    }
}
