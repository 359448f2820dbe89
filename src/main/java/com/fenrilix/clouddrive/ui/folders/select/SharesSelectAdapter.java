/*
 * Shows the rows of a cursor as a selectable list of shares, with one name per row. Rows whose
 * availability column is not positive are drawn disabled and ignore clicks. A click on an
 * available row reports that row's id, path and name to the registered listener. Binding and
 * clicks both move the shared cursor to the row they need, so the cursor must stay open and
 * unchanged while the list is shown.
 */
package com.fenrilix.clouddrive.ui.folders.select;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.ui.RecyclerCursorAdapter;

public class SharesSelectAdapter extends RecyclerCursorAdapter<SharesSelectAdapter.ViewHolder> {

    /**
     * Receives the share picked by the user; path holds the share id when the row has no path.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(String id, String path, String name);
    }

    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }


    @Override
    public SharesSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_share_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharesSelectAdapter.ViewHolder holder, int position) {
        // With no cursor the item count is 0, so this only guards a cursor that was dropped after
        // the count was taken.
        if (cursor == null) return;
        cursor.moveToPosition(position);
        // column 1: share name, column 3: availability flag
        String name = cursor.getString(1);
        boolean isAvailable = cursor.getInt(3) > 0;
        holder.shareNameTV.setEnabled(isAvailable);
        holder.shareIconIV.setEnabled(isAvailable);
        holder.shareNameTV.setText(name);
        // An unavailable share takes no clicks; a holder rebound to an available one gets the
        // handler set in the constructor back.
        holder.itemView.setOnClickListener(isAvailable ? holder.clickListener : null);
    }


    @Override
    public int getItemViewType(int position) {
        // Giving each position its own view type means a recycled holder is reused only at the
        // position it was made for; for example, row 3 never gets a holder built for row 5.
        return position;
    }

    /**
     * Ids follow the row position, not the cursor content, so the same row index keeps the same id
     * after a requery.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A missing cursor gives an empty list rather than an error.
        return cursor != null ? cursor.getCount() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView shareNameTV;
        private final ImageView shareIconIV;
        /**
         * Built once per holder so that binding can attach it again or drop it without creating
         * new objects.
         */
        private final View.OnClickListener clickListener;

        public ViewHolder(View view) {
            super(view);
            shareNameTV = view.findViewById(R.id.shareNameTV);
            shareIconIV = view.findViewById(R.id.shareIconIV);


            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cursor == null) return;
                    // The layout position gives the row the user sees now, which picks the
                    // matching cursor row.
                    int position = getLayoutPosition();
                    cursor.moveToPosition(position);
                    // column 2: share id, column 1: name, column 4: path
                    String id = cursor.getString(2);
                    String name = cursor.getString(1);

                    String path = cursor.getString(4);
                    // A row with id "x" and a null path is reported as path "x".
                    if (path == null) {
                        path = id;
                    }
                    // With no listener set, a click still reads the row but reports nothing.
                    if (listener != null) {
                        listener.onItemSelected(id, path, name);
                    }
                }
            };
            // This is only the first attachment; each bind then keeps or removes it, depending on
            // the row's availability.
            view.setOnClickListener(clickListener);
        }

    }

}
