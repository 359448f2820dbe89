/*
 * Immutable holder for one RfVirtualFile, fixed in the constructor and read back through getData,
 * with no other state.
 */
package com.fenrilix.clouddrive.ui.folders.events;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class ItemOptionsClickedEvent {
	private final RfVirtualFile data;

	public ItemOptionsClickedEvent(RfVirtualFile data) {
		this.data = data;
	}

	public RfVirtualFile getData() {
		return data;
	}
}
