/*
 * Lets PreviewSlideActivity.onFileChanged reload the current preview fragment.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

public interface SliderFragment {

    void refresh();

}
