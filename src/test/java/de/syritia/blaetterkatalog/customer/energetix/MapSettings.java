/*
 * Implements the settings interface over a map the caller supplies, for tests that need settings
 * the shipped asset lacks. The map is kept as given, so puts and removes change the caller's map.
 * The persistence argument is ignored, and application settings are read the same way as user
 * settings.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.util.Map;

/** Settings from a map, for settings the asset doesn't have. */
public class MapSettings implements ISettingsModule {

    private final Map<String, String> mValues;

    public MapSettings(Map<String, String> pValues) {
        mValues = pValues;
    }

    @Override
    public String getSetting(String pKey) {
        return mValues.get(pKey);
    }

    @Override
    public String getSetting(String pKey, String pDefaultValue) {
        // A key mapped to null returns null, not the default; only an absent key gets the default.
        return mValues.containsKey(pKey) ? mValues.get(pKey) : pDefaultValue;
    }

    @Override
    public String getApplicationSetting(String pKey, String pDefaultValue) {
        return getSetting(pKey, pDefaultValue);
    }

    @Override
    public void putString(String pKey, String pValue, int pPersistence) {
        mValues.put(pKey, pValue);
    }

    @Override
    public void removeString(String pKey, int pPersistence) {
        mValues.remove(pKey);
    }
}
