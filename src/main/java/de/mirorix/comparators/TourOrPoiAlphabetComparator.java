package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Alphabetic order of tours and POIs by title; objects without a title sort last.
 */
public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

    private final StringAlphabetComparator mComparator = new StringAlphabetComparator();

    public TourOrPoiAlphabetComparator() {
    }

    @Override
    public int compare(TourOrPoi lhs, TourOrPoi rhs) {
        return mComparator.compare(lhs != null ? lhs.getTitle() : null, rhs != null ? rhs.getTitle() : null);
    }
}
