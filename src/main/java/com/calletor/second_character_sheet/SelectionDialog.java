/*
 * Builds a list of options as either checkboxes or radio buttons. The user may pick up to
 * maxSelections new options and, optionally, un-pick up to replaceCount options already held.
 * Subclasses supply the items and their text through overridable hooks. Each option's view id is
 * idBase plus its index, and that is how the listeners and getSelectedValues map a view back to an
 * item. setupViews builds the list, and checkChangeListener then keeps checkedCount and
 * replacedCount in step while enabling or disabling boxes to enforce both limits.
 */
package com.calletor.second_character_sheet;

import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public class SelectionDialog extends StepDialog {
  FrontTextView infoTextView;
  LinearLayout optionsLayout;
  RadioGroup radioGroup;
  /**
   * Every lookup subtracts this from a view id to get the item index. Another view in the dialog
   * with an id in this range would be mistaken for an option.
   */
  int idBase = 5251;
  List<LoreEntryView> checkBoxes = new ArrayList<LoreEntryView>();
  /**
   * Boxes for items already held through initialSelections. getSelectedValues leaves them out, and
   * unchecking one counts as a replacement.
   */
  List<LoreEntryView> checkedBoxes = new ArrayList<LoreEntryView>();
  /**
   * Options that are not selectable. Releasing the selection limit must not re-enable them.
   */
  List<LoreEntryView> blockedBoxes = new ArrayList<LoreEntryView>();
  List<String> initialSelections = new ArrayList<String>();
  int checkedCount = 0;
  int maxSelections = 1;
  /**
   * replaceCount is how many held options may be unchecked; replacedCount is how many currently
   * are.
   */
  int replaceCount = 0;
  int replacedCount = 0;

  public List<String> preselectedValues = null;
  public List<String> replaceableValues = null;
  List<String> items = new ArrayList<String>();

  boolean radioMode = false;
  boolean readOnly = false;
  String description = "";
  boolean smallText = false;

  /**
   * Returns false so the touch still reaches the checkbox and toggles it after the detail text is
   * shown.
   */
  public View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      int id = view.getId();
      id -= idBase;
      if (getItemCount() > id)
      {
        infoTextView.setText(getDetailText(id));
        infoTextView.scrollTo(0,0);
      }
      return false;
    }
  };

  public SelectionDialog() {
    super();
    layoutRes = R.layout.dialog_creation_menu;
    positiveLabel = "Next";
  }

  public void onItemCreated(int i, LoreEntryView v)
  {
  }
  public void onItemChecked(CompoundButton check, boolean selected)
  {
  }
  public int getItemCount()
  {
    return items.size();
  }
  public boolean isItemSelectable(int index)
  {
    return true;
  }
  // When this returns true, an item that is not selectable is left out of the list.
  public boolean isItemVisible(int index)
  {
    return true;
  }
  /**
   * The boxes queued in disable and enable are toggled only after the loop. By then every box is
   * in checkBoxes and has checkChangeListener, so those toggles go through the listener and update
   * the counters. The initial setChecked(true) on held items runs before the listener is attached,
   * so it is not counted.
   */
  public void addCheckBoxes() {
    List<LoreEntryView> disable = new ArrayList<LoreEntryView>();
    List<LoreEntryView> enable = new ArrayList<LoreEntryView>();
    for(int i = 0; i < getItemCount(); ++i) {
      LoreEntryView check = new LoreEntryView(dialogView.getContext());
      check.checkBox.setId(idBase+i);
      check.loreEnabled = smallText;
      check.setText(getItemText(i));
      onItemCreated(i, check);
      // When initialSelections is non-empty, held items are checked and drawn blue. With
      // replaceCount above 0, held items listed in replaceableValues are queued to start
      // unchecked; with replaceCount 0, held items are locked. Items that are not held are
      // disabled when maxSelections is 0.
      if(initialSelections.size() > 0) {
        if(initialSelections.contains(getItemValue(i))) {
          check.setChecked(true);
          checkedBoxes.add(check);
          check.setTextColor(Color.BLUE);
          if(replaceCount > 0) {
            if(replaceableValues != null && replaceableValues.contains(getItemValue(i)))
              disable.add(check);
          }
          else
            check.setEnabled(false);
        }
        else {
          if(maxSelections == 0)
            check.setEnabled(false);
        }
      }
      // Preselection matches on display text, not on getItemValue.
      if(preselectedValues!= null && preselectedValues.contains(getItemText(i)) && check.isEnabled()
          && !check.isChecked() && !disable.contains(check))
        enable.add(check);
      check.setOnCheckedChangeListener(checkChangeListener);
      if(!readOnly)
        check.checkBox.setOnTouchListener(touchListener);
      if(!check.hideEditText)
        onStyleItem(check);
      // The box is added to checkBoxes before any skip, so index i in checkBoxes always matches id
      // idBase+i, even for items left out of the layout.
      checkBoxes.add(check);
      if(!isItemSelectable(i)) {
        if(isItemVisible(i))
          continue;
        check.setEnabled(false);
        check.setTextColor(Color.RED);
        blockedBoxes.add(check);
      }
      optionsLayout.addView(check);
    }
    for(int i = 0; i < disable.size(); ++i)
      disable.get(i).setChecked(false);
    for(int i = 0; i < enable.size(); ++i)
      enable.get(i).setChecked(true);
  }
  /**
   * Items in initialSelections are left out entirely. The default choice is the first selectable
   * item, and any item whose text is in preselectedValues replaces it, so the last match wins. If
   * nothing qualifies, check(-1) leaves the group cleared.
   */
  public void addRadioButtons()
  {
    optionsLayout.setVisibility(View.GONE);
    radioGroup.setVisibility(View.VISIBLE);
    // Converts 26 dp to pixels for each button's height.
    int rbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
    int checkedIndex = -1;
    for(int i = 0; i < getItemCount(); ++i)
    {
      RadioButton rb = new BasicRadioButton(dialogView.getContext());
      rb.setId(idBase+i);
      rb.setText(getItemText(i));
      rb.setHeight(rbHeight);
      if(!initialSelections.contains(getItemValue(i)))
      {
        if(isItemSelectable(i))
        {
          radioGroup.addView(rb);
          if(checkedIndex < 0)
            checkedIndex = idBase+i;
        }
        else if(!isItemVisible(i))
        {
          rb.setEnabled(false);
          rb.setTextColor(Color.RED);
          radioGroup.addView(rb);
        }
        if(preselectedValues!=null && preselectedValues.contains(getItemText(i)))
          checkedIndex = idBase+i;
      }
    }
    // The listener is attached before check runs, so the initial choice already fills the detail
    // text.
    if(!readOnly)
      radioGroup.setOnCheckedChangeListener(radioChangeListener);
    radioGroup.check(checkedIndex);
  }
  protected List<String> getSelectedValues()
  {
    List<String> res = new ArrayList<String>();
    if(radioMode)
    {
      // With nothing checked, the id is -1, which lands below zero after subtracting idBase and is
      // dropped by the range test.
      int selection = radioGroup.getCheckedRadioButtonId() - idBase;
      if(selection >= 0 && selection < getItemCount())
        res.add(getItemValue(selection));
    }
    else
    {
      // Walks backwards, so values come out in reverse item order. Held boxes are skipped, so only
      // new picks are returned.
      for(int i = checkBoxes.size()-1; i >= 0 ; --i)
      {
        if(checkBoxes.get(i).isChecked()) {
          if (!checkedBoxes.contains(checkBoxes.get(i))) {
            res.add(getItemValue(i));
          }
        }
      }
    }
    return res;
  }
  /**
   * Returns the values of held items that are now unchecked, recovering each index from its box
   * id.
   */
  protected List<String> getReplacementValues()
  {
    List<String> res = new ArrayList<String>();
    if(replacedCount > 0)
    {
      for(int i = 0; i < checkedBoxes.size(); ++i)
      {
        if(!checkedBoxes.get(i).isChecked())
          res.add(getItemValue(checkedBoxes.get(i).checkBox.getId()-idBase));
      }
    }
    return res;
  }
  public void onStyleItem(LoreEntryView entry)
  {

  }
  public String getItemValue(int index)
  {
    return getItemText(index);
  }
  public String getItemText(int index)
  {
    // An out-of-range index yields an empty string rather than throwing.
    if(index >= 0 && index < items.size())
      return items.get(index);
    return "";
  }

  public String getDetailText(int index)
  {
    return "";
  }

  public void onBeforeBuild() {

  }
  @Override
  public void bindViews() {
    titleView = (FrontTextView) dialogView.findViewById(R.id.dialog_title_textView);
    infoTextView = (FrontTextView) dialogView.findViewById(R.id.entry_info_textView);
    optionsLayout = (LinearLayout) dialogView.findViewById(R.id.menu_layout);
    radioGroup = (RadioGroup) dialogView.findViewById(R.id.menu_radio_group);
  }
  @Override
  public void setupViews() {
    // Runs first, so a subclass can fill items or change modes before the list is built.
    onBeforeBuild();
    infoTextView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    if(!readOnly)
      infoTextView.setMovementMethod(new ScrollingMovementMethod());
    if(radioMode)
      addRadioButtons();
    else
      addCheckBoxes();
  }
  /**
   * In checkbox mode, adds a line of limits to the title. For example, maxSelections 2 and
   * replaceCount 1 give "Select 2 (Replace 1)". Nothing is added when both are 0.
   */
  @Override
  public void onDialogReady()
  {
    if(!radioMode)
    {
      String m = "";
      if(maxSelections > 0)
        m = "Select " + Integer.toString(maxSelections);
      if(replaceCount > 0)
      {
        if(m.length() > 0)
          m+=" ";
        m+="(Replace " + Integer.toString(replaceCount)+")";
      }
      if(m.length() > 0)
        description = description + "\n" + m;
    }
    setDialogTitle(description);
  }

  /**
   * onItemChecked runs before the counters change.
   */
  public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      int id = compoundButton.getId();
      id -= idBase;
      onItemChecked(compoundButton,isChecked);
      if(isChecked)
      {
        ++checkedCount;
        // Reaching the limit disables every unchecked box. For example, with maxSelections 2, the
        // second check locks all the others.
        if(checkedCount == maxSelections)
        {
          for(int i = 0; i < checkBoxes.size(); ++i)
          {
            if(!checkBoxes.get(i).isChecked() && checkBoxes.get(i).isEnabled())
              checkBoxes.get(i).setEnabled(false);
          }
        }
        // Re-checking a held box undoes a replacement. If replacements were full, the held boxes
        // that were locked are re-enabled first.
        if(checkedBoxes.contains(checkBoxes.get(id))) {
          if (replacedCount == replaceCount) {
            for (int i = 0; i < checkedBoxes.size(); ++i) {
              if (checkedBoxes.get(i).isChecked() && !checkedBoxes.get(i).isEnabled()) {
                checkedBoxes.get(i).setEnabled(true);
              }
            }
          }
          --replacedCount;
        }
      }
      else
      {
        // The test runs before the decrement, so this fires only when leaving the limit. It
        // re-enables unchecked boxes except blocked ones.
        if(checkedCount == maxSelections)
        {
          for(int i = 0; i < checkBoxes.size(); ++i)
          {
            if(!checkBoxes.get(i).isChecked() && !checkBoxes.get(i).isEnabled()) {
              if(!blockedBoxes.contains(checkBoxes.get(i)))
                checkBoxes.get(i).setEnabled(true);
            }
          }
        }
        --checkedCount;
        // Unchecking a held box uses a replacement. Once replacedCount reaches replaceCount, the
        // held boxes still checked are locked so no more can be given up.
        if(checkedBoxes.contains(checkBoxes.get(id))) {
          ++replacedCount;
          if(replacedCount == replaceCount) {
            for (int i = 0; i < checkedBoxes.size(); ++i) {
              if (checkedBoxes.get(i).isChecked() && checkedBoxes.get(i).isEnabled()) {
                checkedBoxes.get(i).setEnabled(false);
              }
            }
          }
        }
      }
    }
  };

  RadioGroup.OnCheckedChangeListener radioChangeListener = new RadioGroup.OnCheckedChangeListener(){
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
      int selection = checkedId - idBase;
      // A cleared group gives a negative selection that still passes this test, so getDetailText
      // must accept negative indexes.
      if(getItemCount() > selection)
        infoTextView.setText(getDetailText(selection));
    }
  };
}
