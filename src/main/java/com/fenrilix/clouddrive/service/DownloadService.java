/*
 * Performs single-file downloads requested over the event bus with OkHttp, writing each body
 * through EncryptionUtils.encrypt into a file whose path is built from share, parent and internal
 * name. onDownloadFile builds an authorized request to the share's file cache host, records it in
 * runningRequests keyed by internal name and enqueues it. A network interceptor wraps the response
 * body, so progress is reported and the end of the stream is marked in successfulDownloads. The
 * callback keeps the file only when the request is still recorded and the stream was read to its
 * end; otherwise it deletes the file. Results are posted as DownloadFileResponse on both the
 * main-thread and background buses.
 */
package com.fenrilix.clouddrive.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.Exceptions.NotEnoughSpaceOnDeviceException;
import com.fenrilix.clouddrive.service.events.DownloadFileCancelRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.service.events.NotEnoughSpaceOnDevice;
import com.fenrilix.clouddrive.service.events.StopDownloadService;
import com.fenrilix.clouddrive.ui.ProgressCenter;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListSet;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import timber.log.Timber;

/**
 * Download service is responsible for handling download requests.
 */

public class DownloadService {

    /**
     * Responses go to both buses: this main-thread one and the background one that drives the
     * download chain.
     */
    private static final MainThreadBus bus = BusProvider.getInstance();
    private static final Bus backgroundBus = BusProvider.getBBusInstance();
    private final Context context;
    private final OkHttpClient client;
    private final CloudDriveApplication app;
    /**
     * Records of calls in flight, keyed by internal name; presence means the download is still
     * wanted, so the callback checks it before keeping a file and the interceptor reads the
     * expected size from it.
     */
    private Map<String, Download> runningRequests = Collections.synchronizedMap(new ArrayMap<String, Download>());
    /**
     * Internal names whose body stream was read to the end; the progress listener adds them, and
     * the callback reads and clears them.
     */
    private ConcurrentSkipListSet<String> successfulDownloads = new ConcurrentSkipListSet<>();

    public DownloadService(CloudDriveApplication application, OkHttpClient okClient) {
        app = application;
        context = app.getApplicationContext();
        client = okClient.clone();
        // A network interceptor sees each response before the callback and can replace its body;
        // here it attaches progress reporting.
        client.networkInterceptors().add(new DownloadInterceptor());
        // Registered on both buses, so a request posted on either one reaches onDownloadFile.
        bus.register(this);
        backgroundBus.register(this);
    }

    /**
     * Synchronized, so two requests for one file from different threads cannot both pass the
     * check below.
     */
    @Subscribe
    public synchronized void onDownloadFile(DownloadFileRequest event) {

        // A second request for a file still in flight returns here with no response of its own.
        if (runningRequests.containsKey(event.getInternalName()))//File is already being downloaded.
        {
            return;
        }

        final String shareId = event.getShareId();
        // A zero size skips the network: an empty file is created locally and reported like a
        // finished download.
        if (event.getContentLength() == 0) {
            createEmptyFile(shareId,event.getParentId(),event.getInternalName());
            return;
        }

        //Check if it is a sub-share.
        String subShareAwareShareId = DatabaseHelpers.getSubShareAwareShareId(app, event.getShareId(), event.getInternalName());

        // The sub-share-aware id picks the domain and the token, used for the host and the
        // Authorization header.
        Pair<String,String> domainAndDomainToken = DatabaseHelpers.getDomainAndToken(app, subShareAwareShareId);
        String domain = domainAndDomainToken.first;
        String domainToken = domainAndDomainToken.second;
        String domainFcs = app.getFileCacheUrl(domain);
        // With no file cache URL the download fails at once, and its response says so.
        if (TextUtils.isEmpty(domainFcs)) {
            Timber.w("Filecache url for download was not found.");
            DownloadFileResponse response = new DownloadFileResponse(event.getInternalName(), event.getParentId(),
                    new IOException("Filecache url for download was not found."));
            bus.post(response);
            backgroundBus.post(response);
            return;
        }

        // The path puts the sub-share-aware share id and the download name, not the internal name,
        // after the file cache host.
        String downloadUrl = String.format("https://%s/api/shares/%s/files/%s", domainFcs, subShareAwareShareId, event.getDownloadName());

        // The internal name is the request tag; the interceptor reads it back to find this
        // download's record.
        final Request request = new Request.Builder()
                .url(downloadUrl)
                .header("Authorization", "DomainToken " + domainToken)
                .tag(event.getInternalName())
                .build();

        Timber.v("New download request: %s", event.getInternalName());
        Call call = client.newCall(request);
        // Recorded before enqueue, so the interceptor, which runs on an OkHttp thread, already
        // finds the record when the response arrives.
        runningRequests.put(event.getInternalName(), new Download(event.getInternalName(), event.getContentLength(), call));
        call.enqueue(new DownloadCallback(context, successfulDownloads, runningRequests, event.getInternalName(), event.getParentId(), shareId));
    }

