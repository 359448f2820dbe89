/*
 * Field-less marker event whose type alone announces that a file entered the upload queue.
 */
package com.fenrilix.clouddrive.ui.events;

public class FileAddedToUploadQueue {
}
