/*
 * Shrinks an image for Glide so it fits inside the requested size while keeping its aspect ratio,
 * and never enlarges one that already fits. transform hands the work to fitCenter, which picks one
 * scale factor, gets a target bitmap from Glide's pool or creates one, copies the alpha setting
 * and draws the scaled source onto it.
 */
package com.fenrilix.clouddrive.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class FitCenterNoUpScaleBitmapTransformation extends BitmapTransformation {

    public FitCenterNoUpScaleBitmapTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return fitCenter(toTransform, pool, outWidth, outHeight);
    }

    public Bitmap fitCenter(Bitmap bitmap, BitmapPool pool, int outWidth, int outHeight) {
        // Ignore if bitmap is already smaller
        if (bitmap.getWidth() <= outWidth && bitmap.getHeight() <= outHeight)
            return bitmap;

        final float widthPercentage = outWidth / (float) bitmap.getWidth();
        final float heightPercentage = outHeight / (float) bitmap.getHeight();
        // The smaller ratio makes both sides fit. For example, 2000x1000 into 500x500 gives 0.25
        // and 0.5, so 0.25 is used, giving 500x250.
        final float minPercentage = Math.min(widthPercentage, heightPercentage);

        // The int cast drops any fraction, so a side can come out one pixel short.
        final int targetWidth = (int) (minPercentage * bitmap.getWidth());
        final int targetHeight = (int) (minPercentage * bitmap.getHeight());

        // Ignore if bitmap is already smaller
        if (bitmap.getWidth() <= targetWidth && bitmap.getHeight() <= targetHeight)
            return bitmap;

        // The pool may return null, in which case a fresh bitmap is allocated below.
        final Bitmap toReuse = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Bitmap result;
        if (toReuse != null) {
            result = toReuse;
        } else {
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }

        // We don't add or remove alpha, so keep the alpha setting of the Bitmap we were given.
        TransformationUtils.setAlpha(bitmap, result);

        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        // One factor for both axes, drawn from the origin, so the scaled image fills the target
        // exactly.
        matrix.setScale(minPercentage, minPercentage);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, matrix, paint);

        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache keys.
        return "FitCenterNoUpScaleBitmapTransformation.com.fenrilix.clouddrive.ui.folders.preview";
    }
}
