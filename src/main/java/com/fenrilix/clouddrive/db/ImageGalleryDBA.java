/*
 * Reads the image rows of one folder from the virtual-files content provider and turns them into
 * lists for the gallery. Every query uses the same projection, and readCursor converts each row by
 * column position, so the projection order and readCursor must change together. One query returns
 * downloaded images as a flat list in a caller-chosen order. Another groups all images of the
 * folder under date headers for this week, this month or a named month, and a third picks the
 * newest image still waiting for download. Each method closes its cursor and returns an empty
 * result when the provider returns no cursor.
 */
package com.fenrilix.clouddrive.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItem;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItemHeaderFactory;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItemImage;
import com.fenrilix.clouddrive.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Simplified wrapper over DB operations for the image gallery
 */
public class ImageGalleryDBA {

    /**
     * Passed as the sort order, so the LIMIT clause rides on ORDER BY and the query asks for only
     * the newest row by creation_time.
     */
    private static final String ORDER_BY__CREATION_TIME__LIMITED = "creation_time DESC LIMIT 1";

    /**
     * Column order matters: readCursor reads index 1 as internal_name through index 16 as sync,
     * and it never reads _id at index 0.
     */
    private static final String[] VIRTUAL_FILE_PROJECTION = {
        "_id",
        "internal_name",
        "public_name",
        "attributes",
        "parent_id",
        "share_id",
        "downloaded",
        "creation_time",
        "last_write_time",
        "download_url",
        "download_name",
        "tick",
        "file_size",
        "last_access_time",
        "local",
        "user",
        "sync"
    };

    /**
     * Returns the downloaded images of folderId as plain RfVirtualFile objects in the given
     * sortOrder, with no headers. The list is empty if nothing matches or the query yields no
     * cursor.
     */
    public static List<RfVirtualFile> getGalleryItemsWithoutSections(Context context, String folderId, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        String selection = context.getString(R.string.sql_selection__downloaded_images_in_folder);
        String[] args = new String[]{folderId};

        Cursor cursor = cr.query(CloudDriveContract.VirtualFiles.CONTENT_URI, VIRTUAL_FILE_PROJECTION, selection, args, sortOrder);

        List<RfVirtualFile> galleryList = new ArrayList<>();
        if (cursor != null) {

            while (cursor.moveToNext()) {
                RfVirtualFile vFile = readCursor(cursor);
                galleryList.add(vFile);
            }

            cursor.close();
        }
        return galleryList;
    }

