/*
 * Empty abstract base that finished-processor events such as FolderPictureDownloadFinished extend.
 */
package com.fenrilix.clouddrive.service.events;

public abstract class FileProcessorFinished {
}
