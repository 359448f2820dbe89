/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E1> {
    void run(E1 p1);
}