    /**
     * Builds the sectioned gallery list with the newest section first. Rows arrive oldest first;
     * each new section puts its header at index 0, and each image is inserted at index 1, directly
     * under the newest header, so images inside a section also end up newest first. Example: two
     * images from the same past month followed by one from this week give [this-week header, week
     * image, month header, second month image, first month image].
     */
    public static List<GalleryItem> getGalleryItemsWithSections(Context context, String folderId) {
        ContentResolver cr = context.getContentResolver();
        String selection = context.getString(R.string.sql_selection__images_in_folder);
        String[] args = new String[]{folderId};
        String sortOrder = "creation_time ASC";

        Cursor cursor = cr.query(CloudDriveContract.VirtualFiles.CONTENT_URI, VIRTUAL_FILE_PROJECTION, selection, args, sortOrder);

        // We use LinkedList here because we're going to add items
        // to the top of the list ( == to position 0 ) on the go
        List<GalleryItem> galleryItemList = Collections.synchronizedList(new LinkedList<GalleryItem>());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The current year, month, week of month and first weekday are read once, so every
                // row is classified against the same moment; the first weekday follows the default
                // locale.
                Calendar nowCal         = Calendar.getInstance();
                final int nowYear       = nowCal.get(Calendar.YEAR);
                final int nowMonth      = nowCal.get(Calendar.MONTH);
                final int nowWeek       = nowCal.get(Calendar.WEEK_OF_MONTH);
                final int startWeekDay  = nowCal.getFirstDayOfWeek();

                // currSectionCal holds the exclusive end of the open section: a row starts a new
                // section only when its date, with the time cleared, falls on or after this
                // boundary. While it is null no section is open, so the first row always adds a
                // header, which keeps index 1 valid for the image inserts below.
                Calendar currSectionCal       = null;
                Calendar currFileCal          = Calendar.getInstance();

                // currentIndex numbers sections from 1 in the order they open and is stored on
                // headers and images; imageIndex numbers images from 1 across all sections.
                int currentIndex    = 0;
                int imageIndex      = 0;
                int delta;

                while (cursor.moveToNext()) {
                    RfVirtualFile file = readCursor(cursor);
                    Date fileDate   = new Date(file.creationTime);
                    currFileCal.setTime(fileDate);

                    // The time of day is cleared so that section boundaries are compared on whole
                    // days.
                    DateUtils.clearTimeFromDate(currFileCal);

                    if ((currSectionCal == null) || (currSectionCal.compareTo(currFileCal) <= 0)) {
                        if ((nowYear == currFileCal.get(Calendar.YEAR)) && (nowMonth == currFileCal.get(Calendar.MONTH))) {
                            // We got images for this month
                            int week = currFileCal.get(Calendar.WEEK_OF_MONTH);

                            // A positive delta means an earlier week of the current month, zero
                            // means the current week, and a negative delta means a later week,
                            // which is a date in the future.
                            delta = nowWeek - week;

                            if (delta > 0) {
                                currentIndex++;
                                galleryItemList.add(0, GalleryItemHeaderFactory.getThisMonthHeaderItem(context, currentIndex));

                                // An earlier week opens a this-month section that ends on the
                                // first day of the current week, so a later row from this week
                                // opens its own this-week section.
                                if (currSectionCal == null) {
                                    currSectionCal = DateUtils.getBeginningOfThisMonth(true);
                                    currSectionCal.set(Calendar.WEEK_OF_MONTH, nowWeek);
                                    currSectionCal.set(Calendar.DAY_OF_WEEK, startWeekDay);
                                } else {
                                    currSectionCal.set(Calendar.YEAR, nowYear);
                                    currSectionCal.set(Calendar.MONTH, nowMonth);
                                    currSectionCal.set(Calendar.WEEK_OF_MONTH, nowWeek);
                                    currSectionCal.set(Calendar.DAY_OF_WEEK, startWeekDay);
                                }
                            } else if (delta == 0) {
                                // We got images for this week
                                currentIndex++;
                                // The this-week section runs to the first day of next month, so
                                // every later row of this month, including rows from future weeks,
                                // stays in it.
                                galleryItemList.add(0, GalleryItemHeaderFactory.getThisWeekHeaderItem(context, currentIndex));

                                if (currSectionCal == null) {
                                    currSectionCal = DateUtils.getBeginningOfThisWeek(true);
                                    currSectionCal.set(Calendar.DAY_OF_MONTH, 1);
                                    currSectionCal.add(Calendar.MONTH, 1);
                                } else {
                                    currSectionCal.set(nowYear, nowMonth, 1);
                                    currSectionCal.add(Calendar.MONTH, 1);
                                }
                            } else {
                                // We got images for this month, in a week after the current one
                                if (currSectionCal == null) {
                                    // A future week of this month opens a this-month section only
                                    // when no section is open yet or the open boundary lies in
                                    // another month; otherwise the row joins the open section
                                    // without a new header.
                                    currentIndex++;
                                    galleryItemList.add(0, GalleryItemHeaderFactory.getThisMonthHeaderItem(context, currentIndex));

                                    currSectionCal = DateUtils.getBeginningOfThisMonth(true);
                                    currSectionCal.add(Calendar.MONTH, 1);
                                } else if ((currSectionCal.get(Calendar.YEAR) != currFileCal.get(Calendar.YEAR))
                                        || (currSectionCal.get(Calendar.MONTH) != currFileCal.get(Calendar.MONTH))) {
                                    currentIndex++;
                                    galleryItemList.add(0, GalleryItemHeaderFactory.getThisMonthHeaderItem(context, currentIndex));

                                    currSectionCal.set(nowYear, nowMonth, 1);
                                    currSectionCal.add(Calendar.MONTH, 1);
                                }
                            }
                        } else {
                            // We got images for another month
                            currentIndex++;

                            // A row from any month other than the current one gets a header named
                            // after its month. Its section ends on the first day of the following
                            // month, so later rows from the same month join it.
                            galleryItemList.add(0, GalleryItemHeaderFactory.getMonthHeaderItem(currentIndex, currFileCal.getTime()));

                            if (currSectionCal == null) {
                                currSectionCal = Calendar.getInstance();
                                currSectionCal.setTime(currFileCal.getTime());
                                currSectionCal.set(Calendar.DAY_OF_MONTH, 1);

                                DateUtils.clearTimeFromDate(currSectionCal);
                                currSectionCal.add(Calendar.MONTH, 1);
                            } else {
                                currSectionCal.set(currFileCal.get(Calendar.YEAR), currFileCal.get(Calendar.MONTH), 1);
                                currSectionCal.add(Calendar.MONTH, 1);
                            }
                        }
                    }

                    GalleryItem image = new GalleryItemImage(file, currentIndex, ++imageIndex);
                    // The image goes under the topmost header, which belongs either to the section
                    // just opened or to the one still open.
                    galleryItemList.add(1, image);
                }
            }

