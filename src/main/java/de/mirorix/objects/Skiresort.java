/*
 * Models a ski resort's status: lift and slope lists, aggregate counts in General, weather, snow,
 * and an opened flag with its transmission time. The class defines no setters; its getters turn
 * absent values into sentinels (-1, Integer.MAX_VALUE) or into empty strings and false. Lifts and
 * slopes are read by index through lazily built, cached copies sorted with AlphabetComparator. The
 * overall opened percentage combines an optional reported value with counts taken from General.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;

public class Skiresort {
    private ArrayList<Slope> tracks;
    private ArrayList<Lift> lifts;
    private Misc misc;
    private General general;
    /**
     * -1 marks an unknown altitude; the getters return it unchanged, so callers must test for it.
     */
    private int altitudeBase = -1;
    private int altitudeTop = -1;
    private Weather weather;
    private Snow snow;
    /**
     * Boxed so that null can mean no reported opened state, distinct from false.
     */
    private Boolean opened;
    private String transmissionTime;
    /**
     * When present, this reported percentage overrides every value computed from General.
     */
    private Integer openedPercentage;

    /**
     * Built on the first indexed access and reused afterwards; they are never rebuilt.
     */
    private ArrayList<Lift> mSortedLifts;
    private ArrayList<Slope> mSortedTracks;

    public String getTransmissionTime() {
        return this.transmissionTime;
    }

    public boolean hasCurrentOpenedState() {
        boolean hasCurrent = this.opened != null;
        long transmissionDate = 0;
        // Without a transmission time the date stays 0, so the age equals the current time and the
        // state always counts as outdated.
        if (this.transmissionTime != null) {
            transmissionDate = DateParser.getDateFromString(this.transmissionTime);
        }
        // an opened state transmitted more than two weeks ago is considered outdated
        if (System.currentTimeMillis() - transmissionDate > 14 * 24 * 60 * 60 * 1000) {
            hasCurrent = false;
        }
        return hasCurrent;
    }

    public boolean hasOpenedState() {
        return this.opened != null;
    }

    public boolean isOpened() {
        // A missing state reads as closed.
        return (this.opened != null) ? this.opened : false;
    }

    public int getAltitudeBase() {
        return this.altitudeBase;
    }

    public int getAltitudeTop() {
        return this.altitudeTop;
    }

    public int getOpenedLiftsPercentage() {
        float liftsTotal = 0;
        if (this.general != null) {
            liftsTotal = this.general.getLiftsTotal();
        }
        int liftsOpen = 0;
        if (this.general != null) {
            liftsOpen = this.general.getLiftsOpen();
        }
        // liftsTotal is a float, so the division is floating point before rounding: 7 open of 12
        // gives 700 / 12.0 = 58.33, rounded to 58. The result is capped at 100 and is 0 when
        // General is absent or the total is 0.
        return (liftsTotal > 0) ? Math.min(100, Math.round(liftsOpen * 100 / liftsTotal)) : 0;
    }

    public int getOpenedSlopesPercentage() {
        float lengthTotal = 0;
        if (this.general != null) {
            lengthTotal = this.general.getLengthTotal();
        }
        int lengthOpen = 0;
        if (this.general != null) {
            lengthOpen = this.general.getLengthOpen();
        }
        // Same computation over slope length: 30 open of 40 gives 75.
        return (lengthTotal > 0) ? Math.min(100, Math.round(lengthOpen * 100 / lengthTotal)) : 0;
    }

    /**
     * An explicit openedPercentage wins; otherwise the lift percentage is used, unless the resort
     * is marked open while that is 0, when the slope-length percentage is tried. Example: no
     * explicit value, opened true, 0 of 10 lifts, 30 of 40 length open gives 75.
     */
    public int getSkiresortOpenedPercentage() {
        int percentage = this.getOpenedLiftsPercentage();
        if (this.openedPercentage != null) {
            percentage = this.openedPercentage;
        } else if (this.isOpened() && percentage == 0) {
            percentage = this.getOpenedSlopesPercentage();
        }
        return Math.min(100, percentage);
    }

    public Snow getSnow() {
        return this.snow;
    }

    public General getGeneral() {
        return this.general;
    }

    public Weather getWeather() {
        return this.weather;
    }

    public int getLiftCount() {
        // Counts the unsorted list, which has the same size as the sorted copy getLift indexes.
        return this.lifts == null ? 0 : this.lifts.size();
    }

    public Lift getLift(int position) {
        if (this.mSortedLifts == null) {
            // Sorting a copy keeps the original list order; position indexes the sorted copy and
            // must lie between 0 and getLiftCount() - 1.
            this.mSortedLifts = new ArrayList<Skiresort.Lift>(this.lifts);
            Collections.sort(this.mSortedLifts, new AlphabetComparator());
        }
        return this.mSortedLifts.get(position);
    }

    public int getSlopeCount() {
        return this.tracks == null ? 0 : this.tracks.size();
    }

    public Slope getSlope(int position) {
        if (this.mSortedTracks == null) {
            // Same lazy sorted copy as for lifts, cached separately.
            this.mSortedTracks = new ArrayList<Skiresort.Slope>(this.tracks);
            Collections.sort(this.mSortedTracks, new AlphabetComparator());
        }
        return this.mSortedTracks.get(position);
    }

    public Misc getMisc() {
        return this.misc;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing Skiresort.
     */
    public class Lift implements AlphabetComparator.INamedItem {
        private String name;
        private String title;
        private String shortText;
        private LiftCategory category;
        private double length;
        private boolean opened;

        private Operations operations;

        @Override
        public String getName() {
            // Title "Gondola" with name "G1" gives "Gondola (G1)"; a missing or empty title yields
            // "" even when name is set, and a missing name leaves the title alone.
            String result = (this.title != null) ? this.title : "";
            if (!result.equals("") && this.name != null && !this.name.equals("")) {
                result += " (" + this.name + ")";
            }
            return result;
        }

        public boolean isOpened() {
            return this.opened;
        }

        public String getDescription() {
            return (this.shortText != null) ? this.shortText : "";
        }

        public int getLength() {
            return MathUtils.round(this.length);
        }

        public Operations getOperations() {
            // When no operation times exist a fresh empty Operations is returned, whose getters
            // all give "", so callers never get null.
            return (this.operations != null) ? this.operations : new Operations();
        }

        public String getCategoryName() {
            return (this.category != null) ? this.category.getName() : "";
        }

        private class LiftCategory {
            private String name;

            public String getName() {
                return (this.name != null) ? this.name : "";
            }
        }

        /**
         * Each getter maps null to "", so an absent time shows as blank; times stay unparsed
         * strings.
         */
        public class Operations {
            private String firstAscent;
            private String lastAscent;
            private String lastDescent;
            private String duration;

            public String getFirstAscent() {
                return (this.firstAscent != null) ? this.firstAscent : "";
            }

            public String getLastAscent() {
                return (this.lastAscent != null) ? this.lastAscent : "";
            }

            public String getLastDescent() {
                return (this.lastDescent != null) ? this.lastDescent : "";
            }

            public String getDuration() {
                return (this.duration != null) ? this.duration : "";
            }
        }
    }

    public class Slope implements AlphabetComparator.INamedItem {
        private String title;
        private String shortText;
        private boolean opened;
        private double length;
        private SlopeProperties properties;
        private String difficulty;

        @Override
        public String getName() {
            // Unlike Lift, a slope's name is only its title, or "" when absent.
            return (this.title != null) ? this.title : "";
        }

        public boolean isOpened() {
            return this.opened;
        }

        public String getDescription() {
            return (this.shortText != null) ? this.shortText : "";
        }

        public int getLength() {
            return MathUtils.round(this.length);
        }

        public String getDifficulty() {
            return (this.difficulty != null) ? this.difficulty : "";
        }

        public boolean hasFloodlight() {
            // Absent properties read as false for all three flags.
            return (this.properties != null) ? this.properties.floodlight : false;
        }

        public boolean hasSnowgun() {
            return (this.properties != null) ? this.properties.snowmaking : false;
        }

        public boolean hasTimeMeasurement() {
            return (this.properties != null) ? this.properties.timekeeping : false;
        }

        private class SlopeProperties {
            private boolean floodlight;
            private boolean snowmaking;
            private boolean timekeeping;
        }
    }

    /**
     * Raw open and total counts; Skiresort's percentage methods read the lift and length pairs
     * from here, and unset values stay 0.
     */
    public class General {
        private int liftsOpen;
        private int liftsTotal;
        private int lengthOpen;
        private int lengthTotal;
        private int blueSlopesOpen;
        private int blueSlopesTotal;
        private int redSlopesOpen;
        private int redSlopesTotal;
        private int blackSlopesOpen;
        private int blackSlopesTotal;
        private int countLiftsDrag;

        public int getBlueSlopesOpen() {
            return this.blueSlopesOpen;
        }

        public int getRedSlopesOpen() {
            return this.redSlopesOpen;
        }

        public int getBlackSlopesOpen() {
            return this.blackSlopesOpen;
        }

        public int getLiftsTotal() {
            return this.liftsTotal;
        }

        public int getLiftsOpen() {
            return this.liftsOpen;
        }

        public int getLengthTotal() {
            return this.lengthTotal;
        }

        public int getLengthOpen() {
            return this.lengthOpen;
        }

        public int getBlueSlopesTotal() {
            return this.blueSlopesTotal;
        }

        public int getRedSlopesTotal() {
            return this.redSlopesTotal;
        }

        public int getBlackSlopesTotal() {
            return this.blackSlopesTotal;
        }

        public int getCountLiftsDrag() {
            return this.countLiftsDrag;
        }
    }

    public class Weather {
        private String todayTopType;
        private String todayBaseType;
        /**
         * Integer.MAX_VALUE marks a missing temperature.
         */
        private int todayTopTemperature = Integer.MAX_VALUE;
        private int todayBaseTemperature = Integer.MAX_VALUE;

        public int getTemperature() {
            // The top reading is preferred; otherwise the base reading is returned, which is still
            // MAX_VALUE when both are missing, so callers must check the sentinel.
            return (this.todayTopTemperature != Integer.MAX_VALUE) ? this.todayTopTemperature
                    : this.todayBaseTemperature;
        }

        public int getDrawableId() {
            int weatherDrawableID = R.drawable.no_weather;
            // A present top type is used even if it matches no known string; then the base type is
            // never consulted and no_weather stays.
            String weatherType = (this.todayTopType != null) ? this.todayTopType : this.todayBaseType;
            if (weatherType != null) {
                if (weatherType.equals("Weathertype.Sun")) {
                    weatherDrawableID = R.drawable.weather_a;
                } else if (weatherType.equals("Weathertype.MostlySunnySlightlyCloudy")) {
                    weatherDrawableID = R.drawable.weather_b;
                } else if (weatherType.equals("Weathertype.SlightlyCloudy")) {
                    weatherDrawableID = R.drawable.weather_c;
                } else if (weatherType.equals("Weathertype.Overcast")) {
                    weatherDrawableID = R.drawable.weather_e;
                } else if (weatherType.equals("Weathertype.RainShowers")) {
                    weatherDrawableID = R.drawable.weather_i;
                } else if (weatherType.equals("Weathertype.SnowShowers")) {
                    weatherDrawableID = R.drawable.weather_m;
                } else if (weatherType.equals("Weathertype.LightRain")) {
                    weatherDrawableID = R.drawable.weather_j;
                } else if (weatherType.equals("Weathertype.Rain")) {
                    weatherDrawableID = R.drawable.weather_h;
                } else if (weatherType.equals("Weathertype.SleetShowers") || weatherType.equals("Weathertype.Sleet")) {
                    weatherDrawableID = R.drawable.weather_r;
                } else if (weatherType.equals("Weathertype.Snow")) {
                    weatherDrawableID = R.drawable.weather_p;
                } else if (weatherType.equals("Weathertype.Foggy")) {
                    weatherDrawableID = R.drawable.weather_t;
                }
            }
            return weatherDrawableID;
        }
    }

    /**
     * Static, unlike the other nested types, so it needs no enclosing Skiresort. -1 marks an
     * unknown int value, and the string getters may return null.
     */
    public static class Snow {
        private int snowfallTop = -1;
        private int snowfallBase = -1;
        private int snowfallTotalTop = -1;
        private int snowfallTotalBase = -1;
        private String snowQualityTop;
        private String snowQualityBase;
        private String lastSnowfall;

        public int getSnowfallTop() {
            return this.snowfallTop;
        }

        public int getSnowfallTotalTop() {
            return this.snowfallTotalTop;
        }

        public int getSnowfallTotalBase() {
            return this.snowfallTotalBase;
        }

        public int getSnowfallBase() {
            return this.snowfallBase;
        }

        public String getSnowQualityTop() {
            return this.snowQualityTop;
        }

        public String getSnowQualityBase() {
            return this.snowQualityBase;
        }

        public String getLastSnowfall() {
            return this.lastSnowfall;
        }
    }
}
