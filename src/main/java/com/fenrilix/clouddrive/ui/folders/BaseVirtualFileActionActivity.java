/*
 * Base activity for screens that act on one virtual file or on a selection: it loads the file by
 * internal name through a CursorLoader and offers rename, share, delete, lock/unlock and
 * public-link actions. Results come back asynchronously on the Otto bus through an anonymous
 * listener registered in onCreate and unregistered in onDestroy; it updates the loading state,
 * reloads the file and completes multi-file shares. Deletes first pass a DialogActivity
 * confirmation, then a Runnable on FenriLixThreadPool posts the request through
 * BusProvider.getBBusInstance(). Change notices that arrive while paused are held in
 * fileChanged/folderChanged and replayed in onResume, and subclasses react through the protected
 * hooks.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.events.BulkDeleteFailedResponse;
import com.fenrilix.clouddrive.service.events.ConnectionChangedEvent;
import com.fenrilix.clouddrive.service.events.DownloadFileRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.service.events.SafeClientApiBulkAction;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.UploadingSuccessfullyFinished;
import com.fenrilix.clouddrive.service.events.fileops.DeleteVirtualFileResponse;
import com.fenrilix.clouddrive.ui.component.DialogActivity;
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity;
import com.fenrilix.clouddrive.ui.folders.options.CreatePublicLinkDialogFragment;
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.IntentUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseVirtualFileActionActivity extends AppCompatActivity
                                        implements CreatePublicLinkDialogFragment.CreatePublicLinkDialogListener,
                                                        VirtualFileActions {

    /**
     * Request codes for the single-file and the selection delete confirmations; onActivityResult
     * tells the two flows apart by them.
     */
    private static final int REQUEST_CODE__DELETE_DIALOG = 547;
    private static final int REQUEST_CODE__DELETE_SELECTED_DIALOG = 548;

    /**
     * Bundle key under which the selection's internal names survive recreation, since the
     * RfVirtualFile objects themselves are not saved.
     */
    private static final String EXTRA_SELECTED_FILE_INTERNAL_NAMES = "EXTRA_SELECTED_FILE_INTERNAL_NAMES";

    /**
     * onCreateLoader handles only this loader id; any other id yields null.
     */
    public static final int LOADER_ID__VIRTUAL_FILE = 11;

    public static final int RESULT_CODE__DELETED = 878;

    /**
     * True from a confirmed single delete until its response arrives; while it is set, onStart and
     * connection events keep the actions disabled.
     */
    protected boolean isLoading = false;
    /**
     * Starts as true, so change notices arriving before the first onResume are stored in the flags
     * instead of being handled at once.
     */
    private boolean isPaused = true;
    /**
     * Key used to load virtualFile; it comes from the launch intent or the saved state, and
     * reloadVirtualFile can replace it.
     */
    private String virtualFileInternalName;

    protected RfVirtualFile virtualFile;
    /**
     * Files picked for a multi-delete; null after recreation, when onActivityResult rebuilds the
     * list from selectedVirtualFileInternalNames.
     */
    private List<RfVirtualFile> selectedVirtualFiles;
    private List<String> selectedVirtualFileInternalNames;

    /**
     * Files collected for a multi-file share as their download responses arrive; cleared on every
     * onResume.
     */
    final List<RfVirtualFile> rfVirtualFiles = new ArrayList<>();
    /**
     * Three states: null means no pending change, and true means a change arrived while paused and
     * onResume must replay it; onFileChanged and onFolderChanged reset these to null.
     */
    private Boolean fileChanged;
    private Boolean folderChanged;

    /**
     * Holds the anonymous subscriber so onDestroy can unregister the same instance that onCreate
     * registered.
     */
    protected Object busEventListener;

    /**
     * Downloads still pending for the current share; onShare sets it and each response to a
     * download it asked the bus for decrements it.
     */
    int count;
    /**
     * Internal names of the downloads onShare requested; only responses matching one of them count
     * toward the share, and each match is removed, so a repeated response is ignored.
     */
    private final List<String> requestedDownloads = new ArrayList<>();

    /**
     * Queries a single row from the virtual-files content URI, with the internal name appended as
     * the last path segment.
     */
    private LoaderManager.LoaderCallbacks<Cursor> virtualFileLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_ID__VIRTUAL_FILE:
                    // Uses the same key that onResume and reloadVirtualFile put in the bundle.
                    String internalName = args.getString("EXTRAS_INTERNAL_NAME");
                    return new CursorLoader(BaseVirtualFileActionActivity.this,
                            CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon().appendPath(internalName).build(),
                            VirtualFilesDBA.VIRTUAL_FILE_PROJECTION, null, null, null);
                default:
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // On a fresh cursor moveToNext moves to the first row, and only that row is read.
            if (data.moveToNext()) {
                virtualFile = VirtualFilesDBA.readVirtualFile(data);
                onVirtualFileLoaded(virtualFile);
            } else {
                // The virtual file no longer exists.
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Empty hooks for subclasses: the first runs after each load delivers the file, and the other
     * two switch the action controls on and off.
     */
    protected void onVirtualFileLoaded(RfVirtualFile virtualFile) { }
    protected void onEnableVirtualFileActions() { }
    protected void onDisableVirtualFileActions() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, restores what onSaveInstanceState wrote; change flags missing from the
        // bundle come back as false rather than null, which onResume treats the same way.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("EXTRA_LOADING_IN_PROGRESS", false);
            virtualFileInternalName = savedInstanceState.getString("EXTRAS_INTERNAL_NAME");
            fileChanged = savedInstanceState.getBoolean("EXTRA_FILE_WAS_CHANGED", false);
            folderChanged = savedInstanceState.getBoolean("EXTRA_FILE_IN_PARENT_FOLDER_WAS_CHANGED", false);
            selectedVirtualFileInternalNames = savedInstanceState.getStringArrayList(EXTRA_SELECTED_FILE_INTERNAL_NAMES);
        } else {
            virtualFileInternalName = getIntent().getStringExtra("EXTRAS_INTERNAL_NAME");
            // A fresh start begins with an empty list of selection names.
            selectedVirtualFileInternalNames = new ArrayList<>();
        }

        busEventListener = new Object(){
            @Subscribe
            public void onDeleteVirtualFileResponse(DeleteVirtualFileResponse event) {
                deleteVirtualFileResponse(event);
            }

            @Subscribe
            public void onDownloadFileResponse(DownloadFileResponse event) {
                // remove returns false for downloads this activity did not request, so those
                // responses skip the share bookkeeping but can still trigger the reload below.
                if (requestedDownloads.remove(event.getInternalName())) {
                    // Example: sharing three files of which one is already downloaded leaves count
                    // at 2 after onShare; the first matching response brings it to 1 and the
                    // second to 0, and only then does onShare run again on the combined list.
                    count--;
                    rfVirtualFiles.add(VirtualFilesDBA.getVirtualFile(getApplicationContext(), event.getInternalName()));
                    if (count == 0 && event.getException() == null) {
                        // All pending downloads are done: share them together with the files that
                        // were already downloaded.
                        rfVirtualFiles.addAll(downloadedFiles);
                        onShare(rfVirtualFiles);
                    }
                }
                // Runs for any successful download response, not only the ones this activity
                // requested, as long as a file is shown.
                if (event.getException() == null && virtualFileInternalName != null) {
                    // Reload the file so the ui reflects the finished download.
                    Loader loader = getSupportLoaderManager().getLoader(LOADER_ID__VIRTUAL_FILE);
                    // getLoader returns null until onResume or reloadVirtualFile has started the
                    // loader.
                    if (loader != null) {
                        loader.forceLoad();
                    }
                }
            }

            @Subscribe
            public void onConnectionChangedEvent(ConnectionChangedEvent event) {
                // Same rule as onStart: when connected, the actions are enabled unless a delete is
                // in progress, and when disconnected they are disabled.
                if(event.isConnected()) {
                    if(isLoading) {
                        onDisableVirtualFileActions();
                    }
                    else {
                        onEnableVirtualFileActions();
                    }
                }
                else {
                    onDisableVirtualFileActions();
                }
            }

            @Subscribe
            public void onUploadingSuccessfullyFinished(UploadingSuccessfullyFinished event) {
                // There is nothing to compare against until the loader has delivered the file.
                if (virtualFile == null) {
                    return;
                }

                // A match on the file itself takes precedence, and an upload to a sibling in the
                // same parent counts as a folder change; while paused, only the flag is set, for
                // onResume to replay.
                if (event.getInternalName().equals(virtualFile.internalName)) {
                    if (isPaused) {
                        fileChanged = true;
                    } else {
                        onFileChanged();
                    }
                } else if (event.getParentId().equals(virtualFile.parentId)) {
                    if (isPaused) {
                        folderChanged = true;
                    } else {
                        onFolderChanged();
                    }
                }
            }

            @Subscribe
            public void onBulkDeleteFailedResponse(BulkDeleteFailedResponse event) {
                Toast.makeText(BaseVirtualFileActionActivity.this, R.string.options__delete_folder_failed, Toast.LENGTH_LONG).show();
            }
        };

        // The listener stays registered from onCreate to onDestroy, so responses are received even
        // while the activity is paused or stopped.
        BusProvider.getInstance().register(busEventListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the initial enabled state at every start: disabled while a delete is pending or
        // while offline.
        if (isLoading) {
            onDisableVirtualFileActions();
        } else if (CommonUtils.isConnected(this)) {
            onEnableVirtualFileActions();
        } else {
            onDisableVirtualFileActions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Clearing here drops any files collected for a share that was still waiting on downloads.
        rfVirtualFiles.clear();
        // Only one notice is replayed per resume: a pending file change wins, and folderChanged
        // then keeps its value.
        if (fileChanged != null && fileChanged.booleanValue()) {
            onFileChanged();
        } else if (folderChanged != null && folderChanged.booleanValue()) {
            onFolderChanged();
        }

        if (virtualFileInternalName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRAS_INTERNAL_NAME", virtualFileInternalName);
            // restartLoader re-queries the file on every resume, so the shown data reflects
            // changes made while away.
            getSupportLoaderManager().restartLoader(LOADER_ID__VIRTUAL_FILE, bundle, virtualFileLoader);
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so bus events from this point on are deferred.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", isLoading);
        outState.putString("EXTRAS_INTERNAL_NAME", virtualFileInternalName);
        // A null flag is left out of the bundle, and onCreate then reads it back as false.
        if (fileChanged != null) {
            outState.putBoolean("EXTRA_FILE_WAS_CHANGED", fileChanged);
        }

        if (folderChanged != null) {
            outState.putBoolean("EXTRA_FILE_IN_PARENT_FOLDER_WAS_CHANGED", folderChanged);
        }

        // Only names are saved; the list is rebuilt from the database after recreation.
        if (selectedVirtualFiles != null) {
            ArrayList<String> internalNames = new ArrayList<>();
            for (RfVirtualFile file : selectedVirtualFiles) {
                internalNames.add(file.internalName);
            }

            outState.putStringArrayList(EXTRA_SELECTED_FILE_INTERNAL_NAMES, internalNames);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches act only when the user confirmed in DialogActivity with RESULT_OK; a
        // cancel does nothing.
        if (requestCode == REQUEST_CODE__DELETE_DIALOG && resultCode == RESULT_OK) {
            // virtualFile can still be null after recreation if the loader has not delivered yet,
            // so it is read directly from the database by name; if that also fails, nothing is
            // deleted.
            if (virtualFile == null) {
                virtualFile = VirtualFilesDBA.getVirtualFile(BaseVirtualFileActionActivity.this, virtualFileInternalName);
                if (virtualFile == null) {
                    return;
                }
            }
            isLoading = true;
            onDisableVirtualFileActions();

            // The post runs on the thread pool; deleteVirtualFileResponse later clears isLoading
            // and re-enables the actions.
            FenriLixThreadPool.post(new SafeDeleteRequestTask(virtualFile));
        } else if (requestCode == REQUEST_CODE__DELETE_SELECTED_DIALOG && resultCode == RESULT_OK) {
            // After recreation only the saved names remain; names whose files are gone are
            // skipped, and if none are left the delete is dropped.
            if (selectedVirtualFiles == null) {
                List<RfVirtualFile> virtualFiles = new ArrayList<>();
                for(String virtualFileInternalName : selectedVirtualFileInternalNames) {
                    RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(BaseVirtualFileActionActivity.this, virtualFileInternalName);
                    if (virtualFile != null) {
                        virtualFiles.add(virtualFile);
                    }
                }

                if (virtualFiles.size() <= 0) {
                    return;
                }

                selectedVirtualFiles = virtualFiles;
            }

            // A one-file selection reuses the single delete path together with its loading state,
            // while larger selections go through the bulk request without setting isLoading.
            if (selectedVirtualFiles.size() == 1) {
                isLoading = true;
                onDisableVirtualFileActions();
                FenriLixThreadPool.post(new SafeDeleteRequestTask(selectedVirtualFiles.get(0)));
            } else {
                FenriLixThreadPool.post(new SafeBulkDeleteRequestTask(selectedVirtualFiles));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps bus events from reaching an activity that is being torn down.
        BusProvider.getInstance().unregister(busEventListener);
        busEventListener = null;
        super.onDestroy();
    }

    @Override
    public void onRename(RfVirtualFile file) {
        // Renaming happens in RenameActivity; this activity only passes the fields that identify
        // the file.
        startActivity(RenameActivity.createIntent(this, file.shareId, file.internalName, file.publicName, file.parentId));
    }

    /**
     * Does nothing until the loader has delivered the file.
     */
    public void renameVirtualFile() {
        if (virtualFile != null) {
            onRename(virtualFile);
        }
    }

    /**
     * Already-downloaded files from the latest onShare call, kept so the download response handler
     * can add them to the newly fetched ones.
     */
    List<RfVirtualFile> downloadedFiles = new ArrayList<>();

    @Override
    public void onShare(List<RfVirtualFile> virtualFiles) {
        downloadedFiles.clear();
        ArrayList<Uri> uris = new ArrayList<>();
        // count starts at the number of files and drops once for each file that is already
        // downloaded here, and once for each matching download response later.
        count = virtualFiles.size();
        for (RfVirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.downloaded) {
                // A single file that is not yet downloaded goes to DownloadFileActivity; with
                // several files, each download is requested on the bus and tracked by internal
                // name.
                if(virtualFiles.size() == 1)
                {
                    startActivity(DownloadFileActivity.createIntent(BaseVirtualFileActionActivity.this, virtualFile, true, true));
                }
                else
                {
                    requestedDownloads.add(virtualFile.internalName);
                    BusProvider.getInstance().post(
                            new DownloadFileRequest(
                                    virtualFile.uploadName,
                                    virtualFile.internalName,
                                    virtualFile.parentId,
                                    virtualFile.shareId,
                                    virtualFile.fileSize));
                }
            } else {
                downloadedFiles.add(virtualFile);
                count--;
                // Downloaded files are shared through the volatile content URI, built from the
                // share id, parent id, internal name and public name.
                Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_VOLATILE.buildUpon()
                        .appendPath(virtualFile.shareId)
                        .appendPath(virtualFile.parentId)
                        .appendPath(virtualFile.internalName)
                        .appendPath(virtualFile.publicName).build();
                uris.add(uri);
            }
        }

        // Share right away only when nothing is left to download.
        if (count == 0 && uris.size() > 0) {
            // A single URI uses the IntentUtils share intent directly, and several URIs go through
            // an ACTION_SEND_MULTIPLE chooser.
            if (uris.size() == 1) {
                if (IntentUtils.canBeUriSharedOrOpened(getApplicationContext(), uris.get(0))) {
                    Intent intent = IntentUtils.createShareUriIntent(getApplicationContext(), uris.get(0));

                    // Keep the pin lock from timing out while the user is in the other app.
                    PincodeAppLock.getInstance().setExtendedTimeout();

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.intent_unavailable, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // A wildcard type, since the selection can mix file types.
                intent.setType("*/*");
                //Important - need permission to read the uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser is built up front, but availability is tested against the inner send
                // intent below.
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.share));

                // If there are apps to share content with
                if (IntentUtils.isIntentAvailable(this, intent)) {
                    // Keep the pin lock from timing out while the user is in the other app.
                    PincodeAppLock.getInstance().setExtendedTimeout();

                    startActivity(chooserIntent);
                } else {
                    Toast.makeText(this, R.string.intent_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void shareVirtualFile() {
        if (virtualFile == null) {
            return;
        }

        // A one-element list sends a file that is not yet downloaded to DownloadFileActivity, and
        // sends a downloaded file straight to the share intent.
        onShare(Collections.singletonList(virtualFile));
    }

    @Override
    public void onDelete(List<RfVirtualFile> virtualFiles) {
        // Kept so onActivityResult can delete the same files once the user confirms.
        selectedVirtualFiles = virtualFiles;
        startActivityForResult(DialogActivity.createIntent(this, R.string.options__delete_selected_warning, R.string._continue),
                REQUEST_CODE__DELETE_SELECTED_DIALOG);
    }

    public void deleteVirtualFiles() {
        if (virtualFile != null) {
            // The warning text depends on whether the entry is a file or a folder; the confirmed
            // result returns to onActivityResult with REQUEST_CODE__DELETE_DIALOG.
            startActivityForResult(DialogActivity.createIntent(this,
                            virtualFile.isFile ? R.string.options__delete_file_warning :
                                    R.string.options__delete_folder_warning,
                            R.string._continue),
                    REQUEST_CODE__DELETE_DIALOG);
        }
    }

    @Override
    public void onCreatePublicLink(RfVirtualFile virtualFile) {
        Context context = getApplicationContext();

        // Use the sub share's id if the file lies in a sub share.
        virtualFile.shareId = DatabaseHelpers.getSubShareAwareShareId(context, virtualFile.shareId, virtualFile.internalName);

        // Looked up after the share id is replaced, so the domain and token belong to the sub
        // share when there is one.
        Pair<String, String> domainAndToken = DatabaseHelpers.getDomainAndToken(context, virtualFile.shareId);

        CreatePublicLinkDialogFragment fragment = CreatePublicLinkDialogFragment.newInstance(
                domainAndToken.second, virtualFile, domainAndToken.first);

        // commitAllowingStateLoss lets the dialog be added even after the state was saved, at the
        // cost of losing it if the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "CreatePublicLinkDialogFragment")
                .commitAllowingStateLoss();
    }

    public void createPublicLink() {
        // Nothing to link until the loader has delivered the file.
        if (virtualFile != null) {
            onCreatePublicLink(virtualFile);
        }
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

    /**
     * Points the screen at another file and re-queries it; the result arrives through
     * onLoadFinished.
     */
    public void reloadVirtualFile(String virtualFileInternalName) {
        this.virtualFileInternalName = virtualFileInternalName;
        Bundle bundle = new Bundle();
        bundle.putString("EXTRAS_INTERNAL_NAME", this.virtualFileInternalName);
        getSupportLoaderManager().restartLoader(LOADER_ID__VIRTUAL_FILE, bundle, virtualFileLoader);
    }

    public void lockVirtualFile() {
        // The task runs on the thread pool and turns the flag into ACTION_LOCK or ACTION_UNLOCK.
        FenriLixThreadPool.post(new SafeLockRequestTask(virtualFile, true));
    }

    public void unlockVirtualFile() {
        FenriLixThreadPool.post(new SafeLockRequestTask(virtualFile, false));
    }

    /**
     * Overrides should call super so the pending flag is reset to null; otherwise onResume replays
     * the same change again.
     */
    protected void onFileChanged() {
        fileChanged = null;
    }

    protected void onFolderChanged() {
        folderChanged = null;
    }

    protected void onCannotShareNotDownloadedFile() {
    }

    protected void onVirtualFileDeleted(RfVirtualFile file) {
    }

    /**
     * Ends the loading state on any delete response, success or failure; on success, subclasses
     * are told through onVirtualFileDeleted.
     */
    public void deleteVirtualFileResponse(DeleteVirtualFileResponse event) {
        isLoading = false;
        onEnableVirtualFileActions();
        if (event.getError() == null) {
            onVirtualFileDeleted(virtualFile);
        } else {
            Toast.makeText(BaseVirtualFileActionActivity.this, R.string.options__delete_folder_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used to lock or unlock file. Lock or unlock will depend on flag lock.
     */
    private static class SafeLockRequestTask implements Runnable {

        RfVirtualFile virtualFile;
        boolean lock;

        public SafeLockRequestTask(RfVirtualFile virtualFile, boolean lock) {
            this.virtualFile = virtualFile;
            this.lock = lock;
        }

        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(virtualFile,
                    lock ? SafeClientApiSimpleAction.ACTION_LOCK : SafeClientApiSimpleAction.ACTION_UNLOCK));
        }
    }

    /**
     * Wraps one file in an ACTION_DELETE request that is posted from the thread pool.
     */
    private static class  SafeDeleteRequestTask implements Runnable {

        RfVirtualFile virtualFile;

        public SafeDeleteRequestTask(RfVirtualFile virtualFile) {
            this.virtualFile = virtualFile;
        }

        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(virtualFile, SafeClientApiSimpleAction.ACTION_DELETE));
        }
    }

    /**
     * Sends the whole list in a single ACTION_BULK_DELETE request instead of one request per file.
     */
    private static class SafeBulkDeleteRequestTask implements Runnable {

        List<RfVirtualFile> virtualFileList;

        public SafeBulkDeleteRequestTask(List<RfVirtualFile> virtualFileList) {
            this.virtualFileList = virtualFileList;
        }

        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new SafeClientApiBulkAction(virtualFileList, SafeClientApiBulkAction.ACTION_BULK_DELETE));
        }
    }
}
