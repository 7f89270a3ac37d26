package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * An entry of a localization list: its identifier from the settings and its name to show.
 */
public abstract class AbstractLocalizationItem {

	private final String mIdentifier;
	private final String mName;

	protected AbstractLocalizationItem(final String pIdentifier, final String pName) {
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
