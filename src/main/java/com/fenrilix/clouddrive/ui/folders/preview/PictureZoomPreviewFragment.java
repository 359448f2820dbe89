/*
 * Shows a zoomable image with SubsamplingScaleImageView, rotated according to its EXIF
 * orientation. The rotation must be known before the image is set. On a first creation, a Loader
 * reads it off the main thread, and onLoadFinished applies the rotation and then the image. On
 * recreation, the rotation saved in onSaveInstanceState is reused and the loader is skipped. A
 * GestureDetector forwards confirmed single taps to the host's PreviewFragmentListener once the
 * view is ready. Image events hide the spinner, and only a full load notifies the listener.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fenrilix.clouddrive.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The preview/viewer fragment able to zoom in and out.
 */
public class PictureZoomPreviewFragment extends Fragment implements
        SliderFragment, LoaderManager.LoaderCallbacks<Integer> {

    /**
     * This list is narrower than the plain preview's and leaves out GIF and BMP.
     */
    public static final String[] SUPPORTED_IMAGE_FILES = {"JPG", "JPEG", "PNG", "WEBP"};

    private Uri uri;

    /**
     * Null until the rotation is known; afterwards it holds 0, 90, 180 or 270 degrees.
     */
    private Integer orientation;
    private SubsamplingScaleImageView imageView;
    private PreviewFragmentListener listener;

    private ProgressBar progressbar;
    private GestureDetector gestureDetector;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (PreviewFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PreviewFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both the view setup and the loader read uri, so it is set here, before onCreateView.
            uri = Uri.parse(getArguments().getString("EXTRAS_FILE_URI"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View topView = inflater.inflate(R.layout.fragment_picture_preview_zoom, container, false);

        imageView = (SubsamplingScaleImageView) topView.findViewById(R.id.imageView);
        progressbar = (ProgressBar) topView.findViewById(R.id.progressbar);

        if (savedInstanceState != null) {
            // -1 marks a missing key, since a saved rotation is always 0, 90, 180 or 270.
            int savedOrientation = savedInstanceState.getInt("EXTRAS_ORIENTATION", -1);
            if (savedOrientation != -1) {
                orientation = savedOrientation;
            }
        }
        if (orientation == null) {
            // forceLoad is what starts loadInBackground, because GetOrientationTask does not
            // override onStartLoading. Loader id 0 identifies this loader.
            getLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            // The orientation is set before the image so the first decode already uses it.
            imageView.setOrientation(orientation);
            imageView.setImage(ImageSource.uri(uri));
        }

        // The detector tells single taps apart from double taps and drags, so zoom gestures are
        // not reported as taps to the host.
        gestureDetector = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        // Taps before the image is ready are consumed without being forwarded.
                        if (imageView != null && imageView.isReady()) {
                            listener.onImageTap();
                        }
                        return true;
                    }
                });

        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch event is fed to the detector, and its result becomes the listener's
                // return value.
                return gestureDetector.onTouchEvent(event);
            }
        });

        imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onImageLoaded() {
                // listener is set to null in onDetach, so a late load event checks it first.
                if (listener != null) {
                    listener.onPreviewLoaded();
                }

                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                // Load errors only hide the spinner; the listener is not told.
                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onImageLoadError(Exception e) {
                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTileLoadError(Exception e) {
                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }
        });

        return topView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a known rotation is saved. Otherwise the key is absent and the loader runs again
        // after recreation.
        if (orientation != null) {
            outState.putInt("EXTRAS_ORIENTATION", orientation);
        }
    }

    @Override
    public void onDestroyView() {
        // recycle releases the bitmaps and tiles held by the view when its layout goes away.
        imageView.recycle();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // The loader captures the uri already set in onCreate.
        return new GetOrientationTask(getContext(), uri);
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer orientation) {
        // A null result maps to 0 degrees, which is also what loadInBackground returns on any
        // failure.
        this.orientation = orientation == null ? 0 : orientation;
        imageView.setOrientation(this.orientation);
        imageView.setImage(ImageSource.uri(uri));
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    @Override
    public void refresh() {
        // This reloads from the same URI with the known rotation, without reading the EXIF data
        // again.
        imageView.setOrientation(orientation);
        imageView.setImage(ImageSource.uri(uri));
    }

    /**
     * Reads the EXIF orientation of the image and maps it to a rotation in degrees.
     */
    private static class GetOrientationTask extends AsyncTaskLoader<Integer> {

        /**
         * The class is static and keeps only the URI and the loader's context, not the fragment.
         */
        private Uri uri;

        public GetOrientationTask(Context context, Uri uri) {
            super(context);
            this.uri = uri;
        }

        @Override
        public Integer loadInBackground() {
            InputStream inputStream = null;
            try {
                inputStream = getContext()
                        .getContentResolver()
                        .openInputStream(uri);
                // Glide's ImageHeaderParser reads the EXIF orientation tag from the start of the
                // stream.
                int orientation = new ImageHeaderParser(inputStream).getOrientation();

                // Only the three plain rotations map to degrees. Every other value, including
                // normal and mirrored orientations, ends at return 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            } catch (Exception e) {
                // Any failure, such as a missing file or an unreadable header, is logged and
                // yields 0.
                e.printStackTrace();
            } finally {
                // The stream is closed whether the method returns a rotation or an exception was
                // thrown.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 0;
        }
    }
}
