/*
 * Shows a titled message in a non-cancelable dialog and, when it is dismissed, forwards the
 * dismissal to listeners picked by which button callback ran. onAccept, onCancel and onNeutral
 * only set private flags. onDismiss reads those flags after the base dismissal, calls each
 * matching listener, and then calls dismissListener2 whatever the button.
 */
package com.calletor.second_character_sheet;

import android.content.DialogInterface;

public class MessageDialog extends BaseDialog {

  /**
   * Called on dismissal only if onAccept ran first. The cancel and neutral listeners follow the
   * same rule for their own callbacks.
   */
  public DialogInterface.OnDismissListener okDismissListener;
  public DialogInterface.OnDismissListener cancelDismissListener;
  public DialogInterface.OnDismissListener neutralDismissListener;
  /**
   * Called on every dismissal, after any button-specific listener.
   */
  public DialogInterface.OnDismissListener dismissListener2;
  FrontTextView messageView;
  /**
   * setupViews copies this into messageView, so it must be set before the views are set up.
   */
  public String message = "";

  /**
   * Only this class can touch these flags, and it never clears them. If several callbacks ran,
   * each matching listener fires, in the order ok, cancel, neutral.
   */
  private boolean okPressed = false;
  private boolean cancelPressed = false;
  private boolean neutralPressed = false;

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

  @Override
  public void onCancel() {
    cancelPressed = true;
  }

  @Override
  public void onNeutral() {
    neutralPressed = true;
  }

  @Override
  public void onAccept() {
    okPressed = true;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    super.onDismiss(dialogInterface);
    if(okPressed && okDismissListener != null)
      okDismissListener.onDismiss(dialogInterface);
    if(cancelPressed && cancelDismissListener!=null)
      cancelDismissListener.onDismiss(dialogInterface);
    if(neutralPressed && neutralDismissListener!=null)
      neutralDismissListener.onDismiss(dialogInterface);
    if(dismissListener2 != null)
      dismissListener2.onDismiss(dialogInterface);
  }
}
