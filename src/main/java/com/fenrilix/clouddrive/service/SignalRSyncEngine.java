/*
 * Keeps one SignalR hub connection per domain, built from each DomainMasterResponse on the
 * background bus. After connecting, it sends the user's grouped share ids. Each incoming envelope
 * names one of those ids, and after a per-id debounce it posts a SingleShareSyncRequest for every
 * managed share grouped under it. A new response replaces that domain's connection and restarts
 * one timer that closes every connection once the lifetime passes with no further response. The
 * connection map and the timer are the state shared between the bus thread and the timer thread.
 */
package com.fenrilix.clouddrive.service;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.service.events.sync.DomainMasterResponse;
import com.fenrilix.clouddrive.service.events.sync.SingleShareSyncRequest;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.CookieCredentials;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import timber.log.Timber;

public class SignalRSyncEngine {

    /**
     * 1000 * 60 * 10 = 600000 ms, which is ten minutes after the latest response.
     */
    private static final int CONNECTION_LIFETIME_MILLISECONDS = 1000 * 60 * 10;
    private static final int DEBOUNCE_INTERVAL_MILLISECONDS = 1000 * 2;

    private static final String AUTH_COOKIE_NAME = ".ASPXAUTH";
    private static final String HUB_NAME = "RfHub";
    private static final String RECEIVE_METHOD_NAME = "ReciveEnvelope";
    private static final String SEND_METHOD_NAME = "SendMessage";

    /**
     * One timer for all domains, replaced on each response.
     */
    private Timer timer;

    /**
     * Serialized by Gson with the SerializedName keys as the wire field names. The message field
     * holds another JSON document as a string.
     */
    private class Envelope {
        public Envelope() {}
        public Envelope(String rnaSender, String message) {
            this.messageType = 2;
            this.rnaSender = rnaSender;
            this.message = message;
        }

        /**
         * On a received envelope this is the share id used as the key into the grouped share map.
         */
        public String getRnaReceiver() {
            return rnaReceiver;
        }

        @SerializedName("MessageType")
        private int messageType;

        @SerializedName("RnaReciver")
        private String rnaReceiver;

        @SerializedName("RnaSender")
        private String rnaSender;

        @SerializedName("Message")
        private String message;
    }

    /**
     * Turned into JSON and carried as the string message of an outgoing Envelope.
     */
    private class Message {

        public Message() {}
        public Message(List<String> shareList, String userId) {
            this.clientType = 2;
            this.shareList = shareList;
            this.userId = userId;
        }

        @SerializedName("ShareList")
        private List<String> shareList;

        @SerializedName("UserId")
        private String userId;

        @SerializedName("ClientType")
        private int clientType;
    }

    private Bus backgroundBus = BusProvider.getBBusInstance();
    /**
     * Each single call is synchronized, but iterating over it needs the map's own lock, as
     * CloseAllConnectionsTask takes.
     */
    private Map<String, HubConnection> domainConnections = Collections.synchronizedMap(new HashMap<String, HubConnection>());

    public SignalRSyncEngine() {
        backgroundBus.register(this);
        // The Android platform component is loaded before any HubConnection is created.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
    }

    public class CloseAllConnectionsTask extends java.util.TimerTask {
        @Override
        public void run() {
            Timber.v("SignalR: closing all connection");
            // The map's lock is held while iterating, so a bus thread cannot change it meanwhile.
            synchronized (domainConnections) {
                for (HubConnection connection:domainConnections.values()) {
                    connection.disconnect();
                }
                domainConnections.clear();
            }
        }
    }

    @Subscribe
    public void onDomainMasterResponse(DomainMasterResponse response) {
        String domain = response.getDomain();
        DomainMaster domainMaster = response.getDomainMaster();

        Timber.v("SignalR: setting for domain %s", domain);

        // Any existing connection for the domain is disconnected and removed before a new one is
        // made.
        HubConnection connection = domainConnections.get(domain);
        if (connection != null) {
            Timber.v("SignalR: closing old connection");
            connection.disconnect();
            domainConnections.remove(domain);
        }

        // A null DomainMaster only drops the old connection, yet still restarts the shared timer.
        if (domainMaster != null) {
            connection = createConnection(domain, domainMaster);
            domainConnections.put(domain, connection);
        }

        // Cancelling and rescheduling means all domains close ten minutes after the most recent
        // response of any domain.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new CloseAllConnectionsTask(), CONNECTION_LIFETIME_MILLISECONDS);
    }

