/*
 * Robolectric tests of the preview screens and of the audio playing service. Most tests import
 * files, run the download screen through download() until it finishes, and build the preview
 * activity from the intent that screen starts. Picture tests drive PreviewSlideActivity's zoom
 * view and strip. The toolbar test reads the screen each button starts, in turn. Because the host
 * decodes no media, video and audio tests report readiness or media info to Robolectric's shadows
 * by hand. The AudioPlayService tests start the service from intents directly, hold back its
 * source-setting tasks, and check the recorded events, the foreground notification and audio
 * focus.
 */
package com.fenrilix.clouddrive.ui.folders.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.AudioPlayService;
import com.fenrilix.clouddrive.service.events.AudioMediaPlayerInitiated;
import com.fenrilix.clouddrive.service.events.AudioPlayingFailed;
import com.fenrilix.clouddrive.ui.component.DialogActivity;
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity;
import com.fenrilix.clouddrive.ui.folders.options.OptionsActivity;
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity;
import com.fenrilix.clouddrive.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Files downloaded as the browser's file tap does open in the preview the download screen starts:
 * pictures in the slide preview, videos and audio in the single preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * The Robolectric application; it is used for imports, the package manager, started services
     * and the audio manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /** Signs in as anna and imports the files into a new folder of her share Documents. */
    private Map<String, RfVirtualFile> filesOnTheServer(File... files) throws Exception {
        TestSupport.signInAndSync(app, "anna@partnercloud.example");
        return TestSupport.importFiles(app, "Documents", files);
    }

    /** Downloads the file through the download screen and returns the preview it starts. */
    private Intent download(RfVirtualFile file) throws Exception {
        // setup runs the download screen through create, start and resume.
        DownloadFileActivity screen = Robolectric.buildActivity(DownloadFileActivity.class,
                DownloadFileActivity.createIntent(app, file, true, false)).setup().get();
        // The screen finishing is taken as the sign that the download is done and the preview has
        // been started.
        TestSupport.idleUntil(screen::isFinishing, 20000);
        // This is null if the screen finished without starting anything.
        return shadowOf(screen).getNextStartedActivity();
    }

    private File media(String name, byte[] bytes) throws IOException {
        // Files in the cache folder serve as the import source; writing to the same name again
        // overwrites the earlier file.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String startedScreen(Activity activity) {
        // Each call takes the next started activity off the shadow's queue, so each click is
        // paired with the screen it started; if nothing was started, this throws a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aDownloadedPictureShowsAndTheStripSwitchesToAnother() throws Exception {
        long now = System.currentTimeMillis();
        // The widths asserted below, 40 and 30, are the ones given here.
        Map<String, RfVirtualFile> files = filesOnTheServer(TestSupport.picture(app, "a.png", 40, now),
                TestSupport.picture(app, "b.gif", 30, now));
        // b.gif is downloaded first so that it is already stored when the strip switches to it;
        // the preview intent from this download is dropped.
        download(files.get("b.gif"));
        PreviewSlideActivity activity = Robolectric.buildActivity(PreviewSlideActivity.class,
                download(files.get("a.png"))).setup().get();

        SubsamplingScaleImageView zoom = activity.findViewById(R.id.imageView);
        // getSWidth stays 0 until the zoom view has decoded its source.
        TestSupport.idleUntil(() -> zoom.getSWidth() > 0, 20000);
        assertEquals(40, zoom.getSWidth());
        // The zoom view loads its picture when drawn, as the screen does; the strip loads after it.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        // Two strip cells, one for each downloaded picture.
        TestSupport.idleUntil(() -> strip.getChildCount() == 2, 20000);

        strip.getChildAt(1).performClick();
        // SubsamplingScaleImageView is not an ImageView, so this waits until the view under
        // imageView has been replaced by a plain ImageView that has a drawable for the GIF.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.imageView) instanceof ImageView
                && ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null, 20000);
        assertEquals(30, ((ImageView) activity.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
        assertEquals("b.gif", ((TextView) activity.findViewById(R.id.tv_folder_name)).getText().toString());
    }

    @Test
    public void theToolbarStartsTheFileActions() throws Exception {
        Map<String, RfVirtualFile> files = filesOnTheServer(TestSupport.picture(app, "a.png", 40, 0));
        PreviewSlideActivity activity = Robolectric.buildActivity(PreviewSlideActivity.class,
                download(files.get("a.png"))).setup().get();
        // The toolbar actions below act on the loaded virtual file, so they wait until it is set.
        TestSupport.idleUntil(() -> activity.getVirtualFile() != null, 20000);

        activity.findViewById(R.id.ib_toolbar_action_more).performClick();
        // Each click is checked before the next, so the queue holds only the screen that click
        // started.
        assertEquals(OptionsActivity.class.getName(), startedScreen(activity));
        activity.findViewById(R.id.ib_toolbar_action_rename).performClick();
        assertEquals(RenameActivity.class.getName(), startedScreen(activity));
        activity.findViewById(R.id.ib_toolbar_action_delete).performClick();
        assertEquals(DialogActivity.class.getName(), startedScreen(activity));
        activity.findViewById(R.id.ib_toolbar_action_link).performClick();
        // The link action shows a dialog fragment instead of starting a screen, and the fragment
        // is found by its tag.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("CreatePublicLinkDialogFragment") != null, 20000);

        ComponentName viewer = new ComponentName("org.example.viewer", "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, new IntentFilter(Intent.ACTION_SEND, "image/*"));
        activity.findViewById(R.id.ib_toolbar_action_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A single share is wrapped in a chooser; the inner intent sits in EXTRA_INTENT and its
        // stream URI ends in the public name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("a.png", ((Uri) chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void aVideoGetsItsPlayer() throws Exception {
        // The bytes are not a real video; the test only checks that the copy matches them byte for
        // byte.
        byte[] bytes = "a video".getBytes();
        RfVirtualFile clip = filesOnTheServer(media("clip.mp4", bytes)).get("clip.mp4");
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, download(clip)).setup().get();

        VideoView video = activity.findViewById(R.id.videoView);
        TestSupport.idleUntil(() -> shadowOf(video).getVideoURIString() != null, 20000);
        // The copy played is written to the gallery folder under the file's internal name.
        assertArrayEquals(bytes, Files.readAllBytes(new File(FileUtils.getImageGalleryFolder(), clip.internalName).toPath()));
        // The host decodes no video: the player's preparation is reported as a device's would be.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void anAudioFilePlaysThroughTheServiceUntilBack() throws Exception {
        RfVirtualFile song = filesOnTheServer(media("song.mp3", "a song".getBytes())).get("song.mp3");
        // The preview intent carries the file URI as the EXTRAS_FILE_URI string, which is the key
        // the player's media info is registered under.
        Intent preview = download(song);
        // The host decodes no audio: the player is told how long this source plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getStringExtra("EXTRAS_FILE_URI")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Recording starts before the activity is built, so the initiated event is not missed.
        List<Object> events = TestSupport.recordEvents();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        // The activity only asks for the service; Robolectric runs nothing on its own, so the
        // service is built from the queued start intent and its command is run with start id 1.
        ServiceController<AudioPlayService> service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        TestSupport.idleUntil(() -> events.stream().anyMatch(AudioMediaPlayerInitiated.class::isInstance), 20000);
        AudioMediaPlayerInitiated playing = (AudioMediaPlayerInitiated) events.stream()
                .filter(AudioMediaPlayerInitiated.class::isInstance).findFirst().get();
        assertTrue(playing.getMediaPlayer().isPlaying());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        TestSupport.idleUntil(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE, 20000);

        // Back pressed once on the player's controls: down, then up.
        Field controls = AudioPreviewFragment.class.getDeclaredField("mediaController");
        // mediaController is a private field of AudioPreviewFragment, so it is read through
        // reflection from the fragment in fragment_container.
        controls.setAccessible(true);
        MediaController controller = (MediaController) controls.get(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back sends one more start to the service; that command runs with start id 2, and the
        // assert after it shows no further start was queued.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
        // After back, the preview is finishing, the service has left the foreground and the player
        // has stopped.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(playing.getMediaPlayer().isPlaying());
    }

    @Test
    public void anAudioFileThatCannotBeReadShowsTheError() throws Exception {
        // The URI is built by hand and nothing is downloaded; only the audio path is under test.
        Uri uri = CloudDriveContract.BASE_CONTENT_URI.buildUpon().appendEncodedPath("files_stable/s/p/i/song.mp3").build();
        // addException makes setting this data source throw the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri.toString()), new IOException("unreadable"));
        Robolectric.buildActivity(PreviewActivity.class, PreviewIntentFactory.createAudioPreviewIntent(app, uri, false)).setup();
        Robolectric.buildService(AudioPlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The failure shows up only as a toast, so the test polls for its text.
        TestSupport.idleUntil(() -> "Audio playing failed.".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void aPreviewIsFoundForAnExtensionWhateverTheDevicesLanguage() {
        RfVirtualFile picture = new RfVirtualFile();
        picture.publicName = "photo.gif";
        Locale language = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertNotNull(PreviewIntentFactory.createIntent(app, picture, null, false, true));
        } finally {
            Locale.setDefault(language);
        }
    }

    /** A song the host's player knows, at a content URI of the app's. */
    private static Uri song(String name) {
        // The name fills both the internal-name segment and the file name, so each song gets its
        // own data source.
        Uri uri = CloudDriveContract.BASE_CONTENT_URI.buildUpon().appendEncodedPath("files_stable/s/p/" + name + "/" + name + ".mp3").build();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return uri;
    }

    @Test
    public void aSecondSongStartedWhileTheFirstLoadsIsPlayed() throws Exception {
        // As on a device, a call in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The tasks setting the sources wait until both songs have been asked for, then run in turn.
        List<Runnable> loading = new ArrayList<>();
        // The executor only collects the tasks, so both start commands run before any source is
        // set.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        List<Object> events = TestSupport.recordEvents();
        ServiceController<AudioPlayService> service = Robolectric.buildService(AudioPlayService.class,
                AudioPlayService.getStartIntent(app, song("first"), "first", false)).create().startCommand(0, 1);
        service.withIntent(AudioPlayService.getStartIntent(app, song("second"), "second", false)).startCommand(0, 2);
        // Runs the collected tasks in the order they were submitted, first song first.
        loading.forEach(Runnable::run);

        TestSupport.idleUntil(() -> events.stream().anyMatch(AudioMediaPlayerInitiated.class::isInstance), 20000);
        // No failure event despite the emulated state checks, so handling the first song's late
        // task put no player into an invalid state.
        assertFalse(events.stream().anyMatch(AudioPlayingFailed.class::isInstance));
        assertTrue(((AudioMediaPlayerInitiated) events.stream().filter(AudioMediaPlayerInitiated.class::isInstance)
                .findFirst().get()).getMediaPlayer().isPlaying());
        // The foreground notification names the second song, the one asked for last.
        assertEquals("Playing second", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theServiceAsksForFocusOnEachPlayAndGivesItBackWhenDestroyed() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ServiceController<AudioPlayService> service = Robolectric.buildService(AudioPlayService.class,
                AudioPlayService.getStartIntent(app, song("song"), "song", false)).create();
        // A focus loss is sent before any start; asked is the request recorded up to then, which
        // may be null.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Object asked = shadowOf(audio).getLastAudioFocusRequest();
        service.startCommand(0, 1);
        // assertNotSame shows that startCommand issued a new focus request.
        assertNotSame(asked, shadowOf(audio).getLastAudioFocusRequest());

        service.destroy();
        // Destroying the service abandons focus with the service itself as the listener.
        assertSame(service.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
