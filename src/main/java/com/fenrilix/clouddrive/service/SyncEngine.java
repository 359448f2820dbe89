/*
 * Drives metadata sync for a set of domains and keeps the local managed-share rows in line with
 * the server. A start event takes a static run lock and posts one DomainMasterRequest per domain
 * on the background bus. Each DomainMasterResponse queues a ProcessDomainMasterTask on a small
 * pool, which stamps, prunes and upserts the domain's shares and queues a FetchChunkRequestTask
 * for each share that is behind. Each FetchChunkResponse applies a chunk of virtual files and
 * requests the next one until an empty chunk arrives. Static atomic counters record progress, and
 * finalizeService ends the run once processed counts reach the totals.
 */
package com.fenrilix.clouddrive.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.SharingCompany;
import com.fenrilix.clouddrive.model.login.UserDomain;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.events.sync.DomainMasterRequest;
import com.fenrilix.clouddrive.service.events.sync.DomainMasterResponse;
import com.fenrilix.clouddrive.service.events.sync.FetchChunkRequest;
import com.fenrilix.clouddrive.service.events.sync.FetchChunkResponse;
import com.fenrilix.clouddrive.service.events.sync.LoadDomainsEvent;
import com.fenrilix.clouddrive.service.events.sync.MetadataShareSyncProgress;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncFinished;
import com.fenrilix.clouddrive.service.events.sync.MetadataSyncProgress;
import com.fenrilix.clouddrive.service.events.sync.SingleShareSyncRequest;
import com.fenrilix.clouddrive.service.events.sync.StartSyncEngine;
import com.fenrilix.clouddrive.service.events.sync.StopMetadataSyncRequest;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesRequest;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * SyncEngine collects the share metadata of all domains and keeps the local share records up-to-date.
 */
public class SyncEngine {

	/**
	 * Number of entries requested per fetch chunk request.
	 */
	private static final long MAX_FETCH_CHUNK_TAKE = 1000;

	/**
	 * Run lock taken by compareAndSet in the start handlers and released only by initService;
	 * being static, it is shared by every SyncEngine instance.
	 */
	private static final AtomicBoolean isRunning = new AtomicBoolean(false);
	// counters for progress indication
	private static final AtomicInteger totalDomainsCount = new AtomicInteger(0);
	/**
	 * Bumped when a domain master fails or when its ProcessDomainMasterTask ends, so each
	 * requested domain is counted exactly once on either path.
	 */
	private static final AtomicInteger processedDomainsCount = new AtomicInteger(0);
	/**
	 * Grows by the size of each domain master as it is processed, so it can still rise while
	 * earlier shares are finishing.
	 */
	private static final AtomicInteger totalSharesCount = new AtomicInteger(0);
	private static final AtomicInteger processedSharesCount = new AtomicInteger(0);

	// variables for tracking corrupted service state
	private static final AtomicReference<String> lastFetchChunkShare = new AtomicReference<>("");
	/**
	 * Together with lastFetchChunkShare, lets isStuck see progress inside a long chunk loop even
	 * while no share or domain count changes.
	 */
	private static final AtomicInteger lastFetchChunkShareProgress = new AtomicInteger(0);
	/**
	 * Counts isStuck checks that found no change since the stored snapshot; reset only by
	 * initService.
	 */
	private static final AtomicInteger safeGuard = new AtomicInteger(0);

	private MainThreadBus bus = BusProvider.getInstance();
	private Bus backgroundBus = BusProvider.getBBusInstance();
	private CloudDriveApplication app;
	private ExecutorService pool;
	/**
	 * Local tick each share started from in this run, written from pool threads and read in
	 * onFetchChunkResponse, hence the synchronized wrapper.
	 */
	private Map<String, Long> startingTicksForShares = Collections.synchronizedMap(
			new ArrayMap<String, Long>());
	/**
	 * Domains whose master has not been fully processed; failed ones stay here and are logged by
	 * finalizeService.
	 */
	private ConcurrentSkipListSet<String> unprocessedDomains = new ConcurrentSkipListSet<>();
	/**
	 * Progress snapshot used by isStuck; null means no run has been started since the last reset.
	 */
	private volatile SyncState lastSyncState = null;

