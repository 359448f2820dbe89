/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client;

import java.net.HttpURLConnection;

/** Adds the caller's credentials to each request of a connection. */
public interface Credentials {
    /**
     * Takes an HttpURLConnection here; in the library this method takes the client's own Request
     * type.
     */
    void prepareRequest(HttpURLConnection request);
}
