/*
 * Turns checkbox choices into six ability scores: each checked box counts 2 on a base of 10, fixed
 * bonuses and flaws from loadSources are checked and locked, and per-row quotas decide which boxes
 * stay enabled. bindViews finds views by generated names and gives every box one shared listener;
 * setupViews then applies fixed entries, tints and the matrix from setSavedSelections before a
 * full refresh. After that, every check change reruns the enable, score and total updates. A flaw
 * panel can be folded into the ancestry row, which switches the scoring mode. On accept or cancel,
 * the shown scores, chosenFlawIndex and a selection matrix go to the controller.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import com.calletor.second_character_sheet.model.Ancestry;
import com.calletor.second_character_sheet.model.Background;
import com.calletor.second_character_sheet.model.CharacterClass;
import com.calletor.second_character_sheet.model.ClassDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog step for ability scores. It shows a grid of select boxes for ancestry, background, extra
 * and free picks, and a voluntary flaw panel that can replace that grid.
 */
public class CreationAbilityScoresDialog extends StepDialog {
    /**
     * State sets are matched in order and the first match wins. A checked box takes entry 0
     * whether or not it is enabled, an enabled unchecked box takes entry 1, and anything else
     * falls to the empty set and entry 3. Every tint array below must keep these four positions.
     */
    static int[][] colorStates = new int[][] {
            new int[] { android.R.attr.state_checked },
            new int[] { android.R.attr.state_enabled},
            new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
            new int[] { }
    };
    /**
     * Green for checked, gray for enabled unchecked, and the last entry for disabled unchecked
     * boxes; used on flaw row 1 and, while no flaw opposes it, on flaw row 0.
     */
    static int[] successTints = new int[] {
            Color.GREEN,
            Color.GRAY,
            Color.parseColor("#4000ff00"),
            Color.parseColor("#40888888")
    };
    /**
     * Red for checked boxes; set on flaw row 3 and, while row 0 of the same column is unchecked,
     * on flaw row 2.
     */
    static int[] failTints = new int[] {
            Color.RED,
            Color.GRAY,
            Color.parseColor("#40ff0000"),
            Color.parseColor("#40888888")
    };
    /**
     * Unlike failTints, red here marks the unchecked states.
     */
    static int[] flawTints = new int[] {
            Color.GRAY,
            Color.RED,
            Color.parseColor("#40888888"),
            Color.parseColor("#40ff0000")
    };
    /**
     * Gray in every state, so this tint carries no meaning; the reset methods and opposed flaw
     * boxes use it.
     */
    static int[] neutralTints = new int[] {
            Color.GRAY,
            Color.GRAY,
            Color.parseColor("#40888888"),
            Color.parseColor("#40888888")
    };
    /**
     * Marks background columns that appear in a choice list of at least two entries.
     */
    static int[] accentTints = new int[] {
            Color.parseColor("#009688"),
            Color.BLUE,
            Color.parseColor("#40009688"),
            Color.parseColor("#400000ff")
    };
    /**
     * Static, so every dialog instance shares the same five lists built from the arrays above.
     */
    static ColorStateList successTint = new ColorStateList(colorStates, successTints);
    static ColorStateList failTint = new ColorStateList(colorStates, failTints);
    static ColorStateList flawTint = new ColorStateList(colorStates, flawTints);
    static ColorStateList neutralTint = new ColorStateList(colorStates, neutralTints);
    static ColorStateList accentTint = new ColorStateList(colorStates, accentTints);

    /**
     * Index is the ability column; updateAbilityScores writes these, and onAccept and onCancel
     * parse the text back.
     */
    FrontTextView [] abilityTextViews = new FrontTextView[6];
    /**
     * setFlawMode relabels it to name the panel it leads to.
     */
    BasicButton voluntaryFlawsButton;

    /**
     * Rows are 0 ancestry, 1 background, 2 extra, 3 free.
     */
    BasicCheckBox [][] selectCheckBoxes = new BasicCheckBox[4][6];
    /**
     * Shows each column's net flaw value, written by updateFlawTotals.
     */
    FrontTextView [] flawTextViews = new FrontTextView[6];
    /**
     * Rows 0 and 1 add 2 each and rows 2 and 3 subtract 2 each. Rows 1 and 3 are shown only beside
     * a fixed entry and are enabled only while row 0 or row 2 of the same column is checked.
     */
    BasicCheckBox [][] flawCheckBoxes = new BasicCheckBox[4][6];

    /**
     * Takes the title's place while the flaw panel is shown.
     */
    FrontTextView flawInfoTextView;


    /**
     * Its visibility is what onVoluntaryFlawsClick reads to tell which panel is up.
     */
    LinearLayout abilityChoiceLayout;
    LinearLayout flawLayout;

    /**
     * One layout per column, shaded gray while flaws are applied.
     */
    LinearLayout [] ancestryBackgroundLayouts = new LinearLayout[6];

    // locked[row][ability]
    boolean [][] lockedBoxes = new boolean[4][6];

