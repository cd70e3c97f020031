package de.mirorix.comparators;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Alphabetic order of strings by the rules of the device language (umlauts sort with their base
 * letters, case is secondary). Null sorts last.
 */
public class StringAlphabetComparator implements Comparator<String> {

    private final Collator mCollator;

    public StringAlphabetComparator() {
        mCollator = Collator.getInstance(Locale.getDefault());
        mCollator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : 1;
        }
        if (rhs == null) {
            return -1;
        }
        int result = mCollator.compare(lhs.trim(), rhs.trim());
        return result != 0 ? result : lhs.compareTo(rhs);
    }
}
