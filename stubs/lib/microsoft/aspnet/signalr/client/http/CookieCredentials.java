/* Stand-in for the ASP.NET SignalR Java client (not served by any reachable registry): only the members this app calls. */
package microsoft.aspnet.signalr.client.http;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import microsoft.aspnet.signalr.client.Credentials;

public class CookieCredentials implements Credentials {
    private final Map<String, String> cookies = new LinkedHashMap<>();

    public void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    @Override
    public void prepareRequest(HttpURLConnection request) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        request.setRequestProperty("Cookie", header.toString());
    }
}
