/*
 * Host callbacks for image taps and finished preview loads, implemented by both preview
 * activities.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

public interface PreviewFragmentListener {

    void onImageTap();

    void onPreviewLoaded();

}
