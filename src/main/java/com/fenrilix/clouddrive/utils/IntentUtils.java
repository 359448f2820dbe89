package com.fenrilix.clouddrive.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand one of the provider's content URIs to other apps, to open it or to send it.
 */
public class IntentUtils {

    private IntentUtils() {
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static boolean canBeUriSharedOrOpened(Context context, Uri uri) {
        // True when any app can open the URI or receive it; the share chooser needs only one of
        // the two.
        return isIntentAvailable(context, createViewIntent(uri)) || isIntentAvailable(context, createSendIntent(uri));
    }

    /**
     * A chooser over the apps that can send the file, with those that can open it offered first.
     */
    public static Intent createShareUriIntent(Context context, Uri uri) {
        // A null title leaves the chooser with the system's default title.
        Intent chooser = Intent.createChooser(createSendIntent(uri), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createViewIntent(uri)});
        // NEW_TASK lets a context that is not an activity start the chooser; the read grant
        // reaches whichever app is picked.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooser;
    }

    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the URI's last segment, so the file name's extension decides
        // which apps match.
        intent.setDataAndType(uri, FileUtils.getMimeType(uri.getLastPathSegment()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Intent createSendIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(FileUtils.getMimeType(uri.getLastPathSegment()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
