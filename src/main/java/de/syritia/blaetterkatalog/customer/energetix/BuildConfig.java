package de.syritia.blaetterkatalog.customer.energetix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