    @Subscribe
    public void onDownloadFileCancel(DownloadFileCancelRequest event) {
        // Only a download still in runningRequests is cancelled; an unknown or finished name is
        // ignored.
        Download requestedToCancel = runningRequests.get(event.getInternalName());
        Call c = requestedToCancel == null ? null : requestedToCancel.call;
        if (c != null) {
            ProgressCenter.cancel(requestedToCancel.internalName);
            // Removed before the call is cancelled, so a response that still arrives finds no
            // record and is treated as cancelled in onResponse.
            runningRequests.remove(event.getInternalName());
            // Call.cancel is run on the thread pool, not on the thread that posted the event.
            FenriLixThreadPool.post(new CloseCallTask(c));
        }
    }

    @Subscribe
    public void onStopDownloadService(StopDownloadService event) {
        // Quick exit when nothing is running; this size check is made outside the lock.
        if (runningRequests.size() == 0)
            return;

        // The map's lock is held while iterating, so callbacks cannot remove entries meanwhile.
        synchronized (runningRequests) {
            for (Download d : runningRequests.values()) {
                Call c = d == null ? null : d.call;
                if (c != null) {
                    ProgressCenter.cancel(d.internalName);
                    FenriLixThreadPool.post(new CloseCallTask(c));
                }
            }

            // Once cleared, any response still arriving finds no record and counts as cancelled in
            // the callback.
            runningRequests.clear();
        }
    }

    /**
     * Returns domain_token from the last managed-share row matching this share id, or null when no
     * row matches or the query gives no cursor.
     */
    private String getToken(String shareId) {
        String token = null;
        Cursor cursor = context.getContentResolver().query(CloudDriveContract.ManagedShares.CONTENT_URI,
                new String[]{"domain_token"},
                "share_id=?",
                new String[]{shareId},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                token = cursor.getString(0);
            }

            cursor.close();
        }

