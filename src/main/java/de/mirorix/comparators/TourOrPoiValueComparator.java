/*
 * Builds comparators that share one compare routine. An extractor turns each object into a Double
 * or null, and create orders by that number upward or downward. Objects without a number come
 * after all objects that have one. Ties, and pairs where both numbers are missing, fall back to
 * title order through TourOrPoiAlphabetComparator. Time and length count 0 or less as missing, and
 * difficulty counts NONE as missing; toNumber reads ranking and price from a number or from text.
 */
package de.mirorix.comparators;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourDifficulty;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comparators ordering tours and POIs by a number: time, length, difficulty and price ascending,
 * ranking and snow depth descending. Objects without a value sort last, ties alphabetically.
 */
public final class TourOrPoiValueComparator {

    /**
     * Matches a run of digits, optionally followed by a dot or comma and more digits; in "ab 49,90
     * EUR" it matches "49,90".
     */
    private static final Pattern NUMBER = Pattern.compile("(\\d+(?:[.,]\\d+)?)");

    /**
     * Reads the value of an object, or null when it has none.
     */
    private interface ValueExtractor {
        Double getValue(TourOrPoi tourOrPoi);
    }

    private TourOrPoiValueComparator() {
    }

    /**
     * Shortest duration first.
     */
    public static Comparator<TourOrPoi> createTimeComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                if (tourOrPoi instanceof DetailedTourOrPoi) {
                    int time = ((DetailedTourOrPoi) tourOrPoi).getTime();
                    // A time of 0 or less counts as missing, and objects that are not a
                    // DetailedTourOrPoi never have one.
                    return time > 0 ? Double.valueOf(time) : null;
                }
                return null;
            }
        }, true);
    }

    /**
     * Highest ranking first.
     */
    public static Comparator<TourOrPoi> createRankingComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                // The ranking may be a number or text; toNumber handles both.
                Object ranking = tourOrPoi.getRanking();
                return toNumber(ranking);
            }
        }, false);
    }

    /**
     * Shortest first.
     */
    public static Comparator<TourOrPoi> createLengthComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                double length = tourOrPoi.getLength();
                return length > 0 ? Double.valueOf(length) : null;
            }
        }, true);
    }

    /**
     * Easiest first.
     */
    public static Comparator<TourOrPoi> createDifficultyComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                if (tourOrPoi instanceof DetailedTourOrPoi) {
                    TourDifficulty difficulty = ((DetailedTourOrPoi) tourOrPoi).getTourDifficulty();
                    if (difficulty != null && difficulty != TourDifficulty.NONE) {
                        // The ordinal follows the declaration order of TourDifficulty, so
                        // reordering its constants changes which tours sort as easier.
                        return Double.valueOf(difficulty.ordinal());
                    }
                }
                return null;
            }
        }, true);
    }

    /**
     * Deepest snow (at the top or the base of the ski resort) first.
     */
    public static Comparator<TourOrPoi> createDepthOfSnowComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                Skiresort skiresort = tourOrPoi.getSkiresort();
                if (skiresort == null || skiresort.getSnow() == null) {
                    return null;
                }
                // Takes the larger of the top and base values; top 80 and base 20 give 80. Unlike
                // time and length, 0 counts as a value, and only a negative maximum counts as
                // missing.
                int depth = Math.max(skiresort.getSnow().getSnowfallTotalTop(), skiresort.getSnow().getSnowfallTotalBase());
                return depth >= 0 ? Double.valueOf(depth) : null;
            }
        }, false);
    }

    /**
     * Cheapest first; the price is the first number in the price text (e.g. "ab 49,90 EUR").
     */
    public static Comparator<TourOrPoi> createPriceComparator() {
        return create(new ValueExtractor() {
            @Override
            public Double getValue(TourOrPoi tourOrPoi) {
                return toNumber(tourOrPoi.getPriceText());
            }
        }, true);
    }

    private static Comparator<TourOrPoi> create(final ValueExtractor extractor, final boolean ascending) {
        return new Comparator<TourOrPoi>() {
            private final TourOrPoiAlphabetComparator mFallback = new TourOrPoiAlphabetComparator();

            @Override
            public int compare(TourOrPoi lhs, TourOrPoi rhs) {
                // A null object gets no value and so sorts among the objects whose values are
                // missing.
                Double lhsValue = lhs != null ? extractor.getValue(lhs) : null;
                Double rhsValue = rhs != null ? extractor.getValue(rhs) : null;
                if (lhsValue == null && rhsValue == null) {
                    return mFallback.compare(lhs, rhs);
                }
                // Missing values go last whatever the direction, because these branches run before
                // ascending is checked.
                if (lhsValue == null) {
                    return 1;
                }
                if (rhsValue == null) {
                    return -1;
                }
                // Swapping the operands makes the order descending; rankings 4.0 and 2.5 give a
                // negative result, so 4.0 comes first.
                int result = ascending ? lhsValue.compareTo(rhsValue) : rhsValue.compareTo(lhsValue);
                return result != 0 ? result : mFallback.compare(lhs, rhs);
            }
        };
    }

    /**
     * A number, or the first number in a text; null when there is none.
     */
    private static Double toNumber(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers of any boxed type are taken directly, without going through the text pattern.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        Matcher matcher = NUMBER.matcher(value.toString());
        if (matcher.find()) {
            try {
                // The comma becomes a dot so that Double.valueOf can read German decimals; "49,90"
                // becomes 49.9.
                return Double.valueOf(matcher.group(1).replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
