/*
 * Serves the translation tables of the Haxe side, read from assets and kept per language
 * identifier in a map, and names the default language as the first display language of the
 * localization module. A table is loaded on its first request and the same Properties object is
 * returned afterwards.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.content.Context;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.LocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the Haxe side's translation table of a language from the asset
 * "hx_localization_&lt;language&gt;.properties" (UTF-8), once per language.
 */
public class HxLanguageService {

	private static final String LOG_TAG = "HxLanguageService";

	private final LocalizationModule mLocalizationModule;
	private final Context mAppContext;
	private final Map<String, Properties> mTranslations = new HashMap<String, Properties>();

	public HxLanguageService(final LocalizationModule pLocalizationModule) {
		this.mLocalizationModule = pLocalizationModule;
		this.mAppContext = AppModule.getInstance().provideAppContext();
	}

	/** The translation table of the language; empty when it has none. */
	public Properties getTranslations(final String pLanguageIdentifier) {
		Properties myResult = this.mTranslations.get(pLanguageIdentifier);
		if (myResult == null) {
			myResult = new Properties();
			InputStream myStream = null;
			try {
				// A null identifier is joined as the text "null" into the asset name.
				myStream = this.mAppContext.getAssets().open("hx_localization_" + pLanguageIdentifier + ".properties");
				// Entries read before an error stay in the table.
				myResult.load(new InputStreamReader(myStream, "UTF-8"));
			} catch (IOException e) {
				Log.w(LOG_TAG, "No Haxe translations for '" + pLanguageIdentifier + "'.");
			} finally {
				IOUtil.close(myStream);
			}
			// The table is cached even when the asset was missing, so a missing language is looked
			// up only once and stays empty.
			this.mTranslations.put(pLanguageIdentifier, myResult);
		}
		return myResult;
	}

	/** The default display language: the first one configured. */
	public String getDefaultLanguageIdentifier() {
		// Null when no display language is configured.
		return this.mLocalizationModule.provideDisplayLanguages().isEmpty() ? null
				: this.mLocalizationModule.provideDisplayLanguages().get(0).getIdentifier();
	}
}
