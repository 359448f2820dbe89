/*
 * Builds header rows: fixed "this week" and "this month" titles from string resources, or a month
 * title formatted from a date, each with the caller's priority.
 */
package com.fenrilix.clouddrive.ui.folders.gallery.items;

import android.content.Context;

import com.fenrilix.clouddrive.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryItemHeaderFactory {

    /**
     * One formatter per thread, since SimpleDateFormat is not thread-safe; "LLLL yyyy" gives the
     * full standalone month name and four-digit year in the locale current when that thread first
     * formats.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        }
    };

    public static GalleryItemHeader getThisWeekHeaderItem(Context context, int priority) {
        return new GalleryItemHeader(context.getString(R.string.gallery_this_week), priority);
    }

    public static GalleryItemHeader getThisMonthHeaderItem(Context context, int priority) {
        return new GalleryItemHeader(context.getString(R.string.gallery_this_month), priority);
    }

    public static GalleryItemHeader getMonthHeaderItem(int priority, Date date) {
        return new GalleryItemHeader(dateFormat.get().format(date), priority);
    }
}
