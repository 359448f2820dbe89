/*
 * Builds the intent that opens a preview for a virtual file, choosing the screen and the preview
 * type from the file suffix. Images go to PreviewSlideActivity, and video or audio go to
 * PreviewActivity. Both routes get the same set of extras, including a content URI assembled from
 * share id, parent id, internal name and public name. createAudioPreviewIntent starts from an
 * existing URI instead and sets a smaller set of extras.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PreviewIntentFactory {

    /**
     * Preview modes.
     */
    public static final int PREVIEW__IMAGE_ZOOM = 0;
    public static final int PREVIEW__IMAGE_WITHOUT_ZOOM = 1;
    public static final int PREVIEW__AUDIO = 2;
    public static final int PREVIEW__VIDEO = 3;
    /**
     * createIntent never puts this value; it is the fallback type PreviewActivity reads when
     * EXTRAS_TYPE is missing.
     */
    public static final int PREVIEW__NOT_SUPPORTED = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PREVIEW__IMAGE_ZOOM, PREVIEW__IMAGE_WITHOUT_ZOOM, PREVIEW__AUDIO, PREVIEW__VIDEO, PREVIEW__NOT_SUPPORTED})
    public @interface PreviewType {
    }

    public static Intent createIntent(Context context, RfVirtualFile record, String orderBy, boolean cleanUpAfterGalleryClosed, boolean isWritable) {
        Intent intent = null;
        String ext = record.getFileTypeSuffix();
        // With no suffix no type can be chosen, so null is returned; callers must handle a null
        // intent, which unsupported suffixes also produce.
        if (TextUtils.isEmpty(ext)) {
            return null;
        }

        // Locale.ROOT keeps the uppercasing independent of the device locale, so "gif" becomes
        // "GIF" even under a Turkish locale.
        ext = ext.toUpperCase(Locale.ROOT);
        // The lists are checked in this order, so a suffix that appears in both image lists gets
        // the zoomable preview.
        if (Arrays.asList(PictureZoomPreviewFragment.SUPPORTED_IMAGE_FILES).contains(ext)) {
            intent = new Intent(context, PreviewSlideActivity.class);
            intent.putExtra("EXTRAS_TYPE", PREVIEW__IMAGE_ZOOM);
        } else if (Arrays.asList(PicturePreviewFragment.SUPPORTED_IMAGE_FILES).contains(ext)) {
            intent = new Intent(context, PreviewSlideActivity.class);
            intent.putExtra("EXTRAS_TYPE", PREVIEW__IMAGE_WITHOUT_ZOOM);
        } else if (Arrays.asList(VideoPreviewFragment.SUPPORTED_VIDEO_FILES).contains(ext)) {
            intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("EXTRAS_TYPE", PREVIEW__VIDEO);
        } else if (Arrays.asList(AudioPreviewFragment.SUPPORTED_AUDIO_FILES).contains(ext)) {
            intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("EXTRAS_TYPE", PREVIEW__AUDIO);
        }

        if (intent != null) {
            // appendPath encodes each segment, so names with slashes or spaces stay one segment
            // each; PreviewSlideActivity rebuilds the same layout for gallery items.
            Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                    .appendPath(record.shareId)
                    .appendPath(record.parentId)
                    .appendPath(record.internalName)
                    .appendPath(record.publicName)
                    .build();

            intent.putExtra("EXTRAS_FILE_URI", uri.toString());
            intent.putExtra("EXTRAS_FILE_NAME", record.publicName);
            intent.putExtra("EXTRAS_INTERNAL_NAME", record.internalName);
            intent.putExtra("EXTRAS_FILE_LAST_WRITE_TIME", record.lastWriteTime);
            // Tells either preview screen whether to clear the gallery folder on back and after
            // deletion.
            intent.putExtra("EXTRAS_CLEAN_UP", cleanUpAfterGalleryClosed);
            intent.putExtra("EXTRAS_ORDER_BY", orderBy);
            intent.putExtra("EXTRAS_PARENT_ID", record.parentId);
            intent.putExtra("EXTRAS_SHARE_ID", record.shareId);
            intent.putExtra("EXTRA_IS_WRITABLE", isWritable);
        }

        return intent;
    }

    /**
     * Convenience overload that always asks for gallery clean-up.
     */
    public static Intent createIntent(Context context, RfVirtualFile record, String orderBy, boolean isWritable) {
        return createIntent(context, record, orderBy, true, isWritable);
    }

    public static Intent createAudioPreviewIntent(Context context, Uri uri, boolean isWritable) {
        // No EXTRAS_CLEAN_UP, parent id or order is set, so PreviewActivity defaults clean-up to
        // true.
        Intent intent = new Intent(context, PreviewActivity.class);
        List<String> segments = uri.getPathSegments();
        intent.putExtra("EXTRAS_FILE_URI", uri.toString());
        intent.putExtra("EXTRAS_FILE_NAME", uri.getLastPathSegment());
        // The URI needs at least four path segments: index 3 is taken as the internal name and the
        // last as the file name, and List.get throws IndexOutOfBoundsException on shorter paths.
        intent.putExtra("EXTRAS_INTERNAL_NAME", segments.get(3));
        intent.putExtra("EXTRAS_TYPE", PREVIEW__AUDIO);
        intent.putExtra("EXTRA_IS_WRITABLE", isWritable);
        return intent;
    }


}
