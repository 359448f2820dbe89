/*
 * Immutable event carrying a single share id string, fixed at construction and exposed by
 * getShareId.
 */
package com.fenrilix.clouddrive.ui.folders.events;

public class ShareItemOptionsClickedEvent {
	private final String shareId;

	public ShareItemOptionsClickedEvent(String shareId) {
		this.shareId = shareId;
	}

	public String getShareId() {
		return shareId;
	}
}
