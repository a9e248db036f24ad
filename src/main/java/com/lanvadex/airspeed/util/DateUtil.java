package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains utility functions for {@link java.util.Date} objects
 */
public class DateUtil {
    
    /**
     * static logger for class
     */
    private static final Logger logger = LogManager.getLogger(DateUtil.class);

    private static final String NO_OFFSET = "(GMT)";
    private static final String OFFSET_FORMAT = "(GMT%s%02d:%02d)";
    
    /**
     * compares two {@link java.util.Date} objects if they represent same day
     * @param date1 one date object
     * @param date2 one more date object
     * @return true if date1 and date2 represent same day false otherwise
     */
    public static boolean isSameDay(Date date1, Date date2){
        // Both calendars use the JVM default time zone, so "same day" is judged in that zone.
        Calendar day1 = Calendar.getInstance();
        day1.setTime(date1);
        
        Calendar day2 = Calendar.getInstance();
        day2.setTime(date2);
        
            return DateUtils.isSameDay(day1, day2);
    }
    
    /**
     * Returns the timezone offset string.
     *  e.g. (GMT-07:00)
     * @return the raw offset string
     */
    public static String timeZoneRawOffsetToString(TimeZone timeZone){

        // The raw offset excludes daylight saving, so America/Los_Angeles prints (GMT-08:00) all
        // year.
        long rawOffset = timeZone.getRawOffset();
        String offsetString;
        if (rawOffset == 0L){
            offsetString = NO_OFFSET;
        } else {
            String sign = rawOffset > 0L ? "+" : "-";
            long absTimeZoneOffset = Math.abs(rawOffset);
            long hours = TimeUnit.MILLISECONDS.toHours(absTimeZoneOffset);
            // Only the minutes beyond whole hours are kept. For example, 19,800,000 ms gives 5
            // hours and 330 % 60 = 30 minutes, so "(GMT+05:30)".
            long minutes =  TimeUnit.MILLISECONDS.toMinutes(absTimeZoneOffset) % 60;

            offsetString = String.format(OFFSET_FORMAT, sign, hours, minutes);
        }
        
        return offsetString;

    }
    
    /**Get UTC date adjusted to Account timezone
     * @param ctx the context providing the account timezone
     * @param date the date to convert
     * @param localTimeZone the timezone of the given date
     * @return Date 
     */
    public static Date getDateCalculatedByAccountTimeZone(Context ctx, Date date, TimeZone localTimeZone) {
        long dateInMiliseconds = date.getTime();
        // getOffset includes daylight saving at that instant, unlike the raw offset.
        int timeZoneOffset = localTimeZone.getOffset(dateInMiliseconds);
        // For example, 10:00 in a GMT+2 zone becomes 08:00 UTC.
        long utcTimeInMiliseconds = dateInMiliseconds - timeZoneOffset;
        int prefsRawOffset = 0;
        try {
            // The account offset is taken at the UTC instant, so the account zone's daylight
            // saving applies.
            prefsRawOffset = ctx.getTimezone().getOffset(utcTimeInMiliseconds);
        } catch (Exception e) {
            // On failure the offset stays 0 and the result is the plain UTC value.
            logger.error("Exception thrown while calculating preference raw offset: ", e);
        }
        return new Date(utcTimeInMiliseconds + prefsRawOffset);
        
    }
    
    /**Get UTC date by removing the offset of the given timezone
     * @param ctx the context
     * @param date the date to convert
     * @param localTimeZone the timezone of the given date
     * @return Date 
     */
    public static Date getDateByTimeZoneOffset(Context ctx, Date date, TimeZone localTimeZone) {
        long dateInMiliseconds = date.getTime();
        int timeZoneOffset = localTimeZone.getOffset(dateInMiliseconds);
        long utcTimeInMiliseconds = dateInMiliseconds - timeZoneOffset;
        return new Date(utcTimeInMiliseconds);
    }

    
}
