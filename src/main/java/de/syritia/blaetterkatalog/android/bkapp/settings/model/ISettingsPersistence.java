package de.syritia.blaetterkatalog.android.bkapp.settings.model;

/**
 * A store that settings values can be written to and removed from.
 */
public interface ISettingsPersistence {

    void putString(String pKey, String pValue);

    void removeString(String pKey);

    /** Writes all pending changes. */
    void commit();
}
