/* Stand-in for the gateway's SignalR hub RfHub, over the transport of the SignalR client stand-in in stubs/lib. */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.StandInServer.json;
import static standin.StandInServer.send;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Session;

/**
 * GET /signalr/connect streams one JSON object a line: first {"C":connectionId}, then hub calls
 * {"H":hub,"M":method,"A":[arguments]}, with an empty line each second to show the stream is alive.
 * POST /signalr/send?id=connectionId takes such a call from the client. Both need the .ASPXAUTH
 * cookie from fullprofile. SendMessage subscribes the connection to the shares in its envelope's
 * ShareList; a change to a share's journal pushes ReciveEnvelope with the share's id to them,
 * except to the connections of the sign-in that made it.
 */
final class Hub {
    private static final Map<String, Client> clients = new ConcurrentHashMap<>();

    private static final class Client {
        final Session session;
        final OutputStream out;
        final Set<String> shares = ConcurrentHashMap.newKeySet();

        Client(Session session, OutputStream out) {
            this.session = session;
            this.out = out;
        }
    }

    private Hub() {
    }

    static void handle(HttpExchange ex, String path) throws IOException {
        Matcher cookie = Pattern.compile("\\.ASPXAUTH=([^;]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        Session session = cookie.find() ? StandInServer.cookies.get(cookie.group(1)) : null;
        if (session == null) {
            send(ex, 401, json("Message", "Missing or unknown .ASPXAUTH cookie"));
        } else if (path.equals("/signalr/connect")) {
            String id = StandInServer.uuid();
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            clients.put(id, new Client(session, ex.getResponseBody()));
            write(id, json("C", id).toString());
        } else if (path.equals("/signalr/send")) {
            Client client = clients.get(String.valueOf(StandInServer.form(ex.getRequestURI().getRawQuery()).get("id")));
            JsonObject call = JsonParser.parseString(StandInServer.body(ex)).getAsJsonObject();
            if (client == null || client.session != session || !call.get("H").getAsString().equalsIgnoreCase("RfHub")
                    || !call.get("M").getAsString().equalsIgnoreCase("SendMessage")) {
                send(ex, 404, json("Message", "No such connection or hub method"));
                return;
            }
            String message = call.getAsJsonArray("A").get(0).getAsJsonObject().get("Message").getAsString();
            for (JsonElement shareId : JsonParser.parseString(message).getAsJsonObject().getAsJsonArray("ShareList")) {
                if (StandInServer.share(shareId.getAsString(), session.user) != null) {
                    client.shares.add(shareId.getAsString());
                }
            }
            send(ex, 200, json());
        } else {
            send(ex, 404, json("Message", "Not found"));
        }
    }

    static void push(String shareId, Session from) {
        String call = StandInServer.GSON.toJson(json("H", "RfHub", "M", "ReciveEnvelope", "A", List.of(json("RnaReciver", shareId))));
        clients.forEach((id, client) -> {
            if (client.session != from && client.shares.contains(shareId)) {
                write(id, call);
            }
        });
    }

    static void keepAlive() {
        clients.keySet().forEach(id -> write(id, ""));
    }

    /** Writes a line to the connection, forgetting it once the client has gone. */
    private static void write(String id, String line) {
        Client client = clients.get(id);
        if (client == null) {
            return;
        }
        synchronized (client) {
            try {
                client.out.write((line + "\n").getBytes(UTF_8));
                client.out.flush();
            } catch (IOException e) {
                clients.remove(id);
            }
        }
    }
}
