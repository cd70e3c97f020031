package de.mirorix.comparators;

import java.util.Comparator;

/**
 * Alphabetic order of named items (regions, lifts, slopes) by the rules of the device language.
 */
public class AlphabetComparator implements Comparator<AlphabetComparator.INamedItem> {

    /**
     * Anything with a name.
     */
    public interface INamedItem {
        String getName();
    }

    private final StringAlphabetComparator mComparator = new StringAlphabetComparator();

    public AlphabetComparator() {
    }

    @Override
    public int compare(INamedItem lhs, INamedItem rhs) {
        return mComparator.compare(lhs != null ? lhs.getName() : null, rhs != null ? rhs.getName() : null);
    }
}
