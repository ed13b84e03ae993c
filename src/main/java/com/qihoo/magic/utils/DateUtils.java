package com.qihoo.magic.utils;

import android.provider.Settings;
import android.text.format.Time;

import com.qihoo.magic.DockerApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Util in deal with Date
 */
public class DateUtils {
    /**
     * Get formatted Date, if it is today, get detailed time just like "18:30"
     * or get detailed Date just like "05/26 18:30"
     *
     * @param time The specified time in milliseconds
     * @return Formatted date
     */
    public static String getFormattedDate(long time) {
        if (isTimeFormatted24()) {
            return getTime24(time);
        } else {
            return getTime12(time);
        }
    }

    /**
     * The pattern follows the default locale, and times from today drop the date, e.g. "18:30"
     * versus "05/26 18:30".
     */
    public static String getTime24(long time) {
        String pattern = android.text.format.DateUtils.isToday(time) ? "HH:mm" : "MM/dd HH:mm"; // NOSONAR
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static String getTime12(long time) {
        String pattern = android.text.format.DateUtils.isToday(time) ? "hh:mm a" : "MM/dd hh:mm a"; // NOSONAR
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * Only the exact setting value "24" selects 24-hour. A missing setting or any lookup failure
     * gives 12-hour.
     */
    public static boolean isTimeFormatted24() {
        boolean timeFormat24 = false;
        try {
            String dfs = Settings.System.getString(DockerApplication.getAppContext().getContentResolver(), Settings.System.TIME_12_24);
            if(dfs != null && dfs.equals("24")) {
                timeFormat24 = true;
            }
        } catch (Exception e) {

        }

        return timeFormat24;
    }
    /**
     * Check out whether is the same day
     * 判断是否是相同的天
     *
     * @param time The specified time in milliseconds 系统时间
     * @return true if it is today, or else return false
     */
    public static boolean isToday(long time) {
        // Fields come from the default time zone, so "today" means the local calendar day, not the
        // last 24 hours.
        Time timeSrc = new Time();
        timeSrc.set(time);
        int year = timeSrc.year;
        int month = timeSrc.month;
        int day = timeSrc.monthDay;

        Time timeDest = new Time();
        timeDest.set(System.currentTimeMillis());

        return year == timeDest.year && month == timeDest.month && day == timeDest.monthDay;
    }
}
