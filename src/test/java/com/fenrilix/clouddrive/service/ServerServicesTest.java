/*
 * Drives the app's server-facing services end to end under Robolectric by posting request events
 * on the two buses, waiting for their reply events and reading the results back through the
 * content provider. signIn signs in and registers one listener on both buses. That listener
 * appends each reply of the four subscribed types to a shared thread-safe list, which await polls.
 * Tests clear the list before each request so an older reply is not taken for the new one. sync
 * loads the single test domain and blocks until metadata sync reports it finished, and most tests
 * call it first so shares and files exist locally.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.ShareAcl;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.fileops.CreateNewFolderResponse;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainRequest;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainResponse;
import com.fenrilix.clouddrive.service.events.sync.FetchChunkResponse;
import com.fenrilix.clouddrive.service.events.sync.LoadDomainsEvent;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.SingleShareSyncRequest;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The services that talk to the servers, against the stand-in servers, signed in as anna. */
@RunWith(RobolectricTestRunner.class)
public class ServerServicesTest {
    /**
     * The one domain that every sync here loads, and also the primary domain expected for the
     * signed-in account's email.
     */
    private static final String DOMAIN = "partnercloud.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from whatever thread the bus delivers on while the test thread polls it in idleUntil,
     * so a copy-on-write list is used, which can be iterated without locking.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void on(PrimaryDomainResponse event) {
            events.add(event);
        }

        @Subscribe
        public void on(CreateNewFolderResponse event) {
            events.add(event);
        }

        @Subscribe
        public void on(MetadataSyncFinished event) {
            events.add(event);
        }

