/*
 * Deletes locally cached data in response to bus events: a full device wipe and a purge of old
 * downloads. Both requests come from the main bus, which the constructor registers with. Each job
 * runs off the calling thread: the wipe on FenriLixThreadPool and the purge on its own Thread. Two
 * atomic flags let only one of each job run at a time. The wipe interrupts a running purge, and
 * new purges are refused while the wipe holds its flag. The purge turns the keep-downloads setting
 * into a cutoff time, deletes matching files from storage and marks their rows as not downloaded
 * in one batch.
 */
package com.fenrilix.clouddrive.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.RemoteException;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.events.RemoveOldFilesRequest;
import com.fenrilix.clouddrive.service.events.StopDownloadService;
import com.fenrilix.clouddrive.service.events.StopUploadService;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;
import com.fenrilix.clouddrive.service.events.WipeDeviceResponse;
import com.fenrilix.clouddrive.service.events.sync.StopMetadataSyncRequest;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class CleanupService {

    private static final Bus bus = BusProvider.getInstance();
    private static final Bus backgroundBus = BusProvider.getBBusInstance();
    /**
     * Bound to the application's main looper so the wipe's completion event is posted to the main
     * bus from the main thread, even though the wipe itself runs on a pool thread.
     */
    final Handler mainHandler;
    private final Context ctx;
    /**
     * Kept so a wipe can interrupt the purge; it is replaced with each new purge and is null until
     * the first one starts.
     */
    private Thread removeOldFilesThread;
    /**
     * Set by compareAndSet when a wipe starts and cleared after its completion event is queued;
     * while it is set, purge requests are ignored.
     */
    private AtomicBoolean isWipeInProgress = new AtomicBoolean(false);
    private AtomicBoolean isRemoveOldInProgress = new AtomicBoolean(false);

    /**
     * Registers this object on the main bus, so wipe and purge requests posted there reach the
     * handlers below.
     */
    public CleanupService(CloudDriveApplication ctx) {
        this.ctx = ctx;
        bus.register(this);

        mainHandler = new Handler(ctx.getMainLooper());
    }

    /**
     * Only a request that arrives while no wipe is running starts one; requests during a wipe are
     * dropped without a response. An exception in any step skips the remaining steps, but
     * WipeDeviceResponse is still posted and the flag is still cleared.
     */
    @Subscribe
    public void onWipeDevice(WipeDeviceRequest wipeDeviceRequest) {

        // prevent calling it multiple times
        if( isWipeInProgress.compareAndSet(false, true)) {
            FenriLixThreadPool.post(new Runnable() {
                @Override
                public void run() {


                    try {
                        if (removeOldFilesThread != null && removeOldFilesThread.isAlive()) {
                            removeOldFilesThread.interrupt();
                            // Clears the flag at once instead of waiting for the interrupted
                            // thread to reach its own reset.
                            isRemoveOldInProgress.set(false);
                        }

                        // Stops metadata sync, downloads and uploads before the database and the
                        // cached files are wiped.
                        backgroundBus.post(new StopMetadataSyncRequest());
                        backgroundBus.post(new StopDownloadService());
                        backgroundBus.post(new StopUploadService());

                        DatabaseHelpers.wipeDatabase(ctx);

                        FileUtils.deleteDirectoryOrFile(FileUtils.ROOT_FOLDER);

                        Settings.getInstance().logoutUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bus.post(new WipeDeviceResponse());
                        }
                    });

                    // Cleared once the response is only queued on the main looper, so a new wipe
                    // may start before WipeDeviceResponse is delivered.
                    isWipeInProgress.set(false);
                }
            });
        }
    }

    /**
     * Ignored while a wipe holds its flag. Otherwise compareAndSet lets only one purge thread run
     * at a time. The flag is reset when removeOldFiles returns, so the next request can start a
     * new purge.
     */
    @Subscribe
    public void onRemoveOldFiles(RemoveOldFilesRequest request) {
        if (isWipeInProgress.get()) { // can't execute it when the wipe is in progress
            return;
        }

         // prevent calling it multiple times
        if( isRemoveOldInProgress.compareAndSet(false, true)) {

            // Stored in the field before start() so onWipeDevice can find and interrupt it.
            removeOldFilesThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Timber.v("RemoveOldFiles STARTED");

                    removeOldFiles();
                    isRemoveOldInProgress.set(false);

                    Timber.v("RemoveOldFiles FINISHED");
                }
            });
            removeOldFilesThread.start();

        }
        else {
            Timber.v("RemoveOldFiles CALLED, but currently is in progress");
        }

    }

    /**
     * Maps the keep-downloaded-files setting to a cutoff in epoch milliseconds and fetches the
     * files older than it from DatabaseHelpers.getOldFiles. It deletes each file from storage,
     * then applies one batch that sets downloaded to 0 for each of them. An unrecognised setting
     * returns without touching anything, and a failed batch is only printed.
     */
    private void removeOldFiles() {

        long referenceTime;
        Settings settings = Settings.getInstance();
        switch (settings.getKeepDownloadedFiles())
        {
            case Settings.KEEP_DOWNLOADED_FILES__ONE_DAY:
                // One day is 86,400,000 ms. The one-week and two-week products (604,800,000 and
                // 1,209,600,000) still fit in an int, so these three cases need no long literal.
                referenceTime = new Date().getTime() - (1 * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__ONE_WEEK:
                referenceTime = new Date().getTime() - (7 * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__TWO_WEEKS:
                referenceTime = new Date().getTime() - (14 * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__ONE_MONTH:
                // 30L forces long arithmetic, because 30 days is 2,592,000,000 ms, above the int
                // maximum of 2,147,483,647. Months count as 30 days, so three months is
                // 7,776,000,000 ms.
                referenceTime = new Date().getTime() - (30L * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__THREE_MONTHS:
                referenceTime = new Date().getTime() - (3L * 30 * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__SIX_MONTHS:
                referenceTime = new Date().getTime() - (6L * 30 * 24 * 60 * 60 * 1000);
                break;
            case Settings.KEEP_DOWNLOADED_FILES__NEVER:
                // For NEVER the cutoff is five minutes (300,000 ms) before now.
                referenceTime = new Date().getTime() - (5 * 1000 * 60);

                break;

            default:
                return;
        }

        List<OldFile> oldFiles =  DatabaseHelpers.getOldFiles(ctx, referenceTime);
        Timber.v("RemoveOldFiles >>> Num. of files to be removed: %d (since %d) ", oldFiles.size(), referenceTime);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (OldFile of : oldFiles) {

            File file = FileUtils.createFileFromIds(of.shareId, of.parentId, of.internalName);
            Timber.v("RemoveOldFiles >>> File to be removed: %s", file.toString());

            // A failed delete is only logged; the row is still queued below and will be marked as
            // not downloaded.
            if (!FileUtils.deleteDirectoryOrFile(file)) {
                Timber.v("RemoveOldFiles > removed failed");
            }
            String[] whereArgs = new String[] { of.internalName };

            operations.add(ContentProviderOperation.newUpdate(CloudDriveContract.VirtualFiles.CONTENT_URI)
                            .withValue("downloaded", 0)
                            .withSelection("internal_name=?", whereArgs)
                            .build()
            );

        }

        try {
            // All updates reach the provider in a single applyBatch after every file has been
            // handled; an empty list is still passed when no files are old.
            ctx.getContentResolver().applyBatch(CloudDriveContract.CONTENT_AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Record returned by DatabaseHelpers.getOldFiles. Its three ids rebuild the local path through
     * FileUtils.createFileFromIds, and internalName alone selects the row to update.
     */
    public static class OldFile {
        public String internalName;
        public String parentId;
        public String shareId;
    }

}
