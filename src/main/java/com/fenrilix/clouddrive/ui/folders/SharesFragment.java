/*
 * Lists the user's managed shares from the content provider and keeps that list current. A
 * CursorLoader queries the shares in the sort order the hosting FileBrowserActivity reports, and
 * each finished cursor goes to SharesAdapter. A swipe-to-refresh hands a metadata sync request to
 * FenriLixThreadPool, which posts it on the bus from getBBusInstance. Share progress events update
 * single rows, and a sync-finished event stops the refresh spinner. The fragment is registered on
 * the bus only between onResume and onPause, so it gets no events while paused.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.sync.MetadataShareSyncProgress;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncRequest;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class SharesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FileBrowserActivity.BrowserFragmentInterface {

    private static final String SORTORDER_NAME_ASC = "share_name COLLATE NOCASE ASC";
    private static final String SORTORDER_MODIFY_DATE_DESC = "last_updated DESC";

    /**
     * Columns the loader asks for, and the order the COLUMN_ constants index into; "_id" at index
     * 0 has no constant of its own.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "share_name",
            "share_id",
            "sync",
            "status",
            "share_type",
            "subshare_internal_name",
            "acl_type",
    };

    /**
     * Each index must match the column's place in PROJECTION, so adding, removing or reordering a
     * column there means renumbering these.
     */
    public static final int COLUMN_SHARE_NAME = 1;
    public static final int COLUMN_SHARE_ID = 2;
    public static final int COLUMN_SYNC = 3;
    public static final int COLUMN_STATUS = 4;
    public static final int COLUMN_SHARE_TYPE = 5;
    public static final int COLUMN_SUBSHARE_INTERNAL_NAME = 6;
    public static final int COLUMN_ACL_TYPE = 7;

    private SharesAdapter adapter;
    private SwipeRefreshLayout swipeContainer;

    Bus bus = BusProvider.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.folder_view, container, false);

        RecyclerView filesList = (RecyclerView) rootView.findViewById(R.id.folder_list);
        filesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only starts a sync; the spinner keeps going until onMetadataSyncFinished clears
                // it.
                FenriLixThreadPool.post(new MetadataSyncRequestTask());
            }
        });

        adapter = new SharesAdapter();
        filesList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putInt("EXTRA_ORDER_BY", ((FileBrowserActivity) getActivity()).getOrderBy());

        // A finish event sent while paused was never received, so a spinner still on from before
        // would never stop without this reset.
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
        bus.register(this);
        // restartLoader, not initLoader, so each resume queries again in the activity's current
        // order; loader id 0 is shared with orderItemsBy, so both replace the same loader.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int orderBy = args.getInt("EXTRA_ORDER_BY");
        // Order 0 sorts by name, case-insensitive A to Z; any other value, such as 1, gives
        // "last_updated DESC", the most recently updated share first.
        String sorting = orderBy == 0 ? SORTORDER_NAME_ASC : SORTORDER_MODIFY_DATE_DESC;
        return new CursorLoader(getActivity(),
                CloudDriveContract.ManagedShares.CONTENT_URI, PROJECTION, null, null, sorting);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets the adapter drop the cursor the loader is about to invalidate.
        adapter.changeCursor(null);
    }

    @Override
    public String getTitle() {
        return getString(R.string.shares);
    }

    @Override
    public void orderItemsBy(int order) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_ORDER_BY", order);
        // Same loader id and args key as onResume, so the list reloads at once in the new order.
        getLoaderManager().restartLoader(0, args, this);
    }

    //====================== OTTO BUS LISTENERS ======================================================

    @Subscribe
    public void onMetadataShareSyncProgress(MetadataShareSyncProgress event) {
        // Matched to its row by share id, so only that share's progress changes.
        adapter.updateShareProgress(event.getShareId(), event.getShareProgress());
    }

    @Subscribe
    public void onMetadataSyncFinished(MetadataSyncFinished event) {
        // Stops the spinner from a swipe refresh; if none is running, nothing changes.
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * A static nested class holds no reference to the fragment, so a queued task does not keep it
     * alive.
     */
    private static class MetadataSyncRequestTask implements Runnable {
        @Override
        public void run() {
            BusProvider.getBBusInstance().post(new MetadataSyncRequest(true));
        }
    }
}
