/*
 * Shows one share's name, sync flag, total size and whether it is fully downloaded, and lets the
 * user flip the sync flag. Two loaders fill the views: loader 0 reads the share row from the
 * content provider, and loader 1 computes the sizes on a background thread. Both loaders are
 * restarted on every resume. Tapping the sync icon writes the inverted flag on a pool thread and
 * then posts a sync request on a bus.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesRequest;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;

public class ShareOptionsFragment extends Fragment {

    /**
     * The same key is used for the fragment arguments and for the bundle passed to both loaders.
     */
    public static final String EXTRA_SHARE_ID = "shareId";

    private TextView titleTV;
    private ImageView syncStatusIV;
    private TextView sizeTV;
    private TextView tv_sync_status;

    private String shareId;
    /**
     * Holds the last loaded sync flag; a tap on the icon requests its opposite.
     */
    private boolean sync;

    private ShareOptionsFragmentListener listener;

    private static class ShareDetailInfo {
        long alreadyDownloadedSize;
        long totalSize;

        /**
         * True only when both sizes match and are positive: 100 of 100 gives true, 50 of 100 gives
         * false, and 0 of 0 gives false.
         */
        boolean isDownloaded() {
            return (alreadyDownloadedSize == totalSize) && (totalSize > 0);
        }
    }

    private static class ShareDetailInfoLoader extends AsyncTaskLoader<ShareDetailInfo> {

        private String shareId;

        public ShareDetailInfoLoader(Context context, String shareId) {
            super(context);
            this.shareId = shareId;
        }

        @Override
        public ShareDetailInfo loadInBackground() {
            // Both sizes are queried on the loader's background thread.
            ShareDetailInfo shareDetailInfo = new ShareDetailInfo();
            shareDetailInfo.alreadyDownloadedSize = DatabaseHelpers.getShareAlreadyDownloaded(getContext(), shareId);
            shareDetailInfo.totalSize = DatabaseHelpers.getShareSize(getContext(), shareId);
            return shareDetailInfo;
        }
    }

    /**
     * Runs as loader id 1.
     */
    private LoaderManager.LoaderCallbacks<ShareDetailInfo> shareDetailInfoLoader = new LoaderManager.LoaderCallbacks<ShareDetailInfo>() {

        @Override
        public Loader<ShareDetailInfo> onCreateLoader(int id, Bundle args) {
            String shareId = args.getString(EXTRA_SHARE_ID);
            return new ShareDetailInfoLoader(getActivity(), shareId);
        }

        @Override
        public void onLoadFinished(Loader<ShareDetailInfo> loader, ShareDetailInfo data) {
            sizeTV.setText(FileUtils.readableFileSize(data.totalSize));
            // Replaces the "cloud" text set in onCreateView with "downloaded" once the share is
            // complete.
            tv_sync_status.setText(data.isDownloaded() ? R.string.options__downloaded : R.string.options__cloud);
        }

        @Override
        public void onLoaderReset(Loader<ShareDetailInfo> loader) {}
    };



    /**
     * Uses loader id 0. Column order in the projection matches the getString(0) and getInt(1)
     * calls below. Once the share's row has loaded, it also sets the shareId field that the sync
     * toggle uses.
     */
    private LoaderManager.LoaderCallbacks<Cursor> shareLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String shareId = args.getString(EXTRA_SHARE_ID);
            String[] projection = { "share_name", "sync" };
            // The share's row is addressed by appending its id as the last path segment of the
            // managed-shares URI.
            return new CursorLoader(getActivity(),
                    CloudDriveContract.ManagedShares.CONTENT_URI.buildUpon().appendPath(shareId).build(),
                    projection,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is read; with an empty cursor the title and icon keep their
            // earlier values.
            if (data.moveToNext()) {
                String shareName = data.getString(0);
                int simpleSyncFlag = data.getInt(1);
                sync = simpleSyncFlag != 0;
                shareId = getArguments().getString(EXTRA_SHARE_ID);

                titleTV.setText(shareName);
                // Level 1 marks the share as synced and level 0 as not synced.
                syncStatusIV.setImageLevel(sync ? 1 : 0);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };


    public static ShareOptionsFragment newInstance(String shareId) {
        ShareOptionsFragment fragment = new ShareOptionsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_SHARE_ID, shareId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
        	listener = (ShareOptionsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ShareOptionsFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_options, container, false);
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        syncStatusIV = (ImageView) view.findViewById(R.id.iv_sync_status);
        sizeTV = (TextView) view.findViewById(R.id.sizeTV);

        tv_sync_status = (TextView) view.findViewById(R.id.tv_sync_status);
        // Shown by default until the detail loader reports a fully downloaded share.
        tv_sync_status.setText(R.string.options__cloud);

        syncStatusIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles against the last loaded sync value. The application context is passed so
                // the task does not hold the activity. shareId is null until the share's row has
                // loaded, and until then a tap does nothing.
                if (shareId != null) {
                    FenriLixThreadPool.post(new SyncTask(getActivity().getApplicationContext(), shareId, !sync));
                }
            }
        });

        View cancelButton = view.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Ends the screen through the host; ShareOptionsActivity finishes on this call.
            	listener.onCancel();

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards the earlier load, so each resume queries again and picks up a
        // sync flag changed by an earlier tap.
        getLoaderManager().restartLoader(0, getArguments(), shareLoader);
        // forceLoad is needed because the base AsyncTaskLoader does not begin loading on its own
        // when started.
        getLoaderManager().restartLoader(1, getArguments(), shareDetailInfoLoader).forceLoad();
    }

    @Override
    public void onDetach() {
    	listener = null;
        super.onDetach();
    }

    /**
     * Static, and holds the application context, so a queued task does not keep the fragment or
     * activity.
     */
    private static class SyncTask implements Runnable {

        Context context;
        String shareId;
        boolean sync;

        public SyncTask(Context context, String shareId, boolean sync) {
            this.context = context;
            this.shareId = shareId;
            this.sync = sync;
        }

        @Override
        public void run() {
            // The flag is written first, and the sync request is posted only after that call
            // returns.
            DatabaseHelpers.setShareSyncFlag(context, shareId, sync);
            BusProvider.getBBusInstance().post(new SyncFilesRequest());
        }

    }


    /**
     * Implemented by the hosting activity to close the options screen.
     */
    public interface ShareOptionsFragmentListener {

        void onCancel();

    }


}
