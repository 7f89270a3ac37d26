package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A target group of a catalog language. Equal groups have the same identifier and name, so
 * List.contains finds a group again after the lists were reloaded.
 */
public class TargetGroup {

	private final String mIdentifier;
	private final String mName;

	public TargetGroup(final String pIdentifier, final String pName) {
		this.mIdentifier = pIdentifier;
		this.mName = pName;
	}

	public String getIdentifier() {
		return this.mIdentifier;
	}

	public String getName() {
		return this.mName;
	}

	@Override
	public boolean equals(final Object pOther) {
		if (!(pOther instanceof TargetGroup)) {
			return false;
		}
		final TargetGroup myOther = (TargetGroup) pOther;
		return String.valueOf(this.mIdentifier).equals(String.valueOf(myOther.mIdentifier))
				&& String.valueOf(this.mName).equals(String.valueOf(myOther.mName));
	}

	@Override
	public int hashCode() {
		return String.valueOf(this.mIdentifier).hashCode();
	}
}