	public SyncEngine(CloudDriveApplication app) {
		this.app = app;
		// Without this registration none of the @Subscribe handlers would receive background-bus
		// events.
		backgroundBus.register(this);
	}

	/**
	 * Occurs when the metadata sync has started.
	 */
	@Subscribe
	public void onStartSyncEngine(StartSyncEngine event) {
		// A second start while a run holds the lock is dropped unless isStuck reports no progress,
		// in which case the old run is torn down and this one takes over.
		if (!isRunning.compareAndSet(false, true)) {
			if (!isStuck()) {
				return;
			}
			shutdownAndAwaitTermination();
			initService();
			// initService released the lock; this start holds it again.
			isRunning.set(true);
			Timber.w("MetadataSync: SyncEngine is stuck!");
		}

		// Seeds the stuck detector with the zero counters this run starts from.
		lastSyncState = new SyncState(0, 0, "", 0);
		if (pool == null || pool.isShutdown()) {
			// A shut-down ExecutorService cannot be reused, so a fresh five-thread pool is made
			// after a stop or a stuck recovery.
			pool = Executors.newFixedThreadPool(5);
		}
		// With an empty domain list no request is posted, so the sync finishes at once.
		if (event.getDomains().size() > 0) {
			// The total is set before any request goes out, so finalizeService cannot see
			// processed >= total while requests are still in flight.
			totalDomainsCount.set(event.getDomains().size());
			String userMail = Settings.getInstance().getUserMail();
			for (UserDomain domain : event.getDomains()) {
				app.buildClientGatewayService(domain.domain.url);
				Timber.v("MetadataSync: DomainMaster Requesting: %s", domain.domain.url);

				unprocessedDomains.add(domain.domain.url);
				backgroundBus.post(new DomainMasterRequest(userMail, domain.userDomainToken, domain.domain.url));
			}
		} else {
			// All counters are zero here, so finalizeService's 0 >= 0 test passes and the finish
			// events go out at once.
			finalizeService();
		}
	}

	@Subscribe
	public void onLoadDomainsEvent(LoadDomainsEvent result) {
		Timber.v("MetadataSync: Starting sync engine!");
		// Same run lock and stuck recovery as onStartSyncEngine; here domains come as plain
		// URLs and requests carry no domain token.
		if (!isRunning.compareAndSet(false, true)) {
			if (!isStuck()) {
				return;
			}
			shutdownAndAwaitTermination();
			initService();
			// initService released the lock; this start holds it again.
			isRunning.set(true);
			Timber.w("MetadataSync: SyncEngine is stuck!");
		}

		lastSyncState = new SyncState(0, 0, "", 0);
		if (pool == null || pool.isShutdown()) {
			pool = Executors.newFixedThreadPool(5);
		}

		// Identical flow to onStartSyncEngine: an empty list finishes at once, otherwise one
		// DomainMasterRequest per URL.
		if (result.getDomainList().size() > 0) {
			totalDomainsCount.set(result.getDomainList().size());
			String userEmail = Settings.getInstance().getUserMail();
			for (String domainUrl : result.getDomainList()) {
				app.buildClientGatewayService(domainUrl);
				Timber.v("MetadataSync: DomainMaster Requesting: %s", domainUrl);
				unprocessedDomains.add(domainUrl);
				backgroundBus.post(new DomainMasterRequest(userEmail, null, domainUrl));
			}
		} else {
			finalizeService();
		}
	}

