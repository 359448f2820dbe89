/*
 * Routes file operations posted on the background bus to the storage server of each file's share,
 * and holds them back while metadata is being synced. An action whose storage URL is not yet known
 * is queued and starts waitToMetadataSync, which loads domains from the stored access token. A
 * MetadataSyncFinished event then drains the queue, while a ValidateUserResponse that reports a
 * failure or a wipe fails every queued action back to the UI. Requests go out as events on the
 * background bus, and failures go out as responses on the main bus. The constructor registers the
 * instance on the background bus, so events reach it from then on.
 */
package com.fenrilix.clouddrive.service;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.model.login.UserData;
import com.fenrilix.clouddrive.model.login.UserDomain;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.events.BulkDeleteFailedResponse;
import com.fenrilix.clouddrive.service.events.SafeClientApiAction;
import com.fenrilix.clouddrive.service.events.SafeClientApiBulkAction;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.UserHasToLogAgain;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderResponse;
import com.fenrilix.clouddrive.service.events.fileops.DeleteVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.DeleteVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.fileops.LockVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.RenameVirtualFileRequest;
import com.fenrilix.clouddrive.service.events.fileops.RenameVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.login.ValidateUserResponse;
import com.fenrilix.clouddrive.service.events.sync.LoadDomainsEvent;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncRequest;
import com.fenrilix.clouddrive.service.events.sync.StartSyncEngine;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.openid.appauth.AuthState;

import timber.log.Timber;

public class CentralApiService {

    private static final String HTTPS_URL = "https://%s";
    private CloudDriveApplication app;
    private Bus backgroundBus;

    /**
     * True from waitToMetadataSync until a finished sync or a failed validation resets it; while
     * it is set, incoming actions go to requestQueue instead of being processed.
     */
    private AtomicBoolean isWaitingToSync;
    /**
     * Wall-clock millis of the last finished sync. It starts at 0, so the first non-forced request
     * finds the 60-second window already passed.
     */
    private AtomicLong timeStampOfLastMetadataSync;
    /**
     * Actions held back during a sync; a concurrent queue, since the background bus accepts posts
     * from any thread.
     */
    private ConcurrentLinkedQueue <SafeClientApiAction> requestQueue;

    public CentralApiService(CloudDriveApplication application) {
        backgroundBus = BusProvider.getBBusInstance();
        app = application;
        isWaitingToSync = new AtomicBoolean(false);
        timeStampOfLastMetadataSync = new AtomicLong(0);
        requestQueue = new ConcurrentLinkedQueue<>();
        // Registered last, after every field is set, because events can reach the subscriber
        // methods as soon as it is on the bus.
        backgroundBus.register(this);
    }

    @Subscribe
    public void onMetadataSyncRequest(MetadataSyncRequest event) {
        // Offline requests are dropped, not queued, so a later request has to ask again.
        if (!CommonUtils.isConnected(app)) {
            return;
        }

        // A forced request syncs right away; otherwise a sync starts only when more than 60 s have
        // passed since the last finished one.
        if (event.isForceRequest() || isTimeToSync()) {
            waitToMetadataSync();
        }
    }

    @Subscribe
    public void onSafeClientApiAction(SafeClientApiAction event) {
        // The flag is checked without a lock, so an action can be queued just after a finished
        // sync has drained the queue; it then takes itself out and is processed here, as the
        // drain would have done. processRequest is synchronized only against itself.
        if (isWaitingToSync.get()) {
            requestQueue.add(event);
            if (!isWaitingToSync.get() && requestQueue.remove(event)) {
                // waitToQueue is false here, so a storage URL that is still missing fails the
                // action to the UI instead of starting another queue and sync round.
                processRequest(event, false);
            }
        } else {
            // Not waiting, so the action runs now and may still queue itself and start a sync if
            // its storage URL is missing.
            processRequest(event, true);
        }
    }

    @Subscribe
    public void onMetadataSyncFinished(MetadataSyncFinished event) {
        // The timestamp is set on every finish, including ones this class did not wait for, and
        // isTimeToSync measures from it.
        timeStampOfLastMetadataSync.set(System.currentTimeMillis());

        // compareAndSet lets the drain run once for each awaited sync; when no sync was awaited,
        // the queue is left alone.
        if (isWaitingToSync.compareAndSet(true, false)) {
            // purge the queue
            while (!requestQueue.isEmpty()) {
                SafeClientApiAction action = requestQueue.poll();
                // false means an action whose URL is still missing after the sync fails instead of
                // queueing again, so the drain cannot loop.
                processRequest(action, false);
            }
        }
    }


