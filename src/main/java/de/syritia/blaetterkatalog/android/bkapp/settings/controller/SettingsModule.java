/*
 * Answers settings lookups in two tiers. A key held by the mutable preferences provider is read
 * from there, and any other key falls through to ApplicationProperties, where a null or empty
 * value yields the caller's default. Writes and removals go only to the mutable preferences,
 * chosen by the persistence constant; any other constant is logged and dropped.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.controller;

import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.MutablePreferencesSettingsProvider;

import org.velritor.nme.ApplicationProperties;

/**
 * Reads application settings from ApplicationProperties and keeps user settings in the mutable
 * preferences.
 */
public class SettingsModule implements ISettingsModule {

    private static final String LOG_TAG = SettingsModule.class.getSimpleName();

    private final ApplicationProperties mApplicationProperties;
    private final MutablePreferencesSettingsProvider mMutablePreferences;

    public SettingsModule(AppModule pAppModule) throws ModuleInitException {
        if (pAppModule == null) {
            // Fails at once, because both ApplicationProperties and the preferences provider need
            // the context this module supplies.
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }

        mApplicationProperties = ApplicationProperties.getInstance(pAppModule.provideAppContext());
        if (mApplicationProperties == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'ApplicationProperties'.");
        }

        // Needs mApplicationProperties: the provider reads its file name from the application
        // settings.
        mMutablePreferences = new MutablePreferencesSettingsProvider(pAppModule, this);
    }

    @Override
    public String getSetting(String pKey) {
        // Passing null as the default makes a missing key return null from either tier.
        return getSetting(pKey, null);
    }

    @Override
    public String getSetting(String pKey, String pDefaultValue) {
        // Once the preferences hold the key, the application setting is never consulted, even if
        // the preferences answer with pDefaultValue.
        if (mMutablePreferences.hasSettingsKey(pKey)) {
            return mMutablePreferences.getAsString(pKey, pDefaultValue);
        }
        return getApplicationSetting(pKey, pDefaultValue);
    }

    @Override
    public String getApplicationSetting(String pKey, String pDefaultValue) {
        // ApplicationProperties answers "" for a missing key, which counts as unset.
        String myValue = mApplicationProperties.getProperty(pKey);
        // Example: a key whose value is an empty string returns pDefaultValue, just as an absent
        // key does.
        return (myValue == null || myValue.isEmpty()) ? pDefaultValue : myValue;
    }

    @Override
    public void putString(String pKey, String pValue, int pPersistence) {
        // Only PERSISTENCE_MUTABLE_PREFERENCES (1) stores anything; 0 or 2, for example, only
        // write an error log.
        if (pPersistence == PERSISTENCE_MUTABLE_PREFERENCES) {
            mMutablePreferences.putString(pKey, pValue);
        } else {
            Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Unknown persistence: " + pPersistence);
        }
    }

    @Override
    public void removeString(String pKey, int pPersistence) {
        // Same gate as putString, so a removal with an unknown constant leaves the preferences
        // untouched.
        if (pPersistence == PERSISTENCE_MUTABLE_PREFERENCES) {
            mMutablePreferences.removeString(pKey);
        } else {
            Log.e(LOG_TAG, "Can't remove: '" + pKey + "'. Unknown persistence: " + pPersistence);
        }
    }
}
