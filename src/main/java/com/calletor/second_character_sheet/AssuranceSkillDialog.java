/*
 * Lets the user pick skills for the Assurance feat. Before the dialog is built, it lists the
 * current sheet's skills and preselects the skill recorded on each Assurance feat. On accept, it
 * hands the selection to the controller.
 */
package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.List;

public class AssuranceSkillDialog extends SelectionDialog {

    public AssuranceSkillDialog() {
        radioMode = true;
        readOnly = true;
        description = "";
    }

    @Override
    public void onDialogReady() {
        setDialogTitle(description);
    }

    @Override
    public void onAccept() {
        // Without a controller, nothing is loaded or saved, and accepting drops the selection.
        if (controller != null) {
            List<String> list = getSelectedValues();
            controller.chooseAssurance(list);
        }
    }

    @Override
    public void onBeforeBuild() {
        if (controller != null) {
            items = controller.getCurrentSheet().getSkillList();
            initialSelections = new ArrayList<String>();
            List<Character.BuildData.FeatEntry> assuranceFeats = controller.getCurrentSheet().findFeats("Assurance", "general", "skill");
            for (Character.BuildData.FeatEntry feat : assuranceFeats) {
                // A feat with empty info names no skill, so it adds no preselection.
                if (!feat.info.isEmpty()) {
                    initialSelections.add(feat.info);
                }
            }
        }
    }

}
