/*
 * Converts scheduled times between Date and the yyyy-MM-dd HH:mm:ss text form, using the default
 * time zone.
 */
package com.sap.businessone.sld.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);
    
    /**
     * Returns the parsed Date, or null after logging when the text does not parse. A fresh
     * SimpleDateFormat per call avoids sharing that non-thread-safe class.
     */
    public static Date isValidScheduledTime(String time){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return df.parse(time);
        } catch (ParseException e) {
            logger.error(LogUtils.getCurMethod() + "error while parsing time: " + time + "::", e);
            return null;
        }
    }
    
    public static String getScheduledTimeAsStr(Date scheduleTime){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(scheduleTime);
    }
}
