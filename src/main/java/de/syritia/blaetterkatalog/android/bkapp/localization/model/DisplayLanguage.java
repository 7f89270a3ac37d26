package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A language the app's texts can be shown in; its identifier is the locale's language.
 */
public class DisplayLanguage extends AbstractLocalizationItem {

	public DisplayLanguage(final String pIdentifier, final String pName) {
		super(pIdentifier, pName);
	}
}
