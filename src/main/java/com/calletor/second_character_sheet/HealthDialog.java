package com.calletor.second_character_sheet;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * Dialog for changing hit points and the dying track. Index 0 is the hit points tab and index 1
 * the dying tab in tabLayouts, stateLayouts and tabBottomViews, and selectTab relies on that
 * pairing. Values are written to the sheet only in onAccept.
 */
public class HealthDialog extends BaseDialog {
    /**
     * Stores the various major tab layouts
     */
    LinearLayout[] tabLayouts = new LinearLayout[2];

    /**
     * Stores the different layouts for hit points and dying
     */
    LinearLayout[] stateLayouts = new LinearLayout[2];

    /**
     * Stores the bottoms of the tabs, to make them seamless with the state layouts
     */
    View[] tabBottomViews = new View[2];

    /**
     * Stores references to the radio buttons
     */
    BasicRadioButton[] modeRadios = new BasicRadioButton[3];

    /**
     * Stores the dying data
     */
    LabeledEditText[] labeledFields = new LabeledEditText[3];

    /**
     * Stores the two image buttons to control the change in hit points
     */
    ImageButton[] hitPointButtons = new ImageButton[2];

    /**
     * Stores the two image buttons to control the change in dying
     */
    ImageButton[] dyingButtons = new ImageButton[2];

    /**
     * Tracks if the dying tab is selected (otherwise we're on hit points)
     */
    boolean dyingTabSelected = false;

    /**
     * Stores the hit points text view
     */
    FrontTextView hitPointsText;

    /**
     * Stores the radio group for hit point alterations
     */
    RadioGroup healthRadioGroup;

    /**
     * Stores the advanced bonuses button
     */
    StyledButton advancedBonusesButton;

    /**
     * closeResultCode is 513, the same value InitiativeDialog uses.
     */
    public HealthDialog() {
        this.layoutRes = R.layout.dialog_health;
        this.closeResultCode = 513;
    }

    @Override
    public void bindViews() {
        // Keeps the inherited bindings, since editText and its label are used later but never
        // bound in this class.
        super.bindViews();

        // Bind the tab layouts
        for (int i = 0; i < 2; i++) {
            // Resource ID for the layout
            int resourceID = this.getResources().getIdentifier("tab" + Integer.toString(i + 1) + "_layout", "id", getActivity().getPackageName());
            // Tab ids are looked up by name: "tab1_…" for index 0 and "tab2_…" for index 1. An
            // unknown name gives id 0, findViewById then returns null, and setupViews fails on it.
            this.tabLayouts[i] = (LinearLayout) this.dialogView.findViewById(resourceID);
            // Resource ID for the bottom
            int resourceID2 = this.getResources().getIdentifier("tab" + Integer.toString(i + 1) + "_bottom_view", "id", getActivity().getPackageName());
            this.tabBottomViews[i] = this.dialogView.findViewById(resourceID2);
        }
        // Bind the two state views (hit points and dying)
        this.stateLayouts[0] = (LinearLayout) this.dialogView.findViewById(R.id.hit_points_layout);
        this.stateLayouts[1] = (LinearLayout) this.dialogView.findViewById(R.id.dying_layout);
        // Bind the hit points radio group and text view
        this.hitPointsText = (FrontTextView) this.dialogView.findViewById(R.id.health_textView);
        this.healthRadioGroup = (RadioGroup) this.dialogView.findViewById(R.id.heath_radioGroup);
        // Bind the radio buttons
        this.modeRadios[0] = (BasicRadioButton) this.dialogView.findViewById(R.id.damage_radio);
        this.modeRadios[1] = (BasicRadioButton) this.dialogView.findViewById(R.id.heal_radio);
        this.modeRadios[2] = (BasicRadioButton) this.dialogView.findViewById(R.id.temp_radio);
        // Bind dying fields
        this.labeledFields[0] = (LabeledEditText) this.dialogView.findViewById(R.id.dying_count_editText);
        this.labeledFields[1] = (LabeledEditText) this.dialogView.findViewById(R.id.max_dying_editText);
        this.labeledFields[2] = (LabeledEditText) this.dialogView.findViewById(R.id.misc_bonus_editText);
        // Bind the + and - buttons for hit points
        this.hitPointButtons[0] = (ImageButton) this.dialogView.findViewById(R.id.hp_minus_button);
        this.hitPointButtons[1] = (ImageButton) this.dialogView.findViewById(R.id.hp_plus_button);
        // Bind the + and - buttons for dying
        this.dyingButtons[0] = (ImageButton) this.dialogView.findViewById(R.id.dying_minus_button);
        this.dyingButtons[1] = (ImageButton) this.dialogView.findViewById(R.id.dying_plus_button);
        this.advancedBonusesButton = (StyledButton) this.dialogView.findViewById(R.id.advanced_bonuses_button);
    }

