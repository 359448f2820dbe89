package com.fenrilix.clouddrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.SignalRSyncEngine;
import com.fenrilix.clouddrive.service.events.StopUploadService;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.StopMetadataSyncRequest;
import com.fenrilix.clouddrive.ui.component.SpinnerActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.login.LoginActivity;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.UploadingSuccessfullyFinished;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderResponse;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.service.upload.UploadsQueue;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.Device;
import standin.StandInServer;

/**
 * Each test boots a new application, but the sandbox keeps the app's static state: this clears
 * what the previous test left behind, and waits for work that ends on the main thread.
 */
public final class TestSupport {
    /**
     * Each of these classes holds its instance in a static field of its own type. Reset nulls that
     * field so the next application builds a new instance.
     */
    private static final String[] SINGLETONS = {
            "com.fenrilix.clouddrive.api.auth.AuthStateManager",
            "com.fenrilix.clouddrive.provider.CloudDriveDatabase",
            "com.fenrilix.clouddrive.ui.folders.BrowserFolderPath",
    };

    private TestSupport() {
    }

    /**
     * Call from @After: stops the metadata sync and closes the hub connections of the application
     * that ends, and forgets its services and singletons.
     */
    public static void reset() throws Exception {
        // Posted while the handlers that stop the sync are still registered; once the buses are
        // cleared below, nothing would receive it.
        BusProvider.getBBusInstance().post(new StopMetadataSyncRequest());
        // The upload flag is shared by every UploadService of the JVM: a task still running ends
        // here, so the next test's uploads start.
        BusProvider.getBBusInstance().post(new StopUploadService());
        // Reads Otto's private handler map by reflection, and each handler's target is the
        // subscriber. If Otto renames these fields, reset fails with NoSuchFieldException.
        for (Object handlers : handlers(BusProvider.getBBusInstance(), "handlersByType").values()) {
            for (Object handler : (Set<?>) handlers) {
                Field target = handler.getClass().getDeclaredField("target");
                target.setAccessible(true);
                // The connections are closed here on this thread rather than posted, because the
                // buses are emptied next.
                if (target.get(handler) instanceof SignalRSyncEngine) {
                    ((SignalRSyncEngine) target.get(handler)).new CloseAllConnectionsTask().run();
                }
            }
        }
        // This static flag outlives the application, so it is cleared to keep the next test from
        // seeing a sync in progress.
        FileBrowserActivity.metadataSyncInProgress = false;
        // Clears both buses, so the ending application's subscribers get no events from the next
        // test.
        clearBus(BusProvider.getInstance());
        clearBus(BusProvider.getBBusInstance());
        // Calls still on the wire, and the stopped upload task, end before the next test's
        // services are on the buses.
        for (int wait = 0; wait < 2000 && Thread.getAllStackTraces().entrySet().stream().anyMatch(
                t -> t.getKey().getName().startsWith("Retrofit-") && !t.getKey().getName().equals("Retrofit-Idle")
                        || Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().endsWith("UploadService$UploadTask"))); wait++) {
            // Each pass sleeps 10 ms, for at most 2000 passes (about 20 s). After that the reset
            // goes on even if such threads remain.
            Thread.sleep(10);
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only static fields typed as the class itself are nulled; all other static state
                // is kept.
                if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    // The target object is null because the field is static.
                    field.set(null, null);
                }
            }
        }
    }

    private static void clearBus(Bus bus) throws Exception {
        // Producers too, because a leftover producer would answer the next test's registrations.
        handlers(bus, "handlersByType").clear();
        handlers(bus, "producersByType").clear();
    }

    /**
     * Returns Otto's live map, so clearing it empties the bus itself.
     */
    private static Map<?, ?> handlers(Bus bus, String name) throws Exception {
        Field field = Bus.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(bus);
    }

    /**
     * Signs the user in at the sign-in stand-in (starting the stand-in servers), as the browser
     * and LoginActivity do: the code the authorization redirect carries is exchanged through
     * AppAuth, and the authorized state goes to AuthStateManager.
     */
    public static void signIn(Context context, String email) throws Exception {
        // The servers are started first, so the redirect and the token call have something to
        // reach.
        StandInServer.start();
        AuthorizationRequest request = new AuthorizationRequest.Builder(new AuthorizationServiceConfiguration(
                Uri.parse("https://auth.filecloud.example/connect/authorize"), Uri.parse("https://auth.filecloud.example/connect/token")),
                "YOUR_CLIENT_ID", "code", Uri.parse("com.fenrilix.clouddrive:/oauth2callback")).setLoginHint(email).build();
        // fromUri takes the authorization code and state from the parameters of the redirect URI.
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .fromUri(Device.redirect(request.toUri())).build();
        AuthState state = new AuthState(response, (AuthorizationException) null);
        // The exchange is asynchronous and state::update is delivered through the main looper,
        // which is why idleUntil follows.
        new AuthorizationService(context).performTokenRequest(response.createTokenExchangeRequest(),
                new ClientSecretBasic("secret"), state::update);
        idleUntil(state::isAuthorized, 10000);
        // Stores the state where the app reads it, so LoginActivity then sees an authorized user.
        AuthStateManager.getInstance(context).replace(state);
    }

    /** Logs the user in through Settings with a new key and IV, as a successful login does. */
    public static void logUser(String email, String password) {
        // Set before logNewUser, because EncryptionUtils reads the key and IV from Settings on
        // every call.
        Settings.getInstance().setSecret(EncryptionUtils.generateKey());
        Settings.getInstance().setIvSpec(EncryptionUtils.generateIvSpecs());
        Settings.logNewUser(email, password, null);
    }

    /**
     * Syncs as the app does once signed in: LoginActivity, created with an authorized state, sets
     * the user up and starts the metadata sync, awaited here until it has finished. The file
     * browser it goes on to is left to the tests, which start the screens they use.
     */
    public static void sync() throws Exception {
        // Recording starts before the activity is created, so an early MetadataSyncFinished is not
        // missed.
        List<Object> events = recordEvents();
        Robolectric.buildActivity(LoginActivity.class).create();
        // Drops the activities LoginActivity started, so a test's own checks of started activities
        // begin empty.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        idleUntil(() -> events.stream().anyMatch(MetadataSyncFinished.class::isInstance), 20000);
    }

    /** Signs in and syncs, as the app does after its sign-in. */
    public static void signInAndSync(Context context, String email) throws Exception {
        signIn(context, email);
        sync();
    }

    /** Picks the row at the position in the list the activity's menu item opens, as a user does. */
    public static void choose(Activity activity, int menuItem, int position) {
        // The menu item starts SpinnerActivity for a result. The spinner is built from that same
        // intent, its row is clicked, and its result is handed back as onActivityResult would
        // receive it.
        shadowOf(activity).clickMenuItem(menuItem);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        SpinnerActivity spinner = Robolectric.buildActivity(SpinnerActivity.class, chooser).setup().get();
        shadowOf((ListView) spinner.findViewById(R.id.spinnerListView)).performItemClick(position);
        shadowOf(activity).receiveResult(chooser, shadowOf(spinner).getResultCode(), shadowOf(spinner).getResultIntent());
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Uses a wall-clock deadline. The condition is checked first, so one that already holds
        // returns without running the looper.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            // Runs the tasks that workers post to the main thread, such as bus events and
            // callbacks; the 10 ms sleep lets background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records, from now on, every event posted on the main bus. */
    public static List<Object> recordEvents() {
        // Copy-on-write, so the list can be scanned while the handler adds to it.
        List<Object> events = new CopyOnWriteArrayList<>();
        // Otto also delivers to handlers of supertypes, so a handler for Object receives every
        // event. It is never unregistered here; reset clears it along with the bus.
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void on(Object event) {
                events.add(event);
            }
        });
        return events;
    }

    /**
     * Creates a new folder in the share through the app and imports the files into it as the camera-roll
     * import does (dated by their last-modified time); returns the folder's files by name. They are on
     * the server only, not downloaded.
     */
    public static Map<String, RfVirtualFile> importFiles(Context context, String shareName, File... files)
            throws Exception {
        List<Object> events = recordEvents();
        String shareId;
        // Uses the first share with that name; when there is none, getString throws.
        try (Cursor share = context.getContentResolver().query(CloudDriveContract.ManagedShares.CONTENT_URI,
                new String[]{"share_id"}, "share_name=?", new String[]{shareName}, null)) {
            share.moveToNext();
            shareId = share.getString(0);
        }
        // The random UUID gives each call its own folder.
        RfVirtualFile folder = RfVirtualFile.createNewFolder(shareId, shareId, UUID.randomUUID().toString());
        BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(folder, SafeClientApiSimpleAction.ACTION_CREATE));
        // The uploads go into a folder only after the server has answered its creation.
        idleUntil(() -> events.stream().anyMatch(CreateNewFolderResponse.class::isInstance), 20000);
        for (File file : files) {
            // The file's last-modified time is passed as its date, as the camera-roll import does.
            UploadsQueue.addImport(context, Uri.fromFile(file), null, shareId, folder.internalName, file.lastModified());
        }
        // A single request uploads the whole queue, and each file ends with its own
        // UploadingSuccessfullyFinished; the wait counts these up to files.length.
        BusProvider.getBBusInstance().post(new UploadFilesRequest());
        idleUntil(() -> events.stream().filter(UploadingSuccessfullyFinished.class::isInstance).count() == files.length, 20000);
        Map<String, RfVirtualFile> byName = new HashMap<>();
        // Keyed by public name, so of two files with the same name only the last is kept.
        for (RfVirtualFile file : VirtualFilesDBA.getFilesByParentId(context, folder.internalName)) {
            byName.put(file.publicName, file);
        }
        return byName;
    }

    /** A picture of the given width in the cache folder, in the format its extension names, last modified at the time. */
    public static File picture(Context context, String name, int width, long time) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // Images are 20 px high. The format is the text after the first dot, e.g. "x.png" gives
        // "png".
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), file);
        // Set after writing, because writing the file updates its time.
        file.setLastModified(time);
        return file;
    }
}
