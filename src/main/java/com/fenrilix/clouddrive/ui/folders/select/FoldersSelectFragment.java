/*
 * Lists the children of one virtual folder, named by the EXTRAS_PARENT_ID argument, and forwards
 * taps to the host as SelectorFragmentListener calls. onResume works out which ids to query,
 * taking external subshares and managed shares into account, then restarts loader 0. That loader's
 * CursorLoader asks the virtual-files provider for rows whose parent_id matches either of two ids.
 * Results feed a FolderSelectAdapter, which reports taps back here. The exists, parentId and
 * extraShareId fields are written in onResume and read in onCreateLoader, so they are always set
 * before the query is built.
 */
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
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;

import java.util.List;

/**
 * A Fragment that represents nested trees of virtual folders on the filesystem. This fragment
 * notifies its listener when a folder was opened or a file was selected.
 */

public class FoldersSelectFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, FolderSelectAdapter.OnItemSelectedListener {

    private FolderSelectAdapter adapter;
    private SelectorFragmentListener listener;
    /**
     * True when the parent id names an external subshare; the query then binds the share id
     * argument to both placeholders.
     */
    boolean exists;
    /**
     * The second id in the parent_id query. It starts as the parent argument and can be replaced
     * by a managed share id in onResume.
     */
    String parentId;
    String extraShareId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement SelectorFragmentListener fails at attach time with a
            // message naming it.
            listener = (SelectorFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SelectorFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_select, container, false);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view.findViewById(R.id.folder_list);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_folder));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The empty view shows this text when the query returns no rows; it defaults to empty.
        String emptyFolderText = getArguments().getString("EXTRA_DEFAULT_TEXT", "");
        TextView emptyFolderTextTV = (TextView) view.findViewById(R.id.emptyFolderTextTV);
        emptyFolderTextTV.setText(emptyFolderText);

        adapter = new FolderSelectAdapter();
        adapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so returning to this level re-queries against the current
        // database.
        exists = VirtualFilesDBA.externalSubshareExists(
                getActivity(), getArguments().getString("EXTRAS_PARENT_ID"));
        parentId = getArguments().getString("EXTRAS_PARENT_ID");

        List<ManagedShare> managedShareList = DatabaseHelpers.getAllManagedShares(getActivity());
        if (exists) {
            extraShareId = getArguments().getString("EXTRAS_SHARE_ID");
        } else {
            RfVirtualFile rfVirtualFile = VirtualFilesDBA.getVirtualFile(getActivity(), getArguments().getString("EXTRAS_PARENT_ID"));
            if (rfVirtualFile != null) {
                if (VirtualFilesDBA.getFilesByParentId(getActivity(), rfVirtualFile.internalName) != null) {
                    // Each managed share whose subshare or share id equals the parent argument
                    // sets parentId to its share id, and later matches override earlier ones. If
                    // the share id argument matches a share that differs from the folder's own
                    // shareId, parentId becomes the share id argument and the scan stops. Example:
                    // parent X and a share with subshare X and share id S give a query on X and S.
                    for (ManagedShare managedShare : managedShareList) {
                        if (getArguments().getString("EXTRAS_PARENT_ID").equals(managedShare.subShareInternalName)
                                || getArguments().getString("EXTRAS_PARENT_ID").equals(managedShare.shareId)) {
                            parentId = managedShare.shareId;
                        }
                        if (getArguments().getString("EXTRAS_SHARE_ID").equals(managedShare.shareId)){
                            if(!rfVirtualFile.shareId.equals(managedShare.shareId)) {
                                parentId = getArguments().getString("EXTRAS_SHARE_ID");
                                break;
                            }
                        }
                    }
                }
            }
        }
        // restartLoader replaces any earlier loader, so the ids just computed reach the new query.
        getLoaderManager().restartLoader(0, getArguments(), this);
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter's reference to this fragment when the view goes away.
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
        String parentInternalName = args.getString("EXTRAS_PARENT_ID");
        String newParentId = parentId;
        if (exists) {
            // For an external subshare, both placeholders take the share id argument.
            parentInternalName = extraShareId;
            newParentId = parentInternalName;
        }
        return new CursorLoader(getActivity(),
                CloudDriveContract.VirtualFiles.CONTENT_URI, VirtualFilesDBA.VIRTUAL_FILE_PROJECTION,
                "parent_id IN ( ?, ?) ",
                new String[]{
                        parentInternalName, newParentId
                },
                VirtualFilesDBA.ORDER_BY__FOLDERS_FIRST_THEN_PUBLIC_NAME_ASC);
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
    public void onFolderSelected(RfVirtualFile item) {
        // Taps arriving after onDetach are dropped, because the listener is cleared there.
        if (listener != null) {
            listener.onFolderOpened(item.shareId, item.internalName, item.publicName);
        }
    }

    @Override
    public void onFileSelected(RfVirtualFile item) {
        if (listener != null) {
            listener.onFileOpened(item.shareId, item.parentId, item.internalName, item.publicName);
        }
    }

    /**
     * Read straight from the arguments, so these getters return the creation values, not the ids
     * adjusted in onResume.
     */
    public String getFolderName() {
        return getArguments().getString("EXTRAS_FILE_NAME");

    }

    public String getParentId() {
        return getArguments().getString("EXTRAS_PARENT_ID");
    }

    public String getShareId() {
        return getArguments().getString("EXTRAS_SHARE_ID");

    }

}
