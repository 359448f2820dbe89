/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
