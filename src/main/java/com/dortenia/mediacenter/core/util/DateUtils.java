/*
 * Formats dates as yyyy-MM-dd, as RFC 1123 text in GMT and as HH:mm:ss in GMT, and parses an H:M:S
 * string into seconds. The three formatters are static SimpleDateFormat instances shared by all
 * callers.
 */
package com.dortenia.mediacenter.core.util;

import com.dortenia.mediacenter.common.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * No locale or time zone is set, so this one follows the JVM defaults, unlike the other two.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private static DateFormat timeFormat;

    static {
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String formatISO8601YYYYMMDD(Date date) {
        return dateFormat.format(date);
    }

    public static String formatRFC1123(Date date) {
        return rfc1123Format.format(date);
    }

    /**
     * In GMT a millisecond count prints as elapsed time; for example 3725000 gives 01:02:05. A
     * value of a day or more wraps around.
     */
    public static String timeToHHMMSS(long time) {
        return timeFormat.format(new Date(time));
    }

    public static Integer timeToSeconds(String timestr) {
        if (!StringUtils.hasLength(timestr)) {
            return null;
        }
        Integer result = null;
        // Fractional seconds are dropped, so "1:02:03.500" becomes "1:02:03".
        if (timestr.indexOf(".") > -1) {
            timestr = timestr.substring(0, timestr.indexOf("."));
        }
        String[] fields = timestr.split(":");
        // Any other field count returns null. "1:02:03" gives 3600+120+3=3723.
        if (fields.length == 3) {
            try {
                result = Integer.parseInt(fields[0]) * 3600;
                result = result + (Integer.parseInt(fields[1]) * 60);
                result = result + Integer.parseInt(fields[2]);
            } catch (NumberFormatException e) {
                result = null;
            }
        }
        return result;
    }
}