            cursor.close();
        }
        return galleryItemList;
    }

    /**
     * Returns the newest image of folderId that is not yet downloaded, or null when there is none
     * or no cursor comes back.
     */
    public static RfVirtualFile getNextImageForDownload(Context context, String folderId) {
        ContentResolver cr = context.getContentResolver();
        String[] args = new String[]{folderId};
        String selection = context.getString(R.string.sql_selection__not_downloaded_images_in_folder);

        Cursor cursor = cr.query(CloudDriveContract.VirtualFiles.CONTENT_URI, VIRTUAL_FILE_PROJECTION, selection, args, ORDER_BY__CREATION_TIME__LIMITED);

        RfVirtualFile vFile = null;

        if (cursor != null) {
            // The loop keeps the last row it reads, and with the LIMIT in the sort order that is
            // the single newest row.
            while (cursor.moveToNext()) {
                vFile = readCursor(cursor);
            }
            cursor.close();
        }

        return vFile;
    }

    /**
     * Maps the current row by position onto a new RfVirtualFile, turning any non-zero integer flag
     * into true. Columns 9 and 10, download_url and download_name, fill uploadUrl and uploadName.
     */
    private static RfVirtualFile readCursor(Cursor cursor) {
        RfVirtualFile vFile = new RfVirtualFile();

        vFile.internalName      = cursor.getString(1);
        vFile.publicName        = cursor.getString(2);
        vFile.attributes        = cursor.getInt(3);
        vFile.parentId          = cursor.getString(4);
        vFile.shareId           = cursor.getString(5);
        vFile.downloaded        = cursor.getInt(6) != 0;
        vFile.creationTime      = cursor.getLong(7);
        vFile.lastWriteTime     = cursor.getLong(8);
        vFile.uploadUrl         = cursor.getString(9);
        vFile.uploadName        = cursor.getString(10);
        vFile.tick              = cursor.getLong(11);
        vFile.fileSize          = cursor.getLong(12);
        vFile.lastAccessTime    = cursor.getLong(13);
        vFile.local             = cursor.getInt(14) != 0;
        vFile.user              = cursor.getString(15);
        vFile.sync              = cursor.getInt(16) != 0;

        return vFile;
    }

}
