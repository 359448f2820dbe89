package com.fenrilix.clouddrive.ui.upload;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import timber.log.Timber;

/**
 * Live preview of the first camera. The camera is opened in restartCameraIfNeeded and released in
 * releaseCameraAndPreview; the preview runs while both the camera and the surface exist.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final int CAMERA_ID = 0;

    private Camera camera;
    private boolean hasSurface;
    /** Last device orientation, applied again when the camera is reopened. */
    private int orientationDegrees;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void takePicture(Camera.PictureCallback jpegCallback) {
        camera.takePicture(null, null, jpegCallback);
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void restartCameraIfNeeded() {
        if (camera != null) {
            return;
        }
        camera = Camera.open(CAMERA_ID);
        Camera.CameraInfo info = cameraInfo();
        // CameraActivity keeps the screen in its natural orientation, so only the sensor's own
        // mounting angle turns the preview (mirrored for a front camera).
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        setCameraDisplayOrientation(orientationDegrees);
        if (hasSurface) {
            showPreviewOn(getHolder());
        }
    }

    public void releaseCameraAndPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Device rotation in degrees (0, 90, 180, 270): the JPEG rotation is set so saved pictures are
     * upright.
     */
    public void setCameraDisplayOrientation(int degrees) {
        orientationDegrees = degrees;
        Camera.CameraInfo info = cameraInfo();
        int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - degrees + 360) % 360
                : (info.orientation + degrees) % 360;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(rotation);
        camera.setParameters(parameters);
    }

    private static Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CAMERA_ID, info);
        return info;
    }

    private void showPreviewOn(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Timber.w(e, "Camera preview could not be shown");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.stopPreview();
            showPreviewOn(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
