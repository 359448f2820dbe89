/*
 * Shows a list of virtual files as square thumbnails and tracks one selected file. Each row is
 * bound by loading the file through Glide from a content URI built from the file's ids and names.
 * A spinner is shown during the load, and the cache signature comes from the file's lastWriteTime.
 * The selection is held as an internalName rather than a position. setData replaces both the list
 * and the selection. A click on a downloaded item stores its name, tells the listener and rebinds
 * every row so the highlighted border moves.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.folders.gallery.GalleryItemSelectedListener;
import com.fenrilix.clouddrive.ui.folders.gallery.GlideLoadCallback;

import java.util.List;

/**
 * Adapter which takes a list of RfVirtualFile and shows it in the form
 * of a grid.
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<RfVirtualFile> data;
    private final int gridItemWidth;
    private final int gridItemHeight;
    private GalleryItemSelectedListener listener;
    /**
     * Keyed by internalName, so the highlight stays on the same file even if its position in a new
     * list changes.
     */
    private String selectedItem;

    public ImageGalleryAdapter(Context context, int gridItemHeight, GalleryItemSelectedListener listener) {
        this.context = context;
        this.gridItemHeight = gridItemHeight;
        // Width is set equal to height, so an adapter built with 120 gets 120x120 cells.
        this.gridItemWidth = gridItemHeight; // keep it square
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_thumbnails, parent, false);

        // The cell size goes to the holder, which fixes the item's layout params to it.
        return new ImageViewHolder(view, gridItemWidth, gridItemHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder vh = (ImageViewHolder) holder;
        // getItem returns null when there is no list or the position is out of range; the recycled
        // view is then left untouched.
        RfVirtualFile file = getItem(position);
        if (file == null) {
            return;
        }

        // Holders are recycled, so the previous item's image is hidden and the spinner shown
        // before each new load starts.
        vh.thumbnailIV.setVisibility(View.GONE);
        vh.progressBar.setVisibility(View.VISIBLE);

        Glide.with(context)
                .load(getUriFromData(file))
                .signature(new StringSignature(Long.toString(file.lastWriteTime)))
                .override(gridItemWidth, gridItemHeight)
                .centerCrop()
                .listener(new GlideLoadCallback(vh.thumbnailIV, vh.progressBar))
                .into(vh.thumbnailIV);

        // TextUtils.isEmpty covers a null or empty selection. Every other row is explicitly reset
        // to the plain border because a recycled holder may still carry the selected one.
        if (!TextUtils.isEmpty(selectedItem) && selectedItem.equals(file.internalName)) {
            vh.holderRL.setBackgroundResource(R.drawable.grid_item_border_selected);
        } else {
            vh.holderRL.setBackgroundResource(R.drawable.grid_item_border);
        }
    }

    @Override
    public int getItemCount() {
        // The count is zero until setData has supplied a list.
        return data == null ? 0 : data.size();
    }

    public void setData(List<RfVirtualFile> data) {
        // Passing null as the selection clears any highlight.
        setData(data, null);
    }

    public void setData(List<RfVirtualFile> data, String selectedItemInternalName) {
        this.data = data;
        this.selectedItem = selectedItemInternalName;
        // The whole list is rebound because both the items and the highlighted row may have
        // changed.
        notifyDataSetChanged();
    }

    private void onItemSelected(int position) {
        if (listener != null) {
            RfVirtualFile file = getItem(position);

            if (file == null || !file.downloaded) {
                /* item at the position has been removed or is not downloaded yet,
                    so keep the previous selection
                 */
                if (file == null) {
                    // Only when the item has vanished is the list rebound, so rows showing stale
                    // data refresh. A not-downloaded item changes nothing.
                    notifyDataSetChanged();
                }
                return;
            }
            // The selection is stored before the rebind so the new border appears in the same
            // pass.
            selectedItem = file.internalName;
            listener.onGalleryItemSelected(file);
            notifyDataSetChanged();
        }
    }

    private Uri getUriFromData(RfVirtualFile file) {
        // The path segments are shareId, parentId, internalName and publicName in that order, for
        // example CONTENT_URI_STABLE/s1/p1/i1/photo.jpg. appendPath encodes each segment.
        return CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                .appendPath(file.shareId)
                .appendPath(file.parentId)
                .appendPath(file.internalName)
                .appendPath(file.publicName)
                .build();
    }

    private RfVirtualFile getItem(int position) {
        if (data == null) {
            return null;
        }
        RfVirtualFile file = null;
        // Out-of-range positions give null instead of throwing. Examples are -1, which
        // getAdapterPosition returns when the holder has no position, or an index past the end
        // after the list shrank.
        try {
            file = data.get(position);
        } catch (IndexOutOfBoundsException e) {

        }
        return file;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnailIV;
        ProgressBar progressBar;
        View holderRL;

        public ImageViewHolder(View view, int itemWidth, int itemHeight) {
            super(view);
            thumbnailIV = (ImageView) view.findViewById(R.id.thumbnailIV);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holderRL = view.findViewById(R.id.holderRL);
            // The shared grid item layout has download-progress, progress-text and checkbox views
            // that this gallery does not use.
            view.findViewById(R.id.donwloadProgressbar).setVisibility(View.GONE);
            view.findViewById(R.id.progressTV).setVisibility(View.GONE);
            view.findViewById(R.id.checkboxIV).setVisibility(View.GONE);

            // The item gets the fixed square size passed in from the adapter.
            view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, since items may
                    // have moved since binding.
                    onItemSelected(getAdapterPosition());
                }
            });
        }
    }
}
