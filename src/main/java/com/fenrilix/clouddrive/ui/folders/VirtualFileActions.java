/*
 * Callbacks for file actions: delete and share act on lists of files, public link and rename on
 * one.
 */
package com.fenrilix.clouddrive.ui.folders;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.util.List;

public interface VirtualFileActions {
    void onDelete(List<RfVirtualFile> files);

    void onCreatePublicLink(RfVirtualFile file);

    void onRename(RfVirtualFile file);
    void onShare(List<RfVirtualFile> files);

}
