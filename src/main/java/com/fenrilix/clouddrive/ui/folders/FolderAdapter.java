/*
 * Shows the rows of a cursor of virtual files in a RecyclerView, using a folder or file row layout
 * chosen by reading the row's is-file flag. Each bind moves the inherited cursor to the position,
 * reads an RfVirtualFile from it and hands it to the matching holder. Both holders share one
 * FileMultiSelector: while it is enabled, taps toggle selection; otherwise taps are posted on the
 * bus as item or options events. File holders also register with ProgressCenter under the file's
 * internal name, so upload and download callbacks update the bound row.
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
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.ui.ProgressCenter;
import com.fenrilix.clouddrive.ui.RecyclerCursorAdapter;
import com.fenrilix.clouddrive.ui.folders.events.ItemClickedEvent;
import com.fenrilix.clouddrive.ui.folders.events.ItemOptionsClickedEvent;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FolderAdapter extends RecyclerCursorAdapter<RecyclerView.ViewHolder> {
    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder to choose the row layout.
     */
    private final int VIEW_TYPE_FOLDER = 0;
    private final int VIEW_TYPE_FILE = 1;
    /**
     * The item row and its more button share one click listener, and these tags, compared with
     * equals, tell onClick which of the two was tapped.
     */
    private final Integer TAG__ITEM_VIEW = 0;
    private final Integer TAG__MORE_BUTTON = 1;
    private final FileMultiSelector fileMultiSelector;
    /**
     * Set only by the two-argument constructor and false otherwise; for synced files that are not
     * downloaded it picks state level 1 when connected and 6 when not.
     */
    private boolean isConnected;
    /**
     * One formatter shared by all file rows: day-month-year, a bar, then 24-hour time; Locale.US
     * keeps the digits in ASCII form.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss", Locale.US);

    public FolderAdapter(FileMultiSelector fileMultiSelector) {
        // A null selector is replaced by a new one, so the holders can call it without null
        // checks.
        if (fileMultiSelector == null)
            this.fileMultiSelector = new FileMultiSelector();
        else
            this.fileMultiSelector = fileMultiSelector;
    }

    public FolderAdapter(FileMultiSelector fileMultiSelector, boolean isConnected) {
        this(fileMultiSelector);
        this.isConnected = isConnected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Only these two types come from getItemViewType; any other value falls through and
        // returns null.
        switch (viewType) {
            case VIEW_TYPE_FOLDER:
                view = inflater.inflate(R.layout.listitem_folder, parent, false);
                return new FolderViewHolder(view);
            case VIEW_TYPE_FILE:
                view = inflater.inflate(R.layout.listitem_virtual_file, parent, false);
                return new FileViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (cursor == null) return;

        // The read below uses the cursor's current row, so the move must come first.
        cursor.moveToPosition(position);
        RfVirtualFile virtualFile = VirtualFilesDBA.readVirtualFile(cursor);
        // The holder class matches the view type that getItemViewType computed for the same
        // position.
        if (holder instanceof FolderViewHolder) {
            FolderViewHolder folderViewHolder = (FolderViewHolder)holder;
            folderViewHolder.bindVirtualFile(virtualFile);
        } else {
            FileViewHolder fileViewHolder = (FileViewHolder)holder;
            fileViewHolder.bindVirtualFile(virtualFile);
        }

    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }
    
    @Override
    public int getItemViewType(int position) {
        // With no cursor the item count is 0, so this fallback only gives a defined value.
        if (cursor == null) return VIEW_TYPE_FOLDER;

        cursor.moveToPosition(position);
        if (VirtualFilesDBA.readIsFile(cursor)) {
            return VIEW_TYPE_FILE;
        }

        return VIEW_TYPE_FOLDER;
    }

    /**
     * Turning selection off and rebinding every row lets each bind restore the more buttons and
     * clear the activated highlight.
     */
    public void resetSelection() {
        fileMultiSelector.setIsEnabled(false);
        reloadAfterSelectionModeChange();
    }

    public FileMultiSelector getFileMultiSelector() {
        return fileMultiSelector;
    }

    /**
     * Expects a cursor to be set. Scans every row and keeps those whose internal name is in the
     * selected list, so results come in cursor order; the cursor is left after the last row.
     */
    public List<RfVirtualFile> getSelectedVirtualFiles() {
        List<String> selected = fileMultiSelector.getSelected();
        List<RfVirtualFile> selectedFiles = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (selected.contains(VirtualFilesDBA.readInternalName(cursor)))
                selectedFiles.add(VirtualFilesDBA.readVirtualFile(cursor));
        }
        return selectedFiles;
    }

    private void reloadAfterSelectionModeChange() {
        // A full rebind is used because selection mode changes the more-button visibility and
        // highlight of every visible row, not just the tapped one.
        notifyDataSetChanged();
    }

    /**
     * Holds the shared click and long-click handling; subclasses supply the currently bound file
     * and their more button.
     */
    public abstract class SelectableFolderViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public SelectableFolderViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract RfVirtualFile getVirtualFile();

        protected abstract View getMoreButton();

        @Override
        public boolean onLongClick(View view) {
            // Items not in STATE__SYNC consume the long click, so it neither starts selection mode
            // nor reaches other handlers.
            if (getVirtualFile().state != RfVirtualFile.STATE__SYNC)
                return true; // ignore long click.

            // Once selection mode is on, a long click acts like a tap and toggles the item.
            if (fileMultiSelector.isEnabled()) {
                onClick(view);
            } else {
                // Entering selection mode: the pressed item is checked first, then all rows are
                // rebound so their more buttons hide.
                fileMultiSelector.setIsEnabled(true);
                fileMultiSelector.toggleItemChecked(getVirtualFile());
                view.showContextMenu();
                this.itemView.setActivated(true);
                reloadAfterSelectionModeChange();
            }
            return true;
        }

        @Override
        public void onClick(View view) {
            if (fileMultiSelector.isEnabled()) {
                // items in a non-zero state cannot be selected
                if (getVirtualFile().state != RfVirtualFile.STATE__SYNC)
                    return;

                // A selected row loses its more-button listener so it cannot post an options
                // event; deselecting restores it.
                boolean isSelected = fileMultiSelector.toggleItemChecked(getVirtualFile());
                itemView.setActivated(isSelected);
                if (isSelected)
                    getMoreButton().setOnClickListener(null);
                else
                    getMoreButton().setOnClickListener(this);
                view.showContextMenu();
            } else {
                // Outside selection mode, the view's tag decides which event is posted for the
                // bound file.
                if (TAG__ITEM_VIEW.equals(view.getTag()))
                    BusProvider.getInstance().post(new ItemClickedEvent(getVirtualFile()));
                else if (TAG__MORE_BUTTON.equals(view.getTag()))
                    BusProvider.getInstance().post(new ItemOptionsClickedEvent(getVirtualFile()));
            }
        }
    }

    public class FolderViewHolder extends SelectableFolderViewHolder {
        public final TextView shareNameTextView;
        private final ImageView fileStateImage;
        private final ImageView fileTypeImage;
        private final ImageView optionsImage;
        private RfVirtualFile virtualFile;

        public FolderViewHolder(View itemView) {
            super(itemView);
            shareNameTextView = (TextView) itemView.findViewById(R.id.tv_file_name);
            fileTypeImage = (ImageView) itemView.findViewById(R.id.iv_file_type);
            fileStateImage = (ImageView) itemView.findViewById(R.id.iv_file_state);
            optionsImage = (ImageView) itemView.findViewById(R.id.iv_more);
            // The long-click listener is set once here, while the click listeners are set again on
            // every bind.
            itemView.setOnLongClickListener(this);
        }

        @Override
        protected RfVirtualFile getVirtualFile() {
            return virtualFile;
        }

        @Override
        protected View getMoreButton() {
            return optionsImage;
        }

        public void bindVirtualFile(RfVirtualFile virtualFile) {
            this.virtualFile = virtualFile;
            shareNameTextView.setText(virtualFile.publicName);

            itemView.setTag(TAG__ITEM_VIEW);
            itemView.setOnClickListener(this);

            // Folders always get the folder icon; only the state icon depends on the data.
            fileTypeImage.setImageResource(R.drawable.ic_type_folder);

            if (virtualFile.sync) {
                // Level 2 is the same level file rows use for a synced, downloaded file.
                fileStateImage.setImageLevel(2);
                fileStateImage.setVisibility(View.VISIBLE);
            } else {
                fileStateImage.setVisibility(View.GONE);
            }

            optionsImage.setTag(TAG__MORE_BUTTON);
            // The more button is hidden for all folder rows while selection mode is on.
            optionsImage.setVisibility(fileMultiSelector.isEnabled() ? View.GONE : View.VISIBLE);

            // The highlight and the more-button listener are reset on every bind because a
            // recycled holder may still carry the previous row's state.
            if (fileMultiSelector.isEnabled() && fileMultiSelector.isItemSelected(virtualFile)) {
                itemView.setActivated(true);
                optionsImage.setOnClickListener(null);
            } else {
                itemView.setActivated(false);
                optionsImage.setOnClickListener(this);
            }
        }
    }

    /**
     * Besides the selection handling, receives upload and download progress for its bound file
     * from ProgressCenter.
     */
    public class FileViewHolder extends SelectableFolderViewHolder implements ProgressCenter.ProgressReceiver {
        public final TextView nameTextView;
        public final ImageView fileStateImage;
        public final ProgressBar fileProgress;
        public final ImageView fileTypeImage;
        public final ImageView moreImage;
        public final TextView fileSizeTextView;
        public final TextView fileModifiedTextView;
        private RfVirtualFile virtualFile;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_file_name);
            fileTypeImage = (ImageView) itemView.findViewById(R.id.iv_file_type);
            fileStateImage = (ImageView) itemView.findViewById(R.id.iv_file_state);
            fileProgress = (ProgressBar) itemView.findViewById(R.id.pb_file_download);
            moreImage = (ImageView) itemView.findViewById(R.id.iv_more);
            fileSizeTextView = (TextView) itemView.findViewById(R.id.tv_file_size);
            fileModifiedTextView = (TextView) itemView.findViewById(R.id.tv_modified_date);
            itemView.setOnLongClickListener(this);
        }

        @Override
        protected RfVirtualFile getVirtualFile() {
            return virtualFile;
        }

        @Override
        protected View getMoreButton() {
            return moreImage;
        }

        public void bindVirtualFile(RfVirtualFile virtualFile) {
            this.virtualFile = virtualFile;
            nameTextView.setText(virtualFile.publicName);

            itemView.setTag(TAG__ITEM_VIEW);
            itemView.setOnClickListener(this);
            moreImage.setTag(TAG__MORE_BUTTON);

            // The type icon is chosen from the public name, so the file's extension drives it.
            fileTypeImage.setImageResource(FileUtils.getIconFor(virtualFile.publicName));

            fileSizeTextView.setVisibility(View.VISIBLE);
            fileModifiedTextView.setVisibility(View.VISIBLE);
            fileSizeTextView.setText(FileUtils.readableFileSize(virtualFile.fileSize));
            fileModifiedTextView.setText(df.format(new Date(virtualFile.lastWriteTime)));

            // Any state other than STATE__SYNC greys out the text, hides the more button, and
            // makes the item ignore selection.
            boolean isInvalid = virtualFile.state != RfVirtualFile.STATE__SYNC;
            nameTextView.setEnabled(!isInvalid);
            fileSizeTextView.setEnabled(!isInvalid);
            fileModifiedTextView.setEnabled(!isInvalid);

            // For synced files the state icon is always shown: synced when downloaded, offline
            // when not downloaded without a connection, else waiting to be downloaded.
            if (virtualFile.sync) {
                fileStateImage.setVisibility(View.VISIBLE);
                // At most one of the next two branches can run, and only when not downloaded, so a
                // downloaded file keeps level 2 whatever the connection state.
                if (virtualFile.downloaded) fileStateImage.setImageLevel(2);
                if (!isConnected && !virtualFile.downloaded) {
                    fileStateImage.setImageLevel(6);
                }
                if (isConnected && !virtualFile.downloaded) {
                    fileStateImage.setImageLevel(1);
                }
            } else {
                // For unsynced files, an invalid state (level 4) takes precedence over a lock
                // (level 5); if neither applies, the icon is hidden.
                if (isInvalid) {
                    fileStateImage.setVisibility(View.VISIBLE);
                    fileStateImage.setImageLevel(4);
                } else if (virtualFile.isLocked) {
                    fileStateImage.setVisibility(View.VISIBLE);
                    fileStateImage.setImageLevel(5);
                } else
                    fileStateImage.setVisibility(View.GONE);
            }

            // Example: a synced item outside selection mode shows the button; the same item in
            // selection mode, or any item in another state, hides it.
            boolean hideMore = isInvalid || fileMultiSelector.isEnabled();
            moreImage.setVisibility(hideMore ? View.GONE : View.VISIBLE);

            // The bar is hidden on each bind, so a recycled holder does not show the previous
            // file's transfer until a callback for this file arrives.
            fileProgress.setVisibility(View.GONE);
            // Registered under the internal name on every bind, so callbacks for that name reach
            // whichever holder currently shows the file.
            ProgressCenter.register(virtualFile.internalName, this);

            if (fileMultiSelector.isEnabled() && fileMultiSelector.isItemSelected(virtualFile)) {
                itemView.setActivated(true);
                moreImage.setOnClickListener(null);
            } else {
                itemView.setActivated(false);
                moreImage.setOnClickListener(this);
            }
        }

        /**
         * Nothing to show when a transfer is added; the progress callbacks drive the row.
         */
        @Override
        public void onAdded() {}

        @Override
        public void onUploadProgress(int progress, boolean isComplete) {
            // A finished upload hides the state icon after setting level 2, while a finished
            // download leaves it visible at level 2.
            if (isComplete) {
                fileProgress.setVisibility(View.GONE);
                fileStateImage.setImageLevel(2);
                fileStateImage.setVisibility(View.GONE);
                itemView.setEnabled(true);
                nameTextView.setEnabled(true);
                fileSizeTextView.setEnabled(true);
                fileModifiedTextView.setEnabled(true);
            } else {
                fileProgress.setVisibility(View.VISIBLE);
                fileProgress.setProgress(progress);
                fileStateImage.setVisibility(View.VISIBLE);
                // Level 3 marks an upload in progress, where downloads use level 1.
                fileStateImage.setImageLevel(3);
            }

        }

        @Override
        public void onDownloadProgress(int progress, boolean isComplete) {
            if (isComplete) {
                fileProgress.setVisibility(View.GONE);
                fileStateImage.setImageLevel(2);
                fileStateImage.setVisibility(View.VISIBLE);
                itemView.setEnabled(true);
                nameTextView.setEnabled(true);
                fileSizeTextView.setEnabled(true);
                fileModifiedTextView.setEnabled(true);
            } else {
                fileProgress.setVisibility(View.VISIBLE);
                fileProgress.setProgress(progress);
                fileStateImage.setVisibility(View.VISIBLE);
                fileStateImage.setImageLevel(1);
            }
        }

        @Override
        public ProgressBar getProgressBar() {
            // Gives ProgressCenter direct access to this row's bar.
            return fileProgress;
        }

        @Override
        public void onCancelled() {
            // Cancelling hides the bar and state icon and re-enables the row and its text, as on
            // completion, but sets no icon level.
            fileProgress.setVisibility(View.GONE);
            fileStateImage.setVisibility(View.GONE);
            itemView.setEnabled(true);
            nameTextView.setEnabled(true);
            fileSizeTextView.setEnabled(true);
            fileModifiedTextView.setEnabled(true);
        }
    }
}
