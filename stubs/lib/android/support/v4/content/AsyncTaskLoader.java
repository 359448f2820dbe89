/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs loadInBackground on a background thread for each forceLoad and delivers the result on the
 * main thread; a result a later load, abandon or reset has superseded is dropped.
 */
public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTaskLoader");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The load whose result is awaited. */
    private Object task;

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    @Override
    protected void onForceLoad() {
        final Object load = new Object();
        task = load;
        EXECUTOR.execute(() -> {
            final D data = loadInBackground();
            handler.post(() -> {
                if (load == task && !abandoned) {
                    task = null;
                    deliverResult(data);
                } else {
                    onCanceled(data);
                }
            });
        });
    }

    /** A result that is dropped; subclasses release it. */
    protected void onCanceled(D data) {
    }

    @Override
    protected void onReset() {
        task = null;
    }
}
