/*
 * Turns file-operation requests from the background bus into FileJournalEvent calls on the client
 * file API and reports each outcome as a response event. Each handler ignores requests whose file
 * cache URL differs from the one given to the constructor, so several instances can share the bus.
 * Handlers fill the request's own virtual file object with a fresh random transmit id, a device id
 * and timestamps, then call the API synchronously. Create and update results go back to the
 * background bus. Folder, rename, delete and lock results are checked by the process methods,
 * applied locally and posted on the main bus.
 */
package com.fenrilix.clouddrive.service;

import android.content.Context;
import android.net.Uri;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.api.FenriLixClientFileApi;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fileops.FileJournalEvent;
import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.Exceptions.ClientFileApiRequestFailedException;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderResponse;
import com.fenrilix.clouddrive.service.events.fileops.CreateVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreateVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.DeleteVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.DeleteVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.LockVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.LockVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.RenameVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.RenameVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.UpdateVirtualFileRequest;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import retrofit.RetrofitError;

public class ClientFileApiService {

    /**
     * Folder, rename, delete and lock outcomes are posted on this main-thread bus; create and
     * update outcomes go to backgroundBus.
     */
    private MainThreadBus bus = BusProvider.getInstance();
    private Bus backgroundBus = BusProvider.getBBusInstance();
    private FenriLixClientFileApi api;
    /**
     * Compared with each request's getFileCacheUrl(); only requests with an equal URL are handled
     * by this instance.
     */
    private String fileCacheUrl;
    private CloudDriveApplication app;

    public ClientFileApiService(CloudDriveApplication app, FenriLixClientFileApi clientFileApi, String fileCacheUrl) {
        this.app = app;
        this.api = clientFileApi;
        this.fileCacheUrl = fileCacheUrl;

        // Registered only on the background bus, so requests posted on the main bus do not reach
        // these handlers.
        backgroundBus.register(this);
    }

    @Subscribe
    /**
     * This event is posted to create/upload a non folder file
     */
    public void onCreateVirtualFile(CreateVirtualFileRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        long now = new Date().getTime();
        Settings settings = Settings.getInstance();
        String shareId = request.getVirtualFile().shareId;

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        fe.setClientJournalEventType(FileJournalEvent.CREATE);
        fe.deviceId = settings.getDeviceId();
        fe.virtualFile = request.getVirtualFile();
        // uploadName and internalName are both set to the new transmit id, so the file is created
        // under a client-chosen UUID. Because fe.virtualFile is the request's own object, the
        // request sees these values too.
        fe.virtualFile.uploadName = fe.transmitId;
        fe.virtualFile.internalName = fe.transmitId;
        fe.virtualFile.lastAccessTime = now;
        fe.virtualFile.user = settings.getUserMail();
        try {
            // A network or HTTP failure surfaces as RetrofitError and is posted as the failure
            // form of CreateVirtualFileResponse. A returned response is posted without checking
            // its code.
            FileJournalResponse fileJournalResponse = api.doCreateFile(shareId, request.getDomainToken(), fe);
            backgroundBus.post(new CreateVirtualFileResponse(fileJournalResponse));
        } catch (RetrofitError error) {
            backgroundBus.post(new CreateVirtualFileResponse(error));
        }
    }

    @Subscribe
    /**
     * This event is posted to save changes (upload a new file revision) in a existing virtual file
     */
    public void onUpdateVirtualFile(UpdateVirtualFileRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        long now = new Date().getTime();
        String shareId = request.getVirtualFile().shareId;

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        fe.setClientJournalEventType(FileJournalEvent.UPDATE);
        // Unlike create, the device id and user come from the request rather than from Settings.
        fe.deviceId = request.getDeviceId();
        fe.virtualFile = request.getVirtualFile();
        // The revision gets a new uploadName while internalName is kept, because the API call
        // below addresses the existing file by it.
        fe.virtualFile.uploadName = fe.transmitId;
        fe.virtualFile.lastWriteTime = now;
        fe.virtualFile.user = request.getUserId();

        try {
            FileJournalResponse fileJournalResponse =  api.doUpdateFile(shareId, request.getVirtualFile().internalName, request.getDomainToken(), fe);
            // Update results reuse CreateVirtualFileResponse, so subscribers to that event receive
            // both creations and revisions.
            backgroundBus.post(new CreateVirtualFileResponse(fileJournalResponse));
        } catch (RetrofitError error) {
            backgroundBus.post(new CreateVirtualFileResponse(error));
        }
    }

