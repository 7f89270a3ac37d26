/*
 * Fills the shared selection list with display language names from the localization module, and
 * turns a tapped name back into a display language. The base fragment builds its adapter from
 * createItemList, checks the row named by getCurrentItemName, and passes each tapped row's text to
 * selectItemByName. Only names link rows to languages, so a repeated name resolves to whatever
 * findDisplayLanguageByName returns, and the initial check goes to its first row.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the display language from a list, either inside the wizard or standalone
 * with its own toolbar, like TargetGroupFragment.
 */
public class DisplayLanguageFragment extends AbstractSelectionFragment {

    private static final String VIEW_STANDALONE_ID = "localization_fragment_displaylanguage";
    private static final String VIEW_WIZARD_ID = "wizard_fragment_displaylanguage";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_displaylanguage_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_displaylanguage_listview";

    public DisplayLanguageFragment() {
        super(VIEW_STANDALONE_ID, VIEW_WIZARD_ID, VIEW_TOOLBAR_ID, VIEW_LISTVIEW_ID,
              ILocalizationModule.LOCALIZATION_ARGUMENT_DISPLAYLANG_FRAGMENT_ISWIZARD);
    }

    @Override
    protected String getCurrentItemName() {
        // This must match one of createItemList's names exactly, or the adapter finds no row to
        // check.
        return mAppModule.provideLocalizationModule().getCurrentDisplayLanguage().getName();
    }

    @Override
    protected boolean selectItemByName(String pName) {
        // The setter refuses the current entry, so tapping it changes nothing.
        DisplayLanguage selected = mAppModule.provideLocalizationModule().findDisplayLanguageByName(pName);
        // An unknown name short-circuits to false before the setter is called, and the check mark
        // stays where it is.
        return selected != null && mAppModule.provideLocalizationModule().setCurrentDisplayLanguage(selected);
    }

    @Override
    protected List<String> createItemList() {
        // The list is rebuilt on each call instead of cached, so the view shows the languages
        // known when it is created.
        List<String> myResult = new ArrayList<>();
        // Row order is the order of provideDisplayLanguages.
        for (DisplayLanguage myTemp : mAppModule.provideLocalizationModule().provideDisplayLanguages()) {
            myResult.add(myTemp.getName());
        }
        return myResult;
    }
}
