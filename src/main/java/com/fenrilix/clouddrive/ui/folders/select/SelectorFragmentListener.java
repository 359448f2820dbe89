/*
 * Callbacks for reporting opened folders and files, plus a virtual-files selection string.
 */
package com.fenrilix.clouddrive.ui.folders.select;

public interface SelectorFragmentListener {
    void onFolderOpened(String shareId, String internalName,String publicName);
    void onFileOpened(String shareId, String parentId, String internalName,String publicName);

    String getVirtualFilesSelection();
}
