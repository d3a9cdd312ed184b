/*
 * Shows a notes section as one button whose text is built from every note, and toggles a column of
 * edit fields under it. Edits flow from the fields into the section through refreshNote, which
 * also rebuilds the button text. The section is the only state the button and the fields share.
 * Fields are matched to notes by their position, so they must be written back before they are
 * removed.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a note section of many notes (e.g. features, each labelled by its name) as a button. A
 * click opens one field per note below it to edit the texts; hideNote closes them again.
 */
public class FeatNoteButton extends LinearLayout
{
	BasicButton noteButton;
	LinearLayout editLayout;

	/**
	 * May be null; then a click shows no fields and refreshNote leaves the button text as it is.
	 */
	Character.Notes.Section section;

	public FeatNoteButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		noteButton = new BasicButton(context);
		noteButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// Page size text, as the page layouts' PageText (the pages are drawn scaled down).
		noteButton.setTextSize(24);
		editLayout = new LinearLayout(context);
		editLayout.setOrientation(VERTICAL);
		editLayout.setVisibility(GONE);
		addView(noteButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(editLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		noteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (editLayout.getVisibility() == VISIBLE) hideNote();
				else showNote();
			}
		});
	}

	public void setNoteSection(Character.Notes.Section section)
	{
		// Open fields belong to the old section, so they are written back before switching.
		hideNote();
		this.section = section;

		// Add an empty note if the section has none
		if (section != null && section.notes.size() < 1)
			section.addNoteText("");

		// hideNote has already emptied the fields, so this only redraws the button from the new
		// section.
		refreshNote();
	}

	private void showNote()
	{
		// Fields are rebuilt in note order each time, so field i always edits note i.
		editLayout.removeAllViews();
		if (section == null) return;
		for (Character.Notes.Note note : section.notes)
		{
			FrontEditText field = new FrontEditText(getContext(), null);
			field.setHint(note.label);
			field.setText(note.getText());
			field.setTextSize(24);
			// Each edit is written to the section at once, so a save on pause keeps it.
			field.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				// Each change rereads every field, not just this one, and rebuilds the whole
				// button text.
				public void afterTextChanged(Editable s) { refreshNote(); }
			});
			editLayout.addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		editLayout.setVisibility(VISIBLE);
	}

	/**
	 * Writes the open fields back to the section, then redraws the button from it.
	 */
	public void refreshNote()
	{
		if (section == null) return;
		// setNoteTexts applies the list only when it holds one text per note, so closed fields
		// change nothing.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < editLayout.getChildCount(); i++)
			list.add(((FrontEditText) editLayout.getChildAt(i)).getText().toString());
		section.setNoteTexts(list);

		// One line per note: its label, then its text.
		StringBuilder text = new StringBuilder();
		for (Character.Notes.Note note : section.notes)
		{
			// The colon appears only when both label and text are there; label "Speed" with text
			// "25" gives "Speed: 25", and an empty label gives just the text.
			String line = note.label.length() > 0 && !note.isEmpty() ? note.label + ": " + note.getText() : note.label + note.getText();
			if (line.length() == 0) continue;
			if (text.length() > 0) text.append("\n");
			text.append(line);
		}
		// When every line is empty, the section title is shown instead.
		noteButton.setText(text.length() > 0 ? text.toString() : section.sectionTitle);
	}

	public void hideNote()
	{
		refreshNote();
		editLayout.setVisibility(GONE);
		// Removal comes after refreshNote; in the other order the typed texts would be lost,
		// because refreshNote reads them from these children.
		editLayout.removeAllViews();
	}
}
