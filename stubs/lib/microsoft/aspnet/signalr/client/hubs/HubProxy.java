/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.hubs;

import microsoft.aspnet.signalr.client.SignalRFuture;

/** The client side of one hub: calls its methods and receives its pushes. */
public class HubProxy {
    private final HubConnection connection;
    private final String hubName;

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.send(hubName, method, args);
    }

    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> parameter1) {
        connection.subscribe(hubName, eventName, handler, parameter1);
    }
}
