/*
 * Tracks the chain of folders the user has opened as one process-wide stack reached through
 * getInstance. add pushes a Folder built from an RfVirtualFile, back pops the newest entry and
 * does nothing when the stack is empty, clear drops every entry, and iteration walks the entries.
 * Each Folder copies the file's internal name, share id and public name.
 */
package com.fenrilix.clouddrive.ui.folders;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.util.Iterator;
import java.util.Stack;

public class BrowserFolderPath implements Iterable<BrowserFolderPath.Folder> {

    private Stack<Folder> folderStack;
    private static BrowserFolderPath instance;

    private BrowserFolderPath() {
        folderStack = new Stack<>();
    }

    /**
     * Creates the instance on the first call, so every caller after that reads and changes the
     * same stack.
     */
    public static BrowserFolderPath getInstance() {
        if(instance == null) {
            instance = new BrowserFolderPath();
        }
        return instance;
    }

    public void add(RfVirtualFile virtualFile) {
        folderStack.push(new Folder(virtualFile));
    }

    public void back() {
        if(!folderStack.empty()) {
            folderStack.pop();
        }
    }

    public void clear() {
        folderStack.clear();
    }

    public boolean isEmpty() {
        return folderStack == null || folderStack.empty();
    }

    @Override
    public Iterator<Folder> iterator() {
        // Stack inherits Vector's iterator, which runs from the first pushed folder to the most
        // recent, so after add(A), add(B) the loop sees A then B.
        return folderStack.iterator();
    }

    public static class Folder {

        final String folderId;
        final String shareId;
        final String publicName;
        String fileHash;

        public String getFileHash() {
            return fileHash;
        }

        public Folder(String folderId, String shareId, String publicName) {
            this.folderId = folderId;
            this.shareId = shareId;
            this.publicName = publicName;
            this.fileHash = null;
        }

        public Folder(RfVirtualFile virtualFile) {
            this.folderId = virtualFile.internalName;
            this.shareId = virtualFile.shareId;
            this.publicName = virtualFile.publicName;

            //only the share root keeps its file hash; other folders leave it null
            if(virtualFile.internalName.equals(virtualFile.shareId)) {
                this.fileHash = virtualFile.fileHash;
            }
        }

        public String getFolderId() {
            return folderId;
        }

        public String getShareId() {
            return shareId;
        }

        public String getPublicName() {
            return publicName;
        }
    }
}
