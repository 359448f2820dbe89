/*
 * Event pairing a list of virtual files with a single operation code that applies to the whole
 * list. The list reference is stored as given and handed back unchanged by getVirtualFileList.
 */
package com.fenrilix.clouddrive.service.events;

import android.support.annotation.IntDef;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This class submits a bulk action such as bulk delete for the list of files
 */
public class SafeClientApiBulkAction extends SafeClientApiAction {
    public static final int ACTION_BULK_DELETE = 0;

    @IntDef({ACTION_BULK_DELETE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {

    }

    private List<RfVirtualFile> virtualFileList;
    private int action;

    public SafeClientApiBulkAction(List<RfVirtualFile> virtualFileList, int action){
        this.virtualFileList = virtualFileList;
        this.action = action;
    }

    public List<RfVirtualFile> getVirtualFileList(){
        return virtualFileList;
    }

    public int getAction() {
        return action;
    }
}