    @Subscribe
    public void onValidateUserResponse(ValidateUserResponse msg) {
        // Responses that arrive while no sync is awaited are ignored.
        if (isWaitingToSync.get()) {
            UserData userData = msg.getUserData();
            // Counts as failure when there is no user data, when the wipe flag is set, or for any
            // error code other than login success.
            if (userData == null || userData.wipe || userData.getErrorCode() != UserData.ERROR_CODE_LOGIN_SUCCESS) {

                // purge the queue - fail queued responses
                while (!requestQueue.isEmpty()) {
                    SafeClientApiAction action = requestQueue.poll();
                    // Each queued action gets its matching failure response on the main bus.
                    sendRespondFailToUI(action);
                }

                if (userData != null) {
                    int errorCode = userData.getErrorCode();
                    // The wipe flag is checked before the error code: the user is logged out,
                    // settings are cleared and a wipe request goes to the main bus.
                    if (userData.wipe) {
                        // clear content
                        Timber.i("Wipe device!");
                        Settings.getInstance().logoutUser();
                        Settings.getInstance().clearUsersSettings();
                        BusProvider.getInstance().post(new WipeDeviceRequest());
                    } else if (errorCode == UserData.ERROR_CODE_CLEAR_AND_TRY_AGAIN) {
                        // log the user out
                        Settings.getInstance().logoutUser();

                        // send event for user to log again
                        BusProvider.getInstance().post(new UserHasToLogAgain());
                        Timber.i("User has to log in again.!");
                    }
                }

                // Reset only on this failure path; on success the flag stays set until
                // MetadataSyncFinished drains the queue.
                isWaitingToSync.set(false);
            } else {
                // start sync engine!
                Timber.i("Start sync. engine!");
                // The primary domain comes first, then the others; the capacity is the list size
                // plus one, so two extra domains give a list of three.
                List<UserDomain> domains = new ArrayList<>(userData.userDomains.size() + 1);
                domains.add(userData.primaryUserDomain);
                domains.addAll(userData.userDomains);
                BusProvider.getBBusInstance().post(new StartSyncEngine(domains));
            }
        }
    }

    /**
     * Anything that is not a simple action is cast to a bulk action, so any other subtype throws
     * ClassCastException here.
     */
    private synchronized void processRequest(SafeClientApiAction action, boolean waitToQueue) {
        if (action instanceof SafeClientApiSimpleAction) {
            processSimpleRequest((SafeClientApiSimpleAction) action, waitToQueue);
        } else {
            // must be a bulk one
            processBulkRequest((SafeClientApiBulkAction) action, waitToQueue);
        }
    }

    private void processSimpleRequest(SafeClientApiSimpleAction action, boolean waitToQueue) {
        RfVirtualFile vf = action.getVirtualFile();

        // check share perms for destination parent
        String newShareId = DatabaseHelpers.getSubShareAwareShareId(app, vf.shareId, vf.parentId);
        // The action's own file is changed in place, so the request events posted below carry the
        // sub-share-aware id.
        vf.shareId = newShareId;

        // Domain and token are looked up for the updated share id, and the domain then selects the
        // cached storage host.
        Pair<String, String> domainAndToken = DatabaseHelpers.getDomainAndToken(app, vf.shareId);
        String domain = domainAndToken.first;
        String token = domainAndToken.second;
        String storageUrl = app.getFileCacheUrl(domain);
        // No cached host for the domain: a first attempt queues the action and starts a sync,
        // while an attempt from the queue fails it instead.
        if (TextUtils.isEmpty(storageUrl)) {
            if (waitToQueue) {
                requestQueue.add(action);
                waitToMetadataSync();
            } else {
                sendRespondFailToUI(action);
            }
            return;
        } else {
            storageUrl = String.format(HTTPS_URL, storageUrl);
        }
        // The client file service is rebuilt for this URL before any request event is posted.
        app.buildClientFileService(storageUrl);

        switch (action.getAction()) {
            case SafeClientApiSimpleAction.ACTION_DELETE:
                // Delete and rename go out only when the file is still in the local database;
                // otherwise the action ends with no response.
                if (VirtualFilesDBA.getVirtualFile(app, vf.internalName) != null) {
                    DeleteVirtualFileRequest rmRequest = new DeleteVirtualFileRequest(storageUrl, token, vf);
                    backgroundBus.post(rmRequest);
                }
                break;
            case SafeClientApiSimpleAction.ACTION_RENAME:
                if (VirtualFilesDBA.getVirtualFile(app, vf.internalName) != null) {
                    RenameVirtualFileRequest rnRequest = new RenameVirtualFileRequest(storageUrl, token, vf);
                    backgroundBus.post(rnRequest);
                }
                break;
            // Folder creation is sent without the local database check.
            case SafeClientApiSimpleAction.ACTION_CREATE:
                CreateNewFolderRequest createRequest = new CreateNewFolderRequest(storageUrl,
                        token, vf);
                backgroundBus.post(createRequest);
                break;
            case SafeClientApiSimpleAction.ACTION_LOCK:
            case SafeClientApiSimpleAction.ACTION_UNLOCK:
                // One case serves both actions; the flag is true for lock and false for unlock.
                boolean lockStatus = action.getAction() == SafeClientApiSimpleAction.ACTION_LOCK;

                // For storage URLs ending with this suffix the lock change is skipped, and no
                // response is posted.
                if (!storageUrl.endsWith("storage.example")) {
                    LockVirtualFileRequest lockRequest = new LockVirtualFileRequest(storageUrl,
                            token, vf, lockStatus);
                    backgroundBus.post(lockRequest);
                }
                break;
        }
    }

