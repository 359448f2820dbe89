/*
 * Glide request listener that shows the thumbnail and hides its progress bar once the image
 * resource is ready. Both views are held through weak references, so the listener does not keep
 * them alive, and a view that has been collected is skipped. Both callbacks return false, so Glide
 * still delivers the resource or the error to the target as usual.
 */
package com.fenrilix.clouddrive.ui.folders.gallery;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

public class GlideLoadCallback implements RequestListener<Uri, GlideDrawable>
{
	private WeakReference<ImageView> mThumbnailRef;
	private WeakReference<ProgressBar> mProgressbarRef;

	public GlideLoadCallback(ImageView thumbnail, ProgressBar progressbar)
	{
		mThumbnailRef = new WeakReference<>(thumbnail);
		mProgressbarRef = new WeakReference<>(progressbar);
	}

	@Override
	public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource)
	{
		// On failure neither view is touched, so the progress bar stays visible and the thumbnail
		// keeps its old visibility.
		return false;
	}

	@Override
	public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
	{
		ImageView thumbnail;
		ProgressBar progressbar;
		thumbnail = mThumbnailRef.get();
		if(thumbnail != null)
			thumbnail.setVisibility(View.VISIBLE);
		progressbar = mProgressbarRef.get();
		if(progressbar != null)
			progressbar.setVisibility(View.GONE);
		return false;
	}
}
