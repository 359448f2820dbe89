/*
 * Feeds a RecyclerView grid of image thumbnails split by section header rows, taken from a list of
 * GalleryItem entries. getItemViewType picks a header or image cell per entry, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder either fills the header title or, for an
 * image, loads a thumbnail through Glide when the file is downloaded and otherwise hands the cell
 * to ProgressCenter. Clicks and long clicks on image cells resolve the position back to a
 * RfVirtualFile and reach the listener only for downloaded files. The list, selection set and
 * selector flag are shared state read on every bind; setData and setSelected replace them and
 * redraw all rows.
 */
package com.fenrilix.clouddrive.ui.folders.gallery;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.ProgressCenter;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItem;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ImageGalleryWithHeadersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int IMAGE = 1;
    private static final int HEADER = 2;

    private GalleryItemSelectedListener listener;
    private List<GalleryItem> list;
    /**
     * Both sizes come from the single itemDimensions argument, so every image cell is square; they
     * also set the size Glide decodes to.
     */
    private final int gridItemHeight;
    private final int gridItemWidth;
    /**
     * Application context, used for Glide, so image requests follow the application lifecycle
     * rather than a single screen.
     */
    private Context context;

    private boolean isSelectorShowed = false;
    /**
     * Internal names of checked files; it starts empty and is only ever replaced as a whole, never
     * edited here.
     */
    private Set<String> selectedItems = Collections.EMPTY_SET;

    /**
     * Formats a percentage, e.g. 42 becomes "42%".
     */
    private static final String progressText = "%d%%";

    public ImageGalleryWithHeadersAdapter(Context context, int itemDimensions, GalleryItemSelectedListener listener) {
        this.gridItemWidth = itemDimensions;
        this.gridItemHeight = itemDimensions;
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setData(List<GalleryItem> list) {
        this.list = list;
        // This overload clears the selection.
        selectedItems = Collections.EMPTY_SET;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given selection across the data change, unlike the single-argument overload.
     */
    public void setData(@NonNull List<GalleryItem> list, @NonNull Set<String> selected) {
        this.list = list;
        this.selectedItems = selected;
        notifyDataSetChanged();
    }

    public void setSelected(@NonNull Set<String> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; visible rows pick it up the next time they are bound, for example
     * after setSelected or setData.
     */
    public void setIsSelectorShowed(boolean isSelectorShowed) {
        this.isSelectorShowed = isSelectorShowed;
    }

    public List<GalleryItem> getList() {
        return list;
    }

    public boolean isHeader(int position) {
        // A null list answers true for any position; otherwise the entry's own isHeader decides.
        return list == null || list.get(position).isHeader();
    }

    /**
     * Builds a content URI under the stable VirtualFiles root with four path segments in this
     * order: shareId, parentId, internalName, publicName.
     */
    private Uri getUriFromData(RfVirtualFile file) {
        return CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                .appendPath(file.shareId)
                .appendPath(file.parentId)
                .appendPath(file.internalName)
                .appendPath(file.publicName)
                .build();
    }

    /**
     * getItem yields null for header rows and for positions outside the list, such as -1 from
     * getAdapterPosition after a row was removed; only that null case refreshes the whole grid so
     * stale cells get rebound. Files not yet downloaded are ignored.
     */
    private void onItemSelected(int position) {
        if (listener != null) {
            RfVirtualFile item = getItem(position);

            // if item is not downloaded then do nothing
            if (item == null || !item.downloaded) {

                if (item == null) notifyDataSetChanged();
                return;
            }

            listener.onGalleryItemSelected(item);
        }
    }

    /**
     * Same filtering as onItemSelected, but reports a long click to the listener.
     */
    private void onItemLongClick(int position) {
        if (listener != null) {
            RfVirtualFile item = getItem(position);
            // if item is not downloaded then do nothing
            if (item == null || !item.downloaded) {

                if (item == null) notifyDataSetChanged();
                return;
            }
            listener.onGalleryItemLongClick(item);
        }
    }

    /**
     * Returns the file behind a row or null: null when no list is set, when the row is a header
     * (its getVirtualFile is null) or when the position is out of range, which is swallowed here
     * instead of thrown.
     */
    private RfVirtualFile getItem(int position) {
        if (list == null) return null;
        RfVirtualFile item = null;
        try {

            GalleryItem galleryItem = this.list.get(position);
            if (galleryItem != null) {
                item = galleryItem.getVirtualFile();
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }

        return item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Any view type other than IMAGE is built as a header cell.
        if (viewType == IMAGE) {

            View convertView = layoutInflater.inflate(R.layout.grid_item_thumbnails, parent, false);
            return new ImageViewHolder(convertView, gridItemWidth, gridItemHeight);

        } else {
            // HEADER
            View convertView = layoutInflater.inflate(R.layout.grid_item_header, parent, false);
            return new HeaderViewHolder(convertView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {

        if (itemHolder instanceof HeaderViewHolder) {

            ((HeaderViewHolder) itemHolder).headerText.setText(list.get(position).getTitle());
        } else {

            ImageViewHolder holder = (ImageViewHolder) itemHolder;

            RfVirtualFile virtualFile = getItem(position);

            if (virtualFile == null) return;

            // Downloaded: hide the download bar, its label and the old thumbnail (a recycled cell
            // may still show them), show the spinner and let Glide fill thumbnailIV. Not
            // downloaded: ProgressCenter gets this holder under the file's internalName, and its
            // ProgressReceiver callbacks redraw the cell.
            if (virtualFile.downloaded) {
                holder.downloadProgressbar.setVisibility(View.GONE);
                holder.progressBarText.setVisibility(View.GONE);
                holder.thumbnailIV.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);

                Uri uri = getUriFromData(virtualFile);
                // The last write time is part of Glide's cache key, so a rewritten file gets a new
                // thumbnail instead of the cached one.
                Glide.with(context)
                        .load(uri)
                        .signature(new StringSignature(Long.toString(virtualFile.lastWriteTime)))
                        .override(gridItemWidth, gridItemHeight)
                        .centerCrop()
                        .listener(new GlideLoadCallback(holder.thumbnailIV, holder.progressBar))
                        .into(holder.thumbnailIV);

            } else {
                // register for updates
                ProgressCenter.register(virtualFile.internalName, holder);
            }

            // The checkbox drawable is switched by image level: a file whose internalName is in
            // selectedItems shows level 1, any other level 0.
            if (isSelectorShowed){
                holder.checkboxIV.setVisibility(View.VISIBLE);
                
                if (selectedItems.contains(virtualFile.internalName)){
                    holder.checkboxIV.setImageLevel(1);//1 for checked state
                } else {
                    holder.checkboxIV.setImageLevel(0);//0 for non checked state
                }
                
            } else {
                holder.checkboxIV.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {

        return list.get(position).isHeader() ? HEADER : IMAGE;
    }

    /**
     * Header cell showing only a title; it sets no click handling.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.headeTV);
        }

    }

    /**
     * Inner (non-static) class so its click listeners can call the adapter's onItemSelected and
     * onItemLongClick.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements ProgressCenter.ProgressReceiver {
        ImageView thumbnailIV;
        ProgressBar progressBar, downloadProgressbar;
        TextView progressBarText;
        ImageView checkboxIV;

        public ImageViewHolder(View itemView, int gridItemWidth, int gridItemHeight) {
            super(itemView);
            thumbnailIV = itemView.findViewById(R.id.thumbnailIV);
            progressBar = itemView.findViewById(R.id.progressBar);
            downloadProgressbar = itemView.findViewById(R.id.donwloadProgressbar);
            progressBarText = itemView.findViewById(R.id.progressTV);
            checkboxIV = itemView.findViewById(R.id.checkboxIV);

            // Fixes the cell to the square grid size before it is attached.
            itemView.setLayoutParams(new AbsListView.LayoutParams(gridItemWidth, gridItemHeight));

            // Starts the label at "0%" so it has text before any progress arrives.
            progressBarText.setText(String.format(progressText, 0));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the row's current index is used even
                    // after list changes.
                    onItemSelected(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });


        }

        @Override
        public void onDownloadProgress(int progress, boolean downloaded) {
            downloadProgressbar.setVisibility(View.VISIBLE);
            progressBarText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            thumbnailIV.setVisibility(View.GONE);
            downloadProgressbar.setProgress(progress);

            progressBarText.setText(String.format(progressText, progress));
        }

        @Override
        public void onUploadProgress(int progress, boolean uploaded) {
            // do nothing
        }

        @Override
        public void onAdded() {
            downloadProgressbar.setVisibility(View.VISIBLE);
            progressBarText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            thumbnailIV.setVisibility(View.GONE);
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public ProgressBar getProgressBar() {
            return downloadProgressbar;
        }
    }
}