    @Subscribe
    /**
     * This event is posted to create a new folder
     */
    public void onCreateNewFolder(CreateNewFolderRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        long now = new Date().getTime();
        Settings settings = Settings.getInstance();

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        fe.setClientJournalEventType(FileJournalEvent.CREATE);
        fe.deviceId = settings.getDeviceId();
        fe.virtualFile = request.getVirtualFile();
        fe.virtualFile.uploadName = fe.transmitId;
        fe.virtualFile.internalName = fe.transmitId;
        // All three timestamps get the same now value, whereas onCreateVirtualFile only sets
        // lastAccessTime.
        fe.virtualFile.creationTime = now;
        fe.virtualFile.lastAccessTime = now;
        fe.virtualFile.lastWriteTime = now;
        fe.virtualFile.user = settings.getUserMail();
        try {
            FileJournalResponse response = api.doCreateFile(request.getVirtualFile().shareId, request.getDomainToken(), fe);
            if (response != null && response.getVirtualFile() != null)
                response.data.fileJournalEvent.virtualFile.parentId = fe.virtualFile.parentId; // this ensures that we have a valid parent id
            // Null responses and failure codes are handled inside processCreateNewFolderResponse,
            // so only RetrofitError needs catching here.
            processCreateNewFolderResponse(response);
        } catch (RetrofitError error) {
            bus.post(new CreateNewFolderResponse(error));
        }
    }

    @Subscribe
    /**
     * This event is posted to rename a file or folder
     */
    public void onRenameVirtualFile(RenameVirtualFileRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        Date now = new Date();
        String deviceId = Settings.getInstance().getDeviceId();
        String shareId = request.getVirtualFile().shareId;

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        // Rename goes through doUpdateFile with the RENAME event type and the file's internalName,
        // and only lastWriteTime is stamped.
        fe.setClientJournalEventType(FileJournalEvent.RENAME);
        fe.deviceId = deviceId;
        fe.virtualFile = request.getVirtualFile();
        fe.virtualFile.lastWriteTime = now.getTime();
        try {
            FileJournalResponse response = api.doUpdateFile(shareId, request.getVirtualFile().internalName, request.getDomainToken(), fe);
            processRenameVirtualFileResponse(response);
        } catch(RetrofitError error){
            bus.post(new RenameVirtualFileResponse(error));
        }
    }

    @Subscribe
    /**
     * This event is posted to delete a file or folder
     */
    public void onDeleteVirtualFile(DeleteVirtualFileRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        long now = new Date().getTime();
        String deviceId = Settings.getInstance().getDeviceId();
        String shareId = request.getVirtualFile().shareId;

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        fe.setClientJournalEventType(FileJournalEvent.DELETE);
        fe.deviceId = deviceId;
        fe.virtualFile = request.getVirtualFile();
        fe.virtualFile.lastWriteTime = now;
        // The flag is set on the request's file object before the call, so it stays set even if
        // the call fails.
        fe.virtualFile.deleted = true;

        try {
            FileJournalResponse response = api.doDeleteFile(shareId, request.getVirtualFile().internalName, request.getDomainToken(), fe);
            processDeleteVirtualFileResponse(response);
        } catch(RetrofitError error){
            bus.post(new DeleteVirtualFileResponse(error));
        }
    }

    @Subscribe
    /**
     * This event is posted to lock or unlock a file or folder
     */
    public void onLockVirtualFile(LockVirtualFileRequest request) {
        if (!fileCacheUrl.equals(request.getFileCacheUrl()))
            return;

        String deviceId = Settings.getInstance().getDeviceId();
        String shareId = request.getVirtualFile().shareId;

        FileJournalEvent fe = new FileJournalEvent();
        fe.transmitId = UUID.randomUUID().toString();
        // isLock() picks LOCK or UNLOCK; neither case changes any timestamp.
        fe.setClientJournalEventType(request.isLock() ? FileJournalEvent.LOCK : FileJournalEvent.UNLOCK);
        fe.deviceId = deviceId;
        fe.virtualFile = request.getVirtualFile();
        try {
            FileJournalResponse response = api.doUpdateFile(shareId, request.getVirtualFile().internalName, request.getDomainToken(), fe);
            processLockVirtualFileResponse(response);
        } catch(RetrofitError error){
            bus.post(new LockVirtualFileResponse(error));
        }
    }

