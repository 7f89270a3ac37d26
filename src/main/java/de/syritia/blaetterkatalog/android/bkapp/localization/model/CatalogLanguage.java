package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A catalog language (a country); its identifier is the locale's country.
 */
public class CatalogLanguage extends AbstractLocalizationItem {

	public CatalogLanguage(final String pIdentifier, final String pName) {
		super(pIdentifier, pName);
	}
}
