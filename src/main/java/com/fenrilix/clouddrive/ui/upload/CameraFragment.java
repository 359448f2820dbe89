/*
 * Shows a live camera preview with a capture button and turns each photo into a queued upload. A
 * tap disables the button and shows progress. The picture callback then names the JPEG by
 * timestamp, hands the bytes to a background task that adds them to the upload queue, and restarts
 * the preview and re-enables the button. An orientation listener, created once and enabled between
 * onResume and onPause, snaps the device angle to a quarter turn and rotates the button and
 * preview to match.
 */
package com.fenrilix.clouddrive.ui.upload;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.service.upload.UploadsQueue;
import com.fenrilix.clouddrive.ui.events.FailedToAddFileToUploadQueue;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraFragment extends Fragment {

    private static final String DEFAULT_PHOTO_NAME = "JPEG_%s.jpg";

    /**
     * Last snapped angle, one of 0, 90, 180 or 270. It starts at -1 so the first sensor reading
     * always counts as a change and applies the rotation.
     */
    private int normalizedOrientationDegree = -1;
    private OrientationEventListener orientationEventListener;

    private ImageView captureButton;
    private ProgressBar progressBar;
    private CameraPreview cameraPreview;

    private String parentId, shareId;

    /**
     * Includes milliseconds, so photos taken in different milliseconds get different names.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);

    private static String ARGS__SHARE_ID = "ARGS__SHARE_ID";
    private static String ARGS__PARENT_ID = "ARGS__PARENT_ID";

    /**
     * Passes the ids through fragment arguments, which are kept when the fragment is recreated
     * through its no-argument constructor.
     */
    public static CameraFragment getInstance(String shareId, String parentId) {
        CameraFragment result = new CameraFragment();

        Bundle args = new Bundle();
        args.putString(ARGS__PARENT_ID, parentId);
        args.putString(ARGS__SHARE_ID, shareId);

        result.setArguments(args);

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_camera, container, false);

        parentId = getArguments().getString(ARGS__PARENT_ID);
        shareId = getArguments().getString(ARGS__SHARE_ID);

        cameraPreview = new CameraPreview(getActivity().getApplication());

        FrameLayout previewLayout = result.findViewById(R.id.camera_preview);
        previewLayout.addView(cameraPreview);

        progressBar = result.findViewById(R.id.progressBar);

        captureButton = result.findViewById(R.id.captureIV);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the clicked button blocks a second capture until the picture callback
                // or onResume enables it again.
                v.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                cameraPreview.takePicture(pictureProcessCallback);
            }
        });

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera released in onPause. It also resets the button and progress bar in
        // case a capture was in flight when the fragment paused.
        cameraPreview.restartCameraIfNeeded();

        progressBar.setVisibility(View.GONE);
        captureButton.setEnabled(true);

        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(getActivity(),
                    SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    int previousNormalizedOrientationDegree = normalizedOrientationDegree;
                    // Rounds to the nearest quarter turn with integer division: 100 gives 145 / 90
                    // * 90 = 90, 330 gives 360, which wraps to 0, and -1 (orientation unknown)
                    // gives 0.
                    normalizedOrientationDegree = ((orientation + 45) / 90 * 90) % 360;

                    if (previousNormalizedOrientationDegree != normalizedOrientationDegree) {
                        // The button turns opposite to the device so it stays upright; a device
                        // angle of 90 gives a rotation of 270.
                        int rotation = (360 - normalizedOrientationDegree) % 360;
                        captureButton.setRotation(rotation);
                        captureButton.invalidate();
                        cameraPreview.setCameraDisplayOrientation(normalizedOrientationDegree);
                    }
                }
            };
        }

        // Without an orientation sensor the listener stays disabled, so the button and preview
        // keep their initial rotation.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    @Override
    public void onPause() {
        orientationEventListener.disable();
        cameraPreview.releaseCameraAndPreview();
        super.onPause();
    }

    //region Camera Callbacks
    private Camera.PictureCallback pictureProcessCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // The name is JPEG_ followed by the yyyyMMdd_HHmmssSSS timestamp and .jpg.
            final String publicName = String.format(DEFAULT_PHOTO_NAME, dateFormat.format(new Date()));

            // Queueing runs off this thread. The task gets the application context, and being a
            // static class it holds no reference to the fragment.
            FenriLixThreadPool.post(new AddFileToUploadQueueTask(getActivity().getApplicationContext(),
                    data, publicName, shareId, parentId));

            // The camera preview stops after a picture is taken, so it is restarted here. The
            // restart is posted to the current thread's looper and runs after this callback
            // returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cameraPreview.startPreview();

                    progressBar.setVisibility(View.GONE);
                    captureButton.setEnabled(true);
                }
            });
        }
    };
    //endregion


    private static class AddFileToUploadQueueTask implements Runnable {
        private byte[] data;
        private String shareId;
        private String parentId;
        private String publicName;
        private Context context;

        public AddFileToUploadQueueTask(Context context, byte[] data, String publicName, String shareId, String parentId) {
            this.context = context;
            this.data = data;
            this.shareId = shareId;
            this.parentId = parentId;
            this.publicName = publicName;
        }

        @Override
        public void run() {
            // Null or empty image data is dropped without posting any failure event.
            if (data != null && data.length > 0) {
                try {
                    UploadsQueue.addUpload(context, data, publicName, shareId, parentId);
                    // On success an UploadFilesRequest goes out on the bus from getBBusInstance. A
                    // failed add instead posts FailedToAddFileToUploadQueue on the main bus, where
                    // CameraActivity shows it as a snackbar while resumed.
                    BusProvider.getBBusInstance().post(new UploadFilesRequest());
                } catch (UploadFileFailedException ufe) {
                    BusProvider.getInstance().post(new FailedToAddFileToUploadQueue(ufe));
                }
            }
        }
    }
}
