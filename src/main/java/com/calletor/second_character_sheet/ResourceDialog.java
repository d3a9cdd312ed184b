package com.calletor.second_character_sheet;

import android.view.View;
import android.widget.ImageButton;

/**
 * Changes one Resource directly: Use and Regain write to resource as soon as they are
 * pressed, not on accept. resource must be set before setupViews runs, or the title and value text
 * stay unset.
 */
public class ResourceDialog extends BaseDialog {
    /**
     * The actual resource we're managing
     */
    Character.Resources2.Resource resource;

    /**
     * Stores current value text
     */
    FrontTextView resourceText;

    /**
     * Stores the minus and plus buttons (used to step the amount to apply)
     */
    ImageButton[] stepButtons = new ImageButton[2];

    /**
     * Stores the three action buttons
     */
    StyledButton[] actionButtons = new StyledButton[3];

    public ResourceDialog() {
        this.layoutRes = R.layout.dialog_change_resource_standard;
        this.closeResultCode = 525;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        this.resourceText = (FrontTextView) this.dialogView.findViewById(R.id.resource_textView);
        // The step buttons
        this.stepButtons[0] = (ImageButton) this.dialogView.findViewById(R.id.resource_minus_button);
        this.stepButtons[1] = (ImageButton) this.dialogView.findViewById(R.id.resource_plus_button);
        // The action buttons
        this.actionButtons[0] = (StyledButton) this.dialogView.findViewById(R.id.use_button);
        this.actionButtons[1] = (StyledButton) this.dialogView.findViewById(R.id.regain_button);
        this.actionButtons[2] = (StyledButton) this.dialogView.findViewById(R.id.regain_all_button);
    }

    @Override
    public void setupViews() {
        // Set the number of steps to take (defaults to 1)
        this.setEditText("1");
        // Set step button listener
        this.stepButtons[0].setOnClickListener(this.stepListener);
        // The step starts at 1 with minus enabled, so a minus click gives 0 and disables it.
        this.stepButtons[1].setOnClickListener(this.stepListener);
        // Set action button listeners
        this.actionButtons[0].setOnClickListener(this.actionListener);
        this.actionButtons[1].setOnClickListener(this.actionListener);
        this.actionButtons[2].setOnClickListener(this.actionListener);
        // Update the resource text view
        this.refreshResource();
        // Update title
        if (this.resource != null) {
            this.setDialogTitle(this.resource.name);
        }
    }

    /**
     * Called when the the resource is updated
     */
    public void refreshResource() {
        if (this.resource != null) {
            // Update the current value text view
            this.resourceText.setText(Integer.toString(this.resource.currentValue));
        }
    }

    private android.view.View.OnClickListener stepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Determine the change to the text value
            int change = -1;
            // Any view other than plus counts as minus. Results at or below zero clamp to 0 and
            // dim minus.
            if (v.getId() == stepButtons[1].getId()) {
                change = 1;
            }
            // Apply the change
            int newValue = parseIntOrZero(ResourceDialog.this.editText.editText.getText().toString());
            newValue += change;
            // Make sure we don't go below zero (a little sanity)
            if (newValue <= 0) {
                stepButtons[0].setEnabled(false);
                stepButtons[0].setAlpha(0.3f);
                newValue = 0;
            } else if (!stepButtons[0].isEnabled()) {
                stepButtons[0].setEnabled(true);
                stepButtons[0].setAlpha(1.0f);
            }
            // Update the edit text
            ResourceDialog.this.setEditText(Integer.toString(newValue));
            ResourceDialog.this.editText.editText.setSelection(ResourceDialog.this.editText.editText.getText().length());
        }
    };

    private android.view.View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resource != null) {
                // Get the number used as stepper
                int value = parseIntOrZero(editText.editText.getText().toString());
                // Use
                if (v == actionButtons[0]) {
                    // Use subtracts the step with a floor of 0, so current 3 with step 5 gives 0.
                    value *= -1;
                    // Limit to zero or greater
                    value = resource.currentValue + value >= 0 ? resource.currentValue + value : 0;
                    resource.currentValue = value;
                }
                // Regain
                else if (v == actionButtons[1]) {
                    // Regain adds the step up to computeMax(), so current 8 with maximum 10 and
                    // step 5 gives 10.
                    value = resource.currentValue + value <= resource.computeMax() ? resource.currentValue + value : resource.computeMax();
                    resource.currentValue = value;
                }
                // Regain all
                else if (v == actionButtons[2]) {
                    // Regain all ignores the step.
                    resource.updateCurrent();
                }

                // Refresh the shown value
                refreshResource();
            }
        }
    };
}
