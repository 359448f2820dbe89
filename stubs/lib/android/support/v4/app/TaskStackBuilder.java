/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Hands everything on to the platform's TaskStackBuilder. */
public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        stack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        stack.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        stack.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
