/*
 * Converts between the server's date strings, epoch milliseconds and display strings. The four
 * formatters are shared static SimpleDateFormat instances, which hold mutable state, so every
 * method that uses them is synchronized on the class; the UTC methods build a new formatter per
 * call instead. Patterns without Z use the device's default time zone, while patterns ending in Z
 * are read and written in UTC.
 */
package de.mirorix.utils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {

    /**
     * Server timestamps without a zone, for example 2014-03-05T10:00:00; fromMillis also uses it
     * for output.
     */
    private static SimpleDateFormat mDateTimeParser   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
    private static SimpleDateFormat mDateParser  = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private static SimpleDateFormat mDateAndTimeFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    
    /**
     * Tries the date-time pattern first, then the date-only one, so both 2014-03-05T10:00:00 and
     * 2014-03-05 give 05.03.2014. Returns null for null or unparseable input.
     */
    public static synchronized String getReadableDateString(String dateString) {
        String _return = null;

        if (dateString != null) {
            _return = getReadableDateString(dateString, mDateTimeParser);
            
            if(_return == null)
                _return = getReadableDateString(dateString, mDateParser);
        }

        return _return;
    }
    
    public static synchronized String getReadableDateString(long timeInMillis) {
        Date _date = new Date(timeInMillis);
        return mDateFormatter.format(_date);
    }

    public static synchronized String getReadableDateAndTimeString(long timeInMillis) {
        Date _date = new Date(timeInMillis);
        return mDateAndTimeFormatter.format(_date);
    }

    public static String getReadableHourOfDayString(long time) {
        Calendar _calendar = Calendar.getInstance();
        _calendar.setTimeInMillis(time);
        // Gives the hour in 24-hour form followed by the R.string.Uhr text, for example 14 and
        // then that string.
        return _calendar.get(Calendar.HOUR_OF_DAY) + " " + MyApplication.getStringValue(R.string.Uhr);
    }

    public static String getReadableDayOfWeekString(long time) {
        Calendar _calendar = Calendar.getInstance();
        _calendar.setTimeInMillis(time);
        return _calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Returns 0 when the text does not match the date-time pattern, so 0 also serves as the
     * failure value.
     */
    public static synchronized long getDateFromString(String dateString) {
        long _time = 0;
        try {
            Date _date = mDateTimeParser.parse(dateString);
            _time = _date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return _time;
    }

    public static String fromCalendarUtc(Calendar calendar) {
        return fromDateUtc(calendar.getTime());
    }

    public static String fromMillisUtc(long millis) {
        return fromDateUtc(new Date(millis));
    }

    public static synchronized String fromMillis(long millis) {
        return mDateTimeParser.format(new Date(millis));
    }

    /**
     * Expects a trailing literal Z and reads the time as UTC, so 2014-03-05T10:00:00Z becomes
     * 10:00 UTC. Any other shape throws ParseException.
     */
    public static Calendar toCalendar(String iso8601string) throws ParseException {
        
        Calendar calendar = GregorianCalendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = dateFormat.parse(iso8601string);
        calendar.setTime(date);
        
        return calendar;
    }
    
    /**
     * Not synchronized itself; its only caller holds the class lock while the shared formatters
     * are in use.
     */
    private static String getReadableDateString(String dateString, SimpleDateFormat format) {
        if (dateString != null) {
            try {
                Date _date = format.parse(dateString);
                return mDateFormatter.format(_date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }
    
    /**
     * A fresh formatter per call shares no state, so no lock is needed.
     */
    private static String fromDateUtc(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
}
