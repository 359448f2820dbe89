package com.fenrilix.clouddrive.service.upload;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.db.UploadDBO;
import com.fenrilix.clouddrive.db.UploadQueueDBA;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fileops.FileChunkUploadResponse;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.NotEnoughSpaceOnDeviceException;
import com.fenrilix.clouddrive.service.events.CancelUploadRequest;
import com.fenrilix.clouddrive.service.events.NotEnoughSpaceOnDevice;
import com.fenrilix.clouddrive.service.events.StopUploadService;
import com.fenrilix.clouddrive.service.events.UploadingSuccessfullyFinished;
import com.fenrilix.clouddrive.service.events.fileops.CreateVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreateVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.UpdateVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncRequest;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.ui.ProgressCenter;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import timber.log.Timber;

public class UploadService {
    private static final int INIT_CHUNK_SIZE = 100*1024;//100KB
    private static final int MAX_CHUNK_SIZE = 5*1024*1024;//5MB
    private static final int SAFE_REQUEST_DURATION = 10*1000;//10s
    private static final int CRITICAL_REQUEST_DURATION = 20*1000;//20s

    private static class MetadataSyncRequestTask implements Runnable {
        private final boolean forceRequest;

        public MetadataSyncRequestTask(boolean forceRequest) {
            this.forceRequest = forceRequest;
        }

        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new MetadataSyncRequest(forceRequest));
        }
    }

    private static class UploadState {
        long timeStamp;
        String id;
        int failCount;
        long remainingSize;

        public UploadState(String currentId, int currentFailCount, long currentRemainingSize) {
            this.timeStamp = new Date().getTime();
            this.id = currentId;
            this.failCount = currentFailCount;
            this.remainingSize = currentRemainingSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UploadState that = (UploadState) o;

            if (failCount != that.failCount) return false;
            if (remainingSize != that.remainingSize) return false;
            if (id != null ? !id.equals(that.id) : that.id != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + failCount;
            result = 31 * result + (int) (remainingSize ^ (remainingSize >>> 32));
            return result;
        }
    }
    //==============================================================================================
    private static final AtomicInteger safeGuard = new AtomicInteger(0);
    /**
     * Static, so the single-upload rule holds across all service instances in the process.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Static, so the learned chunk size carries over between files and service instances.
     */
    private static final AtomicInteger bestChunkSize = new AtomicInteger(INIT_CHUNK_SIZE);

    private CloudDriveApplication app;
    private OkHttpClient okHttpClient;
    private UploadTask uploadTask;
    private FutureTask<Object> activeTask;
    private ExecutorService uploadExecutor;

    private volatile UploadState lastUploadState;
    private String currentFileCacheUrl;

    private AtomicInteger countUploadFailed = new AtomicInteger(0);//to know if the last upload chunk was successful
    private AtomicLong remainingUploadSize = new AtomicLong(0);//used to detect a stuck upload (it is being set in the upload task and read in isStuck)

    private volatile UploadDBO currentUploadData;

    public UploadService(CloudDriveApplication app, OkHttpClient okHttpClient) {
        this.app = app;
        this.okHttpClient = okHttpClient;
        BusProvider.getBBusInstance().register(this);
        // One thread, so at most one upload task runs at a time; a new task queues behind a
        // cancelled one until it exits.
        uploadExecutor = Executors.newFixedThreadPool(1);
        uploadTask = new UploadTask();
        BusProvider.getBBusInstance().register(uploadTask);
    }

    private synchronized void finishUploads() {
        isRunning.set(false);
        safeGuard.set(0);
        countUploadFailed.set(0);
        remainingUploadSize.set(0);
        currentUploadData = null;
        lastUploadState = null;
    }

    private synchronized boolean isStuck() {
        if (lastUploadState == null) return false;
        UploadState currentUploadState = new UploadState(currentUploadData == null ? null : currentUploadData.getInternalFileName(), countUploadFailed.get(), remainingUploadSize.get());
        //just in case onUploadFilesRequest was called twice in a row
        if(Math.abs(currentUploadState.timeStamp - lastUploadState.timeStamp) < 1000) {
            return false;
        }
        //if it is very likely that we are stuck several times in a row...
        if(lastUploadState.equals(currentUploadState)) {
            if(safeGuard.incrementAndGet() > 3) {
                return true;
            }
        }
        //if it looks like everything is going fine, or we think we might be stuck but are not sure yet
        else {
            lastUploadState = currentUploadState;
        }
        return false;
    }
    //==============================================================================================
    @Subscribe
    public void onUploadFilesRequest(UploadFilesRequest uploadFilesRequest) {
        // Only the caller that flips isRunning from false to true starts a task; every other call
        // only checks for a stuck upload and returns.
        if(!isRunning.compareAndSet(false, true)) {//only one thread can be running at a time
            //we want to make sure this method (thus the dbUpload reference) is not executed more than a few times in a row within a very short period of time
            if(isStuck()) {//if upload is stuck in one place
                //stop the currently running upload task
                if (activeTask != null && !activeTask.isCancelled() && !activeTask.isDone()) {
                    activeTask.cancel(true);
                    activeTask = null;
                }
                finishUploads();
            }
            return;
        }
        currentUploadData = UploadQueueDBA.getNextUpload(app);//get the next upload item from the queue
        if(currentUploadData == null) {
            finishUploads();
            return;
        }
        // Seeds the stuck detector with the item just taken from the queue and zero counters.
        lastUploadState = new UploadState(currentUploadData.getInternalFileName(), 0, 0);
        //stop the currently running upload task
        if(activeTask != null && !activeTask.isCancelled() && !activeTask.isDone()) {
            activeTask.cancel(true);
        }
        //run a chunk upload
        activeTask = new FutureTask<>(uploadTask, null);
        uploadExecutor.execute(activeTask);
    }

    @Subscribe
    public void onStopUploadService(StopUploadService args) {
        //Upload is already running, so stop it
        if(isRunning.get()) {
            //call cancel on uploading task
            if(activeTask != null && !activeTask.isCancelled() && !activeTask.isDone()) {
                activeTask.cancel(true);
                activeTask = null;
            }
            //update progress center of send item
            String currentInternalFileName = (currentUploadData != null) ? currentUploadData.getInternalFileName() : null;
            if(currentInternalFileName != null) {
                ProgressCenter.cancel(currentInternalFileName);
            }
            finishUploads();
        }
    }

    @Subscribe
    public void onCancelUploadRequest(CancelUploadRequest cancelUploadRequest) {
        UploadDBO upload = cancelUploadRequest.getUpload();
        if(isRunning.get() && upload.equals(currentUploadData)) {
            //stop the currently running upload task
            if (activeTask != null && !activeTask.isCancelled() && !activeTask.isDone()) {
                Timber.i("UPLOAD_SERVICE: Upload task was canceled");
                activeTask.cancel(true);
                activeTask = null;
            }
            okHttpClient.cancel(upload.getInternalFileName());
            finishUploads();
        }
        ProgressCenter.cancel(upload.getInternalFileName());
        UploadQueueDBA.removeUpload(app, upload.getInternalFileName());
        if(upload.isStoredInternally()) {
            try {
                File uploadedFile = new File(FileUtils.getUploadFolder(), upload.getInternalFileName());
                if (!uploadedFile.delete()) {
                    Timber.w("Upload wasn't deleted after it was canceled");
                }
            } catch (IOException e) {
                Timber.w("Upload wasn't deleted after it was canceled");
            }
        }
        // After a cancel the service looks for the next queued item; if an upload is still running
        // this call only runs the stuck check.
        onUploadFilesRequest(new UploadFilesRequest());
    }
    //==============================================================================================

    private class UploadTask implements Runnable {
        /*----------------The grouping of metadata sync requests -------------------------------------------*/
        private Set<String> metadataSyncWasRequestedForThisDomain = new TreeSet<>();

        @Override
        public void run() {
            // currentUploadData is shared with the bus handlers and is nulled by finishUploads,
            // which also ends this loop.
            while (currentUploadData != null) {
                if (!CommonUtils.isConnected(app)) {
                    finishUploads();
                    return;
                }

                //resolve subsharID
                String subShareAwareShareId = DatabaseHelpers.getSubShareAwareShareId(app, currentUploadData.getShareId(), currentUploadData.getParentId());
                //get domain and token for sharde id of item that should be sent
                Pair<String, String> domainTokenPair = DatabaseHelpers.getDomainAndToken(app, subShareAwareShareId);
                final String domain = domainTokenPair.first;
                final String token = domainTokenPair.second;

                // get a fileCacne url from the domain
                String fileCacheUrl = app.getFileCacheUrl(domain);// getting fileCacheUrl from the domain
                // Without a file cache URL for this domain nothing can be uploaded; a metadata
                // sync is requested instead, forced only the first time for each domain within
                // this task's lifetime.
                if(TextUtils.isEmpty(fileCacheUrl)) {
                    finishUploads();
                    //if we are upload to a domain that we haven't synced metadata for it for this request yet
                    boolean isFirst = !metadataSyncWasRequestedForThisDomain.contains(domain);
                    metadataSyncWasRequestedForThisDomain.add(domain);
                    FenriLixThreadPool.post(new MetadataSyncRequestTask(isFirst));
                    return;
                }
                currentFileCacheUrl = "https://" + fileCacheUrl;
                app.buildClientFileService(currentFileCacheUrl);//build/re-build fileClient

                //get other data for upload
                final String user = Settings.getInstance().getUserMail();

                RfVirtualFile virtualFile = new RfVirtualFile();
                long creationTime = currentUploadData.getCreationTimeOrNow();
                virtualFile.shareId = subShareAwareShareId;
                virtualFile.shareTick = 0;
                virtualFile.updateTick = 0;
                virtualFile.createTick = 0;
                virtualFile.parentId = currentUploadData.getParentId();
                virtualFile.noOfChildren = 0;
                virtualFile.fileSize = currentUploadData.getFileSize();//set the correct file size
                virtualFile.allocationSize = currentUploadData.getFileSize();//set file size to allocated size
                virtualFile.publicName = currentUploadData.getPublicName();
                virtualFile.attributes = 32;//archive attribute
                virtualFile.local = true;
                virtualFile.user = user;
                virtualFile.deleted = false;
                virtualFile.isFile = true;
                virtualFile.isOffline = false;
                virtualFile.hasHistory = false;
                virtualFile.fileHash = currentUploadData.getFileHash();
                virtualFile.creationTime = creationTime;
                virtualFile.lastWriteTime = creationTime;
                //check if the current upload item already has record in VirtualFile table, if not it's a new item
                RfVirtualFile dbVirtualFile = VirtualFilesDBA.getVirtualFile(app, currentUploadData.getInternalFileName());
                // Only a stored record with state 1 is updated in place, keeping its tick; any
                // other record or none causes a create with tick 0.
                if(dbVirtualFile != null && dbVirtualFile.state == RfVirtualFile.STATE__UPDATING) {//update virtual file
                    virtualFile.internalName = currentUploadData.getInternalFileName();
                    virtualFile.tick = dbVirtualFile.tick;
                    BusProvider.getBBusInstance().post(new UpdateVirtualFileRequest(currentFileCacheUrl, user, token, Settings.getInstance().getDeviceId(), virtualFile));//create the FSNode and hence also the internal name
                } else {//create virtual file
                    virtualFile.tick = 0;//needed by create Virtual file
                    // The upload itself happens in onCreateVirtualFileResponse, which this task is
                    // registered to receive; the code after this post relies on that handler
                    // having updated countUploadFailed by the time it is read.
                    BusProvider.getBBusInstance().post(new CreateVirtualFileRequest(currentFileCacheUrl, token, virtualFile));//create the FSNode and hence also the internal name
                }

                //in case the thread was interrupted because of some event that happened while we were registering a file;
                //whoever cancelled this task has finished the uploads and may have started a new task, so this one leaves the state alone
                if(Thread.currentThread().isInterrupted()) return;

                // countUploadFailed is reset to 0 on each success or removed item, so it counts
                // consecutive failures; above 5 the whole loop stops.
                if(countUploadFailed.get() > 0) {//if something went wrong previously
                    if(countUploadFailed.get() > 5) {//stop upload
                        break;
                    } else {//repeat maximally 5 times
                        waitToRepeatRequest(countUploadFailed.get());
                    }
                }
                //stopped or cancelled meanwhile (the interrupt may have been consumed by the network code): finishUploads cleared the current item
                if(Thread.currentThread().isInterrupted() || currentUploadData == null) return;
                //keep calling itself after one item was processed
                currentUploadData = UploadQueueDBA.getNextUpload(app);
            }
            //finish
            finishUploads();
        }

        private void waitToRepeatRequest(int failCount) {
            try {
                //sleep from [1 to 25] seconds, so we wait longer with each fail
                Thread.sleep((int) (Math.pow(failCount, 2) * 1000));
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        @Subscribe
        public void onCreateVirtualFileResponse(CreateVirtualFileResponse response) {
            // The flag is kept, so the task's own loop sees the interrupt too.
            if(Thread.currentThread().isInterrupted()) {
                Timber.w("Trying to upload a file in interrupted thread.");
                return;
            }

            if(response.getResponse() == null) {//create/update virtual file failed
                countUploadFailed.incrementAndGet();
                Timber.w("No response found.");
                return;
            }

            //send the file
            final String internalName = currentUploadData.getInternalFileName();
            final String parentId = currentUploadData.getParentId();
            final boolean isMobileLocalFile = (currentUploadData.getPath() == null);//no path means the file is stored in our internal upload folder

            File file;
            try {
                if(isMobileLocalFile) {
                    file = new File(FileUtils.getUploadFolder(), internalName);
                } else {
                    file = new File(currentUploadData.getPath());
                }
            } catch (IOException e) {
                countUploadFailed.incrementAndGet();
                e.printStackTrace();
                return;
            }

            //check if file exists
            if(!file.exists()) {
                UploadQueueDBA.removeUpload(app, internalName);//remove item from upload queue DB
                countUploadFailed.set(0);//in order to run another upload call
                Timber.w("File that should be uploaded doesn't exist any more.");
                return;
            }

            //prepare for upload
            final String transmitToken = response.getResponse().getUploadUrl();
            if (transmitToken == null) {
                RfVirtualFile virtualFile = response.getResponse().getVirtualFile();
                // A null upload URL is valid only for an empty file, which needs no chunk transfer
                // and is finished directly.
                if(virtualFile != null && virtualFile.fileSize == 0) {//upload file of 0B
                    processUploadedFile(internalName, file, virtualFile, isMobileLocalFile);
                    ProgressCenter.updateUpload(internalName, 100, true);
                    BusProvider.getInstance().post(new UploadingSuccessfullyFinished(internalName, parentId));
                    countUploadFailed.set(0);//in order to run another upload call
                } else {
                    countUploadFailed.incrementAndGet();
                    Timber.w("Transmit token is null, but file size > 0B or virtual file is null.");
                }
                return;
            }

            //send file in chunks
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                long currentStartSeek = 0;
                long bytesLeft = randomAccessFile.length() - currentStartSeek;
                // A new file never starts above INIT_CHUNK_SIZE even if an earlier file grew
                // bestChunkSize to 5MB; it may start lower if timeouts shrank bestChunkSize, so
                // each file ramps up from a cautious size.
                int currentChunkSize = Math.min(INIT_CHUNK_SIZE, bestChunkSize.get());

                MediaType octetStream = MediaType.parse("application/octet-stream");
                while(bytesLeft > 0) {
                    long currentEndSeek = Math.min(currentStartSeek + currentChunkSize, randomAccessFile.length());

                    //prepare bytes of the current chunk and create request
                    FileUtils.ChunkData chunkData = FileUtils.getChunkData(currentStartSeek, currentEndSeek, randomAccessFile, false);

                    // The range end comes from the bytes actually read, not currentEndSeek, so a
                    // short read still yields a consistent header. Example: start 0 and a
                    // 102400-byte chunk of a 300000-byte file give "bytes 0-102399/300000".
                    String contentRangeHeader = String.format("bytes %d-%d/%d", currentStartSeek, currentStartSeek + chunkData.chunkBytes.length - 1, randomAccessFile.length());// bytes currentStartSeek-currentEndSeek downloadedFileSize
                    Request uploadRequest = new Request.Builder().url(transmitToken)
                            .header("Content-Range", contentRangeHeader)
                            .put(RequestBody.create(octetStream, chunkData.chunkBytes))
                            .build();

                    //send request
                    long startTime = System.currentTimeMillis();
                    // Blocking call on the single upload thread; cancelling activeTask interrupts
                    // this thread, and okHttpClient.cancel with the internal file name is used
                    // elsewhere to abort in-flight requests, so interruption alone is not relied
                    // on to stop a pending network call.
                    Response uploadResponse = okHttpClient.newCall(uploadRequest).execute();
                    long durationMs = System.currentTimeMillis() - startTime;

                    //parse result
                    FileChunkUploadResponse result = new FileChunkUploadResponse(uploadResponse.code());
                    JsonParser jParser = new JsonFactory().createParser(uploadResponse.body().byteStream());
                    try {
                        //move to the first token; a reply that is no JSON object (an empty body, say) can't be read
                        if(jParser.nextToken() != JsonToken.START_OBJECT) throw new IOException("Unreadable upload reply " + uploadResponse.code());
                        result.fromJson(jParser);
                    } finally {
                        jParser.close();
                    }

                    //handle results
                    switch (result.getResponseCode()) {
                        case FileChunkUploadResponse.FILE_FAILED://upload failed
                            Timber.w("Uploading of file failed!");
                            countUploadFailed.incrementAndGet();
                            return;

                        // The server reports where it wants the next chunk to start; bytesLeft is
                        // recomputed from that position, so the loop may resend or skip data as
                        // the server dictates.
                        case FileChunkUploadResponse.INVALID_POSITION://server expects another position
                            currentStartSeek =  result.invalidPositionData.getCurrentPosition();
                            bytesLeft = randomAccessFile.length() - currentStartSeek;
                            break;

                        case FileChunkUploadResponse.DONE://done, move to the next item
                            // Checked before the local database is changed, so an interrupted task
                            // does not record the file as uploaded.
                            if(Thread.currentThread().isInterrupted()) {
                                Timber.w("Trying to upload a file in interrupted thread.");
                                return;
                            }
                            remainingUploadSize.set(0);
                            processUploadedFile(internalName, file, result.fileJournalEvent.virtualFile, isMobileLocalFile);
                            ProgressCenter.updateUpload(internalName, 100, true);
                            BusProvider.getInstance().post(new UploadingSuccessfullyFinished(internalName, parentId));
                            countUploadFailed.set(0);//in order to run another upload call
                            return;

                        case FileChunkUploadResponse.SUCCESS://chunk accepted, move to the next chunk
                            if(Thread.currentThread().isInterrupted()) {
                                Timber.w("Trying to upload a file in interrupted thread.");
                                return;
                            }
                            currentStartSeek += chunkData.chunkBytes.length;
                            bytesLeft -= chunkData.chunkBytes.length;
                            // Chunk size adapts to request time: under 10s it doubles, capped at
                            // MAX_CHUNK_SIZE (100KB, 200KB, 400KB ... 5MB); over 20s it shrinks to
                            // three quarters; between 10s and 20s it stays. The result is shared
                            // through bestChunkSize for later files.
                            if(durationMs < SAFE_REQUEST_DURATION) {
                                currentChunkSize = Math.min(currentChunkSize*2, MAX_CHUNK_SIZE);
                                bestChunkSize.set(currentChunkSize);
                            } else if(durationMs > CRITICAL_REQUEST_DURATION) {
                                // Compound assignment truncates toward zero: 102400 becomes 76800.
                                // Repeated slow requests keep shrinking it with no lower bound
                                // here.
                                currentChunkSize *= 0.75;
                                bestChunkSize.set(currentChunkSize);
                            }

                            //get current progress and notify ProgressCenter
                            int progress = 100 - (int) (bytesLeft*100/randomAccessFile.length());
                            // remainingUploadSize is what isStuck compares between calls; it must
                            // change as chunks are accepted or the upload will look stuck.
                            remainingUploadSize.set(bytesLeft);
                            ProgressCenter.updateUpload(internalName, progress, false);
                            break;

                        // Any unknown response code resends the same chunk with no counter, so an
                        // unexpected code repeated by the server keeps this loop going.
                        default://send the same chunk again
                            break;
                    }
                }

            } catch (SocketTimeoutException | SocketException | SSLException ex) {//too big operation was not able to finish, such big chunks we don't want
                //on socket timeout, adjust the best chunk size based on an assumption that it is caused by bad network
                if (ex instanceof SocketTimeoutException) {
                    // Halving can reach 0 after repeated timeouts (1 / 2 = 0); the compareAndSet
                    // below then resets it to INIT_CHUNK_SIZE so a chunk size of zero is never
                    // used.
                    bestChunkSize.set(bestChunkSize.get()/2);
                    bestChunkSize.compareAndSet(0, INIT_CHUNK_SIZE);
                }
                countUploadFailed.incrementAndGet();
                ex.printStackTrace();
            } catch (IOException e) {
                countUploadFailed.incrementAndGet();
                e.printStackTrace();
            }
        }

        //process the response that is retrieved after a successfully uploaded file
        private void processUploadedFile(String internalName, File uploadedFile, RfVirtualFile file, boolean isMobileLocalFile) {
            File cachedFile = null;
            // Only files in the internal upload folder get an encrypted copy in the cache, because
            // that source is deleted at the end.
            if(isMobileLocalFile) {
                //move the file into Cache - Encrypt it and move it to Cache folder
                cachedFile = FileUtils.createFileFromIds(file.shareId, file.parentId, file.internalName);
                //create the folder if it isn't available
                File folder = cachedFile.getParentFile();
                if(!folder.exists()) {
                    folder.mkdirs();
                }
                // mkdirs may fail; encryption is attempted only when the folder exists.
                if(folder.exists()) {
                    try {
                        EncryptionUtils.encrypt(new FileInputStream(uploadedFile), new FileOutputStream(cachedFile));
                    } catch (Exception e) {
                        if(NotEnoughSpaceOnDeviceException.isNotEnoughSpaceOnDeviceException(e)) {
                            BusProvider.getInstance().post(new NotEnoughSpaceOnDevice());
                        }
                        if (!cachedFile.delete()) {
                            Timber.w("Uploaded file wasn't deleted from Upload folder after fail.");
                        }
                    }
                }
            }

            //the uploaded file takes over the sync flag of its parent (share or folder)
            boolean isSyncFlagSet;
            if(file.shareId.equals(file.parentId)) {
                isSyncFlagSet = DatabaseHelpers.getShareSyncFlag(app, file.shareId);
            } else {
                isSyncFlagSet = DatabaseHelpers.getVirtualFileSyncFlag(app, file.parentId);
            }

            // The upload's placeholder internal name is replaced by the server's before the
            // virtual file is stored, so later lookups use the server name.
            DatabaseHelpers.updateInternalName(app, internalName, file.internalName);//replace the upload's internal name with the one from the server
            VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(file));

            if(isMobileLocalFile && isSyncFlagSet) {
                DatabaseHelpers.setVirtualFileSyncFlag(app, file.internalName, true);
            }

            //mark as downloaded only if the encrypted copy exists in cache
            if(cachedFile != null && cachedFile.exists()) {
                DatabaseHelpers.updateDownloaded(app, file.internalName, true);
            }

            UploadQueueDBA.removeUpload(app, internalName);//remove item from upload queue DB

            // Only internally stored copies are deleted; a file picked from an external path is
            // left in place.
            if(isMobileLocalFile) {
                if (!uploadedFile.delete()) {
                    Timber.w("Uploaded file wasn't deleted from Upload folder.");
                }
            }
        }
    }
}