	@Subscribe
	public void onDomainMasterResponse(DomainMasterResponse response) {
		// After a stop the pool is shut down, so late responses from the cancelled run are dropped
		// here.
		if (pool.isShutdown()) {
			return;
		}

		if (response.getDomainMaster() != null) {
			Timber.v("MetadataSync: DomainMaster Response SUCCESS: %s", response.getDomain());
			// File cache URLs are stored per domain before the task runs, whether or not the pool
			// still accepts work.
			app.getFileCacheUrlsMap().put(response.getDomain(), response.getDomainMaster().filecacheUrls);
			// Checked again because a stop can shut the pool down between the first check and this
			// one.
			if (!pool.isShutdown()) {
				pool.execute(new ProcessDomainMasterTask(response.getDomain(),
						response.getDomainMaster(), response.getDomainToken()));
			}
		} else {
			Timber.w("MetadataSync: DomainMaster response ERROR: %s", response.getDomain());
			// A failed domain is still counted as processed so the run can end; it stays in
			// unprocessedDomains and is reported at the end.
			processedDomainsCount.incrementAndGet();

			logProgress("onDomainMasterResponse response failed");
			if (response.getError().getCause() != null) {
				response.getError().getCause().printStackTrace();
			}
		}

		// On success the domain is counted only when its task ends, so this call can close the run
		// only after a failure.
		finalizeService();
	}

	@Subscribe
	public void onFetchChunkResponse(FetchChunkResponse response) {

		if (pool.isShutdown()) {
			return;
		}
		if (response.getChunk() != null) {
			Timber.v("MetadataSync: FetchChunk Response SUCCESS: domain[%2s] share[%1s]",
					response.getShareId(), response.getDomain());
			// Status 0 marks the share as mid-sync; the empty-chunk branch sets it to 1.
			updateStatus(response.getShareId(), 0);

			if (response.getChunk().rfVirtualFiles != null && response.getChunk().rfVirtualFiles.size() > 0) {

				// processVirtualFiles writes the chunk and returns the tick the next request
				// should start from.
				long nextTake = VirtualFilesDBA.processVirtualFiles(app, response.getChunk().rfVirtualFiles,
						response.getParentShareId(), response.getSubShareInternalName());

				// A share with no starting tick recorded in this run (for example one started by
				// onSingleShareSyncRequest) falls back to its stored local tick.
				Long shareStartingTick = startingTicksForShares.get(response.getShareId());
				if (shareStartingTick == null) {
					//Backup code if share visited more then once.
					shareStartingTick = findShareTick(response.getShareId());
				}

				// Progress is ticks gained over shareTick, guarded against division by zero; start
				// 200, nextTake 700, shareTick 1000 gives (500 * 100) / 1000 = 50 percent.
				int percent = response.getChunk().shareTick == 0 ? 0
						: (int)(((nextTake - shareStartingTick) * 100) / response.getChunk().shareTick);
				bus.post(new MetadataShareSyncProgress(response.getShareId(), percent));

				// Recorded so isStuck sees progress within a share even while no share or domain
				// count changes.
				lastFetchChunkShare.set(response.getShareId());
				lastFetchChunkShareProgress.set(percent);

				Timber.v("MetadataSync: FetchChunk NEW request: domain[%2s] share [%1s].",
						response.getShareId(), response.getDomain());

				// Chains the next chunk from nextTake for up to 1000 entries; this loop ends only
				// when a response has no virtual files or has failed.
				backgroundBus.post(new FetchChunkRequest(response.getAclToken(),
						response.getShareId(), response.getParentShareId(), response.getSubShareInternalName(),
						nextTake, nextTake, MAX_FETCH_CHUNK_TAKE,
						response.getDomain()));
			} else {
				// An empty chunk means the share has caught up, so it is counted as processed and
				// marked up to date.
				processedSharesCount.incrementAndGet();

				Timber.v("MetadataSync: FetchChunk is UP TO DATE: domain[%2s] share [%1s].",
						response.getShareId(), response.getDomain());
				updateStatus(response.getShareId(), 1);
				// Storing largestTick as the local tick makes the next run's findShareTick start
				// from here, so a share with no server change is not fetched again.
				updateShareTick(response.getShareId(), response.getChunk().largestTick);

				bus.post(new MetadataSyncProgress(processedSharesCount.get(), totalSharesCount.get()));

				logProgress("onFetchChunk response success");
				finalizeService();
			}

		} else {
			Timber.w("MetadataSync: FetchChunk Response ERROR: Domain[%s]", response.getDomain());
			// A failed chunk ends that share's loop; it is counted as processed so the run can
			// finish, and its status stays at whatever the last chunk set.
			processedSharesCount.incrementAndGet();

			logProgress("onFetchChunk response fail");
			finalizeService();
		}

	}

