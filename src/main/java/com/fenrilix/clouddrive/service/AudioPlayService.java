package com.fenrilix.clouddrive.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.MediaController;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.service.events.AudioMediaPlayerInitiated;
import com.fenrilix.clouddrive.service.events.AudioPlayingFailed;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewIntentFactory;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Background service which play audio file.
 *
 */
public class AudioPlayService
        extends Service
        implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener,
            AudioManager.OnAudioFocusChangeListener {

    private static final int NOTIFICATION_ID = 1;

    private static final String EXTRAS__AUDIO_URI =
            "EXTRAS__AUDIO_URI";
    private static final String EXTRAS__AUDIO_NAME =
            "EXTRAS__AUDIO_NAME";

    private static final String ACTION_PLAY =
            "AudioPlayService.ACTION_PLAY";
    private static final String ACTION_STOP =
            "AudioPlayService.ACTION_STOP";

    private MediaPlayer mediaPlayer = null;
    private Uri uri;
    private String audioName;
    private boolean isWritable = true;

    public static Intent getStartIntent(Context context, Uri uri, String audioName,
                                        boolean isWritable) {
        Intent startIntent = new Intent(context, AudioPlayService.class);
        startIntent.setAction(ACTION_PLAY);
        startIntent.putExtra(EXTRAS__AUDIO_URI, uri.toString());
        startIntent.putExtra(EXTRAS__AUDIO_NAME, audioName);
        startIntent.putExtra("EXTRA_IS_WRITABLE", isWritable);

        return startIntent;
    }

    public static Intent getStopIntent(Context context) {
        Intent startIntent = new Intent(context, AudioPlayService.class);
        startIntent.setAction(ACTION_STOP);
        return startIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Focus is requested when the service starts and again for each play; a refusal is only
        // logged and playback still goes ahead.
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_GAIN) {
            Timber.w("could not get audio focus.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            // ACTION_PLAY and ACTION_STOP are the only actions handled; an intent with a null
            // action would throw here, and any other action is ignored.
            if (intent.getAction().equals(ACTION_PLAY)) {
                // Asked again here, since a permanent loss may have taken the focus since.
                ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                Uri extraAudioUri = Uri.parse(intent.getStringExtra(EXTRAS__AUDIO_URI));

                // A repeated play of the same uri reuses the existing player instead of reloading
                // it, so a second tap from the UI does not restart the track from the beginning.
                if (mediaPlayer != null && null != uri && this.uri.equals(extraAudioUri)) {
                    // if the song is the same and it is already playing don't start it again
                    if (!mediaPlayer.isPlaying()) {
                        // if the song is the same but the playing finished resume it
                        mediaPlayer.start();
                        Timber.i("AUDIO_PLAY: Action Play - Song is resumed");
                    } else {
                        Timber.i("AUDIO_PLAY: Action Play - Song is already playing");
                    }

                    // The control is posted again here because onPrepared will not fire for a
                    // player that is already prepared, and the UI still needs a handle to it.
                    BusProvider.getInstance().post(
                            new AudioMediaPlayerInitiated(new AudioMediaPlayerControl(mediaPlayer))
                    );
                } else {
                    // if is a new song start it
                    Timber.i("AUDIO_PLAY: Action Play - New song started");

                    // The uri must be stored before initMediaPlayer, because SetDataSourceTask
                    // takes the uri field when it is created.
                    uri = extraAudioUri;
                    audioName = intent.getStringExtra(EXTRAS__AUDIO_NAME);
                    // A play intent without this extra defaults to read-only, although the field
                    // itself starts as writable.
                    isWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false);

                    // Only one player is kept at a time; the old one is released before its
                    // reference is replaced so its native resources are not left held.
                    if (mediaPlayer != null) {
                        // if there is another song playing stop it
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    initMediaPlayer();
                }
            } else if (intent.getAction().equals(ACTION_STOP)) {
                Timber.i("AUDIO_PLAY: Action Stop");

                // The notification is removed before the player is released, so the service stops
                // being foreground even when there is no player.
                stopForeground(true);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                // Clearing the uri makes the next play of the same file take the new-song path and
                // build a fresh player.
                uri = null;
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above turns into a no-op.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        uri = null;

        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepare intent which is triggered if the
        // notification is selected
        Intent previewIntent = PreviewIntentFactory.createAudioPreviewIntent(getApplicationContext(),
                uri, isWritable);
        // The parent stack is built so that Back from the preview opened by the notification leads
        // into the app's normal hierarchy, not out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(PreviewActivity.class);
        stackBuilder.addNextIntent(previewIntent);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
        // intent, so the notification always opens the current track.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        // The notification has to exist before startForeground; the foreground state is what keeps
        // playback running when the app is in the background.
        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.audio_preview_play, audioName))
                .setSmallIcon(R.drawable.ic_stat_av_play_circle_fill)
                .setContentIntent(pIntent);
        // run the player as a foreground service showing the notification
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // start playing
        mp.start();
        // The control is built from the mediaPlayer field, not mp; the two are normally the same
        // object because this listener is attached in initMediaPlayer.
        BusProvider.getInstance().post(
                new AudioMediaPlayerInitiated(new AudioMediaPlayerControl(mediaPlayer))
        );
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.w("AUDIO_PLAY - onError(): what = %d ; extra = %d ", what, extra);

        // on error release player
        stopForeground(true);
        // Returning true below marks the error as handled, so the player does not also call an
        // on-completion listener.
        if (mp != null) {
            mp.release();
        }
        // Clearing the field stops later focus callbacks from touching a released player.
        mediaPlayer = null;
        uri = null;

        BusProvider.getInstance().post(new AudioPlayingFailed());

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Timber.i("AUDIO_PLAY: onAudioFocusChange() - FOCUS GAIN");

                // On regaining focus after a permanent loss the player was released, so it is
                // rebuilt from the stored uri; after a stop there is no uri and nothing to play.
                if (mediaPlayer == null) {
                    if (uri != null) {
                        initMediaPlayer();
                    }
                } else if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                // Full volume is restored here to undo the 0.1 ducking applied on a transient loss
                // that could duck.
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Timber.i("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS");

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // On permanent loss the player is released rather than paused; the uri is
                        // kept, so a later focus gain can reload the same track.
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;

                    stopForeground(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Timber.i("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS TRANSIENT");

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Transient loss only pauses, so the same player can resume on the next focus
                    // gain.
                    mediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Timber.i("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS TRANSIENT DUCKING");

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU awake during screen-off playback; the player holds
        // it only while playing.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        // set data source in background
        new SetDataSourceTask(mediaPlayer).execute((Void) null);
    }

    /**
     * Async task which prepares the data source for the  {@link MediaPlayer};
     */
    private class SetDataSourceTask extends AsyncTask<Void, Void, Boolean> {
        private MediaPlayer mp;
        private final Uri source = uri;

        public SetDataSourceTask(MediaPlayer mp) {
            this.mp = mp;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean error = false;

            try {
                // The uri the player was created for, whatever play or stop request came since.
                mp.setDataSource(getApplicationContext(), source);

            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }

            // The result is true on failure, the reverse of a success flag.
            return error;
        }

        @Override
        protected void onPostExecute(Boolean error) {
            if (mp != mediaPlayer) {
                // A newer play or a stop released this player while its source was set; the
                // result no longer counts.
                return;
            }
            if (error) {
                // On failure the player is released and dropped.
                mp.release();
                mediaPlayer = null;
                uri = null;

                BusProvider.getInstance().post(new AudioPlayingFailed());
            } else {
                // the mediaPlayer may have been released and cleared
                // during the loading phase
                if (null != mediaPlayer) {
                    // The field is this task's own player here.
                    mediaPlayer.prepareAsync();
                }
            }
        }
    }

    /**
     * Wrapper class to implement {@link android.widget.MediaController.MediaPlayerControl} to the given {@link MediaPlayer}.
     */
    public static class AudioMediaPlayerControl
            implements
            MediaController.MediaPlayerControl {

        /**
         * The weak reference keeps UI controllers from holding the player after the service drops
         * it; every method falls back to 0 or false once it is cleared.
         */
        private WeakReference<MediaPlayer> mediaPlayerRF;

        public AudioMediaPlayerControl(MediaPlayer mp) {
            mediaPlayerRF = new WeakReference<MediaPlayer>(mp);
        }

        @Override
        public void start() {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                try {
                    mp.start();

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if media player
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }
            }
        }

        @Override
        public void pause() {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                try {
                    mp.pause();

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if MediaPlayer
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }
            }
        }

        @Override
        public int getDuration() {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                int duration = 0;

                try {
                    duration = mp.getDuration();

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if MediaPlayer
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }

                return duration;
            }

            return 0;
        }

        @Override
        public int getCurrentPosition() {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                int position = 0;

                try {
                    position = mp.getCurrentPosition();

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if MediaPlayer
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }

                return position;
            }

            return 0;
        }

        @Override
        public void seekTo(int pos) {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                try {
                    mp.seekTo(pos);

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if MediaPlayer
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            MediaPlayer mp = mediaPlayerRF.get();
            if (null != mp) {
                try {
                    return mp.isPlaying();

                } catch (IllegalStateException e) {
                    // illegal state here can only be triggered if MediaPlayer
                    // is in released, end, or error state. in this case it is
                    // safe to release MediaPlayer.
                    mediaPlayerRF.clear();
                }
            }
            return false;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            // Buffering progress is not tracked, so the controller never shows a buffered range.
            return 0;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }
}
