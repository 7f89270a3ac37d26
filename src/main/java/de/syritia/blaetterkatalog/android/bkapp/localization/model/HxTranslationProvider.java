package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

/**
 * The fallback: answers from the Haxe side's translation table of the default display language
 * (the first one configured), whatever its own language is. The settings are not needed for
 * that: the languages come from the localization module.
 */
public class HxTranslationProvider extends AbstractTranslationProvider {

	private final HxLanguageService mHxLanguageService;

	public HxTranslationProvider(final String pLanguageIdentifier, final AppModule pAppModule, final ISettingsModule pSettingsModule,
			final HxLanguageService pHxLanguageService) {
		super(pLanguageIdentifier, pAppModule);
		this.mHxLanguageService = pHxLanguageService;
	}

	@Override
	public boolean hasKey(final String pKey) {
		final String myDefaultLanguage = this.mHxLanguageService.getDefaultLanguageIdentifier();
		return pKey != null && myDefaultLanguage != null && this.mHxLanguageService.getTranslations(myDefaultLanguage).containsKey(pKey);
	}

	@Override
	public String getTranslation(final String pKey) {
		return this.hasKey(pKey) ? this.mHxLanguageService.getTranslations(this.mHxLanguageService.getDefaultLanguageIdentifier()).getProperty(pKey) : null;
	}
}
