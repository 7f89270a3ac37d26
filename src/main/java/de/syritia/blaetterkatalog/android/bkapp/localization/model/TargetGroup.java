package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * A target group of a catalog language. Equal groups have the same identifier and name, so
 * List.contains finds a group again after the lists were reloaded.
 */
public class TargetGroup extends AbstractLocalizationItem {

	public TargetGroup(final String pIdentifier, final String pName) {
		super(pIdentifier, pName);
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof TargetGroup && String.valueOf(this.getIdentifier()).equals(String.valueOf(((TargetGroup) pOther).getIdentifier()))
				&& String.valueOf(this.getName()).equals(String.valueOf(((TargetGroup) pOther).getName()));
	}

	@Override
	public int hashCode() {
		return String.valueOf(this.getIdentifier()).hashCode();
	}
}
