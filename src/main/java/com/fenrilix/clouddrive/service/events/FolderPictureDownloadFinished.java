package com.fenrilix.clouddrive.service.events;

/**
 * When a folder picture has finished download this class represents the finished file download.
 */
public class FolderPictureDownloadFinished extends FileProcessorFinished{
}
