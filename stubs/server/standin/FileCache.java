/* Stand-in for the file-cache server (journal events, chunked upload, download) and the gateway's catch-up and public links. */
package standin;

import static standin.StandInServer.DOMAIN;
import static standin.StandInServer.json;
import static standin.StandInServer.send;
import static standin.StandInServer.uuid;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.StandInServer.Session;
import standin.StandInServer.Share;
import standin.StandInServer.User;

/**
 * Applies the app's journal events to the shares' journals: each accepted change gives the entry
 * the share's next tick, and catch-up pages the entries from a tick on. Journal changes are made
 * under this class's lock.
 */
final class FileCache {
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> links = new ConcurrentHashMap<>();

    /** A file or revision whose bytes are still arriving; it enters the journal when they are all there. */
    private static final class Upload {
        final Share share;
        final Session session;
        final JsonObject event;
        final JsonObject entry;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(Share share, Session session, JsonObject event, JsonObject entry) {
            this.share = share;
            this.session = session;
            this.event = event;
            this.entry = entry;
        }
    }

    private FileCache() {
    }

    /** Enters the folder's files and folders into the share's journal. */
    static void seed(Share share, Path folder, Session owner) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<Path, String> ids = new HashMap<>();
        ids.put(folder, share.id);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.skip(1).collect(Collectors.toList());
        }
        for (Path path : paths) {
            boolean isFolder = Files.isDirectory(path);
            byte[] bytes = isFolder ? new byte[0] : Files.readAllBytes(path);
            String id = uuid();
            String time = iso.format(new Date(Files.getLastModifiedTime(path).toMillis()));
            ids.put(path, id);
            share.blobs.put(id, bytes);
            publish(share, json("ShareId", share.id, "InternalName", id, "UploadName", id, "ParrentId", ids.get(path.getParent()),
                    "PublicName", path.getFileName().toString(), "Attributes", isFolder ? 16 : 32, "IsFile", !isFolder,
                    "EndOfFile", bytes.length, "AllocationSize", bytes.length, "CreationTime", time,
                    "LastAccessTime", time, "LastWriteTime", time, "Deleted", false), owner);
        }
    }

    /** Gives the entry the share's next tick, keeps it as the file's state and tells the hub. */
    private static void publish(Share share, JsonObject entry, Session session) {
        entry.addProperty("ShareTick", ++share.tick);
        entry.addProperty("Tick", entry.has("Tick") ? entry.get("Tick").getAsLong() + 1 : 1);
        entry.addProperty("User", session.user.email);
        share.entries.put(entry.get("InternalName").getAsString(), entry);
        Hub.push(share.id, session);
    }

    /** /api/shares/{shareId}/files[/{name}] and the upload URLs /upload/{token}. */
    static synchronized void handle(HttpExchange ex, Session session, String path) throws IOException {
        User user = session.user;
        String[] part = path.split("/");
        if (part.length == 3 && part[1].equals("upload")) {
            chunk(ex, part[2]);
            return;
        }
        Share share = part.length >= 5 && part[1].equals("api") && part[2].equals("shares") && part[4].equals("files")
                ? StandInServer.share(part[3], user) : null;
        String name = part.length > 5 ? part[5] : null;
        if (share == null) {
            send(ex, 404, json("Code", 10, "Message", "No such share"));
        } else if (ex.getRequestMethod().equals("GET")) {
            byte[] bytes = share.blobs.get(String.valueOf(name));
            send(ex, bytes == null ? 404 : 200, bytes == null ? json("Code", 10, "Message", "No such file") : bytes);
        } else if (share.members.get(user) == 0) {
            send(ex, 403, json("Code", 0, "Message", "The share is read-only"));
        } else {
            JsonObject event = JsonParser.parseString(StandInServer.body(ex)).getAsJsonObject();
            apply(ex, session, share, name, event, event.getAsJsonObject("RfVirtualFile"), event.get("ClientJournalEventType").getAsInt());
        }
    }

    private static void apply(HttpExchange ex, Session session, Share share, String name, JsonObject event, JsonObject file, int type)
            throws IOException {
        User user = session.user;
        JsonObject entry = name == null ? null : share.entries.get(name);
        if (type != 0 && (entry == null || entry.get("Deleted").getAsBoolean())) {
            send(ex, 404, json("Code", 10, "Message", "No such file"));
            return;
        }
        JsonObject lock = entry == null ? null : entry.getAsJsonObject("FileLock");
        if (lock != null && lock.get("IsLocked").getAsBoolean() && !lock.get("LockedBy").getAsString().equals(user.email)
                && share.members.get(user) != 2) {
            reply(ex, 15, null, event, entry);
            return;
        }
        switch (type) {
            case 0: // create; a file of a name the folder holds is a new revision of that file
                file.addProperty("ShareId", share.id);
                boolean isFolder = (file.get("Attributes").getAsInt() & 16) != 0;
                for (JsonObject same : share.entries.values()) {
                    if (!same.get("Deleted").getAsBoolean() && ((same.get("Attributes").getAsInt() & 16) != 0) == isFolder
                            && same.get("ParrentId").equals(file.get("ParrentId")) && same.get("PublicName").equals(file.get("PublicName"))) {
                        if (isFolder) {
                            reply(ex, 3, null, event, same);
                        } else {
                            upload(ex, session, share, event, revision(same, file));
                        }
                        return;
                    }
                }
                if (!isFolder) {
                    upload(ex, session, share, event, file);
                    return;
                }
                file.addProperty("Deleted", false);
                publish(share, file, session);
                reply(ex, 1, null, event, file);
                return;
            case 1: // delete
                delete(share, entry, session);
                break;
            case 2: // rename
                entry.add("PublicName", file.get("PublicName"));
                entry.add("LastWriteTime", file.get("LastWriteTime"));
                publish(share, entry, session);
                break;
            case 3: // new revision
                upload(ex, session, share, event, revision(entry, file));
                return;
            case 13: // lock
            case 14: // unlock
                entry.add("FileLock", json("IsLocked", type == 13, "LockedBy", type == 13 ? user.email : ""));
                publish(share, entry, session);
                break;
            default:
                send(ex, 400, json("Code", 5, "Message", "Unknown event type " + type));
                return;
        }
        reply(ex, 1, null, event, entry);
    }

    /** The entry with the new revision's bytes. */
    private static JsonObject revision(JsonObject entry, JsonObject file) {
        JsonObject revision = entry.deepCopy();
        for (String key : new String[]{"UploadName", "EndOfFile", "AllocationSize", "LastWriteTime", "FilehHash"}) {
            revision.add(key, file.get(key));
        }
        return revision;
    }

    private static void delete(Share share, JsonObject entry, Session session) {
        entry.addProperty("Deleted", true);
        publish(share, entry, session);
        for (JsonObject child : share.entries.values()) {
            if (!child.get("Deleted").getAsBoolean() && child.get("ParrentId").equals(entry.get("InternalName"))) {
                delete(share, child, session);
            }
        }
    }

    /**
     * Opens an upload for the entry's bytes; an empty file is complete at once. The same bytes
     * (name, folder and hash) sent again while an upload of them is open go on with that upload.
     */
    private static void upload(HttpExchange ex, Session session, Share share, JsonObject event, JsonObject entry) throws IOException {
        entry.addProperty("Deleted", false);
        for (Map.Entry<String, Upload> open : uploads.entrySet()) {
            JsonObject same = open.getValue().entry;
            if (open.getValue().share == share && same.get("ParrentId").equals(entry.get("ParrentId"))
                    && same.get("PublicName").equals(entry.get("PublicName")) && same.get("FilehHash").equals(entry.get("FilehHash"))) {
                reply(ex, 1, "https://filecache01." + DOMAIN + "/upload/" + open.getKey(), event, same);
                return;
            }
        }
        if (entry.get("EndOfFile").getAsLong() == 0) {
            share.blobs.put(entry.get("UploadName").getAsString(), new byte[0]);
            publish(share, entry, session);
            reply(ex, 1, null, event, entry);
        } else {
            String token = uuid();
            uploads.put(token, new Upload(share, session, event, entry));
            reply(ex, 1, "https://filecache01." + DOMAIN + "/upload/" + token, event, entry);
        }
    }

    /** One chunk: 202 for more, 201 with the journal entry when complete, 400 with code 16 and the position to resume from. */
    private static void chunk(HttpExchange ex, String token) throws IOException {
        Upload upload = uploads.get(token);
        // The whole chunk is read before any answer: a refused chunk left unread closes the connection under the sender.
        byte[] bytes = ex.getRequestBody().readAllBytes();
        Matcher range = Pattern.compile("bytes (\\d+)-\\d+/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (upload == null || !range.matches()) {
            send(ex, 404, json("Code", 10, "Message", "No such upload"));
            return;
        }
        long total = Long.parseLong(range.group(2));
        if (Long.parseLong(range.group(1)) != upload.data.size()) {
            send(ex, 400, json("Code", 16, "Message", "Wrong position", "Data",
                    json("CurrentPosition", upload.data.size(), "ExpectedLength", total)));
            return;
        }
        upload.data.write(bytes);
        if (upload.data.size() < total) {
            send(ex, 202, json("Code", 0, "Message", "OK"));
            return;
        }
        uploads.remove(token);
        upload.share.blobs.put(upload.entry.get("UploadName").getAsString(), upload.data.toByteArray());
        publish(upload.share, upload.entry, upload.session);
        JsonObject event = upload.event.deepCopy();
        event.add("RfVirtualFile", upload.entry);
        send(ex, 201, json("Code", 1, "Message", "OK", "ClientJournalEvent", event));
    }

    private static void reply(HttpExchange ex, int code, String url, JsonObject event, JsonObject entry) throws IOException {
        JsonObject journalEvent = event.deepCopy();
        journalEvent.add("RfVirtualFile", entry);
        send(ex, 200, json("Code", code, "Data", json("TransmitId", event.get("TransmitId"), "Url", url, "ClientJournalEvent", journalEvent)));
    }

    /** The share's entries from tickfrom on, by tick, at most ticktake of them. */
    static synchronized void catchup(HttpExchange ex, User user, Map<String, String> query) throws IOException {
        Share share = StandInServer.share(query.get("shareId"), user);
        if (share == null || !share.aclToken.equals(query.get("token"))) {
            send(ex, 404, json("Code", 10, "Message", "No such share"));
            return;
        }
        long from = Long.parseLong(query.get("tickfrom"));
        List<JsonObject> page = share.entries.values().stream()
                .filter(entry -> entry.get("ShareTick").getAsLong() >= from)
                .sorted(Comparator.comparingLong(entry -> entry.get("ShareTick").getAsLong()))
                .limit(Long.parseLong(query.get("ticktake")))
                .collect(Collectors.toList());
        send(ex, 200, json("RfVirtualFiles", page, "ShareTick", share.tick, "LargestTick", share.tick));
    }

    static synchronized void publicLink(HttpExchange ex, User user) throws IOException {
        JsonObject request = JsonParser.parseString(StandInServer.body(ex)).getAsJsonObject();
        Share share = StandInServer.share(request.get("ShareId").getAsString(), user);
        JsonObject entry = share == null ? null : share.entries.get(request.get("InternalName").getAsString());
        if (entry == null || entry.get("Deleted").getAsBoolean()) {
            send(ex, 404, json("Code", 10, "Message", "No such file"));
            return;
        }
        String id = uuid();
        // The link is only recorded: no handler serves /l/ paths, so opening it gives 401 or 404,
        // whereas a public link opens the file.
        links.put(id, entry);
        send(ex, 200, json("Data", json("FullLink", "https://" + DOMAIN + "/l/" + id)));
    }
}
