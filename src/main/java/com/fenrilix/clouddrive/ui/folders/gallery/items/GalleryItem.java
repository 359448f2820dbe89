/*
 * Row in the gallery list: a section header or an image, with two sort priorities.
 */
package com.fenrilix.clouddrive.ui.folders.gallery.items;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public interface GalleryItem {

    String getTitle();

    boolean isHeader();

    int getHeaderPriority();

    int getItemPriority();

    RfVirtualFile getVirtualFile();
}
