package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A language the app's texts can be shown in.
 */
public class DisplayLanguage {

	private final String mIdentifier;
	private final String mName;

	public DisplayLanguage(final String pIdentifier, final String pName) {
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
