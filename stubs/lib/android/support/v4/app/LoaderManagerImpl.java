/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;

/** Results that come while stopped are kept and given to the callbacks at the next start. */
final class LoaderManagerImpl extends LoaderManager {
    private final HashMap<Integer, Info> infos = new HashMap<>();
    private boolean started;

    LoaderManagerImpl(boolean started) {
        this.started = started;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Info info = infos.get(id);
        if (info == null) {
            return restartLoader(id, args, callback);
        }
        info.callbacks = (LoaderCallbacks<Object>) callback;
        if (started && info.haveData) {
            info.deliver();
        }
        return (Loader<D>) info.loader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Info info = new Info((LoaderCallbacks<Object>) callback, (Loader<Object>) callback.onCreateLoader(id, args));
        // The old loader keeps its data, which the callbacks may still use, until the new one delivers.
        info.previous = infos.put(id, info);
        if (info.previous != null) {
            info.previous.loader.abandon();
        }
        if (started) {
            info.loader.startLoading();
        }
        return (Loader<D>) info.loader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        Info info = infos.get(id);
        return info == null ? null : (Loader<D>) info.loader;
    }

    void start() {
        started = true;
        for (Info info : new ArrayList<>(infos.values())) {
            info.loader.startLoading();
            if (info.haveData && !info.delivered) {
                info.deliver();
            }
        }
    }

    void stop() {
        started = false;
        for (Info info : infos.values()) {
            info.loader.stopLoading();
        }
    }

    void destroy() {
        for (Info info : new ArrayList<>(infos.values())) {
            if (info.delivered) {
                info.callbacks.onLoaderReset(info.loader);
            }
            info.resetPrevious();
            info.loader.reset();
        }
        infos.clear();
    }

    private final class Info implements Loader.OnLoadCompleteListener<Object> {
        LoaderCallbacks<Object> callbacks;
        final Loader<Object> loader;
        Info previous;
        Object data;
        boolean haveData;
        boolean delivered;

        Info(LoaderCallbacks<Object> callbacks, Loader<Object> loader) {
            this.callbacks = callbacks;
            this.loader = loader;
            loader.registerListener(this);
        }

        @Override
        public void onLoadComplete(Loader<Object> loader, Object data) {
            // The same data object reaches onLoadFinished again in this stub; the support library
            // passes a result on only when it differs from the last one or there was none.
            this.data = data;
            haveData = true;
            delivered = false;
            if (started) {
                deliver();
            }
        }

        void deliver() {
            delivered = true;
            callbacks.onLoadFinished(loader, data);
            resetPrevious();
        }

        void resetPrevious() {
            for (Info p = previous; p != null; p = p.previous) {
                p.loader.reset();
            }
            previous = null;
        }
    }
}
