package de.mirorix.navigation;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Static helpers for the parts of navigation uris: the query (<code>?sources=1,2&amp;regions=3</code>)
 * and the top-tip filter in <code>toptips[...]</code>.
 */
public final class UriParser {

    private static final String SOURCES_PARAMETER = "sources";
    private static final String REGIONS_PARAMETER = "regions";

    private UriParser() {
    }

    /**
     * @return the uri without its query
     */
    public static String dismissQuery(final String uri) {
        if (uri == null) {
            return null;
        }
        final int index = uri.indexOf('?');
        return index > -1 ? uri.substring(0, index) : uri;
    }

    /**
     * @return the query including the leading '?', or null if the uri has none
     */
    public static String getQuery(final String uri) {
        if (uri == null) {
            return null;
        }
        final int index = uri.indexOf('?');
        return index > -1 ? uri.substring(index) : null;
    }

    /**
     * @return the ids of the "sources" query parameter, or null if absent
     */
    public static String[] parseSourceIds(final String uri) {
        return parseIdList(getQueryParameter(uri, SOURCES_PARAMETER));
    }

    /**
     * @return the ids of the "regions" query parameter, or null if absent
     */
    public static String[] parseRegionIds(final String uri) {
        return parseIdList(getQueryParameter(uri, REGIONS_PARAMETER));
    }

    /**
     * Returns the filter written in brackets after "toptips" (or "toptipps"), e.g.
     * <code>prefix=Sommer</code>, <code>tagPrefix=wandern</code> or a category id or tag.
     *
     * @return the filter, or null if the uri has none
     */
    public static String extractToptipFilter(final String uri) {
        if (uri == null) {
            return null;
        }
        final String decoded = decode(dismissQuery(uri));
        int start = decoded.indexOf("toptips[");
        int length = "toptips[".length();
        if (start < 0) {
            start = decoded.indexOf("toptipps[");
            length = "toptipps[".length();
        }
        if (start < 0) {
            return null;
        }
        final int end = decoded.lastIndexOf(']');
        if (end < start + length) {
            return null;
        }
        final String filter = decoded.substring(start + length, end).trim();
        return filter.length() > 0 ? filter : null;
    }

    /**
     * @return the decoded value of the named query parameter, or null
     */
    public static String getQueryParameter(final String uri, final String name) {
        final String query = getQuery(uri);
        if (query == null || query.length() < 2) {
            return null;
        }
        for (String pair : query.substring(1).split("&")) {
            final int index = pair.indexOf('=');
            final String key = index > -1 ? pair.substring(0, index) : pair;
            if (decode(key).equals(name)) {
                return index > -1 ? decode(pair.substring(index + 1)) : "";
            }
        }
        return null;
    }

    private static String[] parseIdList(final String value) {
        if (value == null) {
            return null;
        }
        final ArrayList<String> ids = new ArrayList<String>();
        for (String id : TextUtils.split(value, ",")) {
            final String trimmed = id.trim();
            if (trimmed.length() > 0) {
                ids.add(trimmed);
            }
        }
        return ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
    }

    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
