/*
 * Formats timestamps, elapsed durations and counts for display, and checks strings against a
 * letters, digits and underscore pattern. A duration becomes its largest whole unit by walking
 * times from years down to seconds. timesString and timesStringFull give the matching labels by
 * index, so the three lists must keep the same order and length. Date strings use the device's
 * default locale and time zone.
 */
package com.dalsabex.skinseedmessenger.utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StringUtils {

    /**
     * Unit lengths in milliseconds, largest first; a month counts as 30 days and a year as 365.
     */
    public final static List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1) );
    public final static List<String> timesString = Arrays.asList("Y","M","D","h","m","s" );
    public final static List<String> timesStringFull = Arrays.asList("years","month","days","hours","min","secs" );

    /**
     * "MM/dd/yy hh:mm aa" gives a 12-hour time with an AM/PM marker; "xx" is returned if
     * formatting throws.
     */
    public static String getDate(long timeStamp){

        String s = "xx";

        try{
            DateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm aa");
            s = sdf.format(new Date(timeStamp));
        }
        catch(Exception ignored){
        }
        return s;
    }
    public static String getShortDate(long timeStamp){

        String s = "xx";

        try{
            DateFormat sdf = new SimpleDateFormat("MM/dd");
            s = sdf.format(new Date(timeStamp));
        }
        catch(Exception ignored){
        }
        return s;
    }

    /**
     * The first unit with a non-zero quotient is used, so 90,000 ms gives "1 m". From 30 days on,
     * the day it happened is given instead (MM/dd). Zero or negative durations give "now".
     */
    public static String getTimesAgo(long duration) {
        StringBuffer res = new StringBuffer();
        for(int i=0;i< times.size(); i++) {
            Long current = times.get(i);
            long temp = duration/current;
            if(temp>0) {
                if (duration < TimeUnit.DAYS.toMillis(30)) {
                    res.append(temp).append(" ").append(timesString.get(i));
                } else {
                    res.append(getShortDate(System.currentTimeMillis() - duration));
                }

                break;
            }
        }
        if("".equals(res.toString()))
            return "now";
        else
            return res.toString();
    }

    /**
     * Uses the same unit search as getTimesAgo but always gives a relative time with full labels:
     * 7,200,000 ms gives "2 hours ago" and 400 days gives "1 years ago". Anything below one
     * second, including zero and negative input, gives "now".
     */
    public static String getTimesAgoFull(long duration) {
        StringBuffer res = new StringBuffer();
        for(int i=0;i< times.size(); i++) {
            Long current = times.get(i);
            long temp = duration/current;
            if(temp>0) {
                res.append(temp).append(" ").append(timesStringFull.get(i)).append(" ago");

                break;
            }
        }
        if("".equals(res.toString()))
            return "now";
        else
            return res.toString();
    }

    /**
     * Negative counts become 0. For the short form, 1,500 gives "1k", 25,000 gives "25k" and
     * 2,500,000 gives "2M". The long form uses US grouping, e.g. "1,234,567".
     */
    public static String getCountString(int num, boolean bShort) {
        if (num < 0) num = 0;
        if (bShort) {
            if (num / 1000000000000L > 0) return String.format("%dT", num / 1000000000000L);
            if (num / 1000000000 > 0) return String.format("%dG", num / 1000000000);
            if (num / 1000000 > 0) return String.format("%dM", num / 1000000);
            if (num / 1000 > 0) return String.format("%dk", num / 1000);
            return String.format("%d", num);
        } else {
            return NumberFormat.getNumberInstance(Locale.US).format(num);
        }
    }

    /**
     * True when every character is a letter A–Z or a–z, a digit or an underscore. An empty string
     * also matches, and null throws NullPointerException.
     */
    public static boolean isAlphaNumeric(String s) {
        String pattern= "^[a-zA-Z0-9_]*$";
        return s.matches(pattern);
    }
}
