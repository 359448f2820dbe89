/*
 * Plays a video from a URI passed in the fragment arguments and keeps the playback position across
 * pause, resume and saved state. onCreateView wires a MediaController and listeners to the
 * VideoView, then starts a background task that opens and closes the URI's file descriptor before
 * giving the URI to the VideoView on the main thread. The prepared listener, onPause and onResume
 * share the position field. A zero position autostarts playback, and any other position seeks
 * there and stays paused. The ignoreSeekToInOnResume flag makes the first onResume after view
 * creation skip its seek, because the prepared listener does the seek once the video has loaded.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.fenrilix.clouddrive.R;

import timber.log.Timber;

public class VideoPreviewFragment extends Fragment {

    /**
     * Upper-case file extensions listed as supported video formats.
     */
    public final static String[] SUPPORTED_VIDEO_FILES = new String[]{
            "3GP", "MP4", "TS", "WEBM", "MKV"};

    private ProgressBar progressbar;

    private VideoView videoView;

    /**
     * Playback position in milliseconds. 0 means play from the start once prepared; any other
     * value means seek there and wait paused.
     */
    private int position = 0;
    private Uri uri;

    public VideoPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_preview, container, false);
        if (getArguments() != null) {
            uri = Uri.parse(getArguments().getString("EXTRAS_FILE_URI"));
        }
        //Restore video position
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState. The default of 0 makes the
            // prepared listener autostart.
            position = savedInstanceState.getInt("EXTRAS_CURRENT_POSITION", 0);
        }

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Runs once the media is ready: the spinner is hidden and the background cleared
                // so the video frames show.
                progressbar.setVisibility(View.GONE);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.seekTo(position);
                // Example: a fresh open has position 0 and plays at once. After recreation with
                // 12000 saved, the player seeks to 12 s and waits paused for the user.
                if(position == 0){
                    videoView.start();
                }else{
                    if (videoView.canPause()) {
                        videoView.pause();
                    }
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Timber.w("VIDEO_PLAY - onError(): what = %d ; extra = %d ",
                        what, extra);
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own error handling after the warning is logged.
                return false;
            }
        });

        // Execute the pre-fetch of the video file, once the data is available the VideoView
        // should prepare it to play
        new PreLoadVideoTask(getContext().getApplicationContext(), uri).execute((Void) null);

        // Set after the preload starts so that the onResume following creation does not seek on an
        // unprepared player.
        ignoreSeekToInOnResume = true;
        videoView.requestFocus();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is captured only when the player can pause; otherwise the last known value
        // is kept.
        if (videoView.canPause()) {
            videoView.pause();
            position = videoView.getCurrentPosition();
        }
        // Cleared so the next onResume, after a return from the background, seeks back to the
        // captured position.
        ignoreSeekToInOnResume = false;
    }

    private boolean ignoreSeekToInOnResume = false;

    @Override
    public void onResume() {
        super.onResume();
        if(!ignoreSeekToInOnResume) {
            videoView.seekTo(position);
            if (videoView.canPause()) {
                videoView.pause();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live player position rather than the field, so it reflects where playback is
        // at save time.
        outState.putInt("EXTRAS_CURRENT_POSITION", videoView.getCurrentPosition());
    }

    /**
     * Opening the descriptor off the main thread is the pre-fetch step. VideoView receives the URI
     * only in onPostExecute, after that open has returned or failed.
     */
    private class PreLoadVideoTask extends AsyncTask<Void, Void, Void> {
        private Uri uri;
        private Context context;

        /**
         * Receives the application context from onCreateView rather than the activity.
         */
        public PreLoadVideoTask(Context context, Uri uri) {
            this.uri = uri;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure, including a null descriptor reaching close(), is caught and
                // printed, and onPostExecute still sets the URI.
                context.getContentResolver().openFileDescriptor(uri, "r").close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (videoView != null) {
                videoView.setVideoURI(uri);
            }
        }
    }
}
