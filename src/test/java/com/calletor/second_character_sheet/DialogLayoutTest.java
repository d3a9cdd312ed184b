/*
 * Measures dialog text on a 360 by 640 dp screen with native font rendering, so widths come from
 * real glyphs. Each test opens a dialog the way a user would and passes its text views to
 * showsWhole, which fails if any of them is clipped, wrapped or cut short.
 */
package com.calletor.second_character_sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 18: dialog rows show their words whole on a phone screen, measured with real fonts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogLayoutTest extends AppTest {

    /**
     * Three checks: the visible rectangle is as wide as the view, so no parent clips it; the text
     * lays out on one line; and that line fits inside the width left after padding.
     */
    private static void showsWhole(TextView view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        assertEquals(view.getText() + " is clipped", view.getWidth(), shown.width());
        assertEquals(view.getText() + " wraps", 1, view.getLineCount());
        assertTrue(view.getText() + " is cut", view.getLayout().getLineWidth(0)
                <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
    }

    @Test
    public void initiativeSkillAndLoreButtonsShowWhole() {
        start();
        longClick(activity.defense.initButton);
        // The spinner's selected view is the row that shows the chosen skill, so it is measured
        // rather than the spinner itself.
        showsWhole((TextView) dialog(InitiativeDialog.class).skillSpinner.getSelectedView());
        cancel(dialog(InitiativeDialog.class));
        // A lore skill must exist before its dialog can be opened, so Sailing is added first and
        // the skills page is told to show it directly.
        activity.characterData.addLoreSkills(java.util.Collections.singletonList("Sailing"));
        activity.skills.showSetSkillDialog(activity.characterData.skills.findSkill("Lore", "Sailing"));
        idle();
        LoreDialog lore = dialog(LoreDialog.class);
        showsWhole(lore.addLoreButton);
        showsWhole(lore.removeLoreButton);
    }
}
