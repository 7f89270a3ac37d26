package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A catalog language (a country); its identifier is the locale's country.
 */
public class CatalogLanguage {

	private final String mIdentifier;
	private final String mName;

	public CatalogLanguage(final String pIdentifier, final String pName) {
		this.mIdentifier = pIdentifier;
		this.mName = pName;
	}

	public String getIdentifier() {
		return this.mIdentifier;
	}

	public String getName() {
		return this.mName;
	}
}
