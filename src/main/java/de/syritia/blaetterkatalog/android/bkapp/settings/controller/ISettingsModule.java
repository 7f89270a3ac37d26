package de.syritia.blaetterkatalog.android.bkapp.settings.controller;

/**
 * Application settings (read-only, from the bundled properties) and user settings (kept in the
 * mutable preferences). A user setting wins over an application setting of the same key.
 */
public interface ISettingsModule {

    /** Persistence identifier of the mutable preferences. */
    int PERSISTENCE_MUTABLE_PREFERENCES = 1;

    /** The user setting, else the application setting, else null. */
    String getSetting(String pKey);

    /** The user setting, else the application setting, else pDefaultValue. */
    String getSetting(String pKey, String pDefaultValue);

    /** The application setting only, else pDefaultValue. */
    String getApplicationSetting(String pKey, String pDefaultValue);

    void putString(String pKey, String pValue, int pPersistence);

    void removeString(String pKey, int pPersistence);
}
