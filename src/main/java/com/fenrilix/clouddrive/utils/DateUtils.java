/*
 * Builds Calendars for the first day of the current month or week, keeping the present time of day
 * or, when asked, moving it to midnight.
 */
package com.fenrilix.clouddrive.utils;

import java.util.Calendar;

/**
 * Section boundaries of the image gallery.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * Zeroes the time fields in place, which moves the calendar to the start of its day without
     * changing the date.
     */
    public static void clearTimeFromDate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Calendar getBeginningOfThisMonth(boolean clearTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (clearTime) {
            clearTimeFromDate(calendar);
        }
        return calendar;
    }

    public static Calendar getBeginningOfThisWeek(boolean clearTime) {
        Calendar calendar = Calendar.getInstance();
        // The first day of the week comes from the default locale, so the date returned depends on
        // it.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        if (clearTime) {
            clearTimeFromDate(calendar);
        }
        return calendar;
    }
}
