package com.calletor.second_character_sheet;

import android.content.DialogInterface;

public class MessageDialog extends BaseDialog {

  public DialogInterface.OnDismissListener okDismissListener;
  public DialogInterface.OnDismissListener cancelDismissListener;
  public DialogInterface.OnDismissListener neutralDismissListener;
  public DialogInterface.OnDismissListener dismissListener2;
  FrontTextView messageView;
  public String message = "";

  private boolean hasOkListener = false;
  private boolean hasCancelListener = false;
  private boolean hasNeutralListener = false;

  public MessageDialog() {
    super();
    closeResultCode = 0;
    layoutRes = R.layout.dialog_message;
    cancelable = false;
    positiveLabel = "Okay";
    negativeLabel = "Cancel";
  }

  @Override
  public void bindViews() {
    titleView = (FrontTextView) dialogView.findViewById(R.id.dialog_title_textView);
    messageView = (FrontTextView) dialogView.findViewById(R.id.message_textView);
  }

  @Override
  public void setupViews() {
    setDialogTitle(title);
    messageView.setText(message);
  }

  /**
   * The three handlers only record which button closed the dialog. The matching listener runs
   * later, in onDismiss.
   */
  @Override
  public void onCancel() {
    hasCancelListener = true;
  }

  @Override
  public void onNeutral() {
    hasNeutralListener = true;
  }

  @Override
  public void onAccept() {
    hasOkListener = true;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    // This runs after the base dismiss handling. dismissListener2 is called on every dismiss,
    // after any button-specific listener.
    super.onDismiss(dialogInterface);
    if(hasOkListener && okDismissListener != null)
      okDismissListener.onDismiss(dialogInterface);
    if(hasCancelListener && cancelDismissListener!=null)
      cancelDismissListener.onDismiss(dialogInterface);
    if(hasNeutralListener && neutralDismissListener!=null)
      neutralDismissListener.onDismiss(dialogInterface);
    if(dismissListener2 != null)
      dismissListener2.onDismiss(dialogInterface);
  }
}
