/*
 * Resolves translation keys against the app's string resources under a locale built from the
 * language identifier. The constructor makes a Resources object for that locale once; hasKey and
 * getTranslation then share one name lookup.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

import java.util.Locale;

/**
 * Answers from the app's string resources in its language. A key's dots are underscores in the
 * resource name, so "login.fragment.title" is R.string.login_fragment_title.
 */
public class AndroidTranslationProvider extends AbstractTranslationProvider {

	private final Resources mResources;
	private final String mPackageName;

	public AndroidTranslationProvider(final String pLanguageIdentifier, final AppModule pAppModule) {
		super(pLanguageIdentifier, pAppModule);
		final Context myContext = pAppModule.provideAppContext();
		// Copies the configuration so the app's own Resources keep their locale.
		final Configuration myConfig = new Configuration(myContext.getResources().getConfiguration());
		myConfig.setLocale(new Locale(pLanguageIdentifier));
		this.mResources = myContext.createConfigurationContext(myConfig).getResources();
		this.mPackageName = myContext.getPackageName();
	}

	@Override
	public boolean hasKey(final String pKey) {
		return this.getIdentifier(pKey) != 0;
	}

	@Override
	public String getTranslation(final String pKey) {
		final int myId = this.getIdentifier(pKey);
		// getString is called only for a found id.
		return (myId != 0) ? this.mResources.getString(myId) : null;
	}

	private int getIdentifier(final String pKey) {
		// A null key maps to 0, meaning not found; otherwise "feedback.url" is looked up as the
		// resource name feedback_url.
		return (pKey == null) ? 0 : this.mResources.getIdentifier(pKey.replace('.', '_'), "string", this.mPackageName);
	}
}
