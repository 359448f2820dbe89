/*
 * Immutable event holding one RfVirtualFile, set once in the constructor and returned unchanged by
 * getData.
 */
package com.fenrilix.clouddrive.ui.folders.events;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class ItemClickedEvent {
	private final RfVirtualFile data;

	public ItemClickedEvent(RfVirtualFile data) {
		this.data = data;
	}

	public RfVirtualFile getData() {
		return data;
	}
}
