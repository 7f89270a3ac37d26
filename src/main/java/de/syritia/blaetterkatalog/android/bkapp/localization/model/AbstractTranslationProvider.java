package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

/**
 * A source of translations for one display language.
 */
public abstract class AbstractTranslationProvider {

	protected final String mLanguageIdentifier;
	protected final AppModule mAppModule;

	protected AbstractTranslationProvider(final String pLanguageIdentifier, final AppModule pAppModule) {
		this.mLanguageIdentifier = pLanguageIdentifier;
		this.mAppModule = pAppModule;
	}

	public abstract boolean hasKey(String pKey);

	/** The translation of the key, or null. */
	public abstract String getTranslation(String pKey);
}
