/*
 * Shows the download of one virtual file and acts on its result. It adds a DownloadFileFragment,
 * built from this intent's extras, which draws progress and posts the request. When a
 * DownloadFileResponse for this file's internal name arrives, a failure gives a toast with its
 * cause and a success opens a preview screen or hands a volatile content URI to another app; the
 * activity finishes either way. The bus registration runs from onCreate to onDestroy, so responses
 * still arrive while the screen is paused.
 */
package com.fenrilix.clouddrive.ui.folders.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.NotEnoughSpaceOnDeviceException;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.events.DownloadFileCancelRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewIntentFactory;
import com.fenrilix.clouddrive.utils.IntentUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CancellationException;

public class DownloadFileActivity extends AppCompatActivity {

    private Bus bus = BusProvider.getInstance();

    /**
     * The extras double as the fragment's arguments, so the key constants must match the ones
     * DownloadFileFragment reads; the two flags come back in onDownloadFinished.
     */
    public static Intent createIntent(Context context, RfVirtualFile item, boolean isWritable, boolean isFromOptions) {
        Intent intent = new Intent(context, DownloadFileActivity.class);
        intent.putExtra(DownloadFileFragment.EXTRA_DOWNLOAD_NAME, item.uploadName);
        intent.putExtra(DownloadFileFragment.EXTRA_INTERNAL_NAME, item.internalName);
        intent.putExtra(DownloadFileFragment.EXTRA_PARENT_ID, item.parentId);
        intent.putExtra(DownloadFileFragment.EXTRA_SHARE_ID, item.shareId);
        intent.putExtra(DownloadFileFragment.EXTRA_FILE_NAME, item.publicName);
        intent.putExtra(DownloadFileFragment.EXTRA_CONTENT_LENGTH, item.fileSize);
        intent.putExtra("EXTRA_IS_WRITABLE", isWritable);
        intent.putExtra("IS_FROM_OPTIONS", isFromOptions);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file);

        String fileName = getIntent().getStringExtra(DownloadFileFragment.EXTRA_FILE_NAME);
        TextView tvName = (TextView) findViewById(R.id.tv_folder_name);
        tvName.setText(fileName);

        // On recreation the fragment manager restores the existing fragment, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            DownloadFileFragment fragment = new DownloadFileFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    private void viewFile(Uri uri) {
        // Checked first so that a URI no installed app can open gives a toast instead of a failed
        // start.
        if (IntentUtils.canBeUriSharedOrOpened(this.getApplicationContext(), uri)) {
            Intent intent = IntentUtils.createShareUriIntent(this.getApplicationContext(), uri);
            // Extends the pin lock timeout before control passes to the other app.
            PincodeAppLock.getInstance().setExtendedTimeout();
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.intent_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a minimal RfVirtualFile from just the four ids the preview and URI need; a missing
     * writable flag counts as writable, and a missing options flag as not from options.
     */
    public void onDownloadFinished(String shareId, String parentId, String internalName, String publicName) {
        RfVirtualFile item = new RfVirtualFile();
        item.shareId = shareId;
        item.parentId = parentId;
        item.internalName = internalName;
        item.publicName = publicName;
        boolean isWritable = getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", true);
        boolean isFromOptions = getIntent().getBooleanExtra("IS_FROM_OPTIONS", false);

        Intent intent = PreviewIntentFactory.createIntent(this, item, VirtualFilesDBA.ORDER_BY__PUBLIC_NAME_ASC, isWritable);
        // When opened from the options menu, an available preview is skipped and the file goes to
        // another app, as it does when there is no preview.
        if (intent == null || isFromOptions) {
            // Let any installed app that can handle the file open it.
            // Example: share "s1", parent "p2", internal "i3", name "a.pdf" gives the volatile
            // URI with path /s1/p2/i3/a.pdf appended.
            Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_VOLATILE.buildUpon()
                    .appendPath(shareId)
                    .appendPath(parentId)
                    .appendPath(internalName)
                    .appendPath(publicName)
                    .build();
            viewFile(uri);
            finish();
            return;
        }

        // Finishing after the start means Back from the preview does not return to this progress
        // screen.
        startActivity(intent);
        finish();
    }

    //====================== OTTO BUS LISTENERS ======================================================

    @Subscribe
    public void onDownloadFileResponse(DownloadFileResponse event) {
        String internalName = getIntent().getStringExtra(DownloadFileFragment.EXTRA_INTERNAL_NAME);
        // Every open instance gets every response, so those for other files are ignored.
        if (!event.getInternalName().equals(internalName)) {
            return;
        }
        // Cancellation and lack of space get their own messages; any other exception gives the
        // general failure toast.
        if (event.getException() != null) {
            if (event.getException() instanceof CancellationException) {
                Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_LONG).show();
            } else if (event.getException() instanceof NotEnoughSpaceOnDeviceException) {
                Toast.makeText(this, R.string.error__no_space, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        } else {
            String shareId = getIntent().getStringExtra(DownloadFileFragment.EXTRA_SHARE_ID);
            String publicName = getIntent().getStringExtra(DownloadFileFragment.EXTRA_FILE_NAME);
            // The parent id comes from the event, while share id and name come from the launching
            // intent.
            onDownloadFinished(shareId, event.getParentId(), internalName, publicName);
        }
    }

    @Subscribe
    public void onDownloadFileCancelRequest(DownloadFileCancelRequest event) {
        // Closes the screen when a cancel request is posted, such as the one the fragment's cancel
        // button sends.
        finish();
    }
}
