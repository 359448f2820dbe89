/*
 * Shows the progress of one file download and starts it. The file's identity comes from the
 * fragment arguments that DownloadFileActivity fills from its intent. A receiver registered with
 * ProgressCenter under the internal name draws download progress as a bar and a percent label.
 * Each onResume posts a DownloadFileRequest, and the cancel button posts a
 * DownloadFileCancelRequest with the same internal name, which the activity answers by finishing.
 */
package com.fenrilix.clouddrive.ui.folders.download;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.DownloadFileCancelRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileRequest;
import com.fenrilix.clouddrive.ui.ProgressCenter;

public class DownloadFileFragment extends Fragment {
    public static final String EXTRA_DOWNLOAD_NAME = "download_name";
    public static final String EXTRA_INTERNAL_NAME = "internal_name";
    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_SHARE_ID = "share_id";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_CONTENT_LENGTH = "content_length";

    /**
     * Percent label format: progress 42 gives "42%".
     */
    private static final String progressText = "%d%%";

    private ProgressBar progressBar;
    private TextView progressTextView;
    private String downloadName;
    private String internalName;
    private String parentId;
    private String shareId;
    private String fileName;
    private long contentLength;

    /**
     * Only download progress is drawn; the other callbacks do nothing here.
     */
    private ProgressCenter.ProgressReceiver progressReceiver = new ProgressCenter.ProgressReceiver() {
        @Override
        public void onDownloadProgress(int progress, boolean finished) {
            // Forces a full bar when done, so a last report of 97 with finished set still shows
            // "100%".
            if (finished) {
                progress = 100;
            }

            progressBar.setProgress(progress);
            progressTextView.setText(String.format(progressText, progress));
        }

        @Override
        public void onAdded() {
            
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onUploadProgress(int progress, boolean finished) {
            // Empty
        }

        @Override
        public ProgressBar getProgressBar() {
            return progressBar;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_download_progress, container, false);
        TextView fileNameTextView  = (TextView) rootView.findViewById(R.id.name_text_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressTextView = (TextView) rootView.findViewById(R.id.progress_text_view);
        final Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        downloadName = getArguments().getString(EXTRA_DOWNLOAD_NAME);
        internalName = getArguments().getString(EXTRA_INTERNAL_NAME);
        parentId = getArguments().getString(EXTRA_PARENT_ID);
        shareId = getArguments().getString(EXTRA_SHARE_ID);
        this.fileName = getArguments().getString(EXTRA_FILE_NAME);
        // getLong gives 0 when the length extra is missing.
        contentLength = getArguments().getLong(EXTRA_CONTENT_LENGTH);
        fileNameTextView.setText(this.fileName);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.getInstance().post(new DownloadFileCancelRequest(internalName));
            }
        });

        // Starts at zero only on first creation; after a restore the display is left to the next
        // progress report.
        if (savedInstanceState == null) {
            progressBar.setProgress(0);
            progressTextView.setText(String.format(progressText, 0));
        }

        // Keyed by internal name, the same key the cancel request carries and the activity matches
        // responses against.
        ProgressCenter.register(internalName, progressReceiver);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted on every resume, not only the first, so returning to the screen sends the request
        // again.
        BusProvider.getInstance().post(new DownloadFileRequest(downloadName, internalName, parentId, shareId, contentLength));
    }
}
