package de.mirorix.utils;

/**
 * Lengths as readable values with units (metric).
 */
public class UnitUtils {

    /**
     * A value with its unit, e.g. "12.3" and "km".
     */
    public interface IValueWithUnit {
        public String getValue();

        public String getUnit();

        /**
         * Value and unit separated by a blank, e.g. "12.3 km".
         */
        public String getValueWithUnit();
    }

    /**
     * Below 1000 m whole meters ("850 m"), from 1000 m kilometers with one decimal ("12.3 km"),
     * like LocationUtils.asReadableDistance.
     */
    public static IValueWithUnit getLengthValue(double meters) {
        if (meters >= 1000) {
            double km = Math.round(meters / 100) / 10.0;
            return new ValueWithUnit(Double.toString(km), "km");
        } else {
            return new ValueWithUnit(Integer.toString(MathUtils.round(meters)), "m");
        }
    }

    /**
     * The length as text, or null for a length of 0 or less (which hides the row that shows it).
     */
    public static String getReadableDistance(double meters) {
        if (meters <= 0)
            return null;
        return getLengthValue(meters).getValueWithUnit();
    }

    private static class ValueWithUnit implements IValueWithUnit {
        private final String mValue;
        private final String mUnit;

        ValueWithUnit(String value, String unit) {
            mValue = value;
            mUnit = unit;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public String getValueWithUnit() {
            return mValue + " " + mUnit;
        }
    }
}
