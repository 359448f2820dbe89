package com.fenrilix.clouddrive.ui.folders.select;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;

/**
 * The first level of the folder picker: the managed shares. A tapped share is opened as a folder
 * through the host's listener.
 */
public class SharesSelectFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SharesSelectAdapter.OnItemSelectedListener {

    /**
     * Column order must match the indexes SharesSelectAdapter reads: 1 name, 2 share id,
     * 3 write access (a read-only share is shown disabled), 4 path (the first folder's parent id).
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "share_name",
            "share_id",
            "acl_type",
            "subshare_internal_name",
    };

    private SharesSelectAdapter adapter;
    private SelectorFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SelectorFragmentListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_select, container, false);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view.findViewById(R.id.folder_list);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_folder));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new SharesSelectAdapter();
        adapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        adapter.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), CloudDriveContract.ManagedShares.CONTENT_URI, PROJECTION,
                null, null, "share_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onItemSelected(String id, String path, String name) {
        if (listener != null) {
            listener.onFolderOpened(id, path, name);
        }
    }
}
