/*
 * Plays one audio file through a background service and shows its name with an on-screen media
 * controller. onCreateView reads the file URI and writable flag from the arguments, registers on
 * the event bus and starts AudioPlayService with them. Two bus events then drive the screen: when
 * the service reports a ready MediaPlayer, the controller is attached to it and pinned visible;
 * when playback fails, a toast is shown. In both cases the spinner is hidden. Bus registration
 * lasts from onCreateView to onDestroyView, and AudioMediaController keeps the controller on
 * screen and handles the back and menu keys itself.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.AudioPlayService;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.AudioMediaPlayerInitiated;
import com.fenrilix.clouddrive.service.events.AudioPlayingFailed;
import com.squareup.otto.Subscribe;

/**
 * Fragment for playing audio files
 */
public class AudioPreviewFragment extends Fragment {

    /**
     * Upper-case file extensions listed as playable audio; nothing in this class reads the list.
     */
    public static final String[] SUPPORTED_AUDIO_FILES =
            {"MP3", "OGG", "FLAC", "WAV", "IMY", "M4A", "AAC", "MID",
                    "XMF", "MXMF", "RTTTL", "RTX", "OTA",
                    "3GP", "MP4", "TS", "MKV"};

    private ProgressBar progressbar;
    private TextView fileNameTV;
    private Uri uri;
    private MediaController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.fragment_audio_preview, container, false);
        progressbar = (ProgressBar) parent.findViewById(R.id.progressbar);
        fileNameTV = (TextView) parent.findViewById(R.id.audioNameTV);

        if (getArguments() != null) {
            // The rest of onCreateView reads uri and the arguments directly, so the arguments are
            // expected to carry "EXTRAS_FILE_URI".
            uri = Uri.parse(getArguments().getString("EXTRAS_FILE_URI"));
        }

        if (savedInstanceState == null) {
            fileNameTV.setText(uri.getLastPathSegment());
        }

        mediaController = new AudioMediaController(getActivity());
        // The controller is anchored to this fragment's root view, and onDestroyView clears that
        // anchor again.
        mediaController.setAnchorView(parent);
        final boolean isWritable = getArguments().getBoolean("EXTRA_IS_WRITABLE", false);

        // Registration comes before the service is started so that the service's reply events
        // reach the @Subscribe methods below.
        BusProvider.getInstance().register(this);
        // A start intent is sent each time the view is created, carrying the URI, its last path
        // segment as the display name, and the writable flag.
        getActivity().startService(
                AudioPlayService.getStartIntent(getContext(), uri, uri.getLastPathSegment(), isWritable)
        );

        return parent;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops later bus events from reaching views of a destroyed layout.
        BusProvider.getInstance().unregister(this);
        mediaController.setAnchorView(null);
        super.onDestroyView();
    }


    @Subscribe
    public void onAudioMediaPlayerInitiated(final AudioMediaPlayerInitiated event) {
        // new Handler() binds to the looper of the thread delivering the event. Posting defers the
        // UI work until after the current bus dispatch returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mediaController != null) {
                    mediaController.setMediaPlayer(event.getMediaPlayer());
                    // A timeout of 0 keeps the controller visible, and the override below forces 0
                    // anyway.
                    mediaController.show(0);
                }

                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Subscribe
    public void onAudioPlayingFailed(AudioPlayingFailed event) {
        Toast.makeText(getContext(), "Audio playing failed.", Toast.LENGTH_LONG).show();
        if (progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }
    }

    /**
     * fileNameTV exists only after onCreateView, so this is meant to be called once the view is
     * created.
     */
    public void setFileName(String fileName) {
        fileNameTV.setText(fileName);
    }

    /**
     * A MediaController that never auto-hides and that takes over the back and menu keys.
     */
    private class AudioMediaController extends MediaController {
        public AudioMediaController(Context context) {
            super(context);
        }

        // pin media controller view, so user can't hide/show it
        @Override
        public void show(int timeout) {
            // Any requested timeout is replaced by 0, so calls from the base class cannot start an
            // auto-hide either.
            super.show(0);
        }

        /*
            Back hides the controller and closes the preview; menu is consumed.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                // Back acts once, when the key is released.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // The controller window is hidden first, then the activity handles back.
                    super.hide();
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
                // Down events and menu presses are also reported as consumed, so the base
                // MediaController never reacts to these two keys.
                return true;
            }

            // All other keys, such as playback keys, get the standard controller handling.
            return super.dispatchKeyEvent(event);
        }
    }
}
