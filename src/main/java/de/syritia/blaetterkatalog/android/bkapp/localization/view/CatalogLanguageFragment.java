package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the catalog language, standalone or as a wizard page.
 */
public class CatalogLanguageFragment extends AbstractSelectionFragment {

    public CatalogLanguageFragment() {
        super("cataloglanguage", ILocalizationModule.LOCALIZATION_ARGUMENT_CATALOGLANG_FRAGMENT_ISWIZARD);
    }

    @Override
    protected List<String> createItemList() {
        List<String> myResult = new ArrayList<>();
        for (CatalogLanguage myTemp : mAppModule.provideLocalizationModule().provideCatalogLanguages()) {
            myResult.add(myTemp.getName());
        }
        return myResult;
    }

    @Override
    protected String getCurrentItemName() {
        return mAppModule.provideLocalizationModule().getCurrentCatalogLanguage().getName();
    }

    @Override
    protected boolean selectItemByName(String pName) {
        CatalogLanguage selected = mAppModule.provideLocalizationModule().findCatalogLanguageByName(pName);
        return selected != null && mAppModule.provideLocalizationModule().setCurrentCatalogLanguage(selected);
    }
}
