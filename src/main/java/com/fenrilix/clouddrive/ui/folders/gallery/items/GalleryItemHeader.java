/*
 * Section header row: it carries only a title and a header priority, reports item priority 0 and
 * no file, so the adapter draws it as a header cell and its getItem lookup gives null, which makes
 * clicks on it do nothing.
 */
package com.fenrilix.clouddrive.ui.folders.gallery.items;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class GalleryItemHeader implements GalleryItem {

    private final String headerTitle;
    private final int headerPriority;

    public GalleryItemHeader(String headerTitle, int headerPriority) {
        this.headerTitle = headerTitle;
        this.headerPriority = headerPriority;
    }

    @Override
    public String getTitle() {
        return headerTitle;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getHeaderPriority() {
        return headerPriority;
    }

    @Override
    public int getItemPriority() {
        return 0;
    }

    @Override
    public RfVirtualFile getVirtualFile() {
        return null;
    }
}
