/*
 * Image row wrapping one RfVirtualFile together with the header priority of its section and its
 * own priority inside that section; GalleryItemComparator uses the two to order it below its
 * header.
 */
package com.fenrilix.clouddrive.ui.folders.gallery.items;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryItemImage implements GalleryItem {
    private final RfVirtualFile virtualFile;
    private final int headerPriority;
    private final int itemPriority;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public GalleryItemImage(RfVirtualFile virtualFile, int headerPriority, int itemPriority) {
        this.virtualFile = virtualFile;
        this.headerPriority = headerPriority;
        this.itemPriority = itemPriority;
    }

    @Override
    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

    /**
     * Title is the public name, a colon and a space, then the creation time as yyyy-MM-dd, e.g.
     * "beach.jpg: " followed by the date; creationTime is read as milliseconds since the epoch.
     */
    @Override
    public String getTitle() {
        return virtualFile.publicName + ": " + dateFormat.format(new Date(virtualFile.creationTime));
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getHeaderPriority() {
        return headerPriority;
    }

    @Override
    public int getItemPriority() {
        return itemPriority;
    }
}
