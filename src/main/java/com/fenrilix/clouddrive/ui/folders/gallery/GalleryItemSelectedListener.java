/*
 * Callbacks for a gallery item's tap and long press, each given that item's RfVirtualFile.
 */
package com.fenrilix.clouddrive.ui.folders.gallery;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public interface GalleryItemSelectedListener
{
	void onGalleryItemSelected(RfVirtualFile data);
	void onGalleryItemLongClick(RfVirtualFile data);
}
