package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.net.Uri;

/**
 * Reads the query of a URL.
 */
public final class UrlHelper {

    private UrlHelper() {

    }

    public static boolean urlHasQuery(final String pUrl) {
        return Uri.parse(pUrl).getQuery() != null;
    }

    public static boolean urlHasQueryParam(final String pUrl, final String pParam) {
        return getQueryParam(pUrl, pParam) != null;
    }

    /**
     * The decoded value of the query parameter, or null when the URL has none of that name.
     */
    public static String getQueryParam(final String pUrl, final String pParam) {
        return Uri.parse(pUrl).getQueryParameter(pParam);
    }
}
