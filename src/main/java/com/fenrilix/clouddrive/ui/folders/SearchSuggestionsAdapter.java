/*
 * Fills a search-suggestion list from a cursor of virtual files, using a separate row layout for
 * folders and for files. getItemViewType reads the is-file flag of the row, newView inflates the
 * matching layout and stores a holder in the view's tag, and bindView reads an RfVirtualFile from
 * the cursor and lets the holder show its name and parent-directory path. Folder rows also tint
 * their icon with the branded color.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.utils.ResourceUtils;

public class SearchSuggestionsAdapter extends CursorAdapter {
    /**
     * These values must stay within 0 to getViewTypeCount() - 1 for list recycling.
     */
    private final int VIEW_TYPE_FOLDER = 0;
    private final int VIEW_TYPE_FILE = 1;

    /**
     * Keeps the file last bound so subclasses and callers can read it back.
     */
    public abstract class ItemViewHolder {

        public final TextView fileNameTextView;
        public final TextView filePathTextView;
        RfVirtualFile virtualFile;

        public ItemViewHolder(View view) {
            fileNameTextView = (TextView) view.findViewById(R.id.tv_file_name);
            filePathTextView = (TextView) view.findViewById(R.id.tv_file_path);
        }

        protected RfVirtualFile getVirtualFile() {
            return virtualFile;
        }

        protected void bindVirtualFile(RfVirtualFile virtualFile) {
            this.virtualFile = virtualFile;

            fileNameTextView.setText(virtualFile.publicName);

            // The parent path is looked up from the internal name through DatabaseHelpers on every
            // bind.
            String parentName = DatabaseHelpers.getParentDirectory(mContext, virtualFile.internalName);
            filePathTextView.setText(parentName);
        }
    }

    public class FolderViewHolder extends ItemViewHolder {

        public ImageView folderTypeImageView;

        public FolderViewHolder(View view) {
            super(view);
            folderTypeImageView  = (ImageView) view.findViewById(R.id.iv_type_folder);
        }

        @Override
        public void bindVirtualFile(RfVirtualFile virtualFile) {
            super.bindVirtualFile(virtualFile);

            // The tint is applied on every bind, since a recycled view only ever comes from folder
            // rows of the same type.
            int color = ResourceUtils.getColorById(mContext, R.color.branded_bg_list_icon);
            folderTypeImageView.setColorFilter(color);
        }
    }

    public class FileViewHolder extends ItemViewHolder {

        public FileViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindVirtualFile(RfVirtualFile virtualFile) {
            super.bindVirtualFile(virtualFile);
        }
    }

    public SearchSuggestionsAdapter(Context context, Cursor cursor) {
        // false turns off the CursorAdapter's auto-requery; the caller supplies new cursors.
        super(context, cursor, false);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;
        ItemViewHolder holder = null;
        // The layout is chosen from the row's own file flag; a type outside the two cases would
        // leave view null.
        switch(getItemViewType(c.getPosition())) {
            case VIEW_TYPE_FOLDER: {
                view = inflater.inflate(R.layout.listitem_virtual_folder_suggestion, parent, false);
                holder = new FolderViewHolder(view);
                break;
            }
            case VIEW_TYPE_FILE: {
                view = inflater.inflate(R.layout.listitem_virtual_file_suggestion, parent, false);
                holder = new FileViewHolder(view);
                break;
            }
        }

        // The holder is stored in the tag so bindView can reuse it without more findViewById
        // calls.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Object tag = view.getTag();
        // A view without a holder is left as it is.
        if (tag == null) {
            return;
        }

        RfVirtualFile virtualFile = VirtualFilesDBA.readVirtualFile(cursor);
        ((ItemViewHolder)tag).bindVirtualFile(virtualFile);
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = getCursor();

        // A missing or closed cursor is treated as a folder row.
        if (c != null && !c.isClosed()) {
           c.moveToPosition(position);
           boolean isFile = VirtualFilesDBA.readIsFile(c);
           if (isFile) {
               return VIEW_TYPE_FILE;
           } else {
               return VIEW_TYPE_FOLDER;
           }
        } else {
            return VIEW_TYPE_FOLDER;
        }
    }

    /**
     * Two types give folder and file rows separate recycle pools, so a view is never rebound to
     * the other layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
