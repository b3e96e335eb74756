// A stand-in for the messaging server that the app talks to, which can't be had here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small stand-in for the messaging server the app talks to, which can't be had here. It speaks
 * the protocol as the app's own code reads it: the plain-text
 * presence API on any path ending in /presence, the Blowfish-encrypted pre_mob JSON API on any
 * path ending in /pre_mob, and any other GET answers a small page with the marker text the app's
 * server check looks for. State lives in memory: users, sessions, contact groups, requests,
 * removal notices, direct talks, chat rooms, conference ids and the event-20 counters; news waits
 * in the queues of the users it concerns until their next fetch, and room texts wait for the sync
 * after the one that brought their rooms (the app skips a text of a room it doesn't know yet).
 *
 * Command line: java stubserver.StubServer [--key FILE] [--users FILE] PORT [id:password:name:company ...]
 * In a test: StubServer s = StubServer.start(0, keyFile); s.addUser(...); s.baseUrl(); s.stop().
 */
public final class StubServer {

    private static final String DOMAIN = "vendor.example";     // salt of the app's auth keys
    private static final String VERSION = "1.0";
    private static final String DEFAULT_KEY_FILE = "src/main/res/raw/key";
    private static final String MARKER_SOURCE =
            "src/main/java/jp/ne/melriro/messenger/domain/usecases/LoginUseCase.java";

    private static final class User {
        final String id;
        String password, name, company, comment = "";
        int status;                                     // 0 offline, 2 busy, 3 online
        String session;
        JsonArray groups = new JsonArray();             // as the app uploaded them (event 2)
        final Set<String> prohibited = new HashSet<>(); // lower-case ids
        boolean listChanged;                            // event 20 update_list
        final JsonArray requests = new JsonArray();     // event 25
        final JsonArray deletes = new JsonArray();      // event 26
        final JsonArray messages = new JsonArray();     // event 21
        final JsonArray roomMessages = new JsonArray(); // event 62
        boolean roomNewsFetched;                        // event 60 gave news since the last event 20
        final List<JsonObject> member = new ArrayList<>();   // event 60 parts
        final List<JsonObject> roomInfo = new ArrayList<>(); // event 61 parts
        final List<JsonObject> rebuild = new ArrayList<>();  // event 63 parts

        User(String id, String password, String name, String company) {
            this.id = id;
            this.password = password;
            this.name = name;
            this.company = company;
        }
    }

    private static final class Room {
        final String id, maker;
        String name, extra;
        final List<User> members = new ArrayList<>();

        Room(String id, String name, String maker, String extra) {
            this.id = id;
            this.name = name;
            this.maker = maker;
            this.extra = extra;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessionOwner = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, User> conferences = new HashMap<>();
    private int nextConference = 1;
    private final Map<String, String> settings = new HashMap<>();   // company settings, see setSetting
    private final List<String> keys = new ArrayList<>();
    private final String marker;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    private boolean verbose;
    private volatile boolean down;

    private StubServer(File keyFile) throws IOException {
        for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) keys.add(line);
        }
        // The marker is read from the app's own check so that it is written in one place only.
        String found = null;
        File source = new File(MARKER_SOURCE);
        if (source.isFile()) {
            Matcher m = Pattern.compile("data\\.contains\\(\"([^\"]+)\"\\)")
                    .matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
            if (m.find()) found = m.group(1);
        }
        marker = found;
    }

    /** Starts a server on localhost; port 0 takes a free port, keyFile null the default key file. */
    public static StubServer start(int port, File keyFile) throws IOException {
        StubServer s = new StubServer(keyFile != null ? keyFile : new File(DEFAULT_KEY_FILE));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        File keyFile = null;
        List<String> specs = new ArrayList<>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i += 2) {
            if (args[i].equals("--key")) {
                keyFile = new File(args[i + 1]);
            } else if (args[i].equals("--users")) {
                for (String line : Files.readAllLines(new File(args[i + 1]).toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank() && !line.startsWith("#")) specs.add(line.trim());
                }
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (i >= args.length) {
            System.err.println("usage: StubServer [--key FILE] [--users FILE] PORT [id:password:name:company ...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[i++]);
        for (; i < args.length; i++) specs.add(args[i]);
        StubServer s = start(port, keyFile);
        s.verbose = true;
        for (String spec : specs) {
            String[] p = spec.split(":", 4);
            s.addUser(p[0], p[1], p.length > 2 ? p[2] : p[0], p.length > 3 ? p[3] : "");
        }
        System.out.println("stub server at " + s.baseUrl() + " with users " + s.users.keySet());
    }

    public synchronized void addUser(String id, String password, String name, String company) {
        users.put(lower(id), new User(id, password, name, company));
    }

    /**
     * Sets a company setting that checklogin answers (SCHEDULEMODE, PRESENCE_IM_SAVE_DISABLE,
     * PRESENCE_CHATROOM_DISABLE, PRESENCE_DISABLE_WEBCONF).
     */
    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs one pre_mob event for a user as if it came from that user's app (no auth or session
     * check) and returns the JSON answer. jsonData is the json_data text as the app would send it.
     */
    public synchronized String act(String userId, int event, String jsonData) {
        User me = user(userId);
        if (me == null) throw new IllegalArgumentException("no user " + userId);
        Map<String, String> fields = new HashMap<>();
        fields.put("username", enc(me.name));
        return answer(me, event, fields, jsonData != null ? JsonParser.parseString(jsonData) : null).toString();
    }

    /** User from sends a direct-talk text to user to in the talk talkId (event 7). */
    public String sendMessage(String from, String to, String talkId, String text) {
        JsonObject d = new JsonObject();
        JsonObject message = new JsonObject();
        JsonObject dest = new JsonObject();
        synchronized (this) {
            User a = user(from), b = user(to);
            d.addProperty("type", 0);
            d.addProperty("userid", enc(a.id));
            d.addProperty("username", enc(a.name));
            d.addProperty("status", a.status);
            d.addProperty("messageid", enc(talkId));
            dest.addProperty("userid", enc(b.id));
            dest.addProperty("username", enc(b.name));
            dest.addProperty("status", b.status);
        }
        JsonArray dests = new JsonArray();
        dests.add(dest);
        d.add("destination", dests);
        message.addProperty("message", enc(text));
        d.add("message", message);
        return act(from, 7, d.toString());
    }

    /** User from asks user to for a contact (event 3 type 0). */
    public synchronized String requestContact(String from, String to) {
        User a = user(from), b = user(to);
        JsonObject d = new JsonObject();
        d.addProperty("type", 0);
        d.addProperty("src_user_id", enc(a.id));
        d.addProperty("src_user_name", enc(a.name));
        d.addProperty("src_company_code", enc(a.company));
        d.addProperty("dst_user_id", enc(b.id));
        d.addProperty("dst_company_code", enc(b.company));
        return act(from, 3, d.toString());
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    /** While down, every request is answered 503 Service Unavailable, as in a maintenance break. */
    public void setDown(boolean down) {
        this.down = down;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            if (down) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] body;
            String type;
            if (path.endsWith("/pre_mob")) {
                String req = post ? formValue(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : query(ex.getRequestURI().getRawQuery()).get("req");
                body = preMob(req).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=UTF-8";
            } else if (path.endsWith("/presence")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if ("online_help_mobile_android".equals(q.get("mode"))) {
                    body = helpDocument(q.get("lang"));
                    type = "application/pdf";
                } else {
                    body = presence(q).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=UTF-8";
                }
            } else if (!post) {
                body = ("<html><body><p>Stand-in messaging server</p><p>"
                        + (marker != null ? marker : "") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=UTF-8";
            } else {
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** The req field of the app's multipart body (MultipartRequest), or of a plain form. */
    private static String formValue(String body) {
        int at = body.indexOf("name=\"req\"");
        if (at < 0) return query(body.trim()).get("req");
        int start = body.indexOf("\r\n\r\n", at);
        if (start < 0) return null;
        int end = body.indexOf("\r\n", start + 4);
        return (end < 0 ? body.substring(start + 4) : body.substring(start + 4, end)).trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), dec(pair.substring(eq + 1)));
        }
        return q;
    }

    // ---------------------------------------------------------------------------------------
    // Presence API: plain text "RESULT=n\n" then KEY=VALUE lines

    private synchronized String presence(Map<String, String> q) {
        String mode = String.valueOf(q.get("mode"));
        User me = user(q.get("user_id"));
        StringBuilder out = new StringBuilder();
        switch (mode) {
            case "checklogin":
                if (me == null) return "RESULT=2\n";
                if (!authKey(me).equals(q.get("key"))) return "RESULT=3\n";
                line(out, "PRESENCE", "Y");
                line(out, "PRESENCE_MOBILE", "Y");
                line(out, "COMPANYCODE", me.company);
                line(out, "OPTIONS", "{}");
                line(out, "PRESENCE_MOBILE_SYNC_MODE_TIME", "30");
                line(out, "PRESENCE_IM_SAVE_DISABLE", settings.getOrDefault("PRESENCE_IM_SAVE_DISABLE", "N"));
                line(out, "PRESENCE_CHATROOM_DISABLE", settings.getOrDefault("PRESENCE_CHATROOM_DISABLE", "N"));
                line(out, "PRESENCE_DISABLE_WEBCONF", settings.getOrDefault("PRESENCE_DISABLE_WEBCONF", "N"));
                line(out, "PRESENCE_SHOW_OPTION_PERMIT_OTHER_GROUP", "Y");
                line(out, "PRESENCE_MOBILE_MSG_RINGTONE", "N");
                line(out, "SCHEDULEMODE", settings.getOrDefault("SCHEDULEMODE", "N"));
                line(out, "SEMINARMODE", "N");
                line(out, "ROOMLIST_MAX", "20");
                line(out, "SAMPLING_ID", "0");
                line(out, "ENCRYPT_ID", "0");
                break;
            case "checkuser":
                if (me == null || !authKey(me).equals(q.get("key"))) return "RESULT=3\n";
                User src = user(q.get("src_user_id")), dst = user(q.get("dst_user_id"));
                if (src == null || dst == null) return "RESULT=2\n";
                line(out, "SRCUSERCOMPANYCODE", src.company);
                line(out, "DSTUSERCOMPANYCODE", dst.company);
                break;
            case "create": {
                String tail = q.get("sampling") + q.get("encrypt") + q.get("max") + DOMAIN;
                if (me == null || !(md5(me.id + tail).equals(q.get("key"))
                        || md5(q.get("user_id") + tail).equals(q.get("key")))) return "RESULT=2\n";
                int id = nextConference++;
                conferences.put(id, me);
                line(out, "CLASSID", String.valueOf(id));
                break;
            }
            case "enter": {
                User owner;
                try {
                    owner = conferences.get(Integer.parseInt(q.get("id")));
                } catch (NumberFormatException e) {
                    owner = null;
                }
                if (owner == null) return "RESULT=3\n";
                line(out, "COMPANYID", owner.company);
                line(out, "CLASSID", q.get("id"));
                break;
            }
            default:
                return "RESULT=9\n";
        }
        return "RESULT=1\n" + out;
    }

    private static void line(StringBuilder out, String key, String value) {
        out.append(key).append('=').append(value).append('\n');
    }

    /** A one-page PDF, as the help download is saved and opened as PDF. */
    private static byte[] helpDocument(String lang) {
        String text = "BT /F1 18 Tf 72 760 Td (Online help - stand-in server, lang " + lang + ") Tj ET";
        String[] objects = {
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------------------------------
    // pre_mob API: encrypted query in, JSON out

    private synchronized JsonObject preMob(String req) {
        String plain = decrypt(req);
        JsonObject r = new JsonObject();
        r.addProperty("prs_ver", enc(VERSION));
        if (plain == null) {
            r.addProperty("code", 231);     // no event: the app reports the code
            return r;
        }
        Map<String, String> f = new HashMap<>();
        for (String pair : plain.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        int event;
        try {
            event = Integer.parseInt(f.get("event"));
        } catch (NumberFormatException e) {
            r.addProperty("code", 221);
            return r;
        }
        String session = f.containsKey("session") ? dec(f.get("session")) : "";
        User me = user(dec(f.get("id")));
        int code = 0;
        if (me == null) {
            code = 223;
        } else if (!authKey(me).equals(dec(f.get("auth_key")))) {
            code = 224;
        } else if (event != 0 && sessionOwner.get(session) != me) {
            code = 225;
        } else if (event != 0 && !session.equals(me.session)) {
            code = 331;                     // another login took the id
        }
        JsonElement data = null;
        if (code == 0 && f.containsKey("json_data")) {
            try {
                data = JsonParser.parseString(f.get("json_data"));
            } catch (RuntimeException e) {
                code = 232;
            }
        }
        if (code != 0) {
            r.addProperty("event", event);
            r.addProperty("code", code);
            r.addProperty("id", enc(me != null ? me.id : dec(f.get("id"))));
            r.addProperty("session", enc(session));
            log(event, me, code);
            return r;
        }
        JsonObject a = answer(me, event, f, data);
        log(event, me, a.get("code").getAsInt());
        return a;
    }

    private String decrypt(String hex) {
        if (hex == null) return null;
        byte[] in;
        try {
            in = HexFormat.of().parseHex(hex.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The app picks one key line per request and says not which: try each.
        for (String key : keys) {
            try {
                Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
                String plain = new String(cipher.doFinal(in), StandardCharsets.UTF_8);
                if (plain.endsWith("padding=padding")) return plain;
            } catch (GeneralSecurityException e) {
                // wrong key
            }
        }
        return null;
    }

    private JsonObject answer(User me, int event, Map<String, String> f, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("event", event);
        r.addProperty("code", 0);
        int code = handle(me, event, f, data, r);
        r.addProperty("code", code);
        r.addProperty("id", enc(me.id));
        r.addProperty("session", enc(me.session != null ? me.session : dec(f.get("session"))));
        r.addProperty("prs_ver", enc(VERSION));
        return r;
    }

    private int handle(User me, int event, Map<String, String> f, JsonElement data, JsonObject r) {
        JsonObject d = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        switch (event) {
            case 0:
                login(me, dec(f.get("username")));
                return 0;
            case 1:
                r.add("json_data", contactList(me));
                me.listChanged = false;
                return 0;
            case 2:
                if (data == null || !data.isJsonArray()) return 222;
                storeList(me, data.getAsJsonArray());
                return 0;
            case 3:
                return memberAdd(me, d);
            case 4:
                return memberDelete(me, d);
            case 5: {
                String target = lower(dec(str(d, "dst_user_id")));
                if (num(d, "prohibit") == 1) me.prohibited.add(target);
                else me.prohibited.remove(target);
                return 0;
            }
            case 6:
                if (!str(d, "username").isEmpty()) me.name = dec(str(d, "username"));
                me.comment = dec(str(d, "usercomment"));
                me.status = num(d, "userstatus");
                notifyStatus(me);
                return 0;
            case 7:
            case 9:
                return direct(me, event, d);
            case 20: {
                me.roomNewsFetched = false;
                r.addProperty("update_list", me.listChanged ? 1 : 0);
                r.addProperty("req_user", me.requests.size());
                r.addProperty("del_user", me.deletes.size());
                r.addProperty("update_msg", me.messages.size());
                JsonObject c = new JsonObject();
                c.addProperty("member", me.member.size());
                c.addProperty("roominfo", me.roomInfo.size());
                c.addProperty("message", me.roomMessages.size());
                c.addProperty("rebuild", me.rebuild.size());
                r.add("chatroom", c);
                return 0;
            }
            case 21:
                r.add("message", take(me.messages));
                return 0;
            case 22:
                return 313;                 // no push service here: the app keeps polling
            case 25:
                r.add("request", take(me.requests));
                return 0;
            case 26:
                r.add("delete", take(me.deletes));
                return 0;
            case 50:
                return roomCreate(me, d);
            case 51:
            case 52:
            case 53:
            case 55:
            case 56:
            case 57:
                return roomEvent(me, event, d);
            case 54: {
                JsonArray list = new JsonArray();
                for (Room room : rooms.values()) {
                    if (!room.members.contains(me)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("chatroomid", enc(room.id));
                    o.addProperty("chatroomname", enc(room.name));
                    o.addProperty("regnumber", room.members.size());
                    list.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("chatroomlist", list);
                me.rebuild.add(part("list", one(o)));
                return 0;
            }
            case 60:
                me.roomNewsFetched |= !me.member.isEmpty();
                r.add("member", takeParts(me.member));
                return 0;
            case 61:
                r.add("roominfo", takeParts(me.roomInfo));
                return 0;
            case 62:    // texts wait for the sync after the one that fetched news of the member's rooms
                r.add("message", me.member.isEmpty() && !me.roomNewsFetched ? take(me.roomMessages) : new JsonArray());
                return 0;
            case 63:
                r.add("rebuild", takeParts(me.rebuild));
                return 0;
            case 99:
                sessionOwner.remove(me.session);
                me.session = null;
                me.status = 0;
                notifyStatus(me);
                return 0;
            default:
                return 241;
        }
    }

    private void login(User me, String name) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        me.session = HexFormat.of().formatHex(b);
        sessionOwner.put(me.session, me);     // an older session of the user now answers 331
        if (name != null && !name.isEmpty()) me.name = name;
        me.status = 3;
        notifyStatus(me);
    }

    /** The stored groups, with each known member's current name, comment and status. */
    private JsonArray contactList(User me) {
        JsonArray out = new JsonArray();
        for (JsonElement g : me.groups) {
            JsonObject group = g.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("groupname", str(group, "groupname"));
            o.addProperty("default", num(group, "default"));
            JsonArray members = new JsonArray();
            for (JsonElement m : arr(group, "groupusers")) {
                JsonObject stored = m.getAsJsonObject();
                User u = user(dec(str(stored, "userid")));
                JsonObject x = new JsonObject();
                x.addProperty("userid", str(stored, "userid"));
                x.addProperty("username", u != null ? enc(u.name) : str(stored, "username"));
                x.addProperty("usercomment", u != null ? enc(u.comment) : str(stored, "usercomment"));
                x.addProperty("userstatus", visibleStatus(u, me));
                members.add(x);
            }
            o.add("groupusers", members);
            out.add(o);
        }
        return out;
    }

    /** A member's presence shows only while logged in and only to those in the member's list. */
    private int visibleStatus(User u, User viewer) {
        return u != null && u.session != null && inList(u, viewer) ? u.status : 0;
    }

    private void storeList(User me, JsonArray groups) {
        Set<String> before = listIds(me);
        me.groups = groups.deepCopy();
        Set<String> changed = listIds(me);
        Set<String> kept = new HashSet<>(before);
        kept.retainAll(changed);
        changed.addAll(before);
        changed.removeAll(kept);
        for (String id : changed) {
            User u = user(id);
            if (u != null && inList(u, me)) u.listChanged = true;   // what u sees of me changed
        }
    }

    private int memberAdd(User me, JsonObject d) {
        User src = user(dec(str(d, "src_user_id"))), dst = user(dec(str(d, "dst_user_id")));
        if (src == null || dst == null) return 222;
        switch (num(d, "type")) {
            case 0:
                removeFrom(dst.requests, "src_user_id", src.id);
                dst.requests.add(d);
                return 0;
            case 1:
                src.listChanged = true;
                removeFrom(me.requests, "src_user_id", src.id);
                return 0;
            case 2:
                removeFrom(me.requests, "src_user_id", src.id);
                return 0;
            default:
                return 222;
        }
    }

    private int memberDelete(User me, JsonObject d) {
        String targetId = dec(str(d, "dst_user_id"));
        removeFromList(me, targetId);
        User target = user(targetId);
        if (target != null) {
            removeFromList(target, me.id);
            removeFrom(target.requests, "src_user_id", me.id);
            removeFrom(me.requests, "src_user_id", target.id);
            JsonObject notice = new JsonObject();
            notice.addProperty("src_user_id", enc(target.id));
            notice.addProperty("dst_user_id", enc(me.id));     // the id the target's app removes
            notice.addProperty("type", 5);                     // deleted by another user
            target.deletes.add(notice);
        }
        return 0;
    }

    /** Event 7 (message or leave) and 9 (conference start or stop) go to each destination. */
    private int direct(User me, int event, JsonObject d) {
        if (!d.has("messageid")) return 222;
        for (JsonElement e : arr(d, "destination")) {
            User u = user(dec(str(e.getAsJsonObject(), "userid")));
            if (u != null && u != me && !u.prohibited.contains(lower(me.id))) u.messages.add(d);
        }
        if (event == 9 && num(d, "type") == 1) conferences.remove(num(d, "roomid"));
        return 0;
    }

    private int roomCreate(User me, JsonObject d) {
        List<User> members = new ArrayList<>();
        for (JsonElement e : arr(d, "memberlist")) {
            User u = user(dec(str(e.getAsJsonObject(), "userid")));
            if (u == null) {
                JsonObject failed = new JsonObject();
                failed.addProperty("errcode", -1);
                failed.addProperty("reqkey", str(d, "reqkey"));
                me.roomInfo.add(part("create_failed", one(failed)));
                return 0;
            }
            if (!members.contains(u)) members.add(u);
        }
        if (!members.contains(me)) members.add(me);
        Room room = new Room(UUID.randomUUID().toString(), dec(str(d, "chatroomname")), me.id, dec(str(d, "extra")));
        room.members.addAll(members);
        rooms.put(room.id, room);
        for (User u : room.members) u.member.add(part("join", one(join(room, str(d, "reqkey")))));
        return 0;
    }

    private int roomEvent(User me, int event, JsonObject d) {
        Room room = rooms.get(dec(str(d, "chatroomid")));
        if (room == null || !room.members.contains(me)) return 222;
        switch (event) {
            case 51: {
                for (JsonElement e : arr(d, "memberlist")) {
                    User u = user(dec(str(e.getAsJsonObject(), "userid")));
                    if (u == null) {
                        JsonObject failed = new JsonObject();
                        failed.addProperty("errcode", -1);
                        failed.addProperty("chatroomid", enc(room.id));
                        failed.addProperty("reqkey", str(d, "reqkey"));
                        me.member.add(part("add_failed", one(failed)));
                    } else if (!room.members.contains(u)) {
                        room.members.add(u);
                    }
                }
                for (User u : room.members) u.member.add(part("join", one(join(room, str(d, "reqkey")))));
                return 0;
            }
            case 52: {
                room.name = dec(str(d, "chatroomname"));
                room.extra = dec(str(d, "extra"));
                JsonObject o = new JsonObject();
                o.addProperty("chatroomid", enc(room.id));
                o.addProperty("chatroomname", enc(room.name));
                o.addProperty("changer", enc(me.id));
                o.addProperty("extra", enc(room.extra));
                for (User u : room.members) u.roomInfo.add(part("update", one(o)));
                return 0;
            }
            case 53: {
                room.members.remove(me);
                JsonObject quit = new JsonObject();
                JsonObject who = new JsonObject();
                who.addProperty("userid", enc(me.id));
                quit.addProperty("chatroomid", enc(room.id));
                quit.addProperty("reqkey", str(d, "reqkey"));
                quit.add("memberlist", one(who));
                for (User u : room.members) u.member.add(part("quit", quit));
                if (room.members.isEmpty()) rooms.remove(room.id);
                return 0;
            }
            case 55: {
                JsonObject o = new JsonObject();
                o.addProperty("chatroomid", enc(room.id));
                o.addProperty("chatroomname", enc(room.name));
                o.addProperty("maker", enc(room.maker));
                o.addProperty("extra", enc(room.extra));
                o.add("memberlist", roomMembers(room));
                me.rebuild.add(part("info", one(o)));
                return 0;
            }
            default:                        // 56 message, 57 conference start or stop
                for (User u : room.members) {
                    if (u != me) u.roomMessages.add(d);
                }
                if (event == 57 && num(d, "type") == 1) conferences.remove(num(d, "roomid"));
                return 0;
        }
    }

    private JsonObject join(Room room, String reqkey) {
        JsonObject o = new JsonObject();
        o.addProperty("chatroomid", enc(room.id));
        o.addProperty("reqkey", reqkey);
        o.addProperty("chatroomname", enc(room.name));
        o.add("memberlist", roomMembers(room));
        return o;
    }

    private JsonArray roomMembers(Room room) {
        JsonArray list = new JsonArray();
        for (User u : room.members) {
            JsonObject o = new JsonObject();
            o.addProperty("userid", enc(u.id));
            o.addProperty("username", enc(u.name));
            o.addProperty("comment", enc(u.comment));
            o.addProperty("status", u.session != null ? u.status : 0);
            list.add(o);
        }
        return list;
    }

    /** Tells contacts (by their list) and chat-room partners (by event 60 status) about me. */
    private void notifyStatus(User me) {
        for (User u : users.values()) {
            if (u != me && inList(u, me) && inList(me, u)) u.listChanged = true;
        }
        Set<User> partners = new HashSet<>();
        for (Room room : rooms.values()) {
            if (room.members.contains(me)) partners.addAll(room.members);
        }
        partners.remove(me);
        JsonObject o = new JsonObject();
        o.addProperty("userid", enc(me.id));
        o.addProperty("username", enc(me.name));
        o.addProperty("usercomment", enc(me.comment));
        o.addProperty("userstatus", me.session != null ? me.status : 0);
        for (User u : partners) u.member.add(part("status", one(o)));
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private static JsonObject part(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonArray take(JsonArray queue) {
        JsonArray out = queue.deepCopy();
        while (queue.size() > 0) queue.remove(0);
        return out;
    }

    /**
     * Delivers queued parts in order, one element per key: the app reads only the last element
     * holding a key, so arrays of the same key are joined. A second quit or list waits for the
     * next fetch (the app reads one quit object and the first list entry).
     */
    private static JsonArray takeParts(List<JsonObject> queue) {
        JsonArray out = new JsonArray();
        Map<String, JsonObject> taken = new HashMap<>();
        for (Iterator<JsonObject> it = queue.iterator(); it.hasNext(); ) {
            JsonObject p = it.next();
            String key = p.keySet().iterator().next();
            JsonObject first = taken.get(key);
            if (first == null) {
                first = p.deepCopy();
                taken.put(key, first);
                out.add(first);
            } else if (key.equals("quit") || key.equals("list")) {
                break;
            } else {
                first.getAsJsonArray(key).addAll(p.getAsJsonArray(key));
            }
            it.remove();
        }
        return out;
    }

    private boolean inList(User owner, User member) {
        return listIds(owner).contains(lower(member.id));
    }

    private static Set<String> listIds(User owner) {
        Set<String> ids = new HashSet<>();
        for (JsonElement g : owner.groups) {
            for (JsonElement m : arr(g.getAsJsonObject(), "groupusers")) {
                ids.add(lower(dec(str(m.getAsJsonObject(), "userid"))));
            }
        }
        return ids;
    }

    private static void removeFromList(User owner, String id) {
        for (JsonElement g : owner.groups) removeFrom(arr(g.getAsJsonObject(), "groupusers"), "userid", id);
    }

    private static void removeFrom(JsonArray a, String key, String id) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (lower(dec(str(a.get(i).getAsJsonObject(), key))).equals(lower(id))) a.remove(i);
        }
    }

    private User user(String id) {
        return id == null ? null : users.get(lower(id));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? -1 : e.getAsInt();
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The app's LiveOnUtils.urlEncode. */
    private static String enc(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8").replace("*", "%2a").replace("-", "%2d").replace("+", "%20")
                    .replace("_", "%5f").replace(".", "%2e").replace("~", "%7e");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The app's LiveOnUtils.makeAuthKey(id, password). */
    private static String authKey(User u) {
        return md5(lower(u.id) + DOMAIN + lower(u.password));
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(int event, User me, int code) {
        if (verbose) System.out.println("event " + event + " from " + (me != null ? me.id : "?") + ": code " + code);
    }
}