        @Subscribe
        public void on(FetchChunkResponse event) {
            events.add(event);
        }
    };

    @Before
    public void signIn() throws Exception {
        TestSupport.signIn(app, "anna@partnercloud.example");
        // Registered on both buses so that a reply is caught whichever bus posts it.
        BusProvider.getInstance().register(listener);
        BusProvider.getBBusInstance().register(listener);
    }

    @After
    public void reset() throws Exception {
        // Runs after every test, failed ones included, so each test starts again from its own
        // sign-in.
        TestSupport.reset();
    }

    /**
     * Polls through idleUntil with a limit of 20000 and returns the first matching event in
     * arrival order. Because it takes the first, a stale event of the same type left in the list
     * would win over the new one, which is why callers clear the list before posting.
     */
    private <T> T await(Class<T> type) throws Exception {
        TestSupport.idleUntil(() -> events.stream().anyMatch(type::isInstance), 20000);
        // get() cannot be empty here, because idleUntil only returns once a match exists and
        // throws an AssertionError on timeout.
        return type.cast(events.stream().filter(type::isInstance).findFirst().get());
    }

    private void sync() throws Exception {
        // Cleared first so that a MetadataSyncFinished from an earlier sync does not end this
        // wait.
        events.clear();
        BusProvider.getBBusInstance().post(new LoadDomainsEvent(Collections.singletonList(DOMAIN)));
        await(MetadataSyncFinished.class);
    }

    /**
     * Reads one column of every matching row and returns the values sorted, so asserts do not
     * depend on provider row order; share names, for example, come back as [Documents, Team].
     */
    private List<String> column(android.net.Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        Collections.sort(values);
        return values;
    }

    @Test
    public void globalServiceResolvesAKnownEmailAndReportsAnUnknownOne() throws Exception {
        BusProvider.getInstance().post(new PrimaryDomainRequest("anna@partnercloud.example"));
        assertEquals(DOMAIN, await(PrimaryDomainResponse.class).getPrimaryDomain());

        // Cleared so the wait below sees the reply to the second request, not the first.
        events.clear();
        BusProvider.getInstance().post(new PrimaryDomainRequest("nobody@elsewhere.example"));
        PrimaryDomainResponse unknown = await(PrimaryDomainResponse.class);
        // An email with no known domain gets a reply in which both the domain and the error are
        // null, so not-found is not reported as an error.
        assertNull(unknown.getPrimaryDomain());
        assertNull(unknown.getError());
    }

    @Test
    public void syncListsTheSharesAndCatchesUpTheirJournals() throws Exception {
        sync();

        assertEquals(Arrays.asList("Documents", "Team"), column(CloudDriveContract.ManagedShares.CONTENT_URI,
                "share_name", null));
        // A share whose local applied tick differs from the server's, or is still 0, has not
        // caught up its journal, and no such share may remain.
        assertEquals(Collections.emptyList(), column(CloudDriveContract.ManagedShares.CONTENT_URI, "share_name",
                "last_applied_journal_tick_local<>last_applied_journal_tick OR last_applied_journal_tick=0"));
        // containsAll rather than equality, so that other entries in the table do not fail the
        // check.
        assertTrue(column(CloudDriveContract.VirtualFiles.CONTENT_URI, "public_name", null)
                .containsAll(Arrays.asList("Plan.txt", "Reports", "Summary.txt", "Welcome.txt")));
    }

    @Test
    public void aCreatedFolderComesBackInTheNextCatchup() throws Exception {
        sync();
        // The Documents share id is used below as both share and parent, so the folder is created
        // at the share's root.
        String shareId = column(CloudDriveContract.ManagedShares.CONTENT_URI, "share_id", "share_name=?", "Documents").get(0);
        RfVirtualFile folder = RfVirtualFile.createNewFolder(shareId, shareId, "Created");

        events.clear();
        BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(folder, SafeClientApiSimpleAction.ACTION_CREATE));
        CreateNewFolderResponse created = await(CreateNewFolderResponse.class);
        assertNull(created.getError());
        assertEquals(1, created.getResponse().getResponseCode());

        // Fetched by this catch-up, or by the one the hub's push starts, whichever comes first.
        BusProvider.getBBusInstance().post(new LoadDomainsEvent(Collections.singletonList(DOMAIN)));
        // Passes once any fetched chunk lists an entry with the new folder's internal name and the
        // public name Created. The null check skips responses that carried no chunk.
        TestSupport.idleUntil(() -> events.stream().anyMatch(event -> event instanceof FetchChunkResponse
                && ((FetchChunkResponse) event).getChunk() != null
                && ((FetchChunkResponse) event).getChunk().rfVirtualFiles.stream()
                .anyMatch(file -> file.internalName.equals(folder.internalName) && file.publicName.equals("Created"))), 20000);
    }

    @Test
    public void aRefreshedSignInIsWhatTheNextStartReads() throws Exception {
        String used = AuthStateManager.getInstance(app).getCurrent().getRefreshToken();
        // Forcing a refresh makes the next sync obtain a new refresh token, which must differ from
        // the one used before.
        AuthStateManager.getInstance(app).getCurrent().setNeedsTokenRefresh(true);
        sync();
        String refreshed = AuthStateManager.getInstance(app).getCurrent().getRefreshToken();
        assertNotEquals(used, refreshed);

        // Clearing the singleton field by reflection makes the next getInstance build a fresh
        // manager, so the equality shows the refreshed token was stored, not only held in the old
        // instance.
        Field instance = AuthStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(refreshed, AuthStateManager.getInstance(app).getCurrent().getRefreshToken());
    }

    @Test
    public void aFileCreatedAndDeletedInOneChunkLeavesNoRow() {
        RfVirtualFile created = RfVirtualFile.createNewFolder("s", "p", "Gone");
        created.internalName = "gone";
        RfVirtualFile deleted = RfVirtualFile.createNewFolder("s", "p", "Gone");
        deleted.internalName = "gone";
        deleted.deleted = true;
        // Both entries share the internal name gone, and the second is marked deleted, so after
        // the batch is processed in order no row with that name may remain; no server call is
        // involved.
        VirtualFilesDBA.processVirtualFiles(app, Arrays.asList(created, deleted));
        assertEquals(Collections.emptyList(), column(CloudDriveContract.VirtualFiles.CONTENT_URI, "public_name",
                "internal_name=?", "gone"));
    }

    @Test
    public void aSyncOfNoDomainsFinishesAndTheNextOneRuns() throws Exception {
        // An empty domain list must still end with MetadataSyncFinished, and the sync() right
        // after proves that a following sync still starts and finishes.
        BusProvider.getBBusInstance().post(new LoadDomainsEvent(Collections.emptyList()));
        await(MetadataSyncFinished.class);
        sync();
    }

    @Test
    public void aShareSyncBeforeAnyFullSyncFinishes() throws Exception {
        // A minimal share with only an id and an empty ACL, requested before any full sync, must
        // still produce a finished event.
        ManagedShare share = new ManagedShare();
        share.shareId = "s";
        share.shareAcl = new ShareAcl();
        BusProvider.getBBusInstance().post(new SingleShareSyncRequest(share, DOMAIN));
        await(MetadataSyncFinished.class);
    }
}
