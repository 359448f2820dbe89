/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

/**
 * Empty here; the library's class supplies the Android HTTP connection and logger.
 */
public class AndroidPlatformComponent implements PlatformComponent {
}
