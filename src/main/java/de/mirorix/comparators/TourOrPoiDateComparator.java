package de.mirorix.comparators;

import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparators ordering tours and POIs by a date, newest first. Objects without a readable date
 * sort last.
 */
public final class TourOrPoiDateComparator {

    /** Date patterns of the API, tried in this order. */
    private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" };

    /**
     * Reads the date of an object as milliseconds, or null when it has none.
     */
    private interface DateExtractor {
        String getDate(TourOrPoi tourOrPoi);
    }

    private TourOrPoiDateComparator() {
    }

    /**
     * Newest day of inspection (conditions) first.
     */
    public static Comparator<TourOrPoi> createDayOfInspectionComparator() {
        return create(new DateExtractor() {
            @Override
            public String getDate(TourOrPoi tourOrPoi) {
                return tourOrPoi.getDayOfInspection();
            }
        });
    }

    /**
     * Most recent last snowfall (ski resorts) first.
     */
    public static Comparator<TourOrPoi> createLastSnowFallComparator() {
        return create(new DateExtractor() {
            @Override
            public String getDate(TourOrPoi tourOrPoi) {
                Skiresort skiresort = tourOrPoi.getSkiresort();
                if (skiresort == null || skiresort.getSnow() == null) {
                    return null;
                }
                return skiresort.getSnow().getLastSnowfall();
            }
        });
    }

    private static Comparator<TourOrPoi> create(final DateExtractor extractor) {
        return new Comparator<TourOrPoi>() {
            private final TourOrPoiAlphabetComparator mFallback = new TourOrPoiAlphabetComparator();

            @Override
            public int compare(TourOrPoi lhs, TourOrPoi rhs) {
                Long lhsDate = lhs != null ? parse(extractor.getDate(lhs)) : null;
                Long rhsDate = rhs != null ? parse(extractor.getDate(rhs)) : null;
                if (lhsDate == null && rhsDate == null) {
                    return mFallback.compare(lhs, rhs);
                }
                if (lhsDate == null) {
                    return 1;
                }
                if (rhsDate == null) {
                    return -1;
                }
                int result = rhsDate.compareTo(lhsDate);
                return result != 0 ? result : mFallback.compare(lhs, rhs);
            }
        };
    }

    /**
     * The date in milliseconds, or null when the text is empty or matches no known pattern.
     */
    static Long parse(String date) {
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        String text = date.trim();
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMAN);
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
