package com.fenrilix.clouddrive.ui.folders.gallery.items;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

/**
 * Orders items first by group and then within a group, with each group's header placed before its
 * images.
 */
public class GalleryItemComparator implements Comparator<GalleryItem> {

    int ordering;

    public static final int ORDERING_ASCENDING = 1;
    public static final int ORDERING_DESCENDING = 0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Ordering {
    }

    public GalleryItemComparator(@Ordering int ordering) {
        this.ordering = ordering;
    }

    @Override
    public int compare(GalleryItem g1, GalleryItem g2) {
        int result;

        if (g1.getHeaderPriority() != g2.getHeaderPriority()) {
            // With descending order a larger priority sorts first: priorities 5 and 3 give 3 - 5 =
            // -2, so 5 comes before 3. Subtraction assumes the values are small enough not to
            // overflow.
            result = g2.getHeaderPriority() - g1.getHeaderPriority();
            result *= ordering == ORDERING_DESCENDING ? 1 : -1;
        } else {

            // g1 and g2 have same header priority so they are in same category eg the same month
            // if g1/g2 item is a header it has always lower priority than item
            // headers are placed on top of the category
            if (g1.isHeader()) {
                // Returns -1 even when both items are headers, so two headers with the same
                // priority would not compare consistently. Each group should have exactly one
                // header.
                result = -1;
            } else if (g2.isHeader()) {
                result = 1;
            } else {
                result = g2.getItemPriority() - g1.getItemPriority();
                result *= ordering == ORDERING_DESCENDING ? 1 : -1;
            }
        }

        return result;
    }
}