    /**
     * Only SUCCESS counts; a null response or any other code posts a
     * ClientFileApiRequestFailedException. On success the local row and file are removed by a task
     * on FenriLixThreadPool. The response is posted right away, without waiting for that task.
     */
    private void processDeleteVirtualFileResponse(FileJournalResponse response) {
        if (response == null || response.getResponseCode() != FileJournalResponse.SUCCESS) {
            bus.post(new DeleteVirtualFileResponse(new ClientFileApiRequestFailedException()));
            return;
        }

        FenriLixThreadPool.post(new DeleteTask(app, response.data.fileJournalEvent.virtualFile));
        bus.post(new DeleteVirtualFileResponse(response));
    }

    /**
     * Copies the three ids when it is built, so later changes to the response's file object do not
     * affect it. run() deletes the provider row at VirtualFiles.CONTENT_URI plus the internal
     * name, then the local file built from the ids.
     */
    private static class DeleteTask implements Runnable {

        String parentId, shareId, internalName;
        Context context;

        public DeleteTask(Context context, RfVirtualFile virtualFile) {
            this.context = context;
            this.parentId = virtualFile.parentId;
            this.shareId = virtualFile.shareId;
            this.internalName = virtualFile.internalName;
        }

        @Override
        public void run() {
            Uri vfileUri = CloudDriveContract.VirtualFiles.CONTENT_URI;
            vfileUri = Uri.withAppendedPath(vfileUri, internalName);
            context.getContentResolver().delete(vfileUri, null, null);

            FileUtils.deleteDirectoryOrFile(FileUtils.createFileFromIds(shareId, parentId, internalName));
        }
    }


    /**
     * Accepts SUCCESS or DUPLICATE; a null response or any other code posts a
     * ClientFileApiRequestFailedException. A returned virtual file is passed to
     * VirtualFilesDBA.processVirtualFiles as a one-element list, and that call finishes before
     * listeners receive the response.
     */
    private void processRenameVirtualFileResponse(FileJournalResponse response) {
        if (response == null || (response.getResponseCode() != FileJournalResponse.SUCCESS && response.getResponseCode() != FileJournalResponse.DUPLICATE)) {
            bus.post(new RenameVirtualFileResponse(new ClientFileApiRequestFailedException()));
            return;
        }

        if (response.data.fileJournalEvent.virtualFile != null) {
            VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(response.data.fileJournalEvent.virtualFile));
        }

        bus.post(new RenameVirtualFileResponse(response));
    }

    /**
     * Uses the same acceptance rule as rename, SUCCESS or DUPLICATE. The file handed to
     * processVirtualFiles carries the parent id written in onCreateNewFolder.
     */
    private void processCreateNewFolderResponse(FileJournalResponse response) {
        if (response == null || (response.getResponseCode() != FileJournalResponse.SUCCESS && response.getResponseCode() != FileJournalResponse.DUPLICATE)) {
            bus.post(new CreateNewFolderResponse(new ClientFileApiRequestFailedException()));
            return;
        }

        if (response.data.fileJournalEvent.virtualFile != null)
            VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(response.data.fileJournalEvent.virtualFile));


        bus.post(new CreateNewFolderResponse(response));

    }

    /**
     * Lock and unlock accept only SUCCESS, unlike rename and folder creation, which also accept
     * DUPLICATE.
     */
    private void processLockVirtualFileResponse(FileJournalResponse response) {
        if (response == null || response.getResponseCode() != FileJournalResponse.SUCCESS) {
            bus.post(new LockVirtualFileResponse(new ClientFileApiRequestFailedException()));
            return;
        }

        if (response.data.fileJournalEvent.virtualFile != null) {
            VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(response.data.fileJournalEvent.virtualFile));
        }

        bus.post(new LockVirtualFileResponse(response));
    }

}
