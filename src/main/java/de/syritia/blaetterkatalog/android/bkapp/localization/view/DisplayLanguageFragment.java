package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the display language, standalone or as a wizard page.
 */
public class DisplayLanguageFragment extends AbstractSelectionFragment {

    public DisplayLanguageFragment() {
        super("displaylanguage", ILocalizationModule.LOCALIZATION_ARGUMENT_DISPLAYLANG_FRAGMENT_ISWIZARD);
    }

    @Override
    protected List<String> createItemList() {
        List<String> myResult = new ArrayList<>();
        for (DisplayLanguage myTemp : mAppModule.provideLocalizationModule().provideDisplayLanguages()) {
            myResult.add(myTemp.getName());
        }
        return myResult;
    }

    @Override
    protected String getCurrentItemName() {
        return mAppModule.provideLocalizationModule().getCurrentDisplayLanguage().getName();
    }

    @Override
    protected boolean selectItemByName(String pName) {
        DisplayLanguage selected = mAppModule.provideLocalizationModule().findDisplayLanguageByName(pName);
        return selected != null && mAppModule.provideLocalizationModule().setCurrentDisplayLanguage(selected);
    }
}
