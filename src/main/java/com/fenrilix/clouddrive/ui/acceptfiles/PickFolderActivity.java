/*
 * Lets the user choose a cloud drive folder for files shared into the app by an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent, or choose an existing file to replace with the shared one.
 * Confirming a folder checks login, then asks for storage read permission, and the permission
 * result starts addNewFile with the folder fragment's share and parent ids. Opening a file asks
 * for confirmation and then calls updateFile. Both paths read URIs from the intent, show progress
 * and post a Runnable to the thread pool that talks to UploadsQueue and answers with bus events.
 * Those events reach the @Subscribe handlers only while the activity is registered, between
 * onResume and onPause.
 */
package com.fenrilix.clouddrive.ui.acceptfiles;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.service.upload.UploadsQueue;
import com.fenrilix.clouddrive.ui.events.FailedToAddFileToUploadQueue;
import com.fenrilix.clouddrive.ui.events.FileAddedToUploadQueue;
import com.fenrilix.clouddrive.ui.folders.select.BaseFolderSelectorActivity;
import com.fenrilix.clouddrive.ui.folders.select.FoldersSelectFragment;
import com.fenrilix.clouddrive.ui.login.SplashScreenActivity;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import timber.log.Timber;

public class PickFolderActivity extends BaseFolderSelectorActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Matches the storage permission result in onRequestPermissionsResult; results with any other
     * request code go to the superclass.
     */
    private static final int REQUESTCODE__PERMISSION_READ_EXTERNAL = 83;
    /**
     * Error snackbars shown one at a time: the head is the one on screen and the rest wait their
     * turn, so an empty queue means none is visible.
     */
    private Queue<Snackbar> snackBarQueue = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(R.string.upload__pick_folder_or_file_for_upload);
        Settings settings = Settings.getInstance();

        /* Check to make sure the user is logged in */
        if (savedInstanceState == null && !settings.isUserLogged()) {
            // openLoginActivity also finishes this activity.
            openLoginActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == REQUESTCODE__PERMISSION_READ_EXTERNAL) {

            // Only one permission is requested, so exactly one result is expected; an empty array,
            // as when the request is interrupted, counts as a denial.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /* Start processing the files to upload */
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                // The upload goes to the share and folder the fragment is browsing; if another
                // fragment fills the container, nothing is queued.
                if (fragment != null && (fragment instanceof FoldersSelectFragment)) {
                    FoldersSelectFragment folderFragment = (FoldersSelectFragment) fragment;
                    addNewFile(folderFragment.getShareId(), folderFragment.getParentId());
                }
            } else {
                /* Show permissions not granted */
                Snackbar.make(mainHolder, R.string._permission_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPositiveButtonClick(String shareId, String parentId, String path) {
        Settings settings = Settings.getInstance();
        // A logged-out user gets only an informational dialog, and nothing is queued.
        if (!settings.isUserLogged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.AppTheme_AlertDialogStyle);
            builder.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /* Do nothing */
                    return;
                }
            });
            builder.setMessage(R.string.upload__user_is_not_validate);
            builder.show();
        } else {
            // The upload itself starts later, from onRequestPermissionsResult.
            requestStoragePermissionsIfNeeded();
        }

    }

    private void requestStoragePermissionsIfNeeded() {
        // When a rationale is due, the request waits behind an indefinite snackbar until the user
        // taps OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(mainHolder, R.string.settings__import_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(
                    R.string._ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Below Jelly Bean no request is made and only the not-granted message
                            // shows, so this path queues no upload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ActivityCompat.requestPermissions(PickFolderActivity.this,
                                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUESTCODE__PERMISSION_READ_EXTERNAL);
                            } else {
                            /* Show permissions not granted */
                                Snackbar.make(mainHolder, R.string._permission_not_granted,
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The request is made even if the permission is already held; the platform then
                // reports the grant at once, and onRequestPermissionsResult starts the upload.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUESTCODE__PERMISSION_READ_EXTERNAL);
            } else {
                /* Show permissions not granted */
                Snackbar.make(mainHolder, R.string._permission_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onNegativeButtonClick() {
        finish();
    }

    @Override
    public String getVirtualFilesSelection() {

        // For a single shared item the listing uses its own selection on parent_id and state 0,
        // while other actions keep the base class selection.
        return Intent.ACTION_SEND.equals(getIntent().getAction()) ?
                "parent_id=? AND state = 0" :
                super.getVirtualFilesSelection();
    }

    @Override
    public void onFileOpened(String shareId, String folderId, String fileId, String fileName) {
        // Each of share, folder, file id and name becomes one path segment of the volatile URI
        // naming the file to replace.
        final Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_VOLATILE
                .buildUpon()
                .appendPath(shareId)
                .appendPath(folderId)
                .appendPath(fileId)
                .appendPath(fileName)
                .build();

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialogStyle);
        builder.setTitle(R.string.upload__file_update)
                .setMessage(getString(R.string.upload__file_update_question,
                        fileName));

        builder.setPositiveButton(R.string.upload__update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateFile(uri);
            }
        });
        // Cancel only closes the dialog; nothing is queued.
        builder.setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    protected String getEmptyFolderString() {
        return getString(R.string.upload__upload_here);
    }

    private void updateFile(Uri oldFileUri) {
        ArrayList<Uri> uris = getUriFromIntent();
        // Null means the intent held no usable URI, and getUriFromIntent has already told the
        // user.
        if (uris == null) {
            return;
        }
        // Only the first URI replaces the file; any further URIs from a multiple share are
        // ignored.
        Uri newFile = uris.get(0);

        // Progress stays on until the success handler finishes the activity or the failure handler
        // clears it.
        setInProgress(true);
        // The application context is passed, so the background task holds no reference to this
        // activity.
        FenriLixThreadPool.post(new UpdateFileTask(getApplicationContext(),
                oldFileUri, newFile));
    }

    private void addNewFile(String shareId, String folderId) {
        ArrayList<Uri> uris = getUriFromIntent();
        if (uris == null) {
            return;
        }

        setInProgress(true);
        FenriLixThreadPool.post(new AddFileTask(getApplicationContext(),
                shareId, folderId, uris));

    }

    private ArrayList<Uri> getUriFromIntent() {
        Intent intent = getIntent();
        ArrayList<Uri> uris = new ArrayList<>();

        // Any action other than the two share actions leaves the list empty, which leads to the
        // cannot-share dialog below.
        switch (intent.getAction()) {
            case Intent.ACTION_SEND: {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri != null) {
                    uris.add(fileUri);
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: {
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList != null) {
                    // Null entries are dropped, so a list of [a, null, b] yields the two URIs a
                    // and b.
                    uriList.removeAll(
                            Collections.singleton((Uri) null));
                    uris.addAll(uriList);
                }
                break;
            }
        }

        // With no URIs the user sees a dialog, the extras and clip data are logged for diagnosis,
        // and null tells callers to stop.
        if (uris.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /* Do nothing */
                    return;
                }
            });
            builder.setMessage(R.string.upload__cannot_share);
            builder.show();

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Timber.i(extras.toString());
            }
            // Intent.getClipData exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    Timber.i(clipData.toString());
                }
            }
            Timber.w("Uri of the files to be shared are null!");
            return null;
        } else {
            return uris;
        }
    }

    /**
     * Runs on the thread pool and queues one replacement. On success it posts the upload request
     * and the added event; on failure it posts only the failure event, so no upload is requested.
     */
    private static class UpdateFileTask implements Runnable {

        private Uri oldFileUri;
        private Uri newFileUri;
        private Context context;

        public UpdateFileTask(Context context, Uri oldFileUri, Uri newFileUri) {
            this.oldFileUri = oldFileUri;
            this.newFileUri = newFileUri;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                UploadsQueue.addUpdate(context, oldFileUri, newFileUri);
                // The upload request is posted only after addUpdate has returned without throwing.
                BusProvider.getBBusInstance().post(new UploadFilesRequest());
                BusProvider.getInstance().post(new FileAddedToUploadQueue());
            } catch (UploadFileFailedException e) {
                BusProvider.getInstance().post(new FailedToAddFileToUploadQueue(e));
            }
        }
    }

    /**
     * Runs on the thread pool and queues each shared URI into the chosen share and folder,
     * reporting each failure separately.
     */
    private static class AddFileTask implements Runnable {
        private Context context;
        private String shareId;
        private String folderId;
        private ArrayList<Uri> uris;

        public AddFileTask(Context context, String shareId, String folderId,
                ArrayList<Uri> uris) {
            this.context = context;
            this.shareId = shareId;
            this.folderId = folderId;
            this.uris = uris;
        }

        @Override
        public void run() {
            // successFullyAdded stays true only if every URI was queued; filesWereQueued turns
            // true once any URI was.
            boolean successFullyAdded = true;
            boolean filesWereQueued = false;
            for (Uri filePath : uris) {
                try {
                    UploadsQueue.addUpload(context, filePath, null, shareId, folderId);
                    filesWereQueued = true;
                } catch (UploadFileFailedException e) {
                    BusProvider.getInstance()
                            .post(new FailedToAddFileToUploadQueue(e));
                    successFullyAdded = false;
                    /* No space left: stop queuing the remaining files */
                    if (e.getErrorCode() == UploadFileFailedException.NO_SPACE_ON_DRIVE) {
                        break;
                    }
                }
            }

            // For example, with three files where the second is a duplicate, the second gets a
            // failure event and the third is still queued. No success event is posted, so the
            // activity stays open, but the upload request below still covers the first and third.
            if (successFullyAdded) {
                BusProvider.getInstance().post(new FileAddedToUploadQueue());
            }
            // Upload work is requested only when at least one file entered the queue, so a run
            // where all files fail starts nothing.
            if (filesWereQueued) {
                BusProvider.getBBusInstance().post(new UploadFilesRequest());
            }
        }
    }

    /**
     * One success event covers the whole batch; the activity closes after the toast.
     */
    @Subscribe
    public void onFileAddedToUploadQueue(FileAddedToUploadQueue event) {
        Toast.makeText(this, R.string.upload__file_added, Toast.LENGTH_LONG).show();
        finish();
    }


    @Subscribe
    public void onFailedToAddFileToUploadQueue(FailedToAddFileToUploadQueue event) {

        // Clearing progress lets the user pick another folder or try again after an error.
        int errorCode = event.getError().getErrorCode();

        setInProgress(false);
        String errorMessage;
        switch (errorCode) {
            case UploadFileFailedException.UPLOAD_ALREADY_EXISTS:
                errorMessage = getString(R.string.upload__failed_duplicate);
                break;
            case UploadFileFailedException.NO_SPACE_ON_DRIVE:
                errorMessage = getString(R.string.upload__failed_no_space);
                break;
            default:
                errorMessage = getString(R.string.upload__failed_to_add_to_upload_queue,
                        event.getError().getFileName());
                break;
        }
        // Tapping OK dismisses this snackbar and brings up the next waiting error.
        Snackbar snackbar = Snackbar.make(mainHolder, errorMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string._ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drop the snackbar just dismissed (the queue head), then show the next
                        // one still waiting, if any.
                        snackBarQueue.poll();
                        Snackbar snackbar = snackBarQueue.peek();
                        if (snackbar != null) {
                            snackbar.show();
                        }

                    }
                });
        // The head stays queued while it is shown, so an empty queue means no error is on screen
        // and this one can appear now.
        if (snackBarQueue.isEmpty()) {
            snackbar.show();
        }
        // Held until its turn comes, so every error is shown in order.
        snackBarQueue.add(snackbar);

    }

    private void openLoginActivity() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // The login screen starts a fresh task and the old one is cleared, so Back cannot return
        // to this picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Text of the base class's confirm button on this screen.
     */
    @Override
    protected int getPositiveButtonClickTextResource() {
        return R.string.upload__add;
    }

    @Override
    protected boolean useBrowserFolderPath() {
        return true;
    }
}
