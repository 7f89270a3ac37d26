package de.syritia.blaetterkatalog.android.bkapp.settings.model;

/**
 * A source of settings values.
 */
public interface ISettingsProvider {

    /** Reloads the values from their source. */
    void update();

    boolean hasSettingsKey(String pKey);

    /** The value for the key, or null. */
    String getAsString(String pKey);

    /** The value for the key, or pDefaultValue. */
    String getAsString(String pKey, String pDefaultValue);
}
