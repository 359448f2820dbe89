/*
 * Reacts to import requests from the main bus by checking the import settings and storage
 * permission, then starts at most one background task at a time. The task queries the media store
 * for images and/or videos added after the last stored timestamp and skips any whose display name
 * is already in the destination folder. It hands the rest to the uploads queue, and if anything
 * was added it posts an UploadFilesRequest on the background bus. The static flag is shared by
 * every instance and is cleared only when a task's run ends.
 */
package com.fenrilix.clouddrive.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.events.ImportImagesRequest;
import com.fenrilix.clouddrive.service.events.sync.ImportNeedsPermission;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.service.upload.UploadsQueue;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ImportService {
    /**
     * Static, so it is shared by all ImportService instances; it is set in onImportImagesRequest
     * and cleared in the task's finally block.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Context context;

    /**
     * Registers on the main bus before the context is stored, so the context is assumed not to be
     * needed until a request arrives.
     */
    public ImportService(Context context) {
        BusProvider.getInstance().register(this);
        this.context = context;
    }

    @Subscribe
    public void onImportImagesRequest(ImportImagesRequest request) {
        // The checks run from cheapest to costliest, and any failing check ends the request
        // without starting a task.
        final Settings settings = Settings.getInstance();
        if (!settings.isImportActivated()) {
            Timber.v("SERVICE FINISHED: Import functionality is turned off!");
            return;
        }
        if (TextUtils.isEmpty(settings.getImportFolderId())) {
            Timber.v("SERVICE FINISHED: No import destination folder defined!");
            return;
        }

        if (settings.getImportFileTypes() == 0) {
            Timber.v("SERVICE FINISHED: No import types defined!");
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Timber.v("SERVICE FINISHED: Read external storege permission has not been granted!");
            // A missing permission is reported on the bus instead of being requested here.
            BusProvider.getInstance().post(new ImportNeedsPermission());
            return;
        }

        // A request that arrives while a task is running is dropped, not queued, because
        // compareAndSet fails until the flag is reset.
        if (isRunning.compareAndSet(false, true)) {
            FenriLixThreadPool.post(new ImportFilesTask());
        }
    }


    private class ImportFilesTask implements Runnable {
        /**
         * These counters only feed the summary log and the decision to post an upload request, and
         * each new task starts them at zero.
         */
        private int numOfAddedFiles = 0;
        private int numOfTotalFilesExamined = 0;
        private long completeImportSize = 0;

        private Settings settings = Settings.getInstance();
        /**
         * Filled at the start of run, before either call to processCursor, which reads it for the
         * duplicate check.
         */
        private HashSet<String> filesNamesAlreadyInFolder;

        @Override
        public void run() {
            // The flag is reset however run() ends, an exception included.
            try {
                //get destination and types of file to import (bit 1: images, bit 2: videos)
                String destinationFolder = settings.getImportFolderId();
                boolean importImages = (settings.getImportFileTypes() & Settings.IMPORT_FILE_TYPE__IMAGE) != 0;
                boolean importVideos = (settings.getImportFileTypes() & Settings.IMPORT_FILE_TYPE__VIDEO) != 0;


                //get last import timestamp
                long lastImageImport = settings.getLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__IMAGE);
                // Both stored values are in seconds, the same unit as DATE_ADDED, so they go
                // straight into the queries below.
                long lastVideoImport = settings.getLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__VIDEO);


                // check destination folder's share type
                String folderShareId = DatabaseHelpers.getFolderShareId(context, destinationFolder);
                // A null share id means the destination folder has no local record, so the import
                // folder setting is cleared and nothing is imported.
                if (folderShareId == null) {
                    Timber.v("IMPORT FINISHED: Import folder is missing");
                    settings.setImportFolder(null);
                    return;
                }

                Timber.v("IMPORT STARTED: destination = %s, images = %s; videos = %s", destinationFolder, importImages, importVideos);

                //get all existing files in destination folder (taking duplications into account)
                filesNamesAlreadyInFolder = DatabaseHelpers.getAllPublicNamesFromFolder(context, destinationFolder);

                if (importImages) {
                    // Strict greater-than on DATE_ADDED with ascending order: a stored value of
                    // 500 selects rows added at 501 and later, oldest first, which lets
                    // processCursor advance the timestamp row by row.
                    Cursor cursorImages = context.getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    , new String[]{
                                            MediaStore.Images.Media.DATA
                                            , MediaStore.Images.Media.DISPLAY_NAME
                                            , MediaStore.Images.Media.DATE_ADDED
                                            , MediaStore.Images.Media.SIZE
                                    }
                                    , MediaStore.Images.Media.DATE_ADDED + " >?"
                                    , new String[]{Long.toString(lastImageImport)}
                                    , MediaStore.Images.ImageColumns.DATE_ADDED + " ASC"
                            );
                    // Counts every returned row, including duplicates and rows the queue rejects,
                    // so the summary can show added against examined.
                    numOfTotalFilesExamined += cursorImages == null ? 0 : cursorImages.getCount();

                    // Closed here rather than in processCursor, also when processing throws.
                    try {
                        processCursor(cursorImages, Settings.IMPORT_FILE_TYPE__IMAGE, folderShareId, destinationFolder);
                    } finally {
                        if (cursorImages != null) cursorImages.close();
                    }
                }

                if (importVideos) {
                    Cursor cursorVideos = context.getContentResolver()
                            .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    , new String[]{
                                            MediaStore.Video.Media.DATA
                                            , MediaStore.Video.VideoColumns.DISPLAY_NAME
                                            , MediaStore.Video.Media.DATE_ADDED
                                            , MediaStore.Images.Media.SIZE
                                    }
                                    , MediaStore.Video.Media.DATE_ADDED + " >?"
                                    , new String[]{Long.toString(lastVideoImport)}
                                    , MediaStore.Images.ImageColumns.DATE_ADDED + " ASC"
                            );
                    numOfTotalFilesExamined += cursorVideos == null ? 0 : cursorVideos.getCount();

                    try {
                        processCursor(cursorVideos, Settings.IMPORT_FILE_TYPE__VIDEO, folderShareId, destinationFolder);
                    } finally {
                        if (cursorVideos != null) cursorVideos.close();
                    }
                }

                Timber.v(">>> IMPORT SUMMARY: added files / examined files: %d/%d; size = %s", numOfAddedFiles, numOfTotalFilesExamined, FileUtils.readableFileSize(completeImportSize));

                if (numOfAddedFiles > 0) {
                    // Uses the background bus, not the main bus this class listens on.
                    BusProvider.getBBusInstance().post(new UploadFilesRequest());
                    Timber.v("IMPORT FINISHED: Uploading started...");
                }
            } finally {
                isRunning.set(false);
            }
        }


        /**
         * A null or empty cursor does nothing, and closing the cursor is left to the caller.
         */
        private void processCursor(Cursor cursor, int importType, String folderShareId, String destinationFolder) {
            if (cursor != null && cursor.getCount() > 0) {

                int columnDataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int columnDateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                int columnDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int columnSizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);


                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(columnDataIndex);
                    long lastModified = 1000 * cursor.getLong(columnDateIndex);
                    long fileSize = cursor.getLong(columnSizeIndex);
                    String displayName = cursor.getString(columnDisplayNameIndex);

                    Uri uri = Uri.fromFile(new File(filePath));
                    // Duplicates are matched by display name only, against the set loaded at the
                    // start of run, and names queued during this run are not added to it.
                    if (filesNamesAlreadyInFolder.contains(displayName)) {
                        Timber.v("DUPLICATE OMITTED: %s", filePath);
                        continue;
                    }

                    if (UploadsQueue.addImport(context, uri, displayName, folderShareId, destinationFolder, lastModified)) {
                        // The stored timestamp moves forward only on a successful add. With rows
                        // at 10, 11 and 12, if 11 fails and 12 succeeds, 12 is stored and 11 is
                        // not tried again. If only 10 succeeds, 10 is stored and 11 is tried again
                        // next time.
                        settings.setLastImportedTimestamp(importType, lastModified / 1000);
                        numOfAddedFiles++;
                        completeImportSize += fileSize;
                        Timber.v("NEW FILE IMPORTED: %s", filePath);
                    } else {
                        Timber.v("FILE CANNOT BE IMPORTED: %s", filePath);
                    }
                }
            }
        }
    }
}