    /**
     * Order matters here: loadDying fills the misc bonus field before its TextWatcher is attached,
     * so loading the sheet's values does not trigger onMiscBonusChanged.
     */
    @Override
    public void setupViews() {
        // Set up the tab-switching buttons
        this.tabLayouts[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(false);
            }
        });
        this.tabLayouts[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(true);
            }
        });
        // Select the appropriate tab
        this.selectTab(this.dyingTabSelected);
        // Set hit points text
        this.updateHitPointsText();
        // Disable controls that we don't need
        this.editText.label.setVisibility(View.GONE);   // Don't need label
        // Get the edit text field in an initial state
        this.setEditText("0");
        // Don't allow them to determine maximum dying
        this.labeledFields[1].editText.setEnabled(false);
        // The maximum dying field is display only. onAccept caps the count with dying.computeMax()
        // and never reads this field.
        this.labeledFields[1].setAlpha(0.4f);
        // Attempt to update dying to the sheet's values
        this.loadDying();
        // The hit point minus button starts disabled, matching the "0" placed in the input above.
        this.setupHitPointButtons();
        this.setupDyingButtons();
        // Set misc bonus text changed listener
        this.labeledFields[2].editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onMiscBonusChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onAccept() {
        // With no sheet the dialog closes without any effect.
        if (this.sheet != null) {
            Character.Resources2.Resource dying = this.sheet.resources.findByName("Dying");

            // Dying is written before any hit point change is applied. The count is capped at
            // computeMax(), so typing 6 with a maximum of 4 stores 4.
            if (dying != null) {
                // Update current dying
                int currentDying = parseIntOrZero(this.labeledFields[0].editText.getText().toString());
                int maxDying = dying.computeMax();
                dying.currentValue = currentDying > maxDying ? maxDying : currentDying;
                // Update the misc bonus as well
                dying.valueSettings.bonuses.miscBonus = parseIntOrZero(this.labeledFields[2].editText.getText().toString());
            }

            // Zero or negative input leaves hit points alone. Only a positive amount is applied,
            // and the selected mode decides its sign.
            int inputValue = parseIntOrZero(this.editText.editText.getText().toString());
            if (inputValue > 0) {
                // Damage or healing
                if (this.modeRadios[0].isChecked() || this.modeRadios[1].isChecked()) {
                    // Damage works negative, healing works positive
                    if (this.modeRadios[0].isChecked()) {
                        // Damage is sent as a negative change, so 7 damage becomes
                        // applyHitPointChange(-7).
                        inputValue *= -1;
                    }
                    this.sheet.applyHitPointChange(inputValue);
                }
                // Add temporary hit points
                else if (this.modeRadios[2].isChecked()) {
                    // Temporary hit points use their own call instead of applyHitPointChange. With
                    // no mode checked, nothing is applied.
                    this.sheet.raiseTemporaryHitPoints(inputValue);
                }
            }
        }
    }

    /**
     * Configures the - and + buttons used for adjusting dying
     */
    public void setupDyingButtons() {
        // Set state
        this.dyingButtons[0].setEnabled(parseIntOrZero(this.labeledFields[0].editText.getText().toString()) > 0);
        // Set listener
        this.dyingButtons[0].setOnClickListener(dyingChangeListener);
        this.dyingButtons[1].setOnClickListener(dyingChangeListener);
    }

    /**
     * Configures the - and + buttons used for adjusting hit points
     */
    public void setupHitPointButtons() {
        // Set state
        this.hitPointButtons[0].setEnabled(false);
        // Set listener
        this.hitPointButtons[0].setOnClickListener(hitPointsChangeListener);
        this.hitPointButtons[1].setOnClickListener(hitPointsChangeListener);
    }

    /**
     * Refreshes properties based on the misc bonus field
     */
    public void onMiscBonusChanged() {
        this.onValuesChanged();
    }

    /**
     * Handles all value changes for the dying layout
     */
    public void onValuesChanged() {
    }

    /**
     * Attempts to update dying to the current standard defined dying values
     */
    public void loadDying() {
        // These defaults are shown when there is no sheet or it has no "Dying" entry: count 0,
        // maximum 4, misc bonus 0.
        int dying = 0;
        int maxDying = 4;
        int miscBonus = 0;

        // Attempt to get the real dying
        if (this.sheet != null) {
            Character.Resources2.Resource realDying = this.sheet.resources.findByName("Dying");
            if (realDying != null) {
                dying = realDying.currentValue;
                // The maximum shown is the stored maxValue, while onAccept caps against
                // computeMax().
                maxDying = realDying.maxValue;
                miscBonus = realDying.valueSettings.bonuses.miscBonus;
            }
        }

        // Set the values in the UI
        this.labeledFields[0].setEditTextString(Integer.toString(dying));
        this.labeledFields[1].setEditTextString(Integer.toString(maxDying));
        this.labeledFields[2].setEditTextString(Integer.toString(miscBonus));
    }

    /**
     * Updates the hit points text view based on the current character (or sets it to 0)
     */
    public void updateHitPointsText() {
        // With no sheet this shows 0 in the default color. The highlight color appears only while
        // the sheet has temporary hit points.
        int currentHitPoints = 0;
        int color = Color.BLACK;
        if (this.sheet != null) {
            currentHitPoints = this.sheet.getTotalHitPoints();
            if (this.sheet.hasTemporaryHitPoints()) {
                color = Color.parseColor("#086BFF");
            }
        }

        // Update the text view
        this.hitPointsText.setText(Integer.toString(currentHitPoints));
        this.hitPointsText.setTextColor(color);
    }

    /**
     * Transitions the health dialog to the given tab (true = dying tab, false = hit points tab)
     * @param isDyingTabSelected whether the dying tab should be shown
     */
    public void selectTab(boolean isDyingTabSelected) {
        // Set the visibility of the tab borders
        this.tabBottomViews[0].setVisibility(isDyingTabSelected ? View.VISIBLE : View.INVISIBLE);
        // The selected tab hides its bottom border so it joins the state layout below. INVISIBLE,
        // unlike GONE, keeps both tabs the same height.
        this.tabBottomViews[1].setVisibility(isDyingTabSelected ? View.INVISIBLE : View.VISIBLE);
        // Set the visibility of the state layouts
        this.stateLayouts[0].setVisibility(isDyingTabSelected ? View.GONE : View.VISIBLE);
        // GONE collapses the hidden state layout so the shown one takes its space.
        this.stateLayouts[1].setVisibility(isDyingTabSelected ? View.VISIBLE : View.GONE);
        // Change tab background colors
        this.tabLayouts[0].setBackgroundColor(Color.parseColor(isDyingTabSelected ? "#ffffffff" : "#00000000"));
        // The two tabs always get opposite background colors.
        this.tabLayouts[1].setBackgroundColor(Color.parseColor(isDyingTabSelected ? "#00000000" : "#ffffffff"));
    }

    private View.OnClickListener hitPointsChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Determine the change to the text value
            int change = -1;
            // Any view other than the plus button counts as minus.
            if (v.getId() == hitPointButtons[1].getId()) {
                change = 1;
            }
            // Apply the change
            int newValue = parseIntOrZero(HealthDialog.this.editText.editText.getText().toString());
            newValue += change;
            // Make sure we don't go below zero (a little sanity)
            if (newValue <= 0) {
                // Results at or below zero are clamped to 0 and disable minus. For example, "1"
                // minus gives 0, and the next plus gives 1 and re-enables it. A typed negative
                // value also snaps to 0 on either button.
                hitPointButtons[0].setEnabled(false);
                newValue = 0;
            } else if (!hitPointButtons[0].isEnabled()) {
                hitPointButtons[0].setEnabled(true);
            }
            // Update the edit text
            HealthDialog.this.setEditText(Integer.toString(newValue));
            // Puts the cursor after the replaced digits.
            HealthDialog.this.editText.editText.setSelection(HealthDialog.this.editText.editText.getText().length());
        }
    };

    private View.OnClickListener dyingChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Determine the change to the text value
            int change = -1;
            if (v.getId() == dyingButtons[1].getId()) {
                change = 1;
            }
            // Apply the change
            int newValue = parseIntOrZero(HealthDialog.this.labeledFields[0].editText.getText().toString());
            newValue += change;
            // Make sure we don't go below zero (a little sanity)
            if (newValue <= 0) {
                // Same clamping as the hit point stepper, but the disabled minus button is also
                // dimmed to 0.3 alpha.
                dyingButtons[0].setEnabled(false);
                dyingButtons[0].setAlpha(0.3f);
                newValue = 0;
            } else if (!dyingButtons[0].isEnabled()) {
                dyingButtons[0].setEnabled(true);
                dyingButtons[0].setAlpha(1.0f);
            }
            // Update the edit text
            HealthDialog.this.labeledFields[0].setEditTextString(Integer.toString(newValue));
            HealthDialog.this.labeledFields[0].editText.setSelection(HealthDialog.this.labeledFields[0].editText.getText().length());
        }
    };

}
