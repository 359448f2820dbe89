/*
 * Binds rows of a virtual-file cursor to folder-picker list items, showing each row's name and
 * type icon. The holder's click handler moves the shared cursor to the tapped row and reports it
 * through OnItemSelectedListener as a file or a folder. File rows are drawn disabled and lose that
 * handler at bind time. Because bind never re-enables a row, holders are made non-recyclable and
 * each position gets its own view type.
 */
package com.fenrilix.clouddrive.ui.folders.select;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.ui.RecyclerCursorAdapter;
import com.fenrilix.clouddrive.utils.FileUtils;

public class FolderSelectAdapter extends RecyclerCursorAdapter<FolderSelectAdapter.FolderViewHolder> {

    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.listitem_folder_select, parent, false);
        return new FolderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        // A null cursor binds nothing, and getItemCount reports 0 in that case too.
        if (cursor == null) {
            return;
        }
        cursor.moveToPosition(position);
        RfVirtualFile virtualFile = VirtualFilesDBA.readVirtualFile(cursor);
        holder.folderNameTV.setText(virtualFile.publicName);
        // File rows are greyed out and their click handler is removed, so only folder rows respond
        // to taps.
        if (virtualFile.isFile) {
            holder.folderNameTV.setEnabled(false);
            holder.fileTypeIconIV.setEnabled(false);
            holder.itemView.setOnClickListener(null);
        }
        // Files get an icon chosen by FileUtils from their public name; folders always get the
        // folder icon.
        holder.fileTypeIconIV.setImageResource(virtualFile.isFile ? FileUtils.getIconFor(virtualFile.publicName) : R.drawable.ic_type_folder);
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift whenever rows move.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct view type per position keeps a holder bound for one row from being handed to
        // another.
        return position;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        public final TextView folderNameTV;
        public final ImageView fileTypeIconIV;

        public FolderViewHolder(View itemView) {
            super(itemView);
            // The holder is discarded rather than reused, so a file row's disabled state cannot
            // carry over to a folder row.
            setIsRecyclable(false);
            folderNameTV = (TextView) itemView.findViewById(R.id.folderNameTV);
            fileTypeIconIV = (ImageView) itemView.findViewById(R.id.iv_file_type);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cursor == null) {
                        return;
                    }
                    // The layout position at click time selects the cursor row, which is read
                    // fresh rather than cached at bind.
                    int position = getLayoutPosition();

                    cursor.moveToPosition(position);
                    RfVirtualFile virtualFile = VirtualFilesDBA.readVirtualFile(cursor);
                    if (listener != null) {
                        if(virtualFile.isFile){
                            listener.onFileSelected(virtualFile);
                        }else{
                            listener.onFolderSelected(virtualFile);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives taps on rows, split by whether the row is a file or a folder.
     */
    public interface OnItemSelectedListener {
        void onFileSelected(RfVirtualFile item);
        void onFolderSelected(RfVirtualFile item);
    }
}
