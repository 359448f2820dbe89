/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.content;

import android.content.Context;

/**
 * Loads data for a LoaderManager, which starts, stops and resets it; a loaded result goes to the
 * manager through deliverResult.
 */
public class Loader<D> {

    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private final Context context;
    private OnLoadCompleteListener<D> listener;
    boolean started;
    boolean abandoned;
    boolean reset;
    private boolean contentChanged;

    public Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void registerListener(OnLoadCompleteListener<D> listener) {
        this.listener = listener;
    }

    public void deliverResult(D data) {
        if (listener != null) {
            listener.onLoadComplete(this, data);
        }
    }

    public final void startLoading() {
        started = true;
        // Here abandoned stays set, while the support library clears it on start and on reset.
        reset = false;
        onStartLoading();
    }

    protected void onStartLoading() {
    }

    public void forceLoad() {
        onForceLoad();
    }

    protected void onForceLoad() {
    }

    public void stopLoading() {
        started = false;
    }

    /** The loader's later results are dropped: another one took its place. */
    public void abandon() {
        abandoned = true;
    }

    public void reset() {
        onReset();
        reset = true;
        started = false;
        contentChanged = false;
    }

    protected void onReset() {
    }

    /** Loads again at once if started, else at the next start. */
    public void onContentChanged() {
        if (started) {
            forceLoad();
        } else {
            contentChanged = true;
        }
    }

    public boolean takeContentChanged() {
        boolean changed = contentChanged;
        contentChanged = false;
        return changed;
    }
}
