package de.mirorix.framework;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ordered set of object ids without duplicates, filled with single or comma separated ids and
 * read back as one comma separated string.
 */
public class IdSet {

    private final Set<String> mIds = new LinkedHashSet<String>();

    public IdSet() {
    }

    /**
     * Adds one id or several comma separated ids. Blank parts are skipped and ids are trimmed.
     */
    public void addIds(final String ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            if (trimmed.length() > 0) {
                mIds.add(trimmed);
            }
        }
    }

    public boolean contains(final String id) {
        return mIds.contains(id);
    }

    public int size() {
        return mIds.size();
    }

    public boolean isEmpty() {
        return mIds.isEmpty();
    }

    /**
     * The ids in the order they were first added, e.g. "1,2,3"; "" when empty.
     */
    public String getAllAsString() {
        StringBuilder sb = new StringBuilder();
        for (String id : mIds) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getAllAsString();
    }
}