	@Subscribe
	public void onStopMetadataSync(StopMetadataSyncRequest event) {
		// The pool is shut down before the reset so running tasks stop queuing work, and the
		// isShutdown checks drop responses that arrive later.
		shutdownAndAwaitTermination();
		initService();

		Timber.w("MetadataSync: SyncEngine was stopped!");
	}

	@Subscribe
	public void onSingleShareSyncRequest(SingleShareSyncRequest event) {
		ManagedShare share = event.getShare();
		String domain = event.getDomain();
		// Runs only when FileBrowserActivity reports no full metadata sync, because the counters
		// below are overwritten.
		if (!FileBrowserActivity.metadataSyncInProgress) {
			// With domains and processed counts zeroed and the total share count raised by one,
			// this share's empty or failed chunk can satisfy finalizeService's test.
			totalSharesCount.addAndGet(1);
			totalDomainsCount.set(0);
			processedDomainsCount.set(0);
			processedSharesCount.set(0);
			long tick = findShareTick(share.shareId);
			// No full sync has made the pool yet; a stopped one stays stopped.
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			if (!pool.isShutdown()) {
				pool.execute(new FetchChunkRequestTask(share, tick, domain));
			}

			// The finish events are posted as soon as the fetch is queued, before any chunk for
			// this share has come back.
			bus.post(new MetadataSyncFinished());
			backgroundBus.post(new MetadataSyncFinished());
		}

	}

