package de.mirorix.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for web requests.
 */
public final class WebUtils {

    /**
     * Most object ids the API takes in one request, as in OAApiV1's object requests.
     */
    public static final int MAX_IDS_PER_REQUEST = 20;

    private WebUtils() {
    }

    /**
     * Splits the ids into comma separated request strings of at most 20 ids each, e.g. 45 ids give
     * three strings of 20, 20 and 5 ids. Blank ids are dropped and ids are trimmed; the order and
     * any repeats are kept. An empty or null list gives an empty array.
     */
    public static String[] requestifyIdCollection(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return new String[0];
        }
        List<String> validIds = new ArrayList<String>();
        for (String id : ids) {
            if (id != null && id.trim().length() > 0) {
                validIds.add(id.trim());
            }
        }

        List<String> requests = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        int count = 0;
        for (String id : validIds) {
            if (count == MAX_IDS_PER_REQUEST) {
                requests.add(current.toString());
                current = new StringBuilder();
                count = 0;
            }
            if (count > 0) {
                current.append(',');
            }
            current.append(id);
            count++;
        }
        if (count > 0) {
            requests.add(current.toString());
        }
        return requests.toArray(new String[requests.size()]);
    }
}
