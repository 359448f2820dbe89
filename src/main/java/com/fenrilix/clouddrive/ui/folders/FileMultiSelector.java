package com.fenrilix.clouddrive.ui.folders;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Selection kept as internal names split by files and folders, so a file and a folder with the
 * same internal name are tracked separately.
 */
public class FileMultiSelector implements Serializable {

    private Set<String> selectedFiles = new TreeSet<>();
    private Set<String> selectedFolders = new TreeSet<>();
    private boolean isEnabled = false;

    /**
     * Toggle an item's checked state.
     * @return True if the item was added to the selection. False if the selector is disabled or the item was deselected
     */
    public boolean toggleItemChecked(RfVirtualFile fileToToggle) {
        if (isEnabled) {
            if (!isItemSelected(fileToToggle)){
                if (fileToToggle.isFile){
                    selectedFiles.add(fileToToggle.internalName);
                } else{
                    selectedFolders.add(fileToToggle.internalName);
                }
                return true;
            }else {
                if (fileToToggle.isFile){
                    selectedFiles.remove(fileToToggle.internalName);
                } else{
                    selectedFolders.remove(fileToToggle.internalName);
                }
            }

        }
        return false;
    }


    //region Getters/Setters/Checkers
    /**
     * Determines if an item is selected
     * @return True if the fileId is found, False otherwise.
     */
    public boolean isItemSelected(RfVirtualFile fileToCheck){
        if (fileToCheck.isFile){
            return selectedFiles.contains(fileToCheck.internalName);
        }else {
            return selectedFolders.contains(fileToCheck.internalName);
        }
    }

    /**
     * Disabling drops the whole selection, so re-enabling always starts empty.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (!isEnabled) {
            selectedFiles.clear();
            selectedFolders.clear();
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int countOfSelectedItems(){
        return selectedFiles.size() + selectedFolders.size();
    }

    public boolean isSelectedFolder() {
        return !selectedFolders.isEmpty();
    }
    /**
     * Returns a new list with files first, then folders, each in sorted order from the TreeSets;
     * changing it does not affect the selection.
     */
    public List<String> getSelected(){
        ArrayList<String> selectedList = new ArrayList<>(selectedFiles);
        selectedList.addAll(selectedFolders);
        return selectedList;
    }
    //endregion
}
