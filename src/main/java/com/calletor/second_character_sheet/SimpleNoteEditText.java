/*
 * A titled multi-line note field bound to one section of the character's notes. Each edit replaces
 * that section's note texts with a single entry holding the field's text, while loading text from
 * the section is kept from writing back. A section bound through setNoteSection is first given an
 * empty note if it has none, so text can be read from index 0. XML attributes set the title, the
 * initial text, the minimum line count and the gravity.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SimpleNoteEditText extends RelativeLayout
{
    FrontEditText editText;
    StyledButton titleButton;
    
    /**
     * True only while loadNoteText sets the text, so the watcher does not write the section back
     * into itself.
     */
    boolean suppressNotify = false;
    
    Character.Notes.Section section;

    public SimpleNoteEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews(context, attrs);
    }
    
    /**
     * The casts depend on the inflated layout listing the title button first and the edit field
     * second.
     */
    private void initViews(Context context, AttributeSet attrs)
    {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edittext_note_simple, this, true);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleNoteEditText);

        String note = a.getString(R.styleable.SimpleNoteEditText_note);
        String buttonText = a.getString(R.styleable.SimpleNoteEditText_noteTitle);
        int lines = a.getInt(R.styleable.SimpleNoteEditText_lines, 1);
        int align = a.getInt(R.styleable.SimpleNoteEditText_align, Gravity.TOP);
        
        titleButton = (StyledButton)this.getChildAt(0);
        editText = (FrontEditText)this.getChildAt(1);
        
        titleButton.setText(buttonText);
        
        // A line count of 0 makes the field single-line, and the minimum is then treated as 1.
        if (lines == 0)
        {
        	editText.setSingleLine(true);
        	lines = 1;
        }

        editText.setText(note);
        editText.setGravity(align);
        editText.setMinLines(lines);
        
        // The watcher field is already set here, since field initializers run before the
        // constructor body; loadNoteText does nothing yet because no section is bound.
        editText.addTextChangedListener(textWatcher);
        loadNoteText();

        a.recycle();
    }
    
    public TextWatcher textWatcher = new TextWatcher()
    {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (!suppressNotify) notifyChanged();
		}
    };
    
    /**
     * Every change overwrites all notes in the section with one entry, so a section that held
     * several notes ends up with one.
     */
    public void notifyChanged() {
    	if (editText != null && section != null) {
    		List<String> list = new ArrayList<String>();
    		list.add(editText.getText().toString());
    		section.setNoteTexts(list);
    	}
    }

    public void loadNoteText() {
    	if (editText != null && section != null) {
    		suppressNotify = true;
    		editText.setText(section.getNoteText(0));
    		suppressNotify = false;
    	}
    }
    
    /**
     * Passing null clears the binding, after which edits are no longer stored.
     */
    public void setNoteSection(Character.Notes.Section section) {
        this.section = section;
        
        // Add an empty note if the section has none
        if (section != null && section.notes.size() < 1)
        	section.addNoteText("");
        
        loadNoteText();
    }
}
