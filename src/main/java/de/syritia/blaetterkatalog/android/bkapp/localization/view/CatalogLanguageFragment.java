/*
 * Fills the shared selection list with catalog language names taken from the localization module,
 * and maps a tapped name back to its catalog language. The base fragment calls createItemList to
 * build the adapter, then getCurrentItemName to place the first check mark, then selectItemByName
 * on each tap. Rows are matched only by name, and ArrayAdapter.getPosition returns the first
 * match, so a name that appears twice always puts the initial check on its first row.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the catalog language from a list, either inside the wizard or standalone
 * with its own toolbar, like TargetGroupFragment.
 */
public class CatalogLanguageFragment extends AbstractSelectionFragment {

    private static final String VIEW_STANDALONE_ID = "localization_fragment_cataloglanguage";
    private static final String VIEW_WIZARD_ID = "wizard_fragment_cataloglanguage";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_cataloglanguage_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_cataloglanguage_listview";

    public CatalogLanguageFragment() {
        super(VIEW_STANDALONE_ID, VIEW_WIZARD_ID, VIEW_TOOLBAR_ID, VIEW_LISTVIEW_ID,
              ILocalizationModule.LOCALIZATION_ARGUMENT_CATALOGLANG_FRAGMENT_ISWIZARD);
    }

    @Override
    protected String getCurrentItemName() {
        // The adapter compares this name with the names from createItemList, so both must come
        // from the same getName.
        return mAppModule.provideLocalizationModule().getCurrentCatalogLanguage().getName();
    }

    @Override
    protected boolean selectItemByName(String pName) {
        // The setter refuses the current entry, so tapping it changes nothing.
        CatalogLanguage selected = mAppModule.provideLocalizationModule().findCatalogLanguageByName(pName);
        // A name with no catalog language returns false, so the tapped row does not get the check.
        return selected != null && mAppModule.provideLocalizationModule().setCurrentCatalogLanguage(selected);
    }

    @Override
    protected List<String> createItemList() {
        // A new list is built on each call, so the rows reflect the module's languages at the
        // moment the view is created.
        List<String> myResult = new ArrayList<>();
        // Rows follow the order of provideCatalogLanguages.
        for (CatalogLanguage myTemp : mAppModule.provideLocalizationModule().provideCatalogLanguages()) {
            myResult.add(myTemp.getName());
        }
        return myResult;
    }
}
