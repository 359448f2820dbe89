/*
 * Hosts the upload screen for one parent folder and launches the camera for it. The launch intent
 * carries the parent id and an optional quick action. onCreate adds an UploadFragment under a
 * fixed tag and, for quick actions, hides its container. When the fragment asks for camera photos,
 * the activity checks for a camera and for the CAMERA permission; if the permission is missing it
 * requests it and launches CameraActivity from the permission result once granted. Returning from
 * the camera ends the activity in quick-action mode.
 */
package com.fenrilix.clouddrive.ui.upload;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UploadActivity extends AppCompatActivity implements
        UploadFragment.UploadFragmentListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private View mainHolder;

    /**
     * Lets lint check that quickAction values are one of the four constants below; source
     * retention keeps the annotation out of the compiled classes.
     */
    @IntDef({QUICK_ACTION__TAKE_PHOTO, QUICK_ACTION__FROM_CAMERA, QUICK_ACTION__FROM_EXISTING_FILES, QUICK_ACTION__NO_ACTION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QuickAction {}

    public static final int QUICK_ACTION__NO_ACTION = -1;
    public static final int QUICK_ACTION__TAKE_PHOTO = 0;
    public static final int QUICK_ACTION__FROM_CAMERA = 1;
    public static final int QUICK_ACTION__FROM_EXISTING_FILES = 2;

    /**
     * These codes let onActivityResult and onRequestPermissionsResult tell camera returns and
     * permission answers apart from other requests.
     */
    private static final int REQUESTCODE__CAMERA = 776;
    private static final int REQUESTCODE__PERMISSION_CAMERA = 69;

    private static final String EXTRAS__PARENT_ID = "EXTRAS__PARENT_ID";
    private static final String EXTRAS__QUICK_ACTION = "EXTRAS__QUICK_ACTION";

    private static final String TAG__UPLOAD_FRAGMENT = "TAG__UPLOAD_FRAGMENT";

    public static Intent createIntent(Context context, String parentId) {
        return createIntent(context, parentId, QUICK_ACTION__NO_ACTION);
    }

    public static Intent createIntent(Context context, String parentId, @QuickAction int quickAction) {
        Intent result = new Intent(context, UploadActivity.class);
        result.putExtra(EXTRAS__PARENT_ID, parentId);

        // No extra is written for NO_ACTION. Readers use NO_ACTION as their default, so an absent
        // extra means the same thing.
        if (quickAction != QUICK_ACTION__NO_ACTION) {
            result.putExtra(EXTRAS__QUICK_ACTION, quickAction);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        mainHolder = findViewById(R.id.holderCL);

        View container = findViewById(R.id.container);
        // Read on recreation too, so a quick-action launch keeps its container hidden.
        int quickAction = getIntent().getIntExtra(EXTRAS__QUICK_ACTION, QUICK_ACTION__NO_ACTION);
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            String parentId = intent.getStringExtra(EXTRAS__PARENT_ID);
            quickAction = intent.getIntExtra(EXTRAS__QUICK_ACTION, QUICK_ACTION__NO_ACTION);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, UploadFragment.getInstance(parentId, quickAction), TAG__UPLOAD_FRAGMENT)
                    .commit();
        }

        if (quickAction != QUICK_ACTION__NO_ACTION) {
            // INVISIBLE rather than GONE hides the fragment while keeping the container's space in
            // the layout.
            container.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Intent intent = getIntent();
        int quickAction = intent.getIntExtra(EXTRAS__QUICK_ACTION, QUICK_ACTION__NO_ACTION);
        // In quick-action mode the activity finishes whenever the camera screen returns, whatever
        // its result code; otherwise the upload screen stays open.
        if (requestCode == REQUESTCODE__CAMERA && quickAction != QUICK_ACTION__NO_ACTION) {
            finish();
        }
    }

    @Override
    public void cancel() {
        finish();
    }

    @Override
    public void takeImagesFromCamera(String parentId, String shareId) {
        if(checkCameraHardware()){
            // Without the permission the camera is not opened here; the launch happens in
            // onRequestPermissionsResult if the user grants it.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                startActivityForResult(CameraActivity.createIntent(this, shareId, parentId), REQUESTCODE__CAMERA);
            }
        } else {
            Toast.makeText(this, R.string.upload__camera_not_available, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUESTCODE__PERMISSION_CAMERA) {
            // Exactly one permission is requested, so one result is expected. An interrupted
            // request gives an empty array and falls through to the not-granted snackbar.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the launch takes the share id from the tagged fragment and the
                // parent id from this activity's intent. It is skipped when the fragment is
                // missing or has no share id.
                Fragment uploadFragment = getSupportFragmentManager().findFragmentByTag(TAG__UPLOAD_FRAGMENT);
                if (uploadFragment != null) {
                    UploadFragment fragment = ((UploadFragment)uploadFragment);
                    if (fragment.getShareId() != null) {
                        startActivityForResult(CameraActivity.createIntent(this,
                                fragment.getShareId(),
                                getIntent().getStringExtra(EXTRAS__PARENT_ID)),
                                REQUESTCODE__CAMERA);

                    }
                }
            } else {
                Snackbar.make(mainHolder, R.string._permission_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestCameraPermission() {
        // If the user has denied the permission before, a rationale snackbar is shown and the
        // request is made only after they tap OK; otherwise the system dialog is requested at
        // once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(mainHolder, R.string.upload_camera_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string._ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(UploadActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUESTCODE__PERMISSION_CAMERA);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUESTCODE__PERMISSION_CAMERA);
        }
    }

    private boolean checkCameraHardware() {
        // Reports whether the device declares the camera feature; when it does not, the user gets
        // a toast instead of the camera.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
