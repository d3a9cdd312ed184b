/*
 * A notes page that binds fixed sets of note views to the character sheet's note sections, found
 * by section title. There are five simple note fields, ten feat note buttons and four coin fields.
 * Their view IDs are built from a prefix and a one-based index. Binding runs when the view is
 * created with a sheet present and again each time capture is enabled. The scroll view's height
 * follows the scaled page height.
 */
package com.calletor.second_character_sheet;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class NotesFragment extends ScaledPageFragment {
    /**
     * Index i pairs with resource ID suffix i + 1, and with the title at index i in
     * bindNoteSections.
     */
    SimpleNoteEditText[] sectionNoteFields = new SimpleNoteEditText[5];
    FeatNoteButton[] featNoteFields = new FeatNoteButton[10];
    SimpleNoteEditText[] coinNoteFields = new SimpleNoteEditText[4];
    ScrollView scrollContainer;
    /**
     * Scroll offset saved when capture is disabled, then compared in isCaptureAllowed.
     */
    int scrollPosition;
    public NotesFragment() {
        super();
        pageIndex = 16;
    }

    @Override
    public void onPageChanged(int height) {
        if (scrollContainer != null) {
            ViewGroup.LayoutParams params =
                    scrollContainer.getLayoutParams();
            ((LinearLayout.LayoutParams)params).height
                    = height;
            scrollContainer.setLayoutParams(params);
        }
    }

    @Override
    public void disableCapture() {
        super.disableCapture();
        if (scrollContainer != null) {
            scrollPosition = scrollContainer.getScrollY();
        }
    }

    @Override
    public void enableCapture() {
        super.enableCapture();
        // Rebinding here points every field at the current sheet's sections after capture resumes.
        bindNoteSections();
    }

    public void clearNoteFields() {
        // These only refresh the fields from their sections; no section text is changed here.
        for (int i = 0; i < 5; i++) {
            if (sectionNoteFields[i] != null) {
                sectionNoteFields[i].notifyChanged();
            }
        }
        for (int i = 0; i < 10; i++) {
            if (featNoteFields[i] != null) {
                featNoteFields[i].refreshNote();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (coinNoteFields[i] != null) {
                coinNoteFields[i].notifyChanged();
            }
        }
    }

    public boolean canRestoreScroll() {
        return true;
    }

    public void bindNoteSections() {
        Character.Notes.Section section;
        if (sheet != null) {
            String[] sectionNames = {
                    "Class",
                    "Ancestry",
                    "Background",
                    "Alignment",
                    "Experience"
            };
            String[] sheetSectionNames = {
                    "Ancestry Features",
                    "Background Features",
                    "Class Features",
                    "General Features",
                    "Weapon Proficiencies",
                    "Armor Proficiencies",
                    "Languages Known",
                    "Character Details",
                    "Notes",
                    "Equipment"
            };
            String[] coinNames = {
                    "CP",
                    "SP",
                    "GP",
                    "PP"
            };
            // A title with no section is skipped, leaving that field bound to whatever it held
            // before.
            for (int i = 0; i < 5; i++) {
                section = sheet.notes.getSectionByTitle(
                        sectionNames[i]);
                if (section == null) { continue; }
                if (sectionNoteFields[i] != null) {
                    sectionNoteFields[i].setNoteSection(section);
                }
            }
            // Titles pair by index with feat_note1 to feat_note10, so reordering this array
            // rebinds those buttons.
            for (int i = 0; i < 10; i++) {
                section = sheet.notes.getSectionByTitle(
                        sheetSectionNames[i]);
                if (section == null) { continue; }
                if (featNoteFields[i] != null) {
                    featNoteFields[i].setNoteSection(section);
                }
            }
            for (int i = 0; i < 4; i++) {
                section = sheet.notes.getSectionByTitle(
                        coinNames[i]);
                if (section == null) { continue; }
                if (coinNoteFields[i] != null) {
                    coinNoteFields[i].setNoteSection(section);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        pageView =
                (ViewGroup) layoutInflater.inflate(
                        R.layout.fragment_notes,
                        viewGroup, false);
        scrollContainer =
                pageView.findViewById(R.id.scroll_view);
        for (int i = 0; i < 5; i++) {
            // Example: index 0 looks up the ID named simple_note1_editText.
            sectionNoteFields[i] = pageView.findViewById(
                getResources().getIdentifier("simple_note"
                        + Integer.toString(i + 1)
                        + "_editText",
                "id", getActivity().getPackageName()));
        }
        for (int i = 0; i < 10; i++) {
            featNoteFields[i] = pageView.findViewById(
                    getResources().getIdentifier("feat_note"
                                + Integer.toString(i + 1)
                                + "_editText",
                        "id", getActivity().getPackageName()));
        }
        for (int i = 0; i < 4; i++) {
            coinNoteFields[i] = pageView.findViewById(
                    getResources().getIdentifier("coin"
                                    + Integer.toString(i + 1)
                                    + "_editText",
                            "id", getActivity().getPackageName()));
            coinNoteFields[i].editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The fifth simple field, paired with "Experience", accepts numbers only, like the coin
        // fields.
        sectionNoteFields[4].editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (sheet != null) {
            // Without a sheet, binding waits until enableCapture runs later.
            enableCapture();
        }
        updateScale();
        return framePage();
    }

    @Override
    public boolean isCaptureAllowed() {
        boolean allowed = captureAllowed;
        if (scrollContainer != null) {
            // canRestoreScroll returns true, so whenever the scroll view exists this is always
            // true.
            allowed = allowed
                    || scrollPosition != scrollContainer.getScrollY()
                    || canRestoreScroll();
        }
        return allowed;
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        clearNoteFields();
    }
    @Override
    public void updateScale() {
        super.updateScale();
        try {
            // Example: screen height 800 at density 2 with fitScale 1.6 gives a scroll height of
            // 1000.
            onPageChanged(
                    (int) Math.round(
                            (screenHeight * density) / fitScale));
        } catch (Throwable ignored) { }
    }
}
