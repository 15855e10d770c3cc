/*
 * Converts date text to a Date string or to epoch milliseconds. The two GMT methods parse the
 * "EEE, dd MMM yyyy HH:mm:ss zzz" form with US month and day names. convertTime2Unix parses
 * "yyyy-MM-dd HH:mm" in the default locale and zone.
 */
package com.norletia.tggble.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtils {
    public static String convertGMT2Local(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        TimeZone inputTime = TimeZone.getTimeZone("Asia/Shanghai");  //获取北京时间
        inputFormat.setTimeZone(inputTime);
        try {
            Date beijing = inputFormat.parse(time);
            // Date.toString renders the instant in the JVM's default zone.
            return beijing.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned for any parse failure, including null input, whose NullPointerException is
        // caught above.
        return "unlimit";
    }



    public static long convertGMT2Unix(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        TimeZone inputTime = TimeZone.getTimeZone("Asia/Shanghai");  //获取北京时间
        inputFormat.setTimeZone(inputTime);
        try {
            Date beijing = inputFormat.parse(time);
            // Milliseconds since the epoch, not seconds; 0 is returned on failure.
            return beijing.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }



    public static long convertTime2Unix(String time) {
        long result = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = sdf.parse(time);
            result = date.getTime();
            return result;
        } catch (Exception e) {
        }
        // Stays 0 when parsing fails; the exception is swallowed without logging.
        return result;
    }
}
