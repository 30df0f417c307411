/*
 * Small text helpers for the UI: one adds an English possessive suffix, the other turns a UTC
 * timestamp into a localised "time ago" string from resource format strings.
 */
package com.norbedor.iaparentapplib.helpers;

import android.content.Context;

import com.norbedor.iaparentapplib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LanguageUtils {
    /**
     * "James" becomes "James'", "Tom" becomes "Tom's", and "BOSS" becomes "BOSS'" because the last
     * character is lowercased before the test; an empty string is returned unchanged.
     */
    public static String MakePossessive(String str) {
        StringBuilder bldr = new StringBuilder(str);
        if (bldr.length() > 0) {
            String rightmostChar = bldr.substring(bldr.length() - 1);
            if (rightmostChar.toLowerCase().charAt(0) == 's') {
                bldr.append("'");
            } else {
                bldr.append("'s");
            }
        }

        return bldr.toString();
    }

    /**
     * Returns an empty string when the timestamp cannot be parsed.
     */
    public static String getXAgoStringFromDateString(Context context, String updatedAt) {
        Date publishedAt = null;

        String xAgoString = "";

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The trailing Z is matched as a literal, so the zone has to be set to UTC explicitly for
        // the parsed instant to be right.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            publishedAt = df.parse(updatedAt);

            Date now = new Date();

            long durationMillis = now.getTime() - publishedAt.getTime();

            // TimeUnit.convert truncates, so 90 minutes gives 0 days, 1 hour and 90 minutes, and
            // the hours string with 1 is chosen.
            long durationDays = TimeUnit.DAYS.convert(durationMillis, TimeUnit.MILLISECONDS);
            long durationHours = TimeUnit.HOURS.convert(durationMillis, TimeUnit.MILLISECONDS);
            long durationMinutes = TimeUnit.MINUTES.convert(durationMillis, TimeUnit.MILLISECONDS);

            if (durationDays > 0) {
                String daysAgoFormatString = context.getResources().getString(R.string.LIB_d_ago_format_string);
                xAgoString = String.format(daysAgoFormatString, durationDays);
            } else if (durationHours > 0) {
                String hoursAgoFormatString = context.getResources().getString(R.string.LIB_h_ago_format_string);
                xAgoString = String.format(hoursAgoFormatString, durationHours);
            } else if (durationMinutes > 0) {
                String minutesAgoFormatString = context.getResources().getString(R.string.LIB_min_ago_format_string);
                xAgoString = String.format(minutesAgoFormatString, durationMinutes);
            } else {
                // Reached for anything under a minute, and also for a timestamp in the future,
                // whose durations are negative.
                xAgoString = context.getResources().getString(R.string.LIB_just_now);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return xAgoString;
    }
}
