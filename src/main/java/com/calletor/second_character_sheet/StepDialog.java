/*
 * Base for creation-step dialogs. It relabels the buttons Next and Back, and makes Back undo the
 * controller's last step while creation is in progress. setLabels replaces all three labels, and
 * it must run before the dialog is created, since createDialogBuilder reads them there.
 */
package com.calletor.second_character_sheet;

import com.calletor.second_character_sheet.model.CreationManager;

/** Creation step dialog base class. */
public class StepDialog extends BaseDialog
{
    public StepDialog()
    {
        positiveLabel = "Next";
        negativeLabel = "Back";
    }

    @Override
    public void onCancel()
    {
        //step backwards in creation
        if (controller != null && controller.isCreating())
        {
            // This override does not call the base onCancel, so closeResultCode is left as it was
            // rather than reset to zero.
            controller.undoStep();
        }
    }

    @Override
    public void setController(CreationManager creationManager)
    {
        this.controller = creationManager;
    }

    public void setLabels(String positiveLabel, String negativeLabel, String neutralLabel)
    {
        // An empty or null label here means createDialogBuilder adds no button for it.
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.neutralLabel = neutralLabel;
    }
}
