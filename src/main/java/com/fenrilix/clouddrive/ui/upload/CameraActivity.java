/*
 * Hosts the full-screen camera screen for one upload destination. It takes a share id and a parent
 * id from its launch intent and hands them to a single CameraFragment. While resumed, it listens
 * on the shared event bus for failures to queue a captured photo and shows each failure as a
 * snackbar.
 */
package com.fenrilix.clouddrive.ui.upload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.ui.events.FailedToAddFileToUploadQueue;
import com.squareup.otto.Subscribe;

public class CameraActivity extends AppCompatActivity {

    View mainHolder;

    /**
     * Keys for the intent extras that createIntent writes and onCreate reads back, so both sides
     * must use the same key.
     */
    private static String EXTRAS__SHARE_ID = "EXTRAS__SHARE_ID";
    private static String EXTRAS__PARENT_ID = "EXTRAS__PARENT_ID";

    public static Intent createIntent(Context context, String shareId, String parentId) {
        Intent result = new Intent(context, CameraActivity.class);
        result.putExtra(EXTRAS__PARENT_ID, parentId);
        result.putExtra(EXTRAS__SHARE_ID, shareId);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Locks the screen to one orientation so rotating the device does not recreate the
        // activity; the fragment rotates its own controls instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mainHolder = findViewById(R.id.container);

        PincodeAppLock.getInstance().setExtendedTimeout();

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation keeps a single fragment in the container.
        if (savedInstanceState == null) {
            String shareId = getIntent().getStringExtra(EXTRAS__SHARE_ID);
            String parentId = getIntent().getStringExtra(EXTRAS__PARENT_ID);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, CameraFragment.getInstance(shareId, parentId))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered only between onResume and onPause, so failure events are
        // handled only while the screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onFailedToAddFileToUploadQueue(final FailedToAddFileToUploadQueue event) {
        // Error code 1 means the storage is full
        String errorMessage = (event.getError().getErrorCode() == UploadFileFailedException.NO_SPACE_ON_DRIVE) ?
            getString(R.string.upload__failed_no_space) :
            getString(R.string.upload__failed_to_add_to_upload_queue, event.getError().getFileName());

        // The snackbar stays until the user taps OK; the empty listener is enough because tapping
        // a snackbar action dismisses it.
        Snackbar
                .make(mainHolder, errorMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string._ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();

    }
}