    private void processBulkRequest(SafeClientApiBulkAction action, boolean waitToQueue) {
        //Get the perm from first VF
        RfVirtualFile vf = action.getVirtualFileList().get(0);
        // Unlike processSimpleRequest, the second argument is the file's internalName, and the
        // result is kept in newShareId rather than written back to vf.
        String newShareId = DatabaseHelpers.getSubShareAwareShareId(app, vf.shareId,
                vf.internalName);
        Pair<String, String> domainAndToken = DatabaseHelpers.getDomainAndToken(app, newShareId);
        String domain = domainAndToken.first;
        String token = domainAndToken.second;
        String storageUrl = app.getFileCacheUrl(domain);
        if (TextUtils.isEmpty(storageUrl)) {
            if (waitToQueue) {
                requestQueue.add(action);
                waitToMetadataSync();
            } else {
                sendRespondFailToUI(action);
            }
            return;
        } else {
            storageUrl = String.format(HTTPS_URL, storageUrl);
        }
        app.buildClientFileService(storageUrl);

        // Bulk delete is the only handled code; any other code does nothing after the service has
        // been built.
        switch (action.getAction()) {
            case SafeClientApiBulkAction.ACTION_BULK_DELETE:
                // Each file still in the local database gets the batch's share id and its own
                // delete request, and missing files are skipped.
                for (RfVirtualFile v : action.getVirtualFileList()) {
                    if (VirtualFilesDBA.getVirtualFile(app, v.internalName) != null) {
                        v.shareId = newShareId;
                        DeleteVirtualFileRequest rmRequest = new DeleteVirtualFileRequest(storageUrl,
                                token, v);
                        backgroundBus.post(rmRequest);
                    }
                }
                break;
        }
    }

    private void waitToMetadataSync() {
        // The flag is set first, so actions that arrive during the setup below are queued.
        isWaitingToSync.set(true);
        Settings settings = Settings.getInstance();

        // The gateway is built for the primary domain already saved; the domain read from the
        // token below is stored only after this.
        app.buildClientGatewayService(settings.getPrimaryDomain());

        AuthState authState = AuthStateManager.getInstance(app).getCurrent();

        // Without an authorized state nothing is posted, and the flag stays set until a sync
        // finish or a failed validation clears it.
        if (authState != null && authState.isAuthorized()) {
            Log.e("central api ", " user is authorized ");

            // From the access token it reads the primary_domain and device_id claims, and the
            // subject as the user id.
            JWT jwt = new JWT(authState.getAccessToken());
            Claim primary_domain_claim = jwt.getClaim("primary_domain");
            Claim device_id_claim = jwt.getClaim("device_id");
            String user_id = jwt.getSubject();
            Settings.setPrimaryDomain(primary_domain_claim.asString());

            Settings.logNewUser(user_id, "auth_pass", device_id_claim.asString());

            List<String> temp_domains = new ArrayList<>();
            temp_domains.add(primary_domain_claim.asString());

            // The domains claim is added only when it reads as a single string, so the list holds
            // one or two entries.
            Claim domains_claims = jwt.getClaim("domains");
            if (domains_claims.asString() != null) {
                temp_domains.add(jwt.getClaim("domains").asString());
            }

            BusProvider.getBBusInstance().post(new LoadDomainsEvent(temp_domains));
        }
    }

    /**
     * Example: last sync at 100000 ms and now 150000 gives 50000, which is not above 60000, so
     * false; at 170000 it is true.
     */
    private boolean isTimeToSync() {
        // if we have more than 60 sec from last metadata update
        return System.currentTimeMillis() - timeStampOfLastMetadataSync.get() > 60 * 1000;
    }

    private void sendRespondFailToUI(SafeClientApiAction action) {
        // Null is ignored, since poll on an emptied queue returns null.
        if (action == null) {
            return;
        }

        // Only simple delete, rename and create, and bulk delete, get a failure event; lock and
        // unlock fail with no response.
        if (action instanceof SafeClientApiSimpleAction) {
            switch (((SafeClientApiSimpleAction) action).getAction()) {
                case SafeClientApiSimpleAction.ACTION_DELETE:
                    BusProvider.getInstance().post(new DeleteVirtualFileResponse(new IllegalStateException()));
                    break;
                case SafeClientApiSimpleAction.ACTION_RENAME:
                    BusProvider.getInstance().post(new RenameVirtualFileResponse(new IllegalStateException()));
                    break;
                case SafeClientApiSimpleAction.ACTION_CREATE:
                    BusProvider.getInstance().post(new CreateNewFolderResponse(new IllegalStateException()));
                    break;
            }
        } else if (action instanceof SafeClientApiBulkAction) {
            switch (((SafeClientApiBulkAction) action).getAction()) {
                case SafeClientApiBulkAction.ACTION_BULK_DELETE:
                    BusProvider.getInstance().post(new BulkDeleteFailedResponse());
                    break;
            }
        }
   }



}
