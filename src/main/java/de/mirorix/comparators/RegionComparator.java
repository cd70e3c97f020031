package de.mirorix.comparators;

import de.mirorix.objects.Region;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders regions for a search text: names starting with the text first, then names with a word
 * starting with it, then the rest; alphabetic within each group.
 */
public class RegionComparator implements Comparator<Region> {

    private final String mQuery;
    private final StringAlphabetComparator mComparator = new StringAlphabetComparator();

    public RegionComparator(String query) {
        mQuery = query != null ? query.trim().toLowerCase(Locale.getDefault()) : "";
    }

    @Override
    public int compare(Region lhs, Region rhs) {
        String lhsName = lhs != null ? lhs.getName() : null;
        String rhsName = rhs != null ? rhs.getName() : null;
        int result = rank(lhsName) - rank(rhsName);
        return result != 0 ? result : mComparator.compare(lhsName, rhsName);
    }

    private int rank(String name) {
        if (name == null) {
            return 3;
        }
        if (mQuery.length() == 0) {
            return 0;
        }
        String lower = name.toLowerCase(Locale.getDefault());
        if (lower.startsWith(mQuery)) {
            return 0;
        }
        if (lower.contains(" " + mQuery) || lower.contains("-" + mQuery) || lower.contains("(" + mQuery)) {
            return 1;
        }
        return 2;
    }
}
