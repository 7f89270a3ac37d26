/*
 * Builds the setup wizard's container fragment and its welcome page, giving each a title
 * translated by the localization module with a fixed fallback text. The AppModule argument is only
 * checked for null and is not kept; the localization module is the only dependency stored. Each
 * provide call creates a new fragment, so callers get no shared instance.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.controller;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardWelcomeFragment;

/**
 * Module for the setup wizard.
 */
public class WizardModule implements IWizardModule {

    private static final String LOG_TAG = WizardModule.class.getSimpleName();

    private final ILocalizationModule mLocalizationModule;

    public WizardModule(AppModule pAppModule, ILocalizationModule pLocalizationModule) throws ModuleInitException {
        // Both dependencies are checked before the field is set, so a failed construction throws
        // ModuleInitException instead of returning a module without its localization module.
        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }
        if (pLocalizationModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
        }

        mLocalizationModule = pLocalizationModule;
    }

    @Override
    public WizardFragment provideWizardFragment() {
        WizardFragment myWizardFragment = new WizardFragment();
        myWizardFragment.setFragmentTag("wizard");
        // The title is translated when the fragment is created, so a later change of display
        // language does not change this instance's title.
        myWizardFragment.setFragmentTitle(mLocalizationModule.translate("wizard.fragment.title", "Einrichtung"));
        return myWizardFragment;
    }

    @Override
    public AbstractWizardFragment provideWizardWelcomeFragment() {
        // Unlike the wizard fragment, the welcome page gets no tag. Its title becomes its tab
        // caption when WizardTabPageAdapter.addTab adds it.
        WizardWelcomeFragment myWelcomeFragment = new WizardWelcomeFragment();
        myWelcomeFragment.setFragmentTitle(mLocalizationModule.translate("wizard.welcome.title", "Willkommen"));
        return myWelcomeFragment;
    }
}
