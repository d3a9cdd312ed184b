package com.calletor.second_character_sheet;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Stores the various types of currencies
 */
public class CurrencyView extends LinearLayout {
    /**
     * The current character
     */
    Character character;

    /**
     * Stores the currency text views (platinum, gold, silver, copper)
     */
    FrontEditText[] coinFields = new FrontEditText[4];

    /**
     * Denotes that all editing is coming from within, and should not loop back around
     */
    boolean updatingFromCharacter = false;

    /**
     * Padding
     */
    int topMargin;
    int bottomMargin;

    /**
     * The layout resource used to inflate the view
     */
    int layoutId = R.layout.layout_equipment_currency;

    /**
     * All constructors funnel into the three-argument one. layoutId is a field initializer, so it
     * is already set when initViews runs.
     */
    public CurrencyView(Context context) {
        this(context, null);
    }

    public CurrencyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurrencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        // Inflate the view (full layout)
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(this.layoutId, this, true);

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Used for padding
        this.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
        this.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());

        // Configure for padding
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.topMargin, 0, this.bottomMargin);
        this.setLayoutParams(params);

        // Grab the container layout (the bordered linear container)
        LinearLayout container = (LinearLayout) this.getChildAt(0);
        // Grab the currency view layout (platinum, gold, silver, copper)
        LinearLayout coinLayout = (BorderedLinearLayout) container.getChildAt(0);
        // TODO: don't just reach directly into the view hierarchy for components
        LinearLayout platinumLayout = (BorderedLinearLayout) coinLayout.getChildAt(1);
        // Children 1, 3, 5 and 7 of the coin row, and child 1 inside each, must match
        // layout_equipment_currency. coinFields 0 to 3 are platinum, gold, silver and copper.
        this.coinFields[0] = (FrontEditText) platinumLayout.getChildAt(1);
        LinearLayout goldLayout = (BorderedLinearLayout) coinLayout.getChildAt(3);
        this.coinFields[1] = (FrontEditText) goldLayout.getChildAt(1);
        LinearLayout silverLayout = (BorderedLinearLayout) coinLayout.getChildAt(5);
        this.coinFields[2] = (FrontEditText) silverLayout.getChildAt(1);
        LinearLayout copperLayout = (BorderedLinearLayout) coinLayout.getChildAt(7);
        this.coinFields[3] = (FrontEditText) copperLayout.getChildAt(1);

        // Add change listeners to the coins
        for (int i = 0; i < this.coinFields.length; i++) {
            // The watchers are attached before any character is set, and saveCoins does nothing
            // until setCharacter supplies one.
            this.coinFields[i].addTextChangedListener(this.coinWatcher);
        }
    }

    public void saveCoins() {
        if (this.character != null) {
            // The character stores the coins in the reverse order of the fields
            for (int i = 0; i < 4; i++) {
                int value = 0;
                try {
                    // Empty or non-numeric text saves 0 for that coin.
                    value = Integer.parseInt(this.coinFields[i].getText().toString());
                } catch (Throwable e) {

                }
                // Field i maps to coin 3 - i, except platinum (field 0), which is coin 4; copper
                // (field 3) is coin 0. Every save writes all four coins.
                this.character.equipment.setCoin(i == 0 ? 4 : 3 - i, value);
            }
        }
    }

    public void loadCoins() {
        if (this.character != null) {
            // Without this flag, the first setText would fire saveCoins and write the
            // not-yet-loaded fields 1 to 3 over the character's coins.
            this.updatingFromCharacter = true;
            // The character stores the coins in the reverse order of the fields
            for (int i = 0; i < 4; i++) {
                if (this.coinFields[i] != null) {
                    int value = this.character.equipment.getCoin(i == 0 ? 4 : 3 - i);
                    this.coinFields[i].setText(Integer.toString(value));
                }
            }
            this.updatingFromCharacter = false;
        }
    }

/*
    SETTERS
*/

    public void setPlatinum(int value) {
        // These setters pass through the watcher, so with a character set they save all four coins
        // at once.
        this.coinFields[0].setText(Integer.toString(value));
    }

    public void setGold(int value) {
        this.coinFields[1].setText(Integer.toString(value));
    }

    public void setSilver(int value) {
        this.coinFields[2].setText(Integer.toString(value));
    }

    public void setCopper(int value) {
        this.coinFields[3].setText(Integer.toString(value));
    }

    public void setCharacter(Character sheet) {
        // A null sheet loads nothing, leaving the fields with their previous values.
        this.character = sheet;
        this.loadCoins();
    }

/*
    LISTENERS
*/

    public TextWatcher coinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Update the character values
            if (!updatingFromCharacter) {
                // afterTextChanged fires on every edit, so each keystroke saves.
                saveCoins();
            }
        }
    };
}
