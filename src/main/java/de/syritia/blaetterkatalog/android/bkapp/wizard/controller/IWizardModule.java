package de.syritia.blaetterkatalog.android.bkapp.wizard.controller;

import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;

/**
 * Provides the setup wizard and its welcome page.
 */
public interface IWizardModule {

    WizardFragment provideWizardFragment();

    AbstractWizardFragment provideWizardWelcomeFragment();
}
