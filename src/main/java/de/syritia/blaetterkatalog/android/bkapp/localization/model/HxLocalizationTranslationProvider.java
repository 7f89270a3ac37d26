/*
 * Answers hasKey and getTranslation from the HxLanguageService table for the language identifier
 * given at construction, looking that table up again on every call instead of keeping it in a
 * field.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

/**
 * Answers from the Haxe side's translation table of its language.
 */
public class HxLocalizationTranslationProvider extends AbstractTranslationProvider {

	private final HxLanguageService mHxLanguageService;

	public HxLocalizationTranslationProvider(final String pLanguageIdentifier, final AppModule pAppModule, final HxLanguageService pHxLanguageService) {
		super(pLanguageIdentifier, pAppModule);
		this.mHxLanguageService = pHxLanguageService;
	}

	@Override
	public boolean hasKey(final String pKey) {
		// A null key answers false without asking the service at all.
		return pKey != null && this.mHxLanguageService.getTranslations(this.mLanguageIdentifier).containsKey(pKey);
	}

	@Override
	public String getTranslation(final String pKey) {
		// A null key returns null without any lookup.
		return (pKey == null) ? null : this.mHxLanguageService.getTranslations(this.mLanguageIdentifier).getProperty(pKey);
	}
}
