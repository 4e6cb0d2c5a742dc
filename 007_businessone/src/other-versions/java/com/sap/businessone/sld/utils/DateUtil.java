/*
 * Converts between Date and "yyyy-MM-dd HH:mm:ss" text in the JVM's default time zone.
 */
package com.sap.businessone.sld.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * Returns null when the text does not parse; the default lenient parser rolls out-of-range
     * fields over and ignores any text after the match.
     */
    public static Date isValidScheduledTime(String time)
    {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return df.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getScheduledTimeAsStr(Date scheduleTime){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(scheduleTime);
    }
}
