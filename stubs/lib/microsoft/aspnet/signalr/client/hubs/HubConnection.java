/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * A connection to the hubs at url + "/signalr". start() opens a streaming GET of /connect whose
 * lines are JSON objects: first {"C":connectionId}, which completes the start, then hub calls
 * {"H":hub,"M":method,"A":[arguments]} for the subscribed handlers; empty lines only keep it
 * alive. invoke() POSTs such a call to /send?id=connectionId. Every request carries the
 * credentials.
 */
public class HubConnection {
    /**
     * This wire protocol is the stub's own; the library negotiates first and then uses a transport
     * such as WebSockets, server-sent events or long polling.
     */
    private final String url;
    private final Gson gson = new Gson();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private Credentials credentials;
    private volatile String connectionId;
    private volatile boolean disconnected;
    private volatile Runnable closedHandler;

    private static class Subscription {
        final SubscriptionHandler1<Object> handler;
        final Class<?> type;

        Subscription(SubscriptionHandler1<Object> handler, Class<?> type) {
            this.handler = handler;
            this.type = type;
        }
    }

    public HubConnection(String url) {
        this.url = url;
    }

    public HubProxy createHubProxy(String hubName) {
        return new HubProxy(this, hubName);
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> started = new SignalRFuture<>();
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(started);
            }
        }, "SignalR " + url);
        receiver.setDaemon(true);
        receiver.start();
        return started;
    }

    /** Runs the handler when the connection is closed by disconnect(). */
    public void closed(Runnable handler) {
        closedHandler = handler;
    }

    /** Closes the stream at its next line (at most a second away). */
    public void disconnect() {
        disconnected = true;
        if (closedHandler != null) {
            closedHandler.run();
        }
    }

    private void receive(SignalRFuture<Void> started) {
        HttpURLConnection stream = null;
        try {
            stream = open("/connect");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // When the stream drops, the loop just ends and no closed handler runs; the library
            // tries to reconnect instead.
            while (!disconnected && (line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                if (message.has("C")) {
                    connectionId = message.get("C").getAsString();
                    started.setResult(null);
                    continue;
                }
                Subscription subscription = subscriptions.get(key(message.get("H").getAsString(), message.get("M").getAsString()));
                if (subscription != null && !disconnected) {
                    subscription.handler.run(gson.fromJson(message.getAsJsonArray("A").get(0), subscription.type));
                }
            }
        } catch (IOException e) {
            // The hub is unreachable or has closed the stream: nothing more arrives.
        } finally {
            if (stream != null) {
                stream.disconnect();
            }
        }
    }

    SignalRFuture<Void> send(final String hubName, final String method, final Object[] args) {
        final SignalRFuture<Void> sent = new SignalRFuture<>();
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject call = new JsonObject();
                call.addProperty("H", hubName);
                call.addProperty("M", method);
                call.add("A", gson.toJsonTree(args));
                try {
                    HttpURLConnection request = open("/send?id=" + connectionId);
                    request.setRequestMethod("POST");
                    request.setDoOutput(true);
                    request.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = request.getOutputStream()) {
                        out.write(gson.toJson(call).getBytes(StandardCharsets.UTF_8));
                    }
                    if (request.getResponseCode() / 100 == 2) {
                        sent.setResult(null);
                    }
                    request.disconnect();
                } catch (IOException e) {
                    // Not delivered: the future stays unset.
                }
            }
        }, "SignalR send " + method);
        sender.setDaemon(true);
        sender.start();
        return sent;
    }

    @SuppressWarnings("unchecked")
    <E1> void subscribe(String hubName, String eventName, SubscriptionHandler1<E1> handler, Class<E1> type) {
        subscriptions.put(key(hubName, eventName), new Subscription((SubscriptionHandler1<Object>) handler, type));
    }

    /** Hub and method names match whatever their case. */
    private static String key(String hubName, String method) {
        return (hubName + "." + method).toLowerCase(Locale.ROOT);
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/signalr" + path).openConnection();
        if (credentials != null) {
            credentials.prepareRequest(connection);
        }
        return connection;
    }
}
