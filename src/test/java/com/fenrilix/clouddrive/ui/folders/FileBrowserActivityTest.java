/*
 * Runs FileBrowserActivity against the servers after signing in and syncing, and checks
 * navigation, pull-to-refresh, pushed changes, sorting, search and recovery after a failed sync.
 * Helpers read the visible row names from the RecyclerView, tap a row and wait for its folder to
 * load, and read the shared BrowserFolderPath. Files are added on the server directly through the
 * app's Retrofit file API with a signed-in token. The tests then wait, with TestSupport.idleUntil,
 * for a sync or a push to bring those files into the list.
 */
package com.fenrilix.clouddrive.ui.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.api.FenriLixClientFileApi;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.model.fileops.FileJournalEvent;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.converters.JsonConverter;
import com.fenrilix.clouddrive.service.events.sync.LoadDomainsEvent;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.SingleShareSyncRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import net.openid.appauth.AuthState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The browser over the stand-in servers, signed in as anna and synced as after a sign-in. Other
 * tests add files to the same servers, so rows are checked by name and relative order.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    private static final String ANNA = "anna@partnercloud.example";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    private static List<String> rows(Activity browser) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) browser.findViewById(R.id.folder_list);
        // Only attached children are read, so these are the rows laid out on screen; a missing
        // list gives an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    private static void click(Activity browser, String name) throws Exception {
        RecyclerView list = (RecyclerView) browser.findViewById(R.id.folder_list);
        // Taps the row at the name's visible position; a name not on screen gives indexOf -1 and
        // the tap fails. The browser's title becomes the folder name once the folder opens and has
        // rows.
        list.getChildAt(rows(browser).indexOf(name)).performClick();
        TestSupport.idleUntil(() -> browser.getTitle().equals(name) && !rows(browser).isEmpty(), 5000);
    }

    private static List<String> path() {
        List<String> names = new ArrayList<>();
        // Iterates the shared BrowserFolderPath from the share downward, giving the public names
        // of the opened folders, as in Documents then Reports.
        for (BrowserFolderPath.Folder folder : BrowserFolderPath.getInstance()) {
            names.add(folder.getPublicName());
        }
        return names;
    }

    /** The browser LoginActivity opens as it starts the sync, once that sync has finished. */
    private static FileBrowserActivity syncedBrowser() throws Exception {
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Builds the browser first and then runs the sync, as happens after sign-in, before
        // waiting for both shares to show.
        TestSupport.sync();
        TestSupport.idleUntil(() -> rows(browser).containsAll(Arrays.asList("Documents", "Team")), 5000);
        return browser;
    }

    private String token() {
        return AuthStateManager.getInstance(app).getCurrent().getAccessToken();
    }

    /** Adds an empty file to the share's folder on the server, through the app's file API, with this sign-in's token. */
    private static String addFile(String token, String shareId, String parentId, String prefix, long lastWriteTime) {
        // Builds a journal event for a new file whose transmit, internal and upload ids are the
        // same random UUID, with the public name prefix + UUID + ".txt".
        FileJournalEvent event = new FileJournalEvent();
        event.transmitId = UUID.randomUUID().toString();
        event.virtualFile = new RfVirtualFile();
        event.virtualFile.shareId = shareId;
        event.virtualFile.parentId = parentId;
        event.virtualFile.internalName = event.virtualFile.uploadName = event.transmitId;
        event.virtualFile.publicName = prefix + event.transmitId + ".txt";
        event.virtualFile.isFile = true;
        event.virtualFile.attributes = 32;
        event.virtualFile.creationTime = event.virtualFile.lastWriteTime = lastWriteTime;
        // Sends the event straight to the file cache endpoint with a bearer token, so the app
        // learns of the file only through a later sync or push.
        new RestAdapter.Builder().setClient(new OkClient(new OkHttpClient())).setConverter(new JsonConverter())
                .setEndpoint("https://filecache01.partnercloud.example").build().create(FenriLixClientFileApi.class)
                .doCreateFile(shareId, "bearer " + token, event);
        return event.virtualFile.publicName;
    }

    private static String documentsId(FileBrowserActivity browser) {
        // The current folder fragment; once Documents is open, its share id is that of Documents.
        return ((FolderFragment) browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getShareId();
    }

    @Test
    public void aShareOpensIntoItsSubFolderAndBackGoesUpLevelByLevel() throws Exception {
        TestSupport.signIn(app, ANNA);
        FileBrowserActivity browser = syncedBrowser();
        click(browser, "Documents");
        assertTrue(rows(browser).containsAll(Arrays.asList("Reports", "Welcome.txt")));

        click(browser, "Reports");
        assertTrue(rows(browser).contains("Summary.txt"));
        assertEquals(Arrays.asList("Documents", "Reports"), path());

        // Each Back pops one folder off the path. At the top the title is Shares and the path is
        // empty, and one more Back finishes the activity.
        browser.onBackPressed();
        TestSupport.idleUntil(() -> rows(browser).contains("Welcome.txt"), 5000);
        assertEquals(Arrays.asList("Documents"), path());
        browser.onBackPressed();
        TestSupport.idleUntil(() -> rows(browser).contains("Team"), 5000);
        assertEquals("Shares", browser.getTitle());
        assertTrue(path().isEmpty());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pullToRefreshInAnEmptyFolderShowsAFileAddedOnTheServerAndStopsTheSpinner() throws Exception {
        TestSupport.signIn(app, ANNA);
        FileBrowserActivity browser = syncedBrowser();
        click(browser, "Documents");
        // A new folder opens at once, empty.
        shadowOf(browser).clickMenuItem(R.id.menu_item__new_folder);
        // The menu item starts CreateFolderActivity for result. The test runs it and feeds its
        // result back, which makes the browser open the new folder.
        Intent asked = shadowOf(browser).getNextStartedActivityForResult().intent;
        Activity create = Robolectric.buildActivity(CreateFolderActivity.class, asked).setup().get();
        String name = "Empty " + UUID.randomUUID();
        ((TextView) create.findViewById(R.id.edittext)).setText(name);
        create.findViewById(R.id.createFolderButton).performClick();
        TestSupport.idleUntil(create::isFinishing, 10000);
        shadowOf(browser).receiveResult(asked, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        TestSupport.idleUntil(() -> browser.getTitle().equals(name), 5000);
        assertTrue(rows(browser).isEmpty());
        // Made with this sign-in, whose own changes the hub does not push back to it.
        String added = addFile(token(), documentsId(browser), ((FolderFragment) browser.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getFolderId(), "Pulled-", System.currentTimeMillis());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) browser.findViewById(R.id.swipeContainer);
        long now = SystemClock.uptimeMillis();
        // Simulates a downward drag at x 100 from y 10 through 60 to 400, all with the same event
        // time; the drag is meant to start the refresh.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_UP, 400}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], 100, move[1], 0));
        }
        // The added file must appear and the spinner must stop.
        TestSupport.idleUntil(() -> rows(browser).contains(added) && !swipe.isRefreshing(), 20000);
    }

    @Test
    public void aChangeByAnotherClientIsPushedAndSyncsItsShare() throws Exception {
        TestSupport.signIn(app, ANNA);
        // Signs in twice: the first token acts as another client, so its change is pushed to the
        // second sign-in, which the browser uses.
        String otherClient = token();
        TestSupport.signIn(app, ANNA);
        FileBrowserActivity browser = syncedBrowser();
        click(browser, "Documents");
        List<String> syncedShares = new CopyOnWriteArrayList<>();
        BusProvider.getBBusInstance().register(new Object() {
            @Subscribe
            public void on(SingleShareSyncRequest event) {
                syncedShares.add(event.getShare().shareId);
            }
        });
        // The hub subscribed this app to its shares when the sync began; this leaves it time to.
        Thread.sleep(500);

        String added = addFile(otherClient, documentsId(browser), documentsId(browser), "Pushed-", System.currentTimeMillis());
        TestSupport.idleUntil(() -> rows(browser).contains(added), 20000);
        // The push must request a sync of the Documents share and of no other share.
        assertEquals(Arrays.asList(documentsId(browser)), syncedShares);
    }

    @Test
    public void sortingByDateReordersTheFolder() throws Exception {
        TestSupport.signIn(app, ANNA);
        FileBrowserActivity browser = syncedBrowser();
        click(browser, "Documents");
        // The prefix puts the file before Welcome.txt in the default order, while its fixed write
        // time puts it after Welcome.txt once the folder is sorted by date.
        String old = addFile(token(), documentsId(browser), documentsId(browser), "Aaa-", 978307200000L);
        TestSupport.sync();
        TestSupport.idleUntil(() -> rows(browser).contains(old), 5000);
        assertTrue(rows(browser).indexOf(old) < rows(browser).indexOf("Welcome.txt"));

        // Picks the second entry of the sort menu, which getOrderBy then reports as 1.
        TestSupport.choose(browser, R.id.menu_item__sort, 1);
        TestSupport.idleUntil(() -> rows(browser).indexOf(old) > rows(browser).indexOf("Welcome.txt"), 5000);
        assertEquals(1, browser.getOrderBy());
    }

    @Test
    public void searchFindsAFileByTheWordsOfItsNameAndNothingForAnUnknownWord() throws Exception {
        TestSupport.signIn(app, ANNA);
        FileBrowserActivity browser = syncedBrowser();
        SearchView search = (SearchView) shadowOf(browser).getOptionsMenu().findItem(R.id.menu_item__search).getActionView();

        // Both words, a name prefix and an extension in a different case, must match Summary.txt
        // as the only suggestion, and the suggestion shows the path of its folder.
        search.setQuery("summ TXT", false);
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        View row = search.getSuggestionsAdapter().getView(0, null, new FrameLayout(browser));
        assertEquals("Summary.txt", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals("Documents / Reports", ((TextView) row.findViewById(R.id.tv_file_path)).getText().toString());

        search.setQuery("nosuchword", false);
        assertEquals(0, search.getSuggestionsAdapter().getCount());
    }

    @Test
    public void aFailedFullProfileDoesNotBlockTheNextSync() throws Exception {
        TestSupport.signIn(app, ANNA);
        AuthState signedIn = AuthStateManager.getInstance(app).getCurrent();
        // A token the servers do not know: fullprofile answers 401 and that sync finishes.
        AuthStateManager.getInstance(app).replace(AuthState.jsonDeserialize(
                signedIn.jsonSerializeString().replace(token(), token() + "x")));
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Records bus events so the test can wait for MetadataSyncFinished from the failing sync.
        List<Object> events = TestSupport.recordEvents();
        BusProvider.getBBusInstance().post(new LoadDomainsEvent(Collections.singletonList("partnercloud.example")));
        TestSupport.idleUntil(() -> events.stream().anyMatch(MetadataSyncFinished.class::isInstance), 20000);
        // Restores the valid sign-in; the second LoadDomainsEvent must then sync and fill the
        // list.
        AuthStateManager.getInstance(app).replace(signedIn);

        BusProvider.getBBusInstance().post(new LoadDomainsEvent(Collections.singletonList("partnercloud.example")));
        TestSupport.idleUntil(() -> rows(browser).containsAll(Arrays.asList("Documents", "Team")), 20000);
    }
}
