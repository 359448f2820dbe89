/*
 * Shows one folder's contents in a list fed by a CursorLoader over the virtual-files content
 * provider, with swipe-to-refresh, two upload buttons and a long-press multi-select action mode.
 * The fragment arguments supply parent_id, EXTRA_SHARE_ID, EXTRA_IS_WRITABLE and name. onResume
 * works out the fields exists, extraShareId and parentId2 before it restarts the loader, and
 * onCreateLoader reads those fields, so the loader must only be (re)started after they are set.
 * Selection lives in the adapter's FileMultiSelector and survives recreation through the
 * saved-state bundle together with an action-mode flag. A time stamp set by
 * prepareForScrollToUpload makes the next matching load scroll to the newly created rows.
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
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncRequest;
import com.fenrilix.clouddrive.ui.upload.UploadActivity;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

public class FolderFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, FileBrowserActivity.FolderFragmentInterface {
	private FolderAdapter adapter;
	private EmptyRecyclerView recycler;
	private SwipeRefreshLayout swipeContainer;

	/**
	 * Set by prepareForScrollToUpload and consumed by onLoadFinished, which clears it only once a
	 * row created at or after it has been scrolled to; it is saved across recreation as
	 * milliseconds.
	 */
	private Date lastUploadRequestTime;

	/**
	 * Click handler for the custom action views of the selection menu; it hands the adapter's
	 * selected files to the host activity, which must implement VirtualFileActions or the cast
	 * throws ClassCastException.
	 */
	private class OnMenuItemClick implements View.OnClickListener {
		private final int menuItemId;

		public OnMenuItemClick(int menuitemId) { menuItemId = menuitemId; }

		@Override public void onClick(View view) {
			// A click that arrives after the action mode has ended is ignored.
			if (actionMode == null) {
				return;
			}

			List<RfVirtualFile> items = adapter.getSelectedVirtualFiles();

			// With nothing selected, the mode is simply closed.
			if (items.size() == 0) {
				actionMode.finish();
				return;
			}

			switch (menuItemId) {
				case R.id.menu_item__delete:
					((VirtualFileActions) getActivity()).onDelete(items);
					break;
				// Rename and public link act on the first selected item only; onPrepareActionMode
				// shows them only when exactly one item is selected.
				case R.id.menu_item__rename:
					((VirtualFileActions) getActivity()).onRename(items.get(0));
					break;
				case R.id.menu_item__link:
					((VirtualFileActions) getActivity()).onCreatePublicLink(items.get(0));
					break;
				case R.id.menu_item__share:
					((VirtualFileActions) getActivity()).onShare(items);
					break;
			}

			// The mode closes after every click, including an unmatched id, and
			// onDestroyActionMode then clears the selection.
			actionMode.finish();
		}
	}

	/**
	 * The menu items use action views whose listeners are set here, so their clicks go through
	 * OnMenuItemClick rather than onActionItemClicked, which returns false.
	 */
	private class SelectionActionModeCallback implements ActionMode.Callback {

		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_file_browser, menu);

			MenuItem deleteMenuItem = menu.findItem(R.id.menu_item__delete);
			deleteMenuItem.getActionView().setOnClickListener(new OnMenuItemClick(R.id.menu_item__delete));

			MenuItem shareMenuItem = menu.findItem(R.id.menu_item__share);
			shareMenuItem.getActionView().setOnClickListener(new OnMenuItemClick(R.id.menu_item__share));

			MenuItem linkMenuItem = menu.findItem(R.id.menu_item__link);
			linkMenuItem.getActionView().setOnClickListener(new OnMenuItemClick(R.id.menu_item__link));

			MenuItem renameMenuItem = menu.findItem(R.id.menu_item__rename);
			renameMenuItem.getActionView().setOnClickListener(new OnMenuItemClick(R.id.menu_item__rename));

			return true;
		}

		/**
		 * Runs when the mode starts and on each invalidate from onCreateContextMenu. Example: two
		 * files selected in a writable share show delete and share but hide link and rename; in a
		 * read-only share delete, link and rename are hidden, and share stays visible unless a
		 * folder is selected.
		 */
		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			FileMultiSelector selector = adapter.getFileMultiSelector();

			if (selector.countOfSelectedItems() == 0) {
				actionMode.finish();
				return true;
			}

			MenuItem deleteMenuItem = menu.findItem(R.id.menu_item__delete);
			MenuItem shareMenuItem = menu.findItem(R.id.menu_item__share);
			MenuItem linkMenuItem = menu.findItem(R.id.menu_item__link);
			MenuItem renameMenuItem = menu.findItem(R.id.menu_item__rename);

			boolean isSharePermission = isWritableShare();
			int countOfSelectedItems = selector.countOfSelectedItems();

			deleteMenuItem.setVisible(isSharePermission);
			linkMenuItem.setVisible(countOfSelectedItems == 1 && isSharePermission);
			renameMenuItem.setVisible(countOfSelectedItems == 1 && isSharePermission);
			shareMenuItem.setVisible(!selector.isSelectedFolder());
			return true;
		}

		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		/**
		 * Clearing the field lets the next long press start a fresh mode instead of only
		 * invalidating a finished one.
		 */
		@Override public void onDestroyActionMode(ActionMode mode) {
			if (adapter != null) {
				adapter.resetSelection();
			}
			actionMode = null;
		}
	}

	private SelectionActionModeCallback mActionModeCallback = new SelectionActionModeCallback();
	private ActionMode actionMode;

	/**
	 * A serialized selector from saved state restores the previous selection; otherwise null is
	 * passed to the adapter. Connectivity is read once, when the fragment is created.
	 */
	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FileMultiSelector multiSelector = null;
		if (savedInstanceState != null)
			multiSelector = (FileMultiSelector)
					savedInstanceState.getSerializable("EXTRA_FILE_MULTIPLE_SELECTOR");

		adapter = new FolderAdapter(multiSelector, CommonUtils.isConnected(getActivity()));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.folder_view, container, false);

		boolean isInActionMode = false;
		if (savedInstanceState != null) {
			long time = savedInstanceState.getLong("EXTRA_TIME_STAMP", -1);
			// The -1 default plus the greater-than-zero check leave the field null when no stamp
			// was saved.
			if (time > 0) {
				lastUploadRequestTime = new Date(time);
			}
			isInActionMode = savedInstanceState.getBoolean("EXTRA_IS_IN_ACTION_MODE");
		}

		recycler = (EmptyRecyclerView) view.findViewById(R.id.folder_list);
		recycler.setEmptyView(view.findViewById(R.id.empty_folder));
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		// A long press on the list triggers onCreateContextMenu, which starts or refreshes the
		// selection mode.
		registerForContextMenu(recycler);

		recycler.setAdapter(adapter);
		swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// The sync request is posted from the thread pool; the spinner is stopped by
				// onMetadataSyncFinished or by the next onResume.
				FenriLixThreadPool.post(new MetadataSyncRequestTask());
			}
		});

		Button cameraButton = (Button)view.findViewById(R.id.btn_from_camera);
		// Both upload buttons are shown only when the share is writable.
		cameraButton.setVisibility(isWritableShare() ? View.VISIBLE : View.GONE);
		cameraButton.setOnClickListener(new UploadOptionButtonClickListener(UploadActivity.QUICK_ACTION__FROM_CAMERA));
		Button existingFilesButton = (Button)view.findViewById(R.id.btn_existing_files);
		existingFilesButton.setVisibility(isWritableShare() ? View.VISIBLE : View.GONE);
		existingFilesButton.setOnClickListener(new UploadOptionButtonClickListener(UploadActivity.QUICK_ACTION__FROM_EXISTING_FILES));

		// Restores the action mode after recreation; the selection itself was already restored
		// into the adapter in onCreate.
		if (isInActionMode) {
			actionMode = getActivity().startActionMode(mActionModeCallback);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A sync-finished event sent while the fragment was paused is never received, so a spinner
		// left running is cleared here.
		if (swipeContainer.isRefreshing()) 
			swipeContainer.setRefreshing(false);

		// Paired with the unregister in onPause, so bus events reach this fragment only while it
		// is resumed.
		BusProvider.getInstance().register(this);

		// A copy is used so that adding the sort order does not change the fragment's own
		// arguments.
		Bundle args = new Bundle(getArguments());
        
        //The loader queries two parent ids: the folder (or, for an external subshare, its share id)
        //and a second one taken from the managed shares
		exists = VirtualFilesDBA.externalSubshareExists(getActivity(), args.getString("parent_id"));
        // By default the first id is the folder itself; it is replaced by EXTRA_SHARE_ID when an
        // external subshare exists for the folder.
        extraShareId = args.getString("parent_id");
        List<ManagedShare> managedShares = DatabaseHelpers.getAllManagedShares(getActivity());
        if (exists) {
            extraShareId = args.getString("EXTRA_SHARE_ID");
        } else {
            RfVirtualFile rfVirtualFile = VirtualFilesDBA.getVirtualFile(getActivity(), args.getString("parent_id"));
            // The scan runs only when the folder is found locally and getFilesByParentId returns
            // non-null; parentId2 is not reset here, so if no share matches it keeps the value
            // from an earlier resume.
            if (rfVirtualFile != null && VirtualFilesDBA.getFilesByParentId(getActivity(), rfVirtualFile.internalName) != null) {
                // for each managed share
                for (ManagedShare ms : managedShares) {
                    // A match here does not stop the loop, so a later matching share overwrites
                    // parentId2.
                    if (args.getString("parent_id").equals(ms.subShareInternalName) || args.getString("parent_id").equals(ms.shareId)) {
                        parentId2 = ms.shareId;
                    }

                    // The loop ends at the first share that equals EXTRA_SHARE_ID but differs from
                    // the folder's own share id, and that id becomes the second parent.
                    if (args.getString("EXTRA_SHARE_ID").equals(ms.shareId) && !rfVirtualFile.shareId.equals(ms.shareId)) {
                        parentId2 = args.getString("EXTRA_SHARE_ID");
                        break;
                    }
                }
            }
        }
       

        
        args.putInt("EXTRA_ORDER_BY", ((FileBrowserActivity)getActivity()).getOrderBy());
		// restartLoader rather than initLoader, so the share fields and sort order computed above
		// take effect on every resume.
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The stamp, the selector and whether a mode is active are read back in onCreateView and
		// onCreate.
		super.onSaveInstanceState(outState);
		if (lastUploadRequestTime != null) {
			outState.putLong("EXTRA_TIME_STAMP", lastUploadRequestTime.getTime());
		}
		outState.putSerializable("EXTRA_FILE_MULTIPLE_SELECTOR", adapter.getFileMultiSelector());
		outState.putBoolean("EXTRA_IS_IN_ACTION_MODE", actionMode != null);
	}
	
	/**
	 * No menu items are added; the call serves only as a long-press hook that starts the selection
	 * mode, or invalidates it so that item visibility is re-evaluated.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (actionMode == null) {
			actionMode = getActivity().startActionMode(mActionModeCallback);
		} else {
			actionMode.invalidate();
		}
		return;
	}
    /**
     * Second parent id for the loader's IN clause, set in onResume.
     */
    String parentId2 = "";
    String extraShareId = "";
    boolean exists;
	/**
	 * Builds "parent_id IN (?, ?)" from two ids. Example: folder F with no external subshare and a
	 * managed share S matched in onResume gives rows whose parent is F or S. Order value 0 sorts
	 * by public name ascending, any other value by last write date descending, with folders first
	 * in both cases.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String parentId = args.getString("parent_id");
		boolean sortByName = args.getInt("EXTRA_ORDER_BY") == 0;
		String sortClause = sortByName ?
		        VirtualFilesDBA.ORDER_BY__FOLDERS_FIRST_THEN_PUBLIC_NAME_ASC
		        : VirtualFilesDBA.ORDER_BY__FOLDERS_FIRST_THEN_LAST_WRITE_DATE_DESC;

        StringBuilder selection = new StringBuilder();
        selection.append("parent_id");
	    selection.append(" IN ( ?, ?) ");
        
        String parentIdOrShareId = exists ? extraShareId : parentId;
        String[] selectionArgs = new String[] {parentIdOrShareId, parentId2};
		return new CursorLoader(getActivity(),
		      CloudDriveContract.VirtualFiles.CONTENT_URI, VirtualFilesDBA.VIRTUAL_FILE_PROJECTION,
					selection.toString(), selectionArgs,
					sortClause);
	}

	/**
	 * Finds the first row whose creation time is at or after the upload stamp. Example: stamp 1000
	 * and creation times 900 then 1200 give index 1. The stamp is kept when no row matches, so a
	 * later load can still scroll once the uploaded file appears.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		int index = -1;
		if (cursor != null && lastUploadRequestTime != null) {
			long targetTime = lastUploadRequestTime.getTime();
			while (cursor.moveToNext()) {
				if (VirtualFilesDBA.readCreationTime(cursor) >= targetTime) {
					index = cursor.getPosition();
					break;
				}
			}
		}
		adapter.changeCursor(cursor);
		if (index >= 0) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
			// The row is scrolled to a 20-pixel offset from the top of the list.
			layoutManager.scrollToPositionWithOffset(index, 20);
			lastUploadRequestTime = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		adapter.changeCursor(null);
	}
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FolderFragment() {};

	@Override
	public String getTitle() {
		return getArguments().getString("name");
	}

	/**
	 * Re-queries with the new order; the share fields from the last onResume are reused by
	 * onCreateLoader.
	 */
	@Override
	public void orderItemsBy(int orderBy) {
		Bundle args = new Bundle(getArguments());
		args.putInt("EXTRA_ORDER_BY", orderBy);
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public String getFolderId() {
		return getArguments().getString("parent_id");
	}

	@Override
	public String getShareId() {
		return getArguments().getString("EXTRA_SHARE_ID");
	}

	@Override
	public void prepareForScrollToUpload() {
		lastUploadRequestTime = new Date();
	}

	/**
	 * A missing argument counts as read-only.
	 */
	public boolean isWritableShare() {
		return getArguments().getBoolean("EXTRA_IS_WRITABLE", false);
	}

	/**
	 * Clears the selection even when no action mode is running.
	 */
	@Override
	public void endSelectionMode() {
		if (adapter != null) {
			adapter.resetSelection();
		}

		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Subscribe
	public void onMetadataSyncFinished(MetadataSyncFinished event) {
		if (swipeContainer.isRefreshing())
			swipeContainer.setRefreshing(false);
	}

	/**
	 * Static, so the queued task holds no reference to the fragment; it posts through
	 * BusProvider.getBBusInstance, not the bus this fragment registers on.
	 */
	private static class MetadataSyncRequestTask implements Runnable {
		@Override
		public void run() {
			BusProvider.getBBusInstance().post(new MetadataSyncRequest(true));
		}
	}

	/**
	 * Opens UploadActivity for the current folder with the quick action chosen for this button.
	 */
	private class UploadOptionButtonClickListener implements View.OnClickListener {
		int quickActionOption;
		public UploadOptionButtonClickListener (int quickActionOption) {
			this.quickActionOption = quickActionOption;
		}
		@Override
		public void onClick(View view) {
			startActivity(UploadActivity.createIntent(getActivity(),
                    getArguments().getString("parent_id"), quickActionOption));
		}
	}
}
