/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client;

/** What the hosting platform gives the client. */
public interface PlatformComponent {
}
