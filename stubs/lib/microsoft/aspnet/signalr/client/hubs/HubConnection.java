/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.hubs;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * A connection to the hubs at url + "/signalr". Until the transport is written, start() never
 * completes and nothing is sent.
 */
public class HubConnection {
    private final String url;
    private Credentials credentials;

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
        return new SignalRFuture<>();
    }

    public void disconnect() {
    }

    SignalRFuture<Void> send(String hubName, String method, Object[] args) {
        return new SignalRFuture<>();
    }

    <E1> void subscribe(String hubName, String eventName, SubscriptionHandler1<E1> handler, Class<E1> type) {
    }
}
