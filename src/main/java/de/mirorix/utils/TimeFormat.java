/*
 * Turns a duration in minutes into text made of whole hours and the remaining minutes. The unit
 * words come from app string resources, singular or plural by the count.
 */
package de.mirorix.utils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

/**
 * Formats durations given in minutes.
 */
public class TimeFormat {

    public enum Format {
        /**
         * Hours and minutes in words, e.g. "2 Stunden 5 Minuten", "1 Stunde 30 Minuten" or
         * "45 Minuten"; whole hours leave the minutes out.
         */
        HH_HOURS_MM_MINUTES
    }

    public static String format(Format format, long durationMinutes) {
        // Integer division splits the duration: 125 minutes gives 2 hours and 5 minutes, and 60
        // gives 1 and 0.
        long hours = durationMinutes / 60;
        long minutes = durationMinutes % 60;

        StringBuilder result = new StringBuilder();
        switch (format) {
            case HH_HOURS_MM_MINUTES:
            default:
                if (hours > 0) {
                    result.append(hours).append(' ')
                            .append(MyApplication.getStringValue(hours == 1 ? R.string._Stunde_ : R.string._Stunden_).trim());
                }
                // Minutes are shown when they are not zero or when there are no hours. So a
                // duration of 0 still yields a minutes part, while 120 yields only the hours.
                if (minutes > 0 || hours == 0) {
                    if (result.length() > 0)
                        result.append(' ');
                    result.append(minutes).append(' ')
                            .append(MyApplication.getStringValue(minutes == 1 ? R.string._Minute : R.string._Minuten).trim());
                }
                break;
        }
        return result.toString();
    }
}
