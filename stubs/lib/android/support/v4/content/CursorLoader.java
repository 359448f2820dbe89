/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Queries the content resolver in the background; loads when started without a cursor and again
 * whenever the data behind its cursor changes. Each new cursor closes the one before.
 */
public class CursorLoader extends AsyncTaskLoader<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            // Fills the window here, off the main thread.
            c.getCount();
            c.registerContentObserver(observer);
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        Cursor old = cursor;
        cursor = c;
        // This stub delivers even while the loader is stopped; the support library delivers only
        // while it is started.
        super.deliverResult(c);
        if (old != null && old != c) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // Unlike the support library, a kept cursor is not delivered again on start.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onCanceled(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
