/*
 * Runs download jobs one file at a time over an event bus. Each request event becomes a
 * FileProcessor, which is queued unless an equal one is already there. A single chain, guarded by
 * isInProgress, asks the first queued processor that can continue for its next file and posts a
 * DownloadFileRequest. Each DownloadFileResponse drives the chain on to the next file, so the
 * chain keeps one of its own requests in flight at a time. A processor that yields no more files
 * is dropped and its finish event is posted. A stop request removes its processor and cancels the
 * file that processor last asked for.
 */
package com.fenrilix.clouddrive.service;

import android.content.Context;

import com.fenrilix.clouddrive.db.ImageGalleryDBA;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.Exceptions.NotEnoughSpaceOnDeviceException;
import com.fenrilix.clouddrive.service.events.DownloadFileCancelRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.service.events.DownloadFilesProcessorRequest;
import com.fenrilix.clouddrive.service.events.FileProcessorFinished;
import com.fenrilix.clouddrive.service.events.FolderPictureDownloadFinished;
import com.fenrilix.clouddrive.service.events.ImageGalleryDownloadRequest;
import com.fenrilix.clouddrive.service.events.StopDownloadProcessorRequest;
import com.fenrilix.clouddrive.service.events.StopGalleryDownloadProcessor;
import com.fenrilix.clouddrive.service.events.sync.StopSyncFilesProcessor;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesFinished;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesRequest;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class DownloadFilesProcessorService {

    private Context context;
    private Bus backgroundBus = BusProvider.getBBusInstance();
    /**
     * True while the download chain runs; compareAndSet(false, true) lets only one caller start
     * the chain, and each path that ends it sets the flag back to false.
     */
    private AtomicBoolean isInProgress = new AtomicBoolean();
    /**
     * Processors in arrival order; their equals methods keep duplicates out, e.g. two gallery
     * requests for the same folder id share one entry.
     */
    private LinkedBlockingQueue<FileProcessor> fileProcessorsQueue = new LinkedBlockingQueue<>();
    /**
     * Maps each processor to the internal name of the file it last asked for; used to send a
     * cancel on stop and to tell a processor's own failure from an unrelated response.
     */
    private Map<FileProcessor, String> lastRequestedDownloads = Collections.synchronizedMap(new HashMap<FileProcessor, String>());

    public DownloadFilesProcessorService(Context context) {
        // The application context is kept, so the processors' database queries do not hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        backgroundBus.register(this);
    }

    @Subscribe
    public void onDownloadFilesProcessorRequest(DownloadFilesProcessorRequest event) {
        // A new instance is built for each event; equals and hashCode make it match one already
        // queued for the same job.
        FileProcessor fileProcessor = FileProcessorFactory.getFileProcessor(event);
        if (!fileProcessorsQueue.contains(fileProcessor)) {
            fileProcessorsQueue.add(fileProcessor);
            Timber.v("NEW FILE PROCESSOR IS ADDED [%s]", fileProcessor.toString());
        }

        // If no queued processor can continue now (a sync processor while offline), the request
        // stays queued until a later event restarts the chain.
        if (!checkIfWeCanContinue()) {
            return;
        }

        // Only the caller that flips isInProgress from false to true starts downloading; while a
        // chain is running, it picks up the new processor by itself.
        if (isInProgress.compareAndSet(false, true)) {
            downloadNextFile();
        }
    }

    @Subscribe
    public void onDownloadFileResponse(DownloadFileResponse event) {
        // A cancellation, or a response to a download no processor is waiting for, moves on to the
        // next file, because the processor asks the database again for what remains.
        if (event.getException() != null) {
            // Running out of space stops every job: all queued processors and their remembered
            // requests are dropped and the chain ends, with no finish events posted.
            if (event.getException() instanceof NotEnoughSpaceOnDeviceException) {
                fileProcessorsQueue.clear();
                lastRequestedDownloads.clear();
                isInProgress.set(false);
                return;
            }
            // A processor's own file that failed would be asked for again at once, and fail again:
            // the chain rests until the next request instead.
            if (!(event.getException() instanceof CancellationException)
                    && lastRequestedDownloads.values().remove(event.getInternalName())) {
                isInProgress.set(false);
                return;
            }
        }

        // The removal in the condition above also forgets a failed file's name, so a later stop of
        // that processor sends no cancel for it.
        downloadNextFile();
    }

    @Subscribe
    public void onStopDownloadProcessorRequest(StopDownloadProcessorRequest request) {
        // The stop event is turned into a processor equal to the queued one, so the queue and the
        // map find it through equals and hashCode, not by identity.
        FileProcessor fileProcessor = FileProcessorFactory.getFileProcessor(request);
        if (fileProcessor != null) {
            fileProcessorsQueue.remove(fileProcessor);
            // Removing the entry first means the cancelled download's response no longer matches
            // this processor, so it counts as unrelated and moves the chain on.
            String lastDownloadInternalName = lastRequestedDownloads.remove(fileProcessor);
            if (lastDownloadInternalName != null) {
                backgroundBus.post(new DownloadFileCancelRequest(lastDownloadInternalName));
            }

            // A running download, cancelled above or another processor's, continues the chain
            // with its response; the chain is started here only when nothing is in flight.
            if (isInProgress.compareAndSet(false, true)) {
                downloadNextFile();
            }
        }
        Timber.v("FILE PROCESSOR STOPPED: %s", fileProcessor);
    }

    private void downloadNextFile() {
        // Picks the earliest queued processor whose canContinue holds; a job that cannot continue
        // is passed over, not removed.
        FileProcessor fileProcessor = getNextFileProcessorForDownload();
        if (fileProcessor == null) {
            isInProgress.set(false);
            return;
        }

        // The processor queries its database for the next pending file; null means it has none
        // left.
        RfVirtualFile fileToDownload = fileProcessor.getNextDownloadFile(this.context);
        if (fileToDownload != null) {
            Timber.v("Next processed file: %s, [of %s]", fileToDownload.internalName, fileProcessor.toString());
            // Recorded before posting, so a response arriving on another thread can already be
            // matched to this processor.
            lastRequestedDownloads.put(fileProcessor, fileToDownload.internalName);
            backgroundBus.post(new DownloadFileRequest(fileToDownload.uploadName, fileToDownload.internalName, fileToDownload.parentId, fileToDownload.shareId, fileToDownload.fileSize));
        } else {
            //No more files for this processor; move on to the next one.
            Timber.v("File processor finished: %s", fileProcessor.toString());
            fileProcessorsQueue.remove(fileProcessor);
            lastRequestedDownloads.remove(fileProcessor);
            // Finish events go to the main-thread bus, unlike the download requests, which go to
            // the background bus.
            BusProvider.getInstance().post(fileProcessor.getOnFinishEvent());
            if (fileProcessorsQueue.isEmpty()) {
                isInProgress.set(false);
                // A request queued meanwhile found the chain still running; it is started here.
                if (!fileProcessorsQueue.isEmpty() && isInProgress.compareAndSet(false, true)) {
                    downloadNextFile();
                }
            } else {
                downloadNextFile();
            }
        }
    }

    /**
     * Synchronized, like the next method, so the two scans do not overlap; the queue's iterator is
     * weakly consistent and tolerates adds and removes during the loop.
     */
    synchronized private boolean checkIfWeCanContinue() {
        for (FileProcessor fileProcessor : fileProcessorsQueue) {
            if (fileProcessor.canContinue(context)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first processor in queue order that can continue, or null when the queue is
     * empty or none can, which ends the chain in downloadNextFile.
     */
    synchronized private FileProcessor getNextFileProcessorForDownload() {
        for (FileProcessor fileProcessor : fileProcessorsQueue) {
            if (fileProcessor.canContinue(context)) {
                return fileProcessor;
            }
        }

        return null;
    }

    /**
     * Maps request and stop events to processors; both methods build the same processor type for
     * matching events, so a stop finds the queued job through equals.
     */
    private static class FileProcessorFactory {

        public static FileProcessor getFileProcessor(DownloadFilesProcessorRequest event) {
            if (event instanceof SyncFilesRequest) {
                return new SyncFilesProcessor();
            }

            if (event instanceof ImageGalleryDownloadRequest) {
                return new ImageGalleryProcessor(((ImageGalleryDownloadRequest) event).getFolderId());
            }

            return null;
        }

        public static FileProcessor getFileProcessor(StopDownloadProcessorRequest event) {
            if (event instanceof StopSyncFilesProcessor) {
                return new SyncFilesProcessor();
            }

            if (event instanceof StopGalleryDownloadProcessor) {
                return new ImageGalleryProcessor(((StopGalleryDownloadProcessor) event).getFolderId());
            }

            return null;
        }
    }

    /**
     * Downloads the pending images of one folder; two instances are equal when their folder ids
     * are equal, so a second request for a queued folder is not added again.
     */
    public static class ImageGalleryProcessor implements FileProcessor {

        String folder;

        public ImageGalleryProcessor(String folder) {
            this.folder = folder;
        }

        @Override
        public RfVirtualFile getNextDownloadFile(Context context) {
            return ImageGalleryDBA.getNextImageForDownload(context, this.folder);
        }

        @Override
        public boolean canContinue(Context context) {
            // No connectivity check is made here, so a gallery job is always eligible to be
            // picked.
            return true;
        }

        @Override
        public FileProcessorFinished getOnFinishEvent() {
            return new FolderPictureDownloadFinished();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageGalleryProcessor that = (ImageGalleryProcessor) o;

            // Requires a non-null folder id; a null one would make equals and hashCode throw.
            return folder.equals(that.folder);

        }

        @Override
        public int hashCode() {
            return folder.hashCode();
        }

        @Override
        public String toString() {
            return "ImageGalleryProcessor{" +
                    "folder='" + folder + '\'' +
                    '}';
        }
    }

    /**
     * Every instance equals every other, and has the same hashCode, so at most one sync processor
     * is ever queued, and a new instance finds an earlier one in lastRequestedDownloads.
     */
    public static class SyncFilesProcessor implements FileProcessor {

        @Override
        public RfVirtualFile getNextDownloadFile(Context context) {
            return VirtualFilesDBA.getNextFileForSync(context);
        }

        @Override
        public boolean canContinue(Context context) {
            // Sync runs only while CommonUtils.isConnected reports a connection; otherwise the
            // queued sync job is skipped when the next processor is picked.
            if (!CommonUtils.isConnected(context)) {
                return false;
            }
            return true;
        }

        @Override
        public FileProcessorFinished getOnFinishEvent() {
            return new SyncFilesFinished();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Based on the class alone, matching equals, so every instance has the same hash.
            return SyncFilesProcessor.class.hashCode();
        }

        @Override
        public String toString() {
            return "SyncFilesProcessor";
        }
    }

    /**
     * Contract between the service and a job: the service checks canContinue before each pick and
     * asks getNextDownloadFile after each response until it returns null, then posts
     * getOnFinishEvent.
     */
    public static interface FileProcessor {

        /**
         *
         * @param context
         * @return <code>VirtualFile</code>, null if no more files to download.
         */
        public RfVirtualFile getNextDownloadFile(Context context);

        /**
         *
         * @param context
         * @return true if file processor can continue.
         */
        public boolean canContinue(Context context);

        /**
         *
         * @return <code>FileProcessorFinished</code>
         */
        public FileProcessorFinished getOnFinishEvent();
    }
}
