/*
 * Lists shares in a RecyclerView from a cursor whose column indexes come from SharesFragment. Each
 * bind packs the row into an RfVirtualFile that is stored as the tag of the row and of its options
 * icon; the click listeners read it back and post ItemClickedEvent or ShareItemOptionsClickedEvent
 * on the bus. holdersMap links each share id to the holder currently showing it, so
 * updateShareProgress can move the progress bar of a visible row without a rebind.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.ui.RecyclerCursorAdapter;
import com.fenrilix.clouddrive.ui.folders.events.ItemClickedEvent;
import com.fenrilix.clouddrive.ui.folders.events.ShareItemOptionsClickedEvent;
import com.squareup.otto.Bus;

import java.util.HashMap;

public class SharesAdapter extends RecyclerCursorAdapter< SharesAdapter.ViewHolder > {
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView shareNameTextView;
		private final ImageView fileTypeImage;
		private final ImageView fileStateImage;
		private final ImageView optionsImage;
		private final ProgressBar shareSync;
		
		public ViewHolder(View itemView) {
			super(itemView);
			shareNameTextView = (TextView) itemView.findViewById(R.id.tv_file_name);
			fileTypeImage = (ImageView) itemView.findViewById(R.id.iv_file_type);
			fileStateImage = (ImageView) itemView.findViewById(R.id.iv_file_state);
			optionsImage = (ImageView) itemView.findViewById(R.id.iv_more);
			shareSync = (ProgressBar) itemView.findViewById(R.id.pb_share_sync);
		}
	}

	/**
	 * Keyed by the share id column; an entry is removed only when its holder is rebound to a
	 * different share.
	 */
	private HashMap<String, ViewHolder> holdersMap = new HashMap<>();
	
	/**
	 * Progress for a share with no bound holder is dropped; the next bind sets visibility again
	 * from the share status.
	 */
	public void updateShareProgress(String internalSubShareName, int progress) {
		ViewHolder holder = holdersMap.get(internalSubShareName);
		if (holder != null) {
			holder.shareSync.setVisibility(ViewGroup.VISIBLE);
			holder.shareSync.setProgress(progress);
		}
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View inflatedView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.listitem_folder, parent, false);

		return new ViewHolder(inflatedView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		if (cursor == null) {
			return;
		}
		cursor.moveToPosition(position);
	
		// fileHash carries the subshare internal name, and downloaded is true when the ACL type is
		// above 0.
		RfVirtualFile item = new RfVirtualFile();
		item.internalName = cursor.getString(SharesFragment.COLUMN_SHARE_ID);
		item.publicName = cursor.getString(SharesFragment.COLUMN_SHARE_NAME);
		// directory attribute
		item.attributes = 16;
		item.shareId = cursor.getString(SharesFragment.COLUMN_SHARE_ID);
		item.isFile = false;
		item.sync = cursor.getInt(SharesFragment.COLUMN_SYNC) != 0;
		item.fileHash = cursor.getString(SharesFragment.COLUMN_SUBSHARE_INTERNAL_NAME);
		item.downloaded = cursor.getInt(SharesFragment.COLUMN_ACL_TYPE) > 0;
		
		Object tag = holder.itemView.getTag();
		if (tag != null) {
			RfVirtualFile prevItem = (RfVirtualFile)tag;
			// A recycled holder now shows a different share, so its old mapping is dropped, unless
			// another holder has taken that share since; without this progress would go to the
			// wrong row.
			if (!item.internalName.equals(prevItem.internalName) && holdersMap.get(prevItem.internalName) == holder) {
				holdersMap.remove(prevItem.internalName);
			}
		}
		// Registered after the stale mapping is removed, so this share's progress goes to this
		// holder.
		holdersMap.put(item.internalName, holder);

		// A share whose status is 0 is shown disabled, with its options hidden but keeping their
		// space and the progress bar shown.
		boolean isShareReady = cursor.getInt(SharesFragment.COLUMN_STATUS) != 0;
		holder.shareNameTextView.setEnabled(isShareReady);
		holder.fileTypeImage.setEnabled(isShareReady);
		if (isShareReady) {
			holder.optionsImage.setVisibility(ViewGroup.VISIBLE);
			holder.shareSync.setVisibility(ViewGroup.GONE);
		} else {
			holder.optionsImage.setVisibility(ViewGroup.INVISIBLE);
			holder.shareSync.setVisibility(ViewGroup.VISIBLE);
		}

		holder.shareNameTextView.setText(item.publicName);

		holder.itemView.setTag(item);
		holder.itemView.setOnClickListener(itemClickListener);

        // Share type 1 marks a subshare and gets its own icon.
        boolean isSubshare = cursor.getInt(SharesFragment.COLUMN_SHARE_TYPE) == 1;
        if (isSubshare) {
            holder.fileTypeImage.setImageResource(R.drawable.ic_type_subshare);
        }
        else {
            holder.fileTypeImage.setImageResource(R.drawable.ic_type_share);
        }

		// Synced shares show the state icon at drawable level 2.
		if (!item.sync) {
			holder.fileStateImage.setVisibility(ViewGroup.GONE);
        } else {
			holder.fileStateImage.setImageLevel(2);
			holder.fileStateImage.setVisibility(ViewGroup.VISIBLE);
        }
		
		// The options icon carries the same item so its listener can post the share id.
		holder.optionsImage.setOnClickListener(itemOptionsClickListener);
		holder.optionsImage.setTag(item);
	}

	@Override
	public int getItemCount() {
		// A null cursor gives an empty list.
		return cursor != null ? cursor.getCount() : 0;
	}


	/**
	 * Events go on BusProvider.getInstance(), where the list's host is expected to subscribe.
	 */
	Bus bus = BusProvider.getInstance();

	/**
	 * One listener is shared by all rows; it reads the row's item from the clicked view's tag.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			ItemClickedEvent event = new ItemClickedEvent((RfVirtualFile) view.getTag());
			bus.post(event);
		}
	};
	
	private View.OnClickListener itemOptionsClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			ShareItemOptionsClickedEvent shareItemOptionsClickedEvent = new ShareItemOptionsClickedEvent(((RfVirtualFile) view.getTag()).shareId);
			bus.post(shareItemOptionsClickedEvent);
		}
	};
}
