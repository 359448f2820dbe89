/* Stand-in for the app's servers (sign-in, global API, client gateway, file cache, password reset, SignalR hub): one HTTPS server on 127.0.0.1:443. */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every host the app names (stubs/hosts maps them here), routed by Host and path, with the
 * certificate the build makes (target/stubs.p12, which is also the JVM's trust store). Users and
 * shares come from users.txt and shares/ next to this file; tokens, journals, bytes, links and hub
 * connections live in memory. Every call but the sign-in's and the hub's needs a bearer token that
 * /connect/token issued.
 */
public final class StandInServer {
    static final String DOMAIN = "partnercloud.example";
    static final Gson GSON = new Gson();
    private static final Path DATA = Paths.get("stubs/server/standin");
    private static final byte[] SIGNING_KEY = UUID.randomUUID().toString().getBytes(UTF_8);

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Share> shares = new ConcurrentHashMap<>();
    /** Authorization codes and refresh tokens, each with the sign-in it stands for. */
    private static final Map<String, Session> grants = new ConcurrentHashMap<>();
    private static final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    /** The .ASPXAUTH cookies fullprofile hands out for the hub. */
    static final Map<String, Session> cookies = new ConcurrentHashMap<>();

    static final class User {
        final String email;
        final String password;
        final boolean wipe;

        User(String email, String password, boolean wipe) {
            this.email = email;
            this.password = password;
            this.wipe = wipe;
        }
    }

    static final class Share {
        final String id = uuid();
        final String aclToken = uuid();
        final String name;
        /** Each member's AclType: 2 owner, 0 read-only. */
        final Map<User, Integer> members = new HashMap<>();
        /** The journal: every file's latest state by InternalName, with the share tick of its last change. */
        final Map<String, JsonObject> entries = new ConcurrentHashMap<>();
        /** Stored bytes by UploadName. */
        final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
        long tick;

        Share(String name) {
            this.name = name;
        }
    }

    /** One sign-in of a user on a device, kept through token refreshes. */
    static final class Session {
        final User user;
        final String deviceId;

        Session(User user, String deviceId) {
            this.user = user;
            this.deviceId = deviceId;
        }
    }

    private StandInServer() {
    }

    /** Starts the servers once per JVM; later calls, from any class loader, return at once. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.server") != null) {
            return;
        }
        for (String line : Files.readAllLines(DATA.resolve("users.txt"))) {
            String[] field = line.split(" ");
            if (field[0].equals("user")) {
                users.put(field[1], new User(field[1], field[2], field.length > 3));
            } else if (field[0].equals("share")) {
                Share share = new Share(field[1]);
                for (int i = 3; i < field.length; i++) {
                    share.members.put(users.get(field[i]), Integer.valueOf(field[2]));
                }
                shares.put(share.id, share);
                FileCache.seed(share, DATA.resolve("shares").resolve(share.name), new Session(users.get(field[3]), null));
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(Hub::keepAlive, 1, 1, TimeUnit.SECONDS);
        System.setProperty("standin.server", "started");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // An access token is known here only by its exact text and stays valid for the rest of
            // the run, because the exp claim written by accessToken is never read; an OAuth 2.0
            // resource server refuses a token once it has expired.
            Session session = auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? accessTokens.get(auth.substring(7)) : null;
            if (host.equals("auth.filecloud.example")) {
                signIn(ex, path);
            } else if (host.equals("clientgateway." + DOMAIN) && path.startsWith("/signalr/")) {
                Hub.handle(ex, path);
            } else if (session == null) {
                send(ex, 401, json("Code", 0, "Message", "Missing or unknown access token"));
            } else if (host.equals("global.vendorcloud.example") && path.equals("/getuserdomain.aspx")) {
                // "<address>,<domain>" for a user of the served domain, nothing for another e-mail.
                String email = ex.getRequestHeaders().getFirst("useremail");
                boolean served = users.containsKey(email) || email.endsWith("@" + DOMAIN);
                send(ex, 200, served ? "https://" + DOMAIN + "," + DOMAIN : "");
            } else if (host.equals("clientgateway." + DOMAIN)) {
                gateway(ex, session, path);
            } else if (host.equals("filecache01." + DOMAIN)) {
                FileCache.handle(ex, session, path);
            } else if (host.equals(DOMAIN) && path.equals("/client/api/ResetPasswordMail.ashx")) {
                boolean known = users.containsKey(body(ex).trim());
                send(ex, 200, json("messageType", known ? 1 : 2, "message", known ? "101:Ok" : "102:UnknownUser",
                        "severity", known ? 0 : 2, "ResponceMessage", known ? "A reset mail was sent." : "No user has this e-mail."));
            } else {
                send(ex, 404, json("Code", 10, "Message", "Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    private static void signIn(HttpExchange ex, String path) throws Exception {
        if (path.equals("/connect/authorize")) {
            // The browser's signed-in account: the login hint's user, else the first user.
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            // No credentials are asked for, and neither client_id nor redirect_uri is checked, so
            // the code goes to whatever redirect_uri the request names; an OAuth 2.0 authorization
            // endpoint authenticates the user and redirects only to a URI registered for the
            // client.
            User user = users.getOrDefault(query.get("login_hint"), users.values().iterator().next());
            Matcher device = Pattern.compile("deviceId:(\\S*)").matcher(query.getOrDefault("acr_values", ""));
            String code = uuid();
            grants.put(code, new Session(user, device.find() ? device.group(1) : uuid()));
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                    + "&state=" + URLEncoder.encode(query.get("state"), UTF_8));
            send(ex, 302, "");
        } else if (path.equals("/connect/token")) {
            Map<String, String> request = form(body(ex));
            boolean refresh = "refresh_token".equals(request.get("grant_type"));
            // Only the code or refresh token itself is checked, and each one works once;
            // client_id, redirect_uri and any PKCE code_verifier in the form are ignored, whereas
            // an OAuth 2.0 token endpoint checks the client and, for a code issued with a code
            // challenge, the verifier.
            Session session = grants.remove(String.valueOf(request.get(refresh ? "refresh_token" : "code")));
            if (session == null) {
                send(ex, 400, json("error", "invalid_grant"));
                return;
            }
            String refreshToken = uuid();
            grants.put(refreshToken, session);
            send(ex, 200, json("token_type", "Bearer", "access_token", accessToken(session), "expires_in", 3600,
                    "refresh_token", refreshToken));
        } else {
            send(ex, 404, json("error", "not_found"));
        }
    }

    /** A signed JWT with the claims the app reads; the server knows it by its text. */
    private static String accessToken(Session session) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = json("sub", session.user.email, "primary_domain", DOMAIN, "domains", List.of(DOMAIN),
                "device_id", session.deviceId, "jti", uuid(), "iat", now, "exp", now + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString(GSON.toJson(json("alg", "HS256", "typ", "JWT")).getBytes(UTF_8))
                + "." + base64.encodeToString(GSON.toJson(claims).getBytes(UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
        String token = unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(UTF_8)));
        accessTokens.put(token, session);
        return token;
    }

    private static void gateway(HttpExchange ex, Session session, String path) throws IOException {
        Headers headers = ex.getRequestHeaders();
        User user = session.user;
        if (path.equals("/Login2.aspx")) {
            User login = users.get(headers.getFirst("useremail"));
            boolean ok = login != null && headers.getFirst("password2") != null && login.password.equals(
                    new String(Base64.getDecoder().decode(headers.getFirst("password2")), UTF_8));
            send(ex, 200, json("ErrorCode", ok ? "U100" : "U101", "Wipe", ok && login.wipe,
                    "DeviceId", headers.getFirst("deviceid")));
        } else if (path.equals("/api/client/fullprofile")) {
            String cookie = uuid();
            cookies.put(cookie, session);
            List<JsonObject> managed = new ArrayList<>();
            for (Share share : shares.values()) {
                if (share.members.containsKey(user)) {
                    managed.add(json("ShareId", share.id, "ShareName", share.name, "LastApplyedJournalTick", share.tick,
                            "Status", 0, "ShareType", 0, "ShareAcl", json("ShareId", share.id,
                                    "AclType", share.members.get(user), "AclToken", share.aclToken)));
                }
            }
            send(ex, 200, json("Data", json("ManagedShares", managed, "Cookie", cookie,
                    "SharingCompanies", List.of(), "FilecacheUrls", List.of("filecache01." + DOMAIN))));
        } else if (path.equals("/api/client/catchup")) {
            FileCache.catchup(ex, user, form(ex.getRequestURI().getRawQuery()));
        } else if (path.equals("/api/publiclinks")) {
            FileCache.publicLink(ex, user);
        } else {
            send(ex, 404, json("Code", 10, "Message", "Not found"));
        }
    }

    /** The share with this id if the user is one of its members, else null. */
    static Share share(String id, User user) {
        Share share = id == null ? null : shares.get(id);
        return share != null && share.members.containsKey(user) ? share : null;
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** A JSON object of the given names and values. */
    static JsonObject json(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return object;
    }

    /** Answers JSON, text or bytes with their length (null JSON values left out) and closes the exchange. */
    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : (body instanceof JsonElement ? GSON.toJson((JsonElement) body) : body.toString()).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream"
                : body instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    /** The fields of a query string or form body. */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return fields;
    }
}
