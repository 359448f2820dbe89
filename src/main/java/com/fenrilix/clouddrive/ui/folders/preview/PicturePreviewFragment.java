/*
 * Shows a single image URI with Glide and shows a spinner until the load ends. The host activity
 * must implement PreviewFragmentListener: touches on the image and successful loads are reported
 * to it. The Glide cache key includes a signature taken from the file's last-write-time argument,
 * or the current time when that argument is absent. refresh replaces the signature with a new time
 * so Glide fetches the image again instead of reusing the cached copy. The load callback holds
 * only weak references to the spinner and listener.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.utils.glide.FitCenterNoUpScaleBitmapTransformation;

import java.lang.ref.WeakReference;

/**
 * Basic picture preview fragment, which uses Glide to show downloaded image
 */
public class PicturePreviewFragment extends Fragment implements SliderFragment {

    /**
     * Upper-case image extensions listed as displayable; nothing in this class reads the list.
     */
    public static final String[] SUPPORTED_IMAGE_FILES = {"JPG", "JPEG", "GIF", "PNG", "BMP", "WEBP"};

    private Uri uri;
    private Long signature = null;

    private ImageView imageView;
    private ProgressBar progressbar;
    private PreviewFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails right at attach, with the context
            // named in the message.
            listener = (PreviewFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PreviewFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uri = Uri.parse(getArguments().getString("EXTRAS_FILE_URI"));
            // -1 is the default used when the argument is missing.
            long valueSignature = getArguments().getLong("EXTRAS_FILE_LAST_WRITE_TIME", -1L);
            // A missing time falls back to the current time, which gives a key unlikely to match
            // an earlier cache entry. A supplied 1700 gives signature "1700".
            signature = (valueSignature == -1L) ? System.currentTimeMillis() : valueSignature;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View topView = inflater.inflate(R.layout.fragment_picture_preview, container, false);

        imageView = (ImageView) topView.findViewById(R.id.imageView);
        progressbar = (ProgressBar) topView.findViewById(R.id.progressbar);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This fires for every touch event of a gesture, not only taps. Returning false
                // leaves the event unconsumed.
                listener.onImageTap();
                return false;
            }
        });

        Glide.with(PicturePreviewFragment.this)
                .load(uri)
                .signature(new StringSignature(Long.toString(signature)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new FitCenterNoUpScaleBitmapTransformation(getContext()))
                .listener(new GlideCallback(progressbar, listener))
                .into(imageView);

        return topView;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to the activity after detaching.
        listener = null;
        super.onDetach();
    }

    @Override
    public void refresh() {
        // A fresh time gives a cache key that differs from the earlier one. For example, 1700
        // becomes the current time, so the earlier cached image is skipped and the source is
        // loaded again with otherwise identical options.
        signature = System.currentTimeMillis();
        Glide.with(PicturePreviewFragment.this)
                .load(uri)
                .signature(new StringSignature(Long.toString(signature)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new FitCenterNoUpScaleBitmapTransformation(getContext()))
                .listener(new GlideCallback(progressbar, listener))
                .into(imageView);
    }

    /**
     * The class is static and holds weak references, so a pending Glide request keeps neither the
     * fragment nor its views reachable.
     */
    private static class GlideCallback implements RequestListener<Uri, GlideDrawable> {

        private WeakReference<ProgressBar> mProgressbarRef;
        private WeakReference<PreviewFragmentListener> previewFragmentListenerRef;

        public GlideCallback(ProgressBar progressbar, PreviewFragmentListener previewFragmentListener) {
            this.mProgressbarRef = new WeakReference<ProgressBar>(progressbar);
            this.previewFragmentListenerRef = new WeakReference<PreviewFragmentListener>(previewFragmentListener);
        }

        @Override
        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                   boolean isFirstResource) {
            ProgressBar mProgressbar = mProgressbarRef.get();
            if (mProgressbar != null) {
                mProgressbar.setVisibility(View.GONE);
            }
            // Returning false lets Glide go on with its default failure handling for the target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Uri model,
                                       Target<GlideDrawable> target,
                                       boolean isFromMemoryCache, boolean isFirstResource) {
            ProgressBar mProgressbar = mProgressbarRef.get();
            if (mProgressbar != null) {
                mProgressbar.setVisibility(View.GONE);
            }

            PreviewFragmentListener previewFragmentListener = previewFragmentListenerRef.get();
            if (previewFragmentListener != null) {
                // Only a successful load reaches the listener; failures just hide the spinner.
                previewFragmentListener.onPreviewLoaded();
            }

            return false;
        }
    }
}
