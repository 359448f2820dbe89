/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * The loaders of an activity or fragment: started and stopped with it; results reach the
 * callbacks on the main thread while it is started.
 */
public abstract class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    /** Reuses the loader with this id if there is one, else creates it. */
    public abstract <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback);

    /** Creates a new loader for this id; the old one's results are dropped. */
    public abstract <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback);

    public abstract <D> Loader<D> getLoader(int id);
}