    /**
     * Source lists set by loadSources. Entries are matched to abilityNames ignoring case, and a
     * "Free" entry in a fixed list adds a pick instead of a column.
     */
    List<String> ancestryAbilities = new ArrayList<>();
    List<String> ancestryFixedBonuses = new ArrayList<>();
    List<String> ancestryFixedFlaws = new ArrayList<>();
    List<String> backgroundAbilities = new ArrayList<>();
    List<String> backgroundFixedBonuses = new ArrayList<>();
    List<String> extraAbilities = new ArrayList<>();
    List<String> extraFixedBonuses = new ArrayList<>();
    /**
     * Each counts the "Free" entries in the matching fixed list and adds one pick to that row's
     * quota.
     */
    int freeAncestryCount = 0;
    int freeBackgroundCount = 0;
    int freeExtraCount = 0;
    /**
     * Holds -2 for a fixed ancestry flaw; only the scoring mode without applied flaws reads it.
     */
    int[] baseModifiers = {0, 0, 0, 0, 0, 0};
    /**
     * After setFlawsApplied(true), holds a column's net flaw value when it is negative, and 0
     * otherwise.
     */
    int[] flawModifiers = {0, 0, 0, 0, 0, 0};

    /**
     * Same layout as getSelectionMatrix.
     */
    boolean [][] savedSelections = new boolean[8][6];
    /**
     * Index 6, "Free", marks a free pick in source lists and has no column.
     */
    String [] abilityNames = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma", "Free"};

    /**
     * Stays -1 until exactly one extra-row box is checked.
     */
    int chosenFlawIndex = -1;

    /**
     * Selects the scoring mode in updateAbilityScores.
     */
    boolean flawsApplied = false;
    /**
     * While true, box changes skip the refresh.
     */
    boolean suppressListener = false;

    /**
     * Only the layout is chosen here; the views are looked up later, in bindViews.
     */
    public CreationAbilityScoresDialog() {
        super();
        layoutRes = R.layout.dialog_creation_ability_scores;
    }

