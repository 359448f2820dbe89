/*
 * Event pairing one virtual file with a single operation code. Consumers tell this apart from
 * SafeClientApiBulkAction by its type, because both use 0 for their delete code.
 */
package com.fenrilix.clouddrive.service.events;

import android.support.annotation.IntDef;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class submits a single atomic action
 */
public class SafeClientApiSimpleAction extends SafeClientApiAction {
    public static final int ACTION_DELETE = 0;
    public static final int ACTION_RENAME = 1;
    public static final int ACTION_CREATE = 2;
    public static final int ACTION_LOCK = 3;
    public static final int ACTION_UNLOCK = 4;

    @IntDef({ACTION_CREATE, ACTION_DELETE, ACTION_RENAME, ACTION_LOCK, ACTION_UNLOCK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {

    }

    private RfVirtualFile virtualFile;
    private int action;

    public SafeClientApiSimpleAction(RfVirtualFile virtualFile, int action){
        this.virtualFile = virtualFile;
        this.action = action;
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

    public int getAction() {
        return action;
    }
}