        return token;
    }

    /**
     * Handles zero-length downloads: creates the file at the path a real download would use, marks
     * it downloaded in the database, and posts the same kind of response on both buses.
     */
    private void createEmptyFile(String shareId, String parentId, String filename) {
        File downloadedFile = FileUtils.createFileFromIds(shareId, parentId, filename);
        File parent = downloadedFile.getParentFile();

        DownloadFileResponse response;
        try {
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("Cannot create folders on externalCacheDir");
                }
            }

            // An existing file is accepted as the result, since an empty file needs no content.
            if (!downloadedFile.createNewFile()) {
                Timber.i("Empty file already exists.");
            }

            DatabaseHelpers.updateDownloaded(context, filename, true);
            response = new DownloadFileResponse(filename, parentId, downloadedFile);

        } catch (IOException e) {
            response = new DownloadFileResponse(filename, parentId, e);
            // When the folders could not be made there is no file, so the delete fails and only a
            // warning is logged.
            if (!downloadedFile.delete()) {
                Timber.w("Cannot delete file: %s", downloadedFile.getName());
            }
        }
        bus.post(response);
        backgroundBus.post(response);
    }

    /**
     * Wraps Call.cancel so that it can run on the thread pool.
     */
    private static class CloseCallTask implements Runnable {
        private Call call;

        public CloseCallTask(Call call) {
            this.call = call;
        }

        @Override
        public void run() {
            call.cancel();
        }
    }

    /**
     * Per-download OkHttp callback; it shares runningRequests and successfulDownloads with the
     * service to decide whether a finished body is kept.
     */
    private static class DownloadCallback implements Callback {
        private final String internalName;
        private final String parentId;
        private final String shareId;
        private Context context;
        private ConcurrentSkipListSet<String> successfulDownloads;
        private Map<String, Download> runningRequests;
        private File downloadedFile;

        public DownloadCallback(Context context, ConcurrentSkipListSet<String> successfulDownloads, Map<String, Download> runningRequests, String internalName, String parentId, String shareId) {
            this.internalName = internalName;
            this.parentId = parentId;
            this.shareId = shareId;
            this.successfulDownloads = successfulDownloads;
            this.runningRequests = runningRequests;
            this.context = context;
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // downloadedFile is set only in onResponse, and deleteDownloadFile returns at once
            // while it is unset.
            deleteDownloadFile();

            // Removing the record lets the same file be requested again.
            runningRequests.remove(internalName);
            BusProvider.getInstance().post(new DownloadFileResponse(internalName, parentId, e));
            BusProvider.getBBusInstance().post(new DownloadFileResponse(internalName, parentId, e));
            ProgressCenter.cancel(internalName);
            if (!(e instanceof SocketTimeoutException)) {//Do not print stack trace for socket timeouts.
                e.printStackTrace();
            }

        }

        @Override
        public void onResponse(Response response) throws IOException {

            // The path depends only on share, parent and internal name, so a repeated download
            // writes to the same file, and FileOutputStream truncates it first.
            downloadedFile = FileUtils.createFileFromIds(shareId, parentId, internalName);

            DownloadFileResponse downloadResponse;
            try {

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                File parent = downloadedFile.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IOException("Cannot create folders on externalCacheDir");
                    }
                }

                // The body is read through the interceptor's ProgressResponseBody; if this call
                // reads the stream until it ends, the listener adds internalName to
                // successfulDownloads, which the check below relies on.
                EncryptionUtils.encrypt(response.body().source().inputStream(), new FileOutputStream(downloadedFile));

                // The file is kept only if the download was not cancelled meanwhile and its body
                // was read to the end; either miss deletes it and reports a CancellationException,
                // which the processor service treats as a move to the next file.
                if (runningRequests.containsKey(internalName)) {
                    if (successfulDownloads.contains(internalName)) {
                        DatabaseHelpers.updateDownloaded(context, internalName, true);
                        downloadResponse = new DownloadFileResponse(internalName, parentId, downloadedFile);
                        successfulDownloads.remove(internalName);
                    } else {
                        deleteDownloadFile();
                        ProgressCenter.cancel(internalName);
                        downloadResponse = new DownloadFileResponse(internalName, parentId, new CancellationException());
                    }
                } else {
                    deleteDownloadFile();
                    ProgressCenter.cancel(internalName);
                    downloadResponse = new DownloadFileResponse(internalName, parentId, new CancellationException());
                }

            } catch (Exception e) {
                e.printStackTrace();
                deleteDownloadFile();

                ProgressCenter.cancel(internalName);
                // Out of space is reported twice: a NotEnoughSpaceOnDevice event on the main bus,
                // and a response with NotEnoughSpaceOnDeviceException, which makes the processor
                // service drop all its jobs.
                if (NotEnoughSpaceOnDeviceException.isNotEnoughSpaceOnDeviceException(e)) {
                    BusProvider.getInstance().post(new NotEnoughSpaceOnDevice());
                    downloadResponse = new DownloadFileResponse(internalName, parentId, new NotEnoughSpaceOnDeviceException());
                } else {
                    downloadResponse = new DownloadFileResponse(internalName, parentId, e);
                }

            } finally {
                // Runs on every path so the same file can be requested again, and no success mark
                // is left for a later download of it.
                runningRequests.remove(internalName);
                successfulDownloads.remove(internalName);
                response.body().close();
            }

            // Posted after the finally block, so the record and the success mark are already gone
            // when listeners react and possibly request the same file again.
            BusProvider.getInstance().post(downloadResponse);
            BusProvider.getBBusInstance().post(downloadResponse);

        }

        /**
         * Does nothing when no path was built yet or the file is absent; a failed delete is only
         * logged.
         */
        private void deleteDownloadFile() {
            if (downloadedFile == null || !downloadedFile.exists()) return;

            if (!downloadedFile.delete()) {
                Timber.w("DownloadService - Cannot delete file: %s ", downloadedFile.getName());
            }
        }
    }

    /**
     * downloadSize is the size given in the request, used by the progress listener when the
     * response has no positive Content-Length.
     */
    private static class Download {
        final String internalName;
        final Long downloadSize;
        final Call call;

        public Download(String internalName, Long downloadSize, Call call) {
            this.internalName = internalName;
            this.downloadSize = downloadSize;
            this.call = call;
        }
    }

    /**
     * Turns byte counts into whole percentages for ProgressCenter and marks a download complete
     * when its stream ends.
     */
    private static class DownloadProgressListener implements ProgressListener {
        int lastProgress = 0;
        long lastTimeUpdateSent = 0;
        long contentLength = 0;
        String internalName;
        boolean wasDone = false;
        ConcurrentSkipListSet<String> successfulDownloads;

        public DownloadProgressListener(ConcurrentSkipListSet<String> successfulDownloads, long contentLength, String internalName) {
            this.contentLength = contentLength;
            this.internalName = internalName;
            this.successfulDownloads = successfulDownloads;
        }

        @Override
        public void update(long bytesRead, long headerContentLength, boolean done) {
            if (wasDone) {
                return;
            }
            // Uses the response length when positive, else the requested size; e.g. 512 bytes
            // read, header -1 and size 2048 give 512*100/2048 = 25.
            int progress = (int) (bytesRead * 100 / (headerContentLength <= 0 ? contentLength : headerContentLength));
            if (progress == 100 && !done) {
                //Do not report 100% until the stream is exhausted.
                return;
            }

            long currentTimeUpdateSent = System.currentTimeMillis();
            // More than 1000 ms since the last update; lastTimeUpdateSent starts at 0, so the
            // first rise in progress is sent at once.
            boolean enoughTimePassedSinceLastUpdate = (currentTimeUpdateSent - lastTimeUpdateSent > 1000);

            //Only post an update when progress grew and at most once per second, or when done.
            boolean sendNotification = false;
            if (progress > lastProgress && enoughTimePassedSinceLastUpdate) {
                lastProgress = progress;
                lastTimeUpdateSent = currentTimeUpdateSent;
                sendNotification = true;
            }

            if (done) {
                // The first read that returns -1 marks the file complete; wasDone then ignores any
                // later calls.
                successfulDownloads.add(internalName);
                wasDone = true;
                sendNotification = true;
            }

            if (sendNotification) {
                // On completion done is passed on even if fewer bytes arrived than the length
                // used, leaving progress under 100.
                ProgressCenter.updateDownload(internalName, progress, done);
            }
        }
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and counts the bytes as they are read from its
     * source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() throws IOException {
            // Built once and reused, so every reader shares one counting source and totalBytesRead
            // is never reset.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    // Tell listener where we are in download.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * An inner, non-static class, so it reads the service's runningRequests and
     * successfulDownloads.
     */
    private class DownloadInterceptor implements com.squareup.okhttp.Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String tag = (String) chain.request().tag();
            Download download = tag == null ? null : runningRequests.get(tag);
            // Requests without a tag or without a record, such as one already cancelled, get no
            // progress listener, so their callback reports them as cancelled.
            if (download == null) {
                Timber.w("Unknown request in download interceptor: %s ", chain.request().toString());
                return chain.proceed(chain.request());
            }

            //Wrap the body so that progress of this download is reported.
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), new DownloadProgressListener(successfulDownloads, download.downloadSize, download.internalName)))
                    .build();
        }
    }
}