    private HubConnection createConnection(final String domain, DomainMaster domainMaster) {
        Settings settings = Settings.getInstance();
        final String userMail = settings.getUserMail();

        // The hub host is the domain with "clientgateway." in front of it.
        final String hubAddress = "https://clientgateway." + domain;

        HubConnection connection = new HubConnection(hubAddress);
        final HubProxy hubProxy = connection.createHubProxy(HUB_NAME);

        CookieCredentials credentials = new CookieCredentials();
        // The domain's auth cookie is sent with the hub connection requests.
        credentials.addCookie(AUTH_COOKIE_NAME, domainMaster.cookie);
        connection.setCredentials(credentials);



        //let's precache shareIdToShares (local shares are grouped under their parent share)
        final Map<String, List<ManagedShare>> sharesMap = new HashMap<>();
        // Shares of type 1 are filed under their parent id and others under their own id. Shares
        // "a" (type 0) and "b" (type 1, parent "a") both land in the list for "a", and the map's
        // keys are the share list sent to the hub.
        for (ManagedShare share:domainMaster.managedShares) {
            String shareId = share.shareId;
            if (share.shareType == 1) {
                shareId = share.parentShareId;
            }
            List<ManagedShare> currentShares = sharesMap.get(shareId);
            if (currentShares == null) {
                currentShares = new ArrayList<>();
            }
            currentShares.add(share);
            sharesMap.put(shareId, currentShares);
        }

        // Runs on the debouncer's scheduler thread, at most once per share id per quiet interval.
        final Debouncer<String> debouncer = new Debouncer<>(new DebounceCallback<String>() {
            @Override
            public void call(String rnaReceiver) {
            List<ManagedShare> shares = sharesMap.get(rnaReceiver);
            Timber.v("SignalR: Getting message for share %s", rnaReceiver);
            if (shares != null) {
                for (ManagedShare share : shares) {
                    Timber.v("SignalR: posting sync for share share %s", share.shareId);
                    // The share object is changed in place, so after the first call its shareId
                    // stays the parent id, including in domainMaster's list.
                    if (share.shareType == 1 && share.parentShareId != null) {
                        share.shareId = share.parentShareId;
                    }
                    backgroundBus.post(new SingleShareSyncRequest(share, domain));
                }
            }
            }
        }, DEBOUNCE_INTERVAL_MILLISECONDS);
        // The debouncer's thread ends with its connection.
        connection.closed(new Runnable() {
            @Override
            public void run() {
                debouncer.terminate();
            }
        });


        //open connection
        final Message message = new Message(new ArrayList<>(sharesMap.keySet()), userMail);
        // The message is serialized to JSON and placed as a string inside the envelope that is
        // sent after connecting.
        Gson gson = new Gson();
        final Envelope envelope = new Envelope(userMail, gson.toJson(message));

        // The share list is only sent once the connection has started successfully.
        connection.start().done(new Action<Void>() {
            @Override
            public void run(Void obj) throws Exception {
                hubProxy.invoke(SEND_METHOD_NAME, envelope);
            }
        });

        hubProxy.on(RECEIVE_METHOD_NAME,new SubscriptionHandler1<Envelope>() {
            @Override
            public void run(Envelope envelopeReceived) {
                String rnaReceiver = envelopeReceived.getRnaReceiver();
                // Bursts of envelopes for the same share id within the interval collapse into one
                // sync.
                debouncer.call(rnaReceiver);
            }
        }, Envelope.class);

        return connection;
    }

    private interface DebounceCallback<T> {
        void call(T key);
    }

    /**
     * A per-key debouncer on one scheduler thread. Each call for a key pushes its due time to
     * interval after that call, and the callback runs once when a full interval passes with no
     * further call.
     */
    private class Debouncer<T> {
        private final DebounceCallback<T> callback;
        private final int interval; // time in millis to wait

        /**
         * The single thread runs every callback and reschedule in order, and it lives until
         * terminate.
         */
        private final ScheduledExecutorService sched = Executors.newScheduledThreadPool(1);

        // stores our individual Debouncable Ts : one Timer per key
        private final ConcurrentHashMap<T, TimerTask> delayedMap = new ConcurrentHashMap<T, TimerTask>();

        public Debouncer(DebounceCallback<T> callback, int interval) {
            this.callback = callback;
            this.interval = interval;
        }

        // The task that wakes up when the wait time elapses
        private class TimerTask implements Runnable {
            private final T key;

            /**
             * Set to now plus interval by each extend, and set to -1 once the callback has
             * started.
             */
            private long dueTime;
            private final Object lock = new Object();

            public TimerTask(T key) {
                this.key = key;
                extend();
            }

            public boolean extend() {
                synchronized (lock) {
                    if (dueTime < 0) return false; // already executing
                    dueTime = System.currentTimeMillis() + interval;
                    return true;
                }
            }

            /**
             * With an interval of 2000, a call at 0 schedules this for 2000. A call at 1500 moves
             * dueTime to 3500, so the run at 2000 sees 1500 remaining and reschedules, and the run
             * at 3500 fires.
             */
            public void run() {
                synchronized (lock) {
                    long remaining = dueTime - System.currentTimeMillis();
                    if (remaining > 0) { // Re-schedule
                        sched.schedule(this, remaining, TimeUnit.MILLISECONDS);
                    } else { // Mark as terminated and invoke callback
                        dueTime = -1;
                        try {
                            // The callback runs under the task's lock, so an extend arriving
                            // meanwhile waits and then returns false.
                            callback.call(key);
                        } finally {
                            // Removal is in finally, so a failing callback still frees the key for
                            // new calls.
                            delayedMap.remove(key);
                        }
                    }
                }
            }
        }

        /**
         * The new task's due time is set when it is created. If an existing task is already
         * running its callback, extend fails and the loop retries until this task is inserted once
         * the old one has removed itself.
         */
        public void call(T key) {
            TimerTask newTimerTask = new TimerTask(key);
            TimerTask existing;
            do { // Lock-free loop
                existing = delayedMap.putIfAbsent(key, newTimerTask);
                if (existing == null) {
                    // This is the winner: schedule its execution
                    sched.schedule(newTimerTask, interval, TimeUnit.MILLISECONDS);
                }
            } while (existing != null &&  // existing timer to be extended
                    !existing.extend());  // else, extended failed because execution started
            // So: extend failed, retry delayedMap.put
        }

        // Use this method for cleanup
        public void terminate() {
            // Pending tasks are dropped without running their callbacks.
            sched.shutdownNow();
        }
    }
}
