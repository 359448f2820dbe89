/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {
    public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
}
