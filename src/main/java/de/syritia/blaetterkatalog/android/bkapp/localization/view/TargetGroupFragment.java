/*
 * Lets the user choose the current target group by name, handing the parent fragment its layout
 * and list ids, the wizard-mode argument key, and three callbacks backed by the localization
 * module. The list is built from the module's current groups in order, and a chosen name is
 * resolved back to a group before anything changes.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;

import java.util.ArrayList;
import java.util.List;

public class TargetGroupFragment extends AbstractSelectionFragment {

    private static final String VIEW_STANDALONE_ID = "localization_fragment_targetgroup";
    private static final String VIEW_WIZARD_ID = "wizard_fragment_targetgroup";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_targetgroup_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_targetgroup_listview";

    public TargetGroupFragment() {
        super(VIEW_STANDALONE_ID, VIEW_WIZARD_ID, VIEW_TOOLBAR_ID, VIEW_LISTVIEW_ID,
              ILocalizationModule.LOCALIZATION_ARGUMENT_TARGETGROUP_FRAGMENT_ISWIZARD);
    }

    @Override
    protected String getCurrentItemName() {
        // Calls getName on the result without a null check, so this needs a current target group
        // to be set.
        return mAppModule.provideLocalizationModule().getCurrentTargetGroup().getName();
    }

    @Override
    protected boolean selectItemByName(String pTargetGroupName) {
        // Stays false when the name matches no group, when no group is current, or when both share
        // an identifier, so reselecting the current entry reports no change.
        boolean myResult = false;
        TargetGroup selected = mAppModule.provideLocalizationModule()
                                         .findTargetGroupByName(pTargetGroupName);
        TargetGroup current = mAppModule.provideLocalizationModule().getCurrentTargetGroup();
        if (selected != null && current != null) {
            if (!selected.getIdentifier().equals(current.getIdentifier())) {
                myResult = mAppModule.provideLocalizationModule().setCurrentTargetGroup(selected);
            }
        }
        return myResult;
    }

    @Override
    protected List<String> createItemList() {
        List<String> myResult = new ArrayList<>();
        List<TargetGroup> myCurrentGroups = mAppModule.provideLocalizationModule().provideCurrentTargetGroups();
        // A null or empty module list yields an empty, non-null list.
        if (myCurrentGroups != null && myCurrentGroups.size() > 0) {
            for (TargetGroup myTemp: myCurrentGroups) {
                myResult.add(myTemp.getName());
            }
        }
        return myResult;
    }
}