    /**
     * All select and flaw boxes share this listener, so any state change, including setChecked
     * from code, refreshes enables, then scores, then totals.
     */
    public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!suppressListener) {
                // The update methods change only enables, tints and text, never checks, so they do
                // not fire this listener again.
                updateAllEnables();
                updateAbilityScores();
                updateFlawTotals();
            }
        }
    };

    ///////////////////////////////////////// Private Methods ///////////////////////////////////////


    private void setFlawsApplied(boolean applied) {
        // Folds the flaw panel back into the ancestry row, where each column nets -4 to +4. A
        // positive net leaves its ancestry box checked; a negative net is stored in flawModifiers
        // and tinted with flawTint; zero clears the box. While flaws are applied the ancestry row
        // is shaded and cannot be clicked.
        flawsApplied = applied;
        for (int col = 0; col < 6; col++) {
            if (applied) {
                // For example, flaw rows 0 and 2 both checked give 2 - 2 = 0, so the ancestry box
                // is cleared with a neutral tint. Rows 2 and 3 alone give -4, which is stored and
                // tinted red.
                int flawResult = getFlawBonus(col);
                flawModifiers[col] = flawResult < 0 ? flawResult : 0;
                // This overwrites any earlier tint on the box, including the red one a fixed flaw
                // put there.
                CompoundButtonCompat.setButtonTintList(selectCheckBoxes[0][col], flawResult < 0 ? flawTint : neutralTint);
                // A setChecked that changes state fires checkChangeListener, so enables and scores
                // refresh inside this loop.
                selectCheckBoxes[0][col].setChecked(flawResult > 0);
            }
            // With applied false the block above is skipped, so ancestry checks and tints stay as
            // they are and only the shading and clicking are restored.
            ancestryBackgroundLayouts[col].setBackgroundColor(applied ? Color.parseColor("#EEEEEE") : Color.TRANSPARENT);
            selectCheckBoxes[0][col].setClickable(!applied);
        }

    }

    private void onVoluntaryFlawsClick() {
        // True while the score grid shows. The first press opens the flaw panel, and a press from
        // the flaw panel asks whether to save.
        boolean boldMessage = (abilityChoiceLayout.getVisibility() == View.VISIBLE);
        if (boldMessage) {
            // Only user picks, checked and enabled, are copied to flaw row 0; applyFixedAbilities
            // has already checked fixed ancestry boosts there.
            checkFlawsFromSelections();
            // From here, the panel is left only through the Save or Reset choice of
            // showSaveFlawsDialog.
            setFlawMode(true);
        } else {
            showSaveFlawsDialog();
        }
    }

    /**
     * Rows 0 and 1 add 2 each and rows 2 and 3 subtract 2 each, so the result lies in -4..+4. A
     * column outside 0-5 gives 0.
     */
    private int getFlawBonus(int col) {
        if (col < 0 || col >= 6) return 0;
        int result = 0;
        if (flawCheckBoxes[0][col].isChecked()) result += 2;
        if (flawCheckBoxes[1][col].isChecked()) result += 2;
        if (flawCheckBoxes[2][col].isChecked()) result -= 2;
        if (flawCheckBoxes[3][col].isChecked()) result -= 2;
        return result;
    }

    /**
     * Names match abilityNames ignoring case. "Free" at index 6 counts a free pick, and unknown
     * names are ignored. Setting i to 7 ends the search at the first match.
     */
    private void applyFixedAbilities() {
        // Reset here because Reset runs this method again, so free ancestry picks are counted
        // afresh rather than doubled.
        freeAncestryCount = 0;
        for (String ability : ancestryFixedBonuses) {
            int col = -1;
            for (int i = 0; i < 7; i++) {
                if (ability.equalsIgnoreCase(abilityNames[i])) {
                    col = i;
                    i = 7;
                }
            }
            // An unmatched name leaves col at -1 and takes neither branch.
            if (col >= 0 && col < 6) {
                selectCheckBoxes[0][col].setChecked(true);
                selectCheckBoxes[0][col].setEnabled(false);
                selectCheckBoxes[0][col].setLocked(true);
                // lockedBoxes row 0 also guards matrix row 4, so neither this box nor its mirror
                // on the flaw panel is saved.
                lockedBoxes[0][col] = true;
                // A fixed boost is mirrored as a locked, dimmed, checked box in flaw row 0, and it
                // shows flaw row 3 in that column.
                flawCheckBoxes[0][col].setAlpha(0.3f);
                // when this box is checked; it's green disabled
                int [][] newColorStates = {{android.R.attr.state_checked},  new int[] { }};
                // Green in both states, so the disabled, checked mirror still reads as a boost.
                int [] newColors = {Color.GREEN, Color.GREEN};
                CompoundButtonCompat.setButtonTintList(flawCheckBoxes[0][col], new ColorStateList(newColorStates, newColors));
                flawCheckBoxes[0][col].setChecked(true);
                flawCheckBoxes[0][col].setEnabled(false);
                flawCheckBoxes[0][col].setLocked(true);
                flawCheckBoxes[3][col].setVisibility(View.VISIBLE);
            } else if (col == 6) {
                freeAncestryCount++;
            }
        }

        // A null flaw list is skipped.
        if (ancestryFixedFlaws != null) {
            for (String flaw : ancestryFixedFlaws) {
                int col = -1;
                // The search covers only the six abilities, so "Free" can never be a fixed flaw.
                for (int i = 0; i < 6; i++) {
                    if (flaw.equalsIgnoreCase(abilityNames[i])) {
                        col = i;
                        i = 7;
                    }
                }
                // col stays -1 when the name matches no ability.
                if (col >= 0) {
                    baseModifiers[col] = -2;
                    // when this box is checked; it's red disabled
                    int [][] newColorStates = {{android.R.attr.state_checked},  new int[] { }};
                    int [] newColors = {Color.RED, Color.RED};
                    // Only the tint is set; the ancestry select box is not checked. In unapplied
                    // scoring the -2 comes from baseModifiers instead.
                    CompoundButtonCompat.setButtonTintList(selectCheckBoxes[0][col], new ColorStateList(newColorStates, newColors));
                    // Marks the fixed flaw on flaw row 2 so getSelectionMatrix leaves it out of
                    // row 6.
                    lockedBoxes[3][col] = true;
                    // Each setChecked made from code fires checkChangeListener, so the display
                    // refreshes during this loop.
                    flawCheckBoxes[2][col].setChecked(true);
                    flawCheckBoxes[2][col].setEnabled(false);
                    flawCheckBoxes[2][col].setLocked(true);
                    flawCheckBoxes[2][col].setAlpha(0.3f);
                    CompoundButtonCompat.setButtonTintList(flawCheckBoxes[2][col], new ColorStateList(newColorStates, newColors));
                    // A fixed flaw shows the second boost box of its column.
                    flawCheckBoxes[1][col].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void restoreSavedSelections() {
        int checkedCount = 0;
        // Matrix rows 0-3 feed the select rows, and rows 4-7 feed the flaw rows numbered four
        // lower.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                if (savedSelections[row][col]) {
                    // Only true entries are set, so boxes already checked by fixed entries stay
                    // checked. setChecked also works on disabled boxes, so picks are replayed
                    // before updateAllEnables adjusts the enables.
                    selectCheckBoxes[row][col].setChecked(true);
                }
                if (savedSelections[row+4][col]) {
                    flawCheckBoxes[row][col].setChecked(true);
                    // Counts flaw entries only; restored select picks never switch the scoring
                    // mode.
                    checkedCount++;
                }
            }
        }
        // Fixed boosts are never saved, so only voluntary flaw choices switch the applied mode
        // back on.
        if (checkedCount > 0) {
            setFlawsApplied(true);
        }
    }

    /**
     * Clears the ancestry row only; other rows are untouched.
     */
    private void resetSelections() {
        for (int col = 0; col < 6; col++) {
            // Every ancestry box is re-enabled here; applyFixedAbilities and the refresh that
            // follows disable what they need again.
            selectCheckBoxes[0][col].setEnabled(true);
            selectCheckBoxes[0][col].setChecked(false);
            selectCheckBoxes[0][col].setAlpha(1f);
            // A neutral tint removes both the red fixed-flaw tint and any flawTint left by
            // setFlawsApplied.
            CompoundButtonCompat.setButtonTintList(selectCheckBoxes[0][col], neutralTint);
        }
    }

    private void resetFlawBoxes() {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 4; row++) {
                flawCheckBoxes[row][col].setEnabled(true);
                flawCheckBoxes[row][col].setChecked(false);
                flawCheckBoxes[row][col].setAlpha(1f);
                // Rows 1 and 3 are hidden again; applyFixedAbilities shows them only next to a
                // fixed boost or flaw.
                flawCheckBoxes[row][col].setVisibility(row % 2 == 1 ? View.GONE : View.VISIBLE);
                CompoundButtonCompat.setButtonTintList(flawCheckBoxes[row][col], neutralTint);
            }
        }
    }

    /**
     * Flaw mode disables OK, neutral and Cancel, so the dialog leaves it only through
     * voluntaryFlawsButton.
     */
    private void setFlawMode(boolean flawMode) {
        abilityChoiceLayout.setVisibility(flawMode ? View.GONE : View.VISIBLE);
        flawLayout.setVisibility(flawMode ? View.VISIBLE : View.GONE);
        titleView.setVisibility(flawMode ? View.GONE : View.VISIBLE);
        flawInfoTextView.setVisibility(flawMode ? View.VISIBLE : View.GONE);
        voluntaryFlawsButton.setText(flawMode ? "Ability Scores" : "Voluntary Flaws");
        okButton.setEnabled(!flawMode);
        neutralButton.setEnabled(!flawMode);
        cancelButton.setEnabled(!flawMode);
        okButton.setAlpha(flawMode ? 0.3f : 1);
        neutralButton.setAlpha(flawMode ? 0.3f : 1);
        cancelButton.setAlpha(flawMode ? 0.3f : 1);
        // Recomputed on every switch. Neither update reads the panel mode, only flawsApplied and
        // the boxes.
        updateAbilityScores();
        updateFlawTotals();
    }

    ///////////////////////////////////////// Public Methods ////////////////////////////////////////

    @Override
    public void bindViews() {
        for (int col = 0; col < 6; col++) {
            Resources res = getResources();
            // IDs are looked up by name with 1-based numbers, so row 1, column 2 is
            // select2_3_checkbox. The layout must define every one of them, or an entry here stays
            // null.
            int id = res.getIdentifier("ability" + Integer.toString(col + 1) + "_textView", "id", getContext().getPackageName());
            abilityTextViews[col] = dialogView.findViewById(id);
            id = getResources().getIdentifier("flaw" + Integer.toString(col + 1) + "_textView", "id", getContext().getPackageName());
            flawTextViews[col] = dialogView.findViewById(id);
            id = getResources().getIdentifier("ancestry_background" + Integer.toString(col + 1) + "_layout", "id", getContext().getPackageName());
            ancestryBackgroundLayouts[col] = dialogView.findViewById(id);
            for (int row = 0; row < 4; row++) {
                // Both box arrays are indexed [row][col], using the same numbers as the ids minus
                // one.
                id = getResources().getIdentifier("select" + Integer.toString(row + 1) + "_" + Integer.toString(col + 1) + "_checkbox", "id", getContext().getPackageName());
                selectCheckBoxes[row][col] = dialogView.findViewById(id);
                // Listeners are attached here, before setupViews, so its setChecked calls already
                // refresh the display.
                selectCheckBoxes[row][col].setOnCheckedChangeListener(checkChangeListener);
                id = getResources().getIdentifier("flaw" + Integer.toString(row + 1) + "_" + Integer.toString(col + 1) + "_checkbox", "id", getContext().getPackageName());
                flawCheckBoxes[row][col] = dialogView.findViewById(id);
                flawCheckBoxes[row][col].setOnCheckedChangeListener(checkChangeListener);
            }
        }
        voluntaryFlawsButton = dialogView.findViewById(R.id.voluntary_flaws_button);
        // Assigned here so that setFlawMode can hide it while the flaw panel shows.
        titleView  = dialogView.findViewById(R.id.dialog_title_textView);
        flawInfoTextView = dialogView.findViewById(R.id.flaw_info_textView);
        abilityChoiceLayout = dialogView.findViewById(R.id.ability_choice_layout);
        flawLayout = dialogView.findViewById(R.id.flaw_layout);
    }

    @Override
    public void setupViews() {
        // Fixed entries must be checked and locked before restoreSavedSelections runs, because the
        // saved matrix omits them.
        applyFixedAbilities();

        // Fixed background boosts are checked and locked like ancestry ones, but get no mirror on
        // the flaw panel.
        if (backgroundFixedBonuses != null) {
            for (String ability : backgroundFixedBonuses) {
                int col = -1;
                for (int i = 0; i < 7; i++) {
                    if (ability.equalsIgnoreCase(abilityNames[i])) {
                        col = i;
                        i = 7;
                    }
                }
                if (col >= 0 && col < 6) {
                    selectCheckBoxes[1][col].setChecked(true);
                    selectCheckBoxes[1][col].setEnabled(false);
                    selectCheckBoxes[1][col].setLocked(true);
                    lockedBoxes[1][col] = true;
                } else if (col == 6) {
                    // Each "Free" entry adds one pick to the background quota.
                    freeBackgroundCount++;
                }
            }
        }

        // Background choice abilities get accentTint only when there are two or more to choose
        // from.
        if (backgroundAbilities != null && backgroundAbilities.size() >= 2) {
            for (int col = 0; col < 6; col++) {
                // Only the tint changes here; whether the boxes are enabled is left to
                // updateBackgroundEnable.
                if (listContainsIgnoreCase(backgroundAbilities, abilityNames[col])) {
                    CompoundButtonCompat.setButtonTintList(selectCheckBoxes[1][col], accentTint);
                }
            }
        }

        if (extraFixedBonuses != null) {
            for (String ability : extraFixedBonuses) {
                int col = -1;
                for (int i = 0; i < 7; i++) {
                    if (ability.equalsIgnoreCase(abilityNames[i])) {
                        col = i;
                        i = 7;
                    }
                }
                if (col >= 0 && col < 6) {
                    selectCheckBoxes[2][col].setChecked(true);
                    selectCheckBoxes[2][col].setEnabled(false);
                    // Marked locked so getSelectionMatrix leaves it out of row 2.
                    lockedBoxes[2][col] = true;
                } else if (col == 6) {
                    freeExtraCount++;
                }
            }
        }
        // Rows 1 and 3 are tinted once, here; updateFlawEnables retints rows 0 and 2 on every
        // refresh.
        for (int col = 0; col < 6; col++) {
            CompoundButtonCompat.setButtonTintList(flawCheckBoxes[1][col], successTint);
            CompoundButtonCompat.setButtonTintList(flawCheckBoxes[3][col], failTint);
        }

        voluntaryFlawsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVoluntaryFlawsClick();
            }
        });
        // Saved choices are restored after fixed entries and tints are set, and the enables,
        // scores and totals are then recomputed.
        restoreSavedSelections();
        updateAllEnables();
        updateAbilityScores();
        updateFlawTotals();
    }

    @Override
    public void onCancel() {
        // Scores are read back from the shown text views, so the controller receives what is
        // displayed.
        if (controller != null) {
            int [] scores = new int[6];
            for (int col = 0; col < 6; col++) {
                // Column order matches abilityNames.
                scores[col] = BaseDialog.parseIntOrZero(abilityTextViews[col].getText().toString());
            }
            // chosenFlawIndex may still be -1 if the extra row never had exactly one checked box.
            controller.restoreState(scores, chosenFlawIndex, getSelectionMatrix());
        }
        // The controller is updated before the base class's onCancel runs.
        super.onCancel();
    }

    @Override
    public void onAccept() {
        // Without a controller, accepting does nothing and the step does not advance.
        if (controller != null) {
            int [] scores = new int[6];
            for (int col = 0; col < 6; col++) {
                scores[col] = BaseDialog.parseIntOrZero(abilityTextViews[col].getText().toString());
            }
            controller.restoreState(scores, chosenFlawIndex, getSelectionMatrix());
            // Called only after restoreState, so the stored state is current when the step
            // changes.
            controller.advanceStep();
        }
    }

    /**
     * Rows 0-2 are the ancestry, background and extra select rows, row 3 is the free row, and rows
     * 4-7 are flaw rows 0-3. Locked entries are left false, so restoreSavedSelections does not
     * replay fixed bonuses and flaws as choices; applyFixedAbilities sets those again.
     */
    public boolean [][] getSelectionMatrix() {
        // For example, a fixed Strength boost leaves result[0][0] and result[4][0] false, while a
        // user's Dexterity pick in the ancestry row sets result[0][1].
        boolean [][] result = new boolean[8][6];
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 3; row++) {
                result[row][col] = selectCheckBoxes[row][col].isChecked() && ! lockedBoxes[row][col];
            }
            // The free row and flaw rows 1 and 3 are never locked, so every check there is saved.
            result[3][col] = selectCheckBoxes[3][col].isChecked();
            result[5][col] = flawCheckBoxes[1][col].isChecked();
            result[7][col] = flawCheckBoxes[3][col].isChecked();
            result[4][col] = flawCheckBoxes[0][col].isChecked() && ! lockedBoxes[0][col];
            // lockedBoxes row 3 marks a fixed ancestry flaw on flaw row 2, not the free select
            // row.
            result[6][col] = flawCheckBoxes[2][col].isChecked() && ! lockedBoxes[3][col];
        }
        return  result;
    }

    /**
     * A null list contains nothing.
     */
    public boolean listContainsIgnoreCase(List<String> list, String name) {
        if (list != null) {
            for (String s : list) {
                if (s.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkFlawsFromSelections() {
        // Flaw boxes are only checked here, never cleared, and each setChecked fires the shared
        // listener.
        for (int col = 0; col < 6; col++) {
            if (selectCheckBoxes[0][col].isChecked() && selectCheckBoxes[0][col].isEnabled()) {
                flawCheckBoxes[0][col].setChecked(true);
            }
        }
    }

    /**
     * A null source keeps the lists already held. An active classDef is used for the extra row in
     * place of characterClass.
     */
    public void loadSources(Ancestry ancestry, Background background, CharacterClass characterClass, ClassDef classDef) {
        if (ancestry != null) {
            ancestryAbilities = ancestry.getChoices();
            ancestryFixedBonuses = ancestry.getStaticBonuses();
            ancestryFixedFlaws = ancestry.getPenalties();
        }
        if (background != null) {
            backgroundAbilities = background.getChoices();
            backgroundFixedBonuses = background.getStaticBonuses();
        }
        // classDef replaces characterClass only when it reports ability boosts; otherwise a
        // non-null characterClass supplies the extra row.
        if (classDef != null && classDef.hasAbilityBoosts()) {
            extraAbilities = classDef.getChoices();
            extraFixedBonuses = classDef.getStaticBonuses();
        } else if (characterClass != null) {
            extraAbilities = characterClass.getChoices();
            extraFixedBonuses = characterClass.getStaticBonuses();
        } else {
            return;
        }
    }

    /**
     * Only an 8x6 matrix is taken, with only its first row's length checked. It is stored as
     * given, not copied.
     */
    public void setSavedSelections(boolean [][]selections) {
        // A matrix of any other size leaves the previous one in place.
        if (selections.length == 8 && selections[0].length == 6) {
            savedSelections = selections;
        }
    }

    public void showSaveFlawsDialog() {
        // No dismiss listener is set for Cancel here.
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.title = "Save Voluntary Flaws?";
        messageDialog.message = "";
        messageDialog.positiveLabel = "Save";
        messageDialog.neutralLabel = "Reset";
        messageDialog.negativeLabel = "Cancel";
        // Save keeps the flaw choices, folds them into the ancestry row and returns to the score
        // view.
        messageDialog.okDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Flaws are folded in first, so the score view shows applied-mode scores
                        // when it returns.
                        setFlawsApplied(true);
                        setFlawMode(false);
                    }
                };
        // Reset clears the ancestry row and all flaw boxes before applyFixedAbilities locks the
        // fixed entries again; the other order would leave them unchecked.
        messageDialog.neutralDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resetSelections();
                        resetFlawBoxes();
                        applyFixedAbilities();
                        setFlawsApplied(false);
                        setFlawMode(false);
                    }
                };
        messageDialog.show(getFragmentManager(), "message_dialog");
    }

    /**
     * A source with two or more ability choices needs one pick from that list, on top of its free
     * picks. For example, choices Strength and Dexterity plus one free pick give totalFree 2, and
     * after a Wisdom pick only Strength and Dexterity stay selectable. Only checked and enabled
     * boxes count as picks, since fixed boxes are left checked and disabled.
     */
    public void updateAncestryEnable() {
        boolean hasPrimary = ancestryAbilities != null && ancestryAbilities.size() >= 2;
        int totalFree = freeAncestryCount + (hasPrimary ? 1 : 0);
        int checkedCount = 0;
        int primaryChecked = 0;
        for (int col = 0; col < 6; col++) {
            if (selectCheckBoxes[0][col].isChecked() && selectCheckBoxes[0][col].isEnabled()) {
                if (hasPrimary && listContainsIgnoreCase(ancestryAbilities, abilityNames[col])) {
                    primaryChecked++;
                }
                checkedCount++;
            }
        }
        // When the quota is met, unchecked boxes are disabled and user picks stay enabled so they
        // can be cleared.
        if (checkedCount == totalFree) {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[0][col].setEnabled(selectCheckBoxes[0][col].isChecked() && selectCheckBoxes[0][col].isEnabled());
            }
        } else if (hasPrimary && primaryChecked == 0 && checkedCount == totalFree - 1) {
            for (int col = 0; col < 6; col++) {
                // The first part keeps fixed boxes, which are checked and disabled, disabled. The
                // second part leaves enabled only checked picks and unchecked boxes from the
                // choice list.
                selectCheckBoxes[0][col].setEnabled(
                        (selectCheckBoxes[0][col].isEnabled() || !selectCheckBoxes[0][col].isChecked()) &&
                                (selectCheckBoxes[0][col].isChecked() || listContainsIgnoreCase(ancestryAbilities, abilityNames[col])));
            }
        } else {
            // Below the quota, unchecked boxes are enabled again; fixed boxes, checked and
            // disabled, stay disabled.
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[0][col].setEnabled(!selectCheckBoxes[0][col].isChecked() || selectCheckBoxes[0][col].isEnabled());
            }
        }
    }


    public void updateBackgroundEnable() {
        // Row 1 follows the same quota rules as updateAncestryEnable. Its narrowed branch enables
        // every column in the choice list plus any checked, enabled pick.
        boolean hasPrimary = backgroundAbilities != null && backgroundAbilities.size() >= 2;
        int totalFree = freeBackgroundCount + (hasPrimary ? 1 : 0);
        int checkedCount = 0;
        int primaryChecked = 0;
        for (int col = 0; col < 6; col++) {
            if (selectCheckBoxes[1][col].isChecked() && selectCheckBoxes[1][col].isEnabled()) {
                if (hasPrimary && listContainsIgnoreCase(backgroundAbilities, abilityNames[col])) {
                    primaryChecked++;
                }
                checkedCount++;
            }
        }
        if (checkedCount == totalFree) {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[1][col].setEnabled(selectCheckBoxes[1][col].isChecked() && selectCheckBoxes[1][col].isEnabled());
            }
        } else if (hasPrimary && primaryChecked == 0 && checkedCount == totalFree - 1) {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[1][col].setEnabled(
                        (selectCheckBoxes[1][col].isEnabled() && selectCheckBoxes[1][col].isChecked()) ||
                                listContainsIgnoreCase(backgroundAbilities, abilityNames[col]));
            }
        } else {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[1][col].setEnabled(!selectCheckBoxes[1][col].isChecked() || selectCheckBoxes[1][col].isEnabled());
            }
        }
    }

    public void updateAllEnables() {
        // Each update reads and writes only its own row or the flaw panel, so their order does not
        // change the result.
        updateAncestryEnable();
        updateBackgroundEnable();
        updateExtraEnable();
        updateBonusRowEnable();
        updateFlawEnables();
    }

    public void updateExtraEnable() {
        // Row 2 uses the same quotas as the other select rows, and also tracks which extra box is
        // checked.
        boolean hasPrimary = extraAbilities != null && extraAbilities.size() >= 2;
        int totalFree = freeExtraCount + (hasPrimary ? 1 : 0);
        int lastCheckedCol = -1;
        int flawCount = 0;
        int checkedCount = 0;
        int primaryChecked = 0;
        for (int col = 0; col < 6; col++) {
            if (selectCheckBoxes[2][col].isChecked() && selectCheckBoxes[2][col].isEnabled()) {
                if (hasPrimary && listContainsIgnoreCase(extraAbilities, abilityNames[col])) {
                    primaryChecked++;
                }
                checkedCount++;
            }
            // Unlike checkedCount, this count includes fixed boxes. A single fixed Strength entry
            // with no picks sets chosenFlawIndex to 0.
            if (selectCheckBoxes[2][col].isChecked()) {
                flawCount++;
                lastCheckedCol = col;
            }
        }
        // chosenFlawIndex follows the extra row only while exactly one box there is checked, fixed
        // ones included. With any other count it keeps its last value.
        if (flawCount == 1) chosenFlawIndex = lastCheckedCol;
        if (checkedCount == totalFree) {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[2][col].setEnabled(selectCheckBoxes[2][col].isChecked() && selectCheckBoxes[2][col].isEnabled());
            }
        } else if (hasPrimary && primaryChecked == 0 && checkedCount == totalFree - 1) {
            for (int col = 0; col < 6; col++) {
                listContainsIgnoreCase(extraAbilities, abilityNames[col]);
                selectCheckBoxes[2][col].setEnabled(
                        (selectCheckBoxes[2][col].isEnabled() && selectCheckBoxes[2][col].isChecked()) ||
                                listContainsIgnoreCase(extraAbilities, abilityNames[col]));
            }
        } else {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[2][col].setEnabled(!selectCheckBoxes[2][col].isChecked() || selectCheckBoxes[2][col].isEnabled());
            }
        }
    }

    /**
     * Rows 0 and 1 share a cap of freeAncestryCount + 1 user checks, and rows 2 and 3 share a cap
     * of 2. Locked boxes count toward neither.
     */
    public void updateFlawEnables() {
        // For example, one free ancestry entry gives a limit of 2.
        int flawLimitAncestry = freeAncestryCount+1;
        int flawCountAncestry = 0;
        int flawLimitBackground = 2;
        int flawCountBackground = 0;

        for (int col = 0; col < 6; col++) {
            // Only enable flaw for boxes where a selection has been made
            flawCheckBoxes[1][col].setEnabled(flawCheckBoxes[0][col].isChecked());
            flawCheckBoxes[3][col].setEnabled(flawCheckBoxes[2][col].isChecked());
            // tint neutral when the opposing box is checked
            CompoundButtonCompat.setButtonTintList(flawCheckBoxes[0][col], flawCheckBoxes[2][col].isChecked() ? neutralTint : successTint);
            CompoundButtonCompat.setButtonTintList(flawCheckBoxes[2][col], flawCheckBoxes[0][col].isChecked() ? neutralTint : failTint);
            // Locked row 0 boxes are fixed boosts and do not count.
            if (flawCheckBoxes[0][col].isChecked() && ! flawCheckBoxes[0][col].isLocked()) flawCountAncestry++;
            // Row 1 counts only while enabled, which the line above ties to row 0 being checked.
            if (flawCheckBoxes[1][col].isChecked() && flawCheckBoxes[1][col].isEnabled()) flawCountAncestry++;
            if (flawCheckBoxes[2][col].isChecked() && ! flawCheckBoxes[2][col].isLocked()) flawCountBackground++;
            if (flawCheckBoxes[3][col].isChecked() && flawCheckBoxes[3][col].isEnabled()) flawCountBackground++;
        }
        for (int col = 0; col < 6; col++) {
            // Example with a limit of 2: checking Dexterity in rows 0 and 1 reaches it. All
            // unchecked row 0 boxes and Dexterity's row 0 are then disabled, while Dexterity's row
            // 1 stays enabled so it can be cleared first.
            if (flawCountAncestry == flawLimitAncestry) {
                // Row 0 stays disabled while row 1 is checked, so the first box of a pair cannot
                // be cleared under the second.
                flawCheckBoxes[0][col].setEnabled(flawCheckBoxes[0][col].isChecked() && ! flawCheckBoxes[0][col].isLocked() && ! flawCheckBoxes[1][col].isChecked());
                flawCheckBoxes[1][col].setEnabled(flawCheckBoxes[1][col].isChecked() && flawCheckBoxes[1][col].isEnabled());
            } else {
                // Below the limit, row 0 is open unless it is fixed or covered by a checked row 1,
                // and row 1 opens only above a checked row 0.
                flawCheckBoxes[0][col].setEnabled(! flawCheckBoxes[0][col].isLocked() && ! flawCheckBoxes[1][col].isChecked());
                flawCheckBoxes[1][col].setEnabled(flawCheckBoxes[0][col].isChecked());
            }
            // Rows 2 and 3 follow the same rules, against their cap of 2.
            if (flawCountBackground == flawLimitBackground) {
                flawCheckBoxes[2][col].setEnabled(flawCheckBoxes[2][col].isChecked() && ! flawCheckBoxes[2][col].isLocked() && ! flawCheckBoxes[3][col].isChecked());
                flawCheckBoxes[3][col].setEnabled(flawCheckBoxes[3][col].isChecked() && flawCheckBoxes[3][col].isEnabled());
            } else {
                flawCheckBoxes[2][col].setEnabled(! flawCheckBoxes[2][col].isLocked() && ! flawCheckBoxes[3][col].isChecked());
                flawCheckBoxes[3][col].setEnabled(flawCheckBoxes[2][col].isChecked());
            }
        }
    }

    public void updateBonusRowEnable() {
        // Free row: at most four boxes may be checked
        int bonusCount = 0;
        for (int col = 0; col < 6; col++) {
            // No free-row box is ever locked, so every check counts.
            if (selectCheckBoxes[3][col].isChecked()) bonusCount++;
        }
        // At four checks the unchecked boxes are disabled.
        if (bonusCount == 4) {
            for (int col = 0; col < 6; col++) {
                selectCheckBoxes[3][col].setEnabled(selectCheckBoxes[3][col].isChecked());
            }
        } else {
            for (int col = 0; col < 6; col++) {
                // Below four checks, every box is enabled again, including any the branch above
                // disabled.
                selectCheckBoxes[3][col].setEnabled(true);
            }
        }
    }

    /**
     * Shows the net flaw value per column, -4..+4, whether or not flaws are applied.
     */
    public void updateFlawTotals() {
        for (int col = 0; col < 6; col++) {
            int total = 0;
            for (int flawRow = 0; flawRow < 4; flawRow++) {
                // Locked boxes count too. A fixed boost alone shows 2, and a fixed boost with a
                // voluntary flaw in the same column shows 0.
                if (flawCheckBoxes[flawRow][col].isChecked()) {
                    if (flawRow < 2) {
                        total += 2;
                    } else {
                        total += -2;
                    }
                }
            }
            flawTextViews[col].setText(Integer.toString(total));
        }
    }

    /**
     * There are two scoring modes. Without applied flaws the score is 10, plus baseModifiers, plus
     * 2 per checked box in every select row: a fixed Constitution flaw with a background
     * Constitution pick gives 10 - 2 + 2 = 10. With applied flaws the ancestry select row is
     * skipped, because flaw row 0 carries those picks and flaw row 2 carries the fixed flaw. A
     * fixed Strength boost plus a background Strength pick still gives 10 + 2 + 2 = 14.
     */
    public void updateAbilityScores() {
        for (int col = 0; col < 6; col++) {
            int score = 10;
            // A single row index walks flaw rows 0-3 and select rows 1-3 together. Example:
            // Dexterity with flaw rows 0 and 2 and a free pick gives 10 + 2 - 2 + 2 = 12.
            if (flawsApplied) {
                for (int row = 0; row < 4; row++) {
                    // Flaw boxes: rows 0-1 are positive, rows 2-3 are negative
                    if (flawCheckBoxes[row][col].isChecked()) {
                        if (row < 2) {
                            score += 2;
                        } else {
                            score -= 2;
                        }
                    }
                    // Primary checkboxes: not in row 0
                    if (row > 0 && selectCheckBoxes[row][col].isChecked()) {
                        score += 2;
                    }
                }
            } else {
                score = baseModifiers[col] + 10;
                // Primary checkboxes: all rows
                for (int row = 0; row < 4; row++) {
                    if (selectCheckBoxes[row][col].isChecked()) {
                        score += 2;
                    }
                }
            }
            // This text is what onAccept and onCancel parse back into the scores sent to the
            // controller.
            abilityTextViews[col].setText(Integer.toString(score));
        }
    }
}
