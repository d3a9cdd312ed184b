/*
 * Checks RuleEngine apart from its dialogs. Condition JSON goes through RuleEngine.parseCondition
 * and is evaluated against a CreationManager built on an empty Character with no activity.
 * recordRules swaps in an engine whose startRule only records labels, so the order in which queued
 * rules run, and how finishPending resumes them, can be traced. The last test loads the app's raw
 * data through a real activity and expects RuleEngine's static unknownRules and unknownChecks to
 * stay empty.
 */
package com.calletor.second_character_sheet.model;

import com.calletor.second_character_sheet.Character;
import com.calletor.second_character_sheet.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {

    /**
     * A blank character lacks the Keen Eyes feat, so this check is false and anchors the not, and
     * and or cases.
     */
    private static final String NO_FEAT = "{\"check\":\"feat\",\"name\":\"Keen Eyes\"}";

    private static Action.Requirements condition(String json) throws Exception {
        return RuleEngine.parseCondition(new JSONObject(json));
    }

    private static CreationManager blankManager() {
        CreationManager manager = new CreationManager(null, new Character());
        manager.loadData(null);
        return manager;
    }

    /**
     * Runs rules without their dialogs: records each label, and "dialog" waits for finishPending.
     */
    private static List<String> recordRules(CreationManager manager) {
        final List<String> run = new ArrayList<>();
        // startRule returns true for a rule that is still waiting ('dialog' and 'instant');
        // 'instant' calls finishPending inside startRule before returning, so it ends as soon as
        // it starts.
        manager.flow = new RuleEngine(manager) {
            @Override
            boolean startRule(Action rule) {
                run.add(rule.label);
                if (rule.label.equals("instant"))
                    finishPending();
                return rule.label.equals("dialog") || rule.label.equals("instant");
            }
        };
        return run;
    }

    @Test
    public void conditionsParseAndEvaluate() throws Exception {
        CreationManager manager = blankManager();
        RuleEngine engine = manager.getFlow();
        // not turns false into true, and with one false member is false, or with one true member
        // is true, an empty requirement holds, and an unknown check parses to null.
        assertFalse(engine.evaluateCondition(condition(NO_FEAT)));
        assertTrue(engine.evaluateCondition(condition("{\"operator\":\"not\",\"conditions\":[" + NO_FEAT + "]}")));
        assertFalse(engine.evaluateCondition(condition("{\"operator\":\"and\",\"conditions\":[{\"operator\":\"not\",\"conditions\":[" + NO_FEAT + "]}," + NO_FEAT + "]}")));
        assertTrue(engine.evaluateCondition(condition("{\"operator\":\"or\",\"conditions\":[" + NO_FEAT + ",{\"operator\":\"not\",\"conditions\":[" + NO_FEAT + "]}]}")));
        assertTrue(engine.evaluateCondition(Action.newRequirements()));
        assertNull(condition("{\"check\":\"weather\"}"));

        // menuchoice holds only for the value stored under that menu name.
        manager.getCurrentSheet().putMenuSelection("Glyph Focus", new ArrayList<>(Arrays.asList("Flame Glyph")));
        assertTrue(engine.evaluateCondition(condition("{\"check\":\"menuchoice\",\"name\":\"Glyph Focus\",\"value\":\"Flame Glyph\"}")));
        assertFalse(engine.evaluateCondition(condition("{\"check\":\"menuchoice\",\"name\":\"Glyph Focus\",\"value\":\"Frost Glyph\"}")));

        // A feat's prerequisites go through the same parser; none at all means eligible
        Feat feat = new Feat();
        // Calling fromJson again on the same object drops the earlier prerequisite.
        feat.fromJson(new JSONObject("{\"name\":\"Steady Hands\",\"prerequisites\":[" + NO_FEAT + "]}"));
        assertFalse(feat.isEligible(engine));
        feat.fromJson(new JSONObject("{\"name\":\"Keen Eyes\"}"));
        assertTrue(feat.isEligible(engine));
    }

    @Test
    public void finishPendingResumesAndMovesCreationOn() {
        CreationManager manager = blankManager();
        manager.state.active = true;
        manager.state.sheets.push(new Character());
        List<String> run = recordRules(manager);
        // Rules applied in the order after, instant, dialog run in reverse, and none starts until
        // the first finishPending: 'dialog' then waits, the second finishPending runs 'instant',
        // which completes at once, and then 'after', which does not wait.
        manager.flow.applyElement(new Action.Statblock(0, "after"));
        manager.flow.applyElement(new Action.Statblock(0, "instant"));
        manager.flow.applyElement(new Action.Statblock(0, "dialog"));
        manager.flow.finishPending();
        // Waiting on the dialog: nothing else runs and the step stays
        assertEquals(Arrays.asList("dialog"), run);
        assertEquals(0, manager.state.step);
        manager.flow.finishPending();
        // A dialog done at once does not stop the run; the empty run moves on exactly one step
        // (step 1 shows nothing without an ancestry)
        assertEquals(Arrays.asList("dialog", "instant", "after"), run);
        assertEquals(1, manager.state.step);
    }

    @Test
    public void rawDataHoldsOnlyKnownRulesAndChecks() {
        // loadCustomData reads the raw resources through the activity, so it is built (attached,
        // not created) and given its CreationManager as onCreate would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.character = new CreationManager(activity, activity.characterData);
        activity.loadCustomData();

        // Both sets being empty means the parser knew every rule and check that the raw data
        // names.
        assertTrue(RuleEngine.unknownRules.isEmpty() && RuleEngine.unknownChecks.isEmpty());
    }
}
