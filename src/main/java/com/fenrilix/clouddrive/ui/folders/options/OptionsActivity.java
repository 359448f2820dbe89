/*
 * Hosts OptionsFragment and turns its button clicks into the file actions inherited from
 * BaseVirtualFileActionActivity. The inherited callbacks for loading, deleting, and enabling or
 * disabling actions are forwarded to the fragment, which is found again by TAG__OPTION_FRAGMENT.
 * While resumed, the activity listens on the event bus for lock results. It toggles the sync flag
 * of the current file on a background thread, and it closes itself when the public-link dialog is
 * confirmed.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.fileops.LockVirtualFileResponse;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesRequest;
import com.fenrilix.clouddrive.ui.folders.BaseVirtualFileActionActivity;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class OptionsActivity extends BaseVirtualFileActionActivity implements OptionsFragment.OnOptionsFragmentInteractionListener {

    public static final String TAG__OPTION_FRAGMENT = "TAG__OPTION_FRAGMENT";
    /**
     * Result handed back to the caller when the file or folder was deleted, so the caller can tell
     * a deletion apart from a normal close.
     */
    public static final int RESULT_CODE__DELETED = 753;

    private Bus bus = BusProvider.getInstance();

    /**
     * The writable flag is read back in onCreate and passed to OptionsFragment, which uses it to
     * enable rename, delete, link and lock.
     */
    public static Intent createIntent(Context context, String internalName, boolean isWritable) {
        Intent intent = new Intent(context, OptionsActivity.class);
        intent.putExtra("EXTRAS_INTERNAL_NAME", internalName);
        intent.putExtra("EXTRA_IS_WRITABLE", isWritable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it under the same tag and adding it again would duplicate it. A missing
        // writable extra counts as not writable.
        if (savedInstanceState == null) {
            Fragment fragment = new OptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_IS_WRITABLE", getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", false));
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, TAG__OPTION_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so lock responses that arrive while the
        // activity is in the background are not handled here.
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDisableVirtualFileActions() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG__OPTION_FRAGMENT);
        // The lookup returns null if no fragment with the tag has been added yet; in that case the
        // call does nothing.
        if (fragment != null) {
            ((OptionsFragment) fragment).enableActionButtons(false);
        }
    }

    @Override
    protected void onEnableVirtualFileActions() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG__OPTION_FRAGMENT);
        if (fragment != null) {
            ((OptionsFragment) fragment).enableActionButtons(true);
        }
    }

    @Override
    protected void onVirtualFileDeleted(RfVirtualFile rfVirtualFile) {
        Toast.makeText(this, rfVirtualFile.isFile ? R.string.options__delete_file_successs : R.string.options__delete_folder_success, Toast.LENGTH_LONG).show();
        // Sets RESULT_CODE__DELETED before finishing so the caller learns of the deletion.
        setResult(RESULT_CODE__DELETED);
        finish();
    }

    @Override
    protected void onVirtualFileLoaded(RfVirtualFile rfVirtualFile) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG__OPTION_FRAGMENT);
        // Pushes fresh file data into the fragment, which redraws its labels and restarts its size
        // loader.
        if (fragment != null) {
            ((OptionsFragment) fragment).refreshData(rfVirtualFile);
        }
    }

    @Override
    protected void onCannotShareNotDownloadedFile() {
        Toast.makeText(this, R.string.options__file_is_not_dowloaded, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onRenameClick() {
        renameVirtualFile();
    }

    @Override
    public void onCreatePublicLinkClick() {
        createPublicLink();
    }

    @Override
    public void onShareClick() {
        shareVirtualFile();
    }

    @Override
    public void onDeleteClick() {
        deleteVirtualFiles();
    }

    @Override
    public void onSyncStatusClick() {

        RfVirtualFile rfVirtualFile = getVirtualFile();

        if (rfVirtualFile != null) {
            // Posts the inverted flag, so a file with sync true gets false and the reverse; the
            // database write runs off the main thread.
            FenriLixThreadPool.post(new SyncTask(this, rfVirtualFile.internalName, !rfVirtualFile.sync));
        }

    }

    @Override
    public void onLockClick() {
        // Chooses unlock or lock from the file's current isLocked state.
        if (getVirtualFile().isLocked){
            unlockVirtualFile();
        } else {
            lockVirtualFile();
        }
    }

    @Subscribe
    public void onLockVirtualFileResponse(LockVirtualFileResponse response) {
        // Only failures are reported here, as a toast; a successful lock change shows nothing from
        // this handler.
        Throwable error = response.getError();
        if (error != null) {
            Toast.makeText(this, R.string._communication_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPublicLinkConfirmed() {
        finish();
    }

    /**
     * Keeps the application context rather than the activity, so a pending task does not hold on
     * to the activity after it finishes.
     */
    private static class SyncTask implements Runnable {

        private Context context;
        private String internalName;
        private boolean sync;

        public SyncTask(Context context, String internalName, boolean sync) {
            this.context = context.getApplicationContext();
            this.internalName = internalName;
            this.sync = sync;
        }

        @Override
        public void run() {
            // The flag is stored first and the SyncFilesRequest is posted afterwards on the bus
            // from getBBusInstance, so the request follows the new flag.
            DatabaseHelpers.setVirtualFileSyncFlag(context, internalName, sync);
            BusProvider.getBBusInstance().post(new SyncFilesRequest());
        }
    }
}
