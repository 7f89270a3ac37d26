package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * The interface for every component that wants to know when the display language changes.
 */
public interface IDisplayLanguageListener {

	void onDisplayLanguageChanged(DisplayLanguage pDisplayLanguage);
}