	/**
	 * Gives queued tasks one second to finish, then interrupts them and waits up to five more; an
	 * interrupt while waiting also forces shutdownNow.
	 */
	void shutdownAndAwaitTermination() {
		if (pool == null) {
			return;
		}
		pool.shutdown();
		try {
			if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
					Timber.w("MetadataSync: Pool did not terminate!");
				}
			}
		} catch (InterruptedException ie) {
			pool.shutdownNow();
		}
	}

	/**
	 * Synchronized so concurrent start events share one snapshot. Checks less than a second after
	 * the stored snapshot count as progress. Otherwise an unchanged snapshot bumps safeGuard, and
	 * the sixth such check returns true; with checks over a second apart and frozen counters, five
	 * return false and the sixth true. Any change replaces the snapshot and its timestamp.
	 */
	private synchronized boolean isStuck() {
		if (lastSyncState == null) {
			return false;
		}
		SyncState currentSyncState = new SyncState(
				processedDomainsCount.get(), processedSharesCount.get(), lastFetchChunkShare.get(), lastFetchChunkShareProgress.get());

		// Less than a second since the last recorded state; assume it is not stuck.
		if (Math.abs(currentSyncState.timeStamp - lastSyncState.timeStamp) < 1000) {
			return false;
		}

		if (lastSyncState.equals(currentSyncState)) {
			if (safeGuard.incrementAndGet() > 5) {
				return true;
			}
		} else {
			lastSyncState = currentSyncState;
		}

		return false;
	}

	private void logProgress(String status) {
		Timber.v("MetadataSync: STATUS[%s] -> domain (%1d/%2d) shares (%3d/%4d) - Thread[%s]",
				status,
				processedDomainsCount.get(), totalDomainsCount.get(),
				processedSharesCount.get(), totalSharesCount.get(),
				Thread.currentThread().getName());
	}

	/**
	 * Releases the run lock and zeroes all shared state; a null snapshot makes isStuck report
	 * false until the next start seeds a new one.
	 */
	private void initService() {
		isRunning.set(false);
		totalDomainsCount.set(0);
		processedDomainsCount.set(0);
		totalSharesCount.set(0);
		processedSharesCount.set(0);
		lastFetchChunkShare.set("");
		lastFetchChunkShareProgress.set(0);
		safeGuard.set(0);
		startingTicksForShares.clear();
		unprocessedDomains.clear();
		lastSyncState = null;
	}

	/**
	 * Called at the end of a sync process to clear the sync lock and fire the metadata sync completed event
	 */
	private synchronized void finalizeService() {
		// Completion is judged with >=, so counts that overshoot their totals still end the run.
		if (processedDomainsCount.get() >= totalDomainsCount.get() &&
				processedSharesCount.get() >= totalSharesCount.get()) {

			Timber.v("MetadataSync: Sync. of shares finished");
			if (!unprocessedDomains.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for (String u : unprocessedDomains) {
					builder.append(u).append("; ");
				}
				Timber.w("FAILED_DOMAINS_IN_LAST_SYNC: %s", builder.toString());
				unprocessedDomains.clear();
			}

			// The reset comes before the events are posted, so a handler that starts a new sync in
			// reaction to them finds the lock free.
			initService();

			bus.post(new MetadataSyncFinished());
			backgroundBus.post(new MetadataSyncFinished());
			// Only after metadata is complete are file sync and upload requested on the background
			// bus.
			backgroundBus.post(new SyncFilesRequest());
			backgroundBus.post(new UploadFilesRequest());
		}
	}

	/**
	 * Upserts one managed-share row keyed by share_id and returns true only when the row was newly
	 * inserted, which tells the caller to fetch from tick 0; if the query returns a null cursor,
	 * nothing is written and false is returned.
	 */
	private boolean updateShare(ManagedShare ms, String cookie, long ts_sync_end, String domainUrl, String domainToken) {
		boolean fileWalk = false;

		ContentResolver resolver = app.getContentResolver();

		Cursor shareRecord = resolver.query(CloudDriveContract.ManagedShares.CONTENT_URI,
				new String[] {"share_id"}, "share_id=?",
				new String[] {ms.shareId}, null);

		ContentValues cv = new ContentValues(19);
		cv.put("vshare_id", ms.vshareId);
		cv.put("vshare_name", ms.vshareName);
		cv.put("share_name", ms.shareName);
		cv.put("last_applied_journal_tick", ms.lastAppliedJournalTick);
		cv.put("share_changed", ms.shareChanged);
		cv.put("file_share", ms.fileshare);
		cv.put("acl_token", ms.shareAcl.aclToken);
		cv.put("acl_type", ms.shareAcl.aclType);
		cv.put("share_share_rights", ms.shareAcl.shareShareRights);
		cv.put("file_share_rights", ms.shareAcl.fileShareRights);
		cv.put("online", ms.online);
		cv.put("share_path", ms.sharePath);
		cv.put("cookie", cookie);

		// Uses the same time that updateManagedSharesTick stamped, so deleteOldShares keeps this
		// row.
		cv.put("last_updated", ts_sync_end);
		cv.put("domain_token", domainToken);

		cv.put("share_type", ms.shareType);
		cv.put("parent_share_id", ms.parentShareId);
		cv.put("subshare_internal_name", ms.subShareInternalName);
		cv.put("association_type", ms.associationType);

		if (shareRecord != null) {
			if (!shareRecord.moveToNext()) {
			/*If this is the first time we encounter this share ID (record not found in our DB), we will initialize its local fields*/
				cv.put("share_id", ms.shareId);
				cv.put("last_applied_journal_tick_local", 0);
				cv.put("status", ms.status);
				cv.put("vshare_server_url", domainUrl);
				cv.put("original_tick", 0);
				resolver.insert(CloudDriveContract.ManagedShares.CONTENT_URI, cv);
				fileWalk = true;
			} else {
				resolver.update(CloudDriveContract.ManagedShares.CONTENT_URI,
						cv, "share_id=?", new String[] {ms.shareId});
			}

			shareRecord.close();
		}

		return fileWalk;
	}

	/**
	 * Any row for this domain whose last_updated differs from this run's time was absent from the
	 * domain master; its folder under ROOT_FOLDER is deleted before the row itself.
	 */
	private void deleteOldShares(long ts_sync_end, String domainUrl) {
		ContentResolver resolver = app.getContentResolver();
		Cursor dirtyShares = resolver.query(CloudDriveContract.ManagedShares.CONTENT_URI,
				new String[] {"share_id"},
				"last_updated<>? AND vshare_server_url=?",
				new String[] {Long.toString(ts_sync_end), domainUrl}, null);

		if (dirtyShares != null) {
			while (dirtyShares.moveToNext()) {
				String shareID = dirtyShares.getString(0);
				File oldShareFolder = new File(FileUtils.ROOT_FOLDER, shareID);
				FileUtils.deleteDirectoryOrFile(oldShareFolder);
			}
			dirtyShares.close();
		}

		resolver.delete(CloudDriveContract.ManagedShares.CONTENT_URI,
				"last_updated<>? AND vshare_server_url=?",
				new String[] {Long.toString(ts_sync_end), domainUrl});
	}

	/**
	 * Stamps existing rows with this run's time and domain so deleteOldShares keeps them.
	 */
	private void updateManagedSharesTick(String shareId, long time, String domain) {
		ContentResolver resolver = app.getContentResolver();
		ContentValues cv = new ContentValues(2);
		cv.put("last_updated", time);
		cv.put("vshare_server_url", domain);

		resolver.update(CloudDriveContract.ManagedShares.CONTENT_URI, cv, "share_id=?", new String[] {shareId});
	}

	/**
	 * Returns 0 when no row matches or the query returns a null cursor; if several rows match, the
	 * last one read wins.
	 */
	private long findShareTick(String shareId) {
		Cursor shareRecord = app.getContentResolver().query(CloudDriveContract.ManagedShares.CONTENT_URI,
				new String[] {"last_applied_journal_tick_local"}, "share_id=?",
				new String[] {shareId}, null);

		long tick = 0;
		if (shareRecord != null) {
			while (shareRecord.moveToNext()) {
				tick = shareRecord.getLong(0);
			}
			shareRecord.close();
		}
		return tick;
	}

	private void updateShareTick(String shareId, Long nextTake) {
		ContentResolver resolver = app.getContentResolver();
		ContentValues cv = new ContentValues(1);
		cv.put("last_applied_journal_tick_local", nextTake);
		resolver.update(CloudDriveContract.ManagedShares.CONTENT_URI, cv, "share_id=?", new String[] {shareId});
	}

	/**
	 * 0 while a share's chunks are being fetched, 1 once it is up to date or needs no fetch.
	 */
	private void updateStatus(String shareId, int status) {
		ContentResolver resolver = app.getContentResolver();
		ContentValues cv = new ContentValues(1);
		cv.put("status", status);
		resolver.update(CloudDriveContract.ManagedShares.CONTENT_URI, cv, "share_id=?", new String[] {shareId});
	}

	/**
	 * Progress snapshot for isStuck; timeStamp is taken at construction and left out of equals and
	 * hashCode, so equality compares progress only.
	 */
	private static class SyncState {
		long timeStamp = new Date().getTime();
		int processedDomainsCount;
		int processedSharesCount;
		String lastFetchChunkedShare;
		int lastFetchChunkedShareProgress;

		public SyncState(int processedDomainsCount, int processedSharesCount, String lastFetchChunkedShare,
				int lastFetchChunkedShareProgress) {
			this.processedDomainsCount = processedDomainsCount;
			this.processedSharesCount = processedSharesCount;
			this.lastFetchChunkedShare = lastFetchChunkedShare;
			this.lastFetchChunkedShareProgress = lastFetchChunkedShareProgress;
		}

		@Override public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			SyncState syncState = (SyncState)o;

			if (processedDomainsCount != syncState.processedDomainsCount) {
				return false;
			}

			if (processedSharesCount != syncState.processedSharesCount) {
				return false;
			}

			if (lastFetchChunkedShareProgress != syncState.lastFetchChunkedShareProgress) {
				return false;
			}

			// Null-safe string comparison: two null share IDs count as equal.
			return !(lastFetchChunkedShare != null ? !lastFetchChunkedShare.equals(syncState.lastFetchChunkedShare) :
					syncState.lastFetchChunkedShare != null);

		}

		@Override public int hashCode() {
			int result = processedDomainsCount;
			result = 31 * result + processedSharesCount;
			result = 31 * result + (lastFetchChunkedShare != null ? lastFetchChunkedShare.hashCode() : 0);
			result = 31 * result + lastFetchChunkedShareProgress;
			return result;
		}

	}

	/**
	 * Runs on the pool for one domain master and owns the prune, upsert and fetch-queue steps for
	 * that domain.
	 */
	private class ProcessDomainMasterTask implements Runnable {
		private String domain;
		private DomainMaster domainMaster;
		private String domainToken;

		public ProcessDomainMasterTask(String url, DomainMaster master, String token) {
			domain = url;
			domainMaster = master;
			domainToken = token;
		}

		@Override
		public void run() {
			long time = (new Date()).getTime();
			// Every share in the master is stamped before deleteOldShares runs, so only rows
			// absent from the master are removed.
			for (ManagedShare ms : domainMaster.managedShares) {
				updateManagedSharesTick(ms.shareId, time, domain);
			}

			deleteOldShares(time, domain);
			int totalChanged = domainMaster.managedShares.size();
			// Added before any share is queued, so finalizeService cannot see the share count met
			// while this domain's fetches are pending.
			totalSharesCount.addAndGet(totalChanged);
			Log.e("blocker ", "process domain master total shares count " +String.valueOf(totalSharesCount) );

			for (ManagedShare ms : domainMaster.managedShares) {
				// The association type comes from the first sharing company whose ID equals the
				// share's companyId; with no match, the share's own value is kept.
				for (SharingCompany sc : domainMaster.sharingCompanies) {
					if (sc.getCompanyId().equals(ms.companyId)) {
						ms.associationType = sc.getAssociationType();
						break;
					}
				}

				boolean fileWalk = updateShare(ms, domainMaster.cookie, time, domain, domainToken);
				// A newly inserted share starts from tick 0; an existing one resumes from its
				// stored local tick.
				long shareTick = fileWalk ? 0 : findShareTick(ms.shareId);
				startingTicksForShares.put(ms.shareId, shareTick);
                boolean parentInMaster = false;
                // Checks whether the share's parent is also listed in this same domain master.
                for (ManagedShare otherShare : domainMaster.managedShares) {
                    if ( ms.parentShareId!=null && ms.parentShareId.equals(otherShare.shareId)) {

                        parentInMaster = true;
                        break;
                    }
                }
                boolean isSubshare =false;
                // A share of type 1 whose parent is in this master is not fetched; it takes the
                // processed path below instead.
                if(ms.shareType == 1 && parentInMaster) {
                    Timber.w("Skipping subshare %s share name: %s ", ms.shareId, ms.shareName);
                    isSubshare = true;
                }
                else {
                    Timber.w("Not skipping %s share name %s",ms.shareId,ms.shareName);
                }
				// A fetch is queued only when the local tick differs from the server's; for
				// example, local 500 against server 800 fetches, while equal ticks are counted as
				// processed with status 1.
				if (shareTick != ms.lastAppliedJournalTick && isSubshare ==false) {
					// If the pool is shut down, the share is neither fetched nor counted, and the
					// run then waits for a stop or a stuck recovery.
					if (!pool.isShutdown()) {
						pool.execute(new FetchChunkRequestTask(ms, shareTick, domain));
					}
				} else {
					processedSharesCount.incrementAndGet();
					bus.post(new MetadataSyncProgress(processedSharesCount.get(), totalSharesCount.get()));
					updateStatus(ms.shareId, 1);

				}
			}

			// The domain is counted only after every share is queued or counted, and then
			// finalizeService may end the run.
			unprocessedDomains.remove(domain);
			processedDomainsCount.incrementAndGet();

			logProgress("onDomainMasterResponse response processed");
			finalizeService();
		}
	}

	/**
	 * Static so it holds no engine reference; it posts the first FetchChunkRequest for a share
	 * from the given local tick, with the 1000-entry take, on the background bus.
	 */
	private static class FetchChunkRequestTask implements Runnable {

		private final ManagedShare managedShare;
		private final long localTick;
		private final String domain;

		public FetchChunkRequestTask(ManagedShare managedShare, long localTick, String domain) {
			this.managedShare = managedShare;
			this.localTick = localTick;
			this.domain = domain;
		}

		@Override
		public void run() {
			BusProvider.getBBusInstance().post(new FetchChunkRequest(managedShare.shareAcl.aclToken,
					managedShare.shareId, managedShare.parentShareId, managedShare.subShareInternalName,
					localTick, localTick, MAX_FETCH_CHUNK_TAKE, domain));
		}
	}

}
