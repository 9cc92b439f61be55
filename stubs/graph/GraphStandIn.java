/*
 * Stand-in for Microsoft Graph and the Microsoft sign-in (token) endpoint, used by tests and local
 * runs. It is a small in-memory imitation written for this project, not Microsoft code.
 */
package graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * An in-memory Microsoft Graph tenant served over HTTP on 127.0.0.1, seeded from a JSON file.
 *
 * <p>Seed (tenant.json): tenantId, domain; apps [{clientId, clientSecret, displayName, roles}];
 * users [Graph users]; catalog [{id, displayName, distributionMethod, version}]; teams [{Graph team
 * fields, mailNickname, driveId, photo {base64}, members [{user, roles}], installedApps [catalog
 * ids], tags [{id, displayName, description, members [user ids]}], files [{path, id?, folder? |
 * text? | base64?, at?}], channels [{Graph channel fields, primary?, tabs [{id, displayName, app,
 * configuration}], messages [{id, from (user id or null), body (html), createdDateTime,
 * messageType?, subject?, lastEditedDateTime?, deletedDateTime?, attachments?, eventDetail?,
 * replies [same]}]}]}]. Every seeded channel gets a folder of its name at the drive root (missing
 * folders on a file path are made too). "{base}" in the seed becomes this server's URL; keys
 * starting with "_" are comments.
 *
 * <p>State ({@link #tenant()} copies it): teams{id: {team, nick, photo, members, apps, tags,
 * channels, tabs{channel: []}, messages{channel: roots and replies}, drive{id, items{id: item}}}}.
 * Keys starting with "_" are bookkeeping (never sent): "_seq" is the change mark delta uses.
 */
public final class GraphStandIn {
    static final ObjectMapper M = new ObjectMapper();
    /**
     * Pages hold two entries unless $top asks for more, while Graph's default pages hold far more.
     * Clients here therefore follow nextLink paging even on a small seed.
     */
    static final int PAGE = 2;
    /** "METHOD path" pattern, then the permissions of which one is enough; first match wins. */
    static final String[][] PERMS = {
        {"\\w+ groups/[^/]+/drive(/.*)?", "Files.ReadWrite.All"},
        {"\\w+ drives/.*", "Files.ReadWrite.All"},
        {"\\w+ groups/.*", "Group.ReadWrite.All"},
        {"\\w+ teams/[^/]+/installedApps.*", "TeamsAppInstallation.ReadWriteAndConsentForTeam.All"},
        {"\\w+ teams/[^/]+/members.*", "TeamMember.ReadWrite.All"},
        {"\\w+ teams/[^/]+/tags.*", "TeamworkTag.ReadWrite.All"},
        {"\\w+ teams/[^/]+/channels/[^/]+/tabs.*", "TeamsTab.ReadWrite.All"},
        {"\\w+ teams/[^/]+/channels/(getAllMessages|[^/]+/messages).*", "ChannelMessage.Read.All Group.ReadWrite.All"},
        {"POST teams/[^/]+/channels", "Channel.Create ChannelSettings.ReadWrite.All"},
        {"\\w+ teams/[^/]+/(channels|primaryChannel).*", "ChannelSettings.ReadWrite.All"},
        {"\\w+ teams.*", "TeamSettings.ReadWrite.All Group.ReadWrite.All"},
    };

    private final Object lock = new Object();
    private final HttpServer server;
    private final ExecutorService pool;
    private final String url;
    private final ObjectNode state = M.createObjectNode();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, ObjectNode> tokens = new ConcurrentHashMap<>();
    private final Map<String, Delta> deltas = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Pattern> patterns = new HashMap<>();
    private long seq;
    private long ids = 1000;
    private Matcher g;

    static final class Delta {
        String key, scope;
        long since;
        long upto;
        boolean expired;
    }

    static final class Upload {
        String drive, parent, name, conflict;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String expires;
    }

    /** A failed call: thrown anywhere below, answered as a Graph error. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Res res;

        Fail(Res res) {
            super(new String(res.data, UTF_8));
            this.res = res;
        }
    }

    static final class Res {
        int status;
        String type;
        byte[] data = new byte[0];
    }

    static final class Req {
        String method, prefix, rawPath, path;
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body;
        ObjectNode auth;
        boolean internal;

        Req(String method, String prefix, String rawPath, String rawQuery, byte[] body, ObjectNode auth) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.prefix = prefix;
            this.rawPath = rawPath;
            this.path = URLDecoder.decode(rawPath.replace("+", "%2B"), UTF_8);
            this.body = body == null ? new byte[0] : body;
            this.auth = auth;
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    if (kv.isEmpty()) continue;
                    int e = kv.indexOf('=');
                    String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8);
                    q.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
                }
            }
        }

        String q(String k) {
            return q.get(k);
        }

        JsonNode json() {
            try {
                JsonNode n = body.length == 0 ? null : M.readTree(body);
                return n == null ? M.createObjectNode() : n;
            } catch (IOException e) {
                throw bad("Invalid JSON body: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ start, stop, test access

    public static GraphStandIn start(int port, Path tenantFile) throws IOException {
        return new GraphStandIn(port, Files.readString(tenantFile));
    }

    private GraphStandIn(int port, String seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        load(seed);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "graph-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GraphStandIn g = start(port, Path.of(args.length > 1 ? args[1] : "stubs/graph/tenant.json"));
        System.out.println(g.getUrl());
        new CountDownLatch(1).await();
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A deep copy of the whole in-memory tenant (layout in the class comment). */
    public ObjectNode tenant() {
        synchronized (lock) {
            return state.deepCopy();
        }
    }

    /**
     * Runs a Graph GET (path relative to /v1.0/, query allowed) without HTTP, token or paging: a
     * list answers its values as one array, anything else its JSON; null on 404.
     */
    public JsonNode read(String graphPath) {
        Res r = internal(graphPath);
        if (r.status == 404) return null;
        try {
            JsonNode n = M.readTree(r.data);
            if (r.status >= 400) throw new IllegalStateException(r.status + " " + n);
            return n.has("value") && n.get("value").isArray() ? n.get("value") : n;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like {@link #read} for a call that answers bytes (file content, photo $value); null on 404. */
    public byte[] readBytes(String graphPath) {
        Res r = internal(graphPath);
        return r.status == 404 ? null : r.data;
    }

    /** Every delta token (and delta page) issued so far now answers 410 ResourceGone. */
    public void expireDeltaTokens() {
        synchronized (lock) {
            deltas.values().forEach(d -> d.expired = true);
        }
    }

    private Res internal(String graphPath) {
        String p = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        int qi = p.indexOf('?');
        String query = (qi < 0 ? "" : p.substring(qi + 1) + "&") + "$top=1000000";
        Req r = new Req("GET", "/v1.0/", qi < 0 ? p : p.substring(0, qi), query, null, null);
        r.internal = true;
        return call(r);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        Res res;
        try {
            res = serve(ex);
        } catch (Fail f) {
            res = f.res;
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, "InternalServerError", String.valueOf(e));
        }
        try {
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.data.length == 0 ? -1 : res.data.length);
            if (res.data.length > 0) ex.getResponseBody().write(res.data);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Res serve(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        String raw = u.getRawPath();
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher m = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token").matcher(raw);
        if (m.matches() && method.equals("POST")) {
            return token(URLDecoder.decode(m.group(1), UTF_8), new Req("POST", "/", "", new String(body, UTF_8), null, null).q);
        }
        if (raw.startsWith("/upload/") && method.equals("PUT")) {
            synchronized (lock) {
                return upload(raw.substring(8), ex.getRequestHeaders().getFirst("Content-Range"), body);
            }
        }
        if ((m = Pattern.compile("/download/([^/]+)/([^/]+)").matcher(raw)).matches()) {
            synchronized (lock) {
                return bytes(200, "application/octet-stream", content(m.group(1), item(drive(m.group(1)), m.group(2))));
            }
        }
        if (!(m = Pattern.compile("/(v1\\.0|beta)/(.*)").matcher(raw)).matches()) return error(404, "NotFound", "No such endpoint: " + raw);
        Req r = new Req(method, "/" + m.group(1) + "/", m.group(2), u.getRawQuery(), body, authorize(ex.getRequestHeaders().getFirst("Authorization")));
        return r.path.equals("$batch") && method.equals("POST") ? batch(r) : call(r);
    }

    private Res call(Req r) {
        synchronized (lock) {
            try {
                return dispatch(r);
            } catch (Fail f) {
                return f.res;
            }
        }
    }

    /**
     * Issues an unsigned token (alg none) that only this server's in-memory map recognises, for
     * the client_credentials grant with a client secret only. The Microsoft identity platform
     * signs its tokens and also accepts other grants and certificate credentials.
     */
    private Res token(String tenant, Map<String, String> f) {
        if (!"client_credentials".equals(f.get("grant_type"))) {
            return json(400, obj().put("error", "unsupported_grant_type").put("error_description", "Only client_credentials is supported."));
        }
        JsonNode app = null;
        for (JsonNode a : state.path("apps")) {
            if (str(a, "clientId").equals(f.get("client_id")) && str(a, "clientSecret").equals(f.get("client_secret"))) app = a;
        }
        boolean tenantOk = tenant.equalsIgnoreCase(tenantId()) || tenant.equalsIgnoreCase(str(state, "domain"));
        if (app == null || !tenantOk) {
            return json(401, obj().put("error", "invalid_client").put("error_description",
                    tenantOk ? "Invalid client id or client secret." : "Tenant '" + tenant + "' not found."));
        }
        long now = Instant.now().getEpochSecond();
        ObjectNode p = obj().put("aud", "https://graph.microsoft.com").put("iss", url + "/" + tenant + "/")
                .put("iat", now).put("nbf", now).put("exp", now + 3600).put("tid", tenantId())
                .put("appid", str(app, "clientId")).put("app_displayname", str(app, "displayName"));
        p.set("roles", app.path("roles").deepCopy());
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String jwt = b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b.encodeToString(p.toString().getBytes(UTF_8)) + ".";
        tokens.put(jwt, p);
        return json(200, obj().put("token_type", "Bearer").put("expires_in", 3600).put("ext_expires_in", 3600).put("access_token", jwt));
    }

    private ObjectNode authorize(String header) {
        ObjectNode p = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (p == null || p.path("exp").asLong() < Instant.now().getEpochSecond()) {
            throw fail(401, "InvalidAuthenticationToken", p == null ? "Access token is empty or was not issued here." : "Access token has expired.");
        }
        return p;
    }

    /**
     * Runs the requests one after another in array order and never reads dependsOn. Graph may run
     * unrelated batch requests in any order and honours dependsOn.
     */
    private Res batch(Req outer) {
        JsonNode reqs = outer.json().path("requests");
        if (reqs.size() > 20) throw bad("A batch holds at most 20 requests.");
        ArrayNode out = M.createArrayNode();
        for (JsonNode q : reqs) {
            String u = str(q, "url").replaceFirst("^https?://[^/]+/(v1\\.0|beta)", "").replaceFirst("^/", "");
            int qi = u.indexOf('?');
            JsonNode b = q.get("body");
            byte[] body = b == null || b.isNull() ? null : b.isTextual() ? b.asText().getBytes(UTF_8) : b.toString().getBytes(UTF_8);
            Req r = new Req(q.path("method").asText("GET"), outer.prefix, qi < 0 ? u : u.substring(0, qi), qi < 0 ? null : u.substring(qi + 1), body, outer.auth);
            Res res = call(r);
            ObjectNode o = out.addObject().put("id", str(q, "id")).put("status", res.status);
            ObjectNode h = o.putObject("headers");
            if (res.type != null) h.put("Content-Type", res.type);
            if (res.data.length > 0) {
                try {
                    o.set("body", res.type.startsWith("application/json") ? M.readTree(res.data) : M.getNodeFactory().textNode(Base64.getEncoder().encodeToString(res.data)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ObjectNode r = obj();
        r.set("responses", out);
        return json(200, r);
    }

    // ------------------------------------------------------------------ routing

    private boolean on(Req r, String method, String regex) {
        if (!method.contains(r.method)) return false;
        g = patterns.computeIfAbsent(regex, Pattern::compile).matcher(r.path);
        return g.matches();
    }

    /**
     * No request is ever throttled here: there is no 429 answer and no Retry-After header, unlike
     * Graph.
     */
    private Res dispatch(Req r) {
        if (on(r, "GET PUT PATCH", "teams/([^/]+)/photo(.*)")) r.path = "groups/" + g.group(1) + "/photo" + g.group(2);
        if (!r.internal) checkPermission(r);
        if (on(r, "GET PUT POST PATCH DELETE", "groups/([^/]+)/drive(/.*)?")) {
            ObjectNode ts = team(g.group(1));
            if (g.group(2) == null) return json(200, driveJson(ts));
            r.path = "drives/" + str(ts.path("drive"), "id") + g.group(2);
        }
        if (r.path.startsWith("drives/")) return driveRoute(r);
        return teamRoute(r);
    }

    private void checkPermission(Req r) {
        String key = r.method + " " + r.path;
        for (String[] p : PERMS) {
            if (key.matches(p[0])) {
                for (String need : p[1].split(" ")) {
                    for (JsonNode have : r.auth.path("roles")) {
                        if (have.asText().equals(need)) return;
                    }
                }
                throw fail(403, "Forbidden", "Missing role permissions on the request. API requires one of '" + p[1].replace(" ", ", ")
                        + "'. Roles on the request '" + r.auth.path("roles").toString() + "'.");
            }
        }
    }

    private Res teamRoute(Req r) {
        String now = now();
        // ---- users, groups, app catalog
        if (on(r, "GET", "users/([^/]+)")) return json(200, user(g.group(1)));
        if (on(r, "GET", "groups/([^/]+)/photo")) {
            ObjectNode ts = team(g.group(1));
            if (!blobs.containsKey("photo/" + tid(ts))) throw missing("The photo wasn't found.");
            return json(200, ts.get("photo"));
        }
        if (on(r, "GET", "groups/([^/]+)/photo/\\$value")) {
            byte[] b = blobs.get("photo/" + tid(team(g.group(1))));
            if (b == null) throw missing("The photo wasn't found.");
            return bytes(200, "image/jpeg", b);
        }
        if (on(r, "PUT PATCH", "groups/([^/]+)/photo/\\$value")) {
            ObjectNode ts = team(g.group(1));
            if (r.body.length == 0) throw bad("The photo is empty.");
            setPhoto(ts, r.body);
            return empty(200);
        }
        // ---- teams
        if (on(r, "GET", "teams/([^/]+)")) return json(200, team(g.group(1)).get("team"));
        if (on(r, "PATCH", "teams/([^/]+)")) {
            ObjectNode t = (ObjectNode) team(g.group(1)).get("team");
            ObjectNode b = object(r.json());
            b.remove("id");
            merge(t, b);
            return empty(204);
        }
        if (!on(r, "GET PUT POST PATCH DELETE", "teams/([^/]+)(/.*)")) throw bad("Unsupported request: " + r.method + " " + r.path);
        ObjectNode ts = team(g.group(1));
        String t = tid(ts);
        r.path = g.group(2).substring(1);
        // ---- tags
        if (on(r, "GET", "tags")) {
            List<JsonNode> all = new ArrayList<>();
            ts.path("tags").forEach(x -> all.add(renderTag(x)));
            return page(r, all);
        }
        if (on(r, "POST", "tags")) return json(201, renderTag(addTag(ts, "tag-" + next(), r.json())));
        if (on(r, "DELETE", "tags/([^/]+)")) {
            remove((ArrayNode) ts.get("tags"), find(ts.path("tags"), g.group(1), "Tag"));
            return empty(204);
        }
        if (on(r, "GET", "tags/([^/]+)/members")) return page(r, list(find(ts.path("tags"), g.group(1), "Tag").path("_members")));
        // ---- members
        if (on(r, "GET", "members")) return page(r, list(ts.path("members")));
        if (on(r, "POST", "members")) {
            JsonNode b = r.json();
            Matcher um = Pattern.compile("users\\('?([^')]+)'?\\)|users/([^/?]+)$").matcher(str(b, "user@odata.bind"));
            if (!um.find()) throw bad("user@odata.bind is missing or malformed.");
            return json(201, addMember(ts, um.group(1) != null ? um.group(1) : um.group(2), b.path("roles")));
        }
        if (on(r, "PATCH", "members/([^/]+)")) {
            ObjectNode m = find(ts.path("members"), g.group(1), "Member");
            m.set("roles", r.json().path("roles").isArray() ? r.json().get("roles").deepCopy() : M.createArrayNode());
            return json(200, m);
        }
        // ---- installed apps
        if (on(r, "GET", "installedApps")) {
            List<JsonNode> all = new ArrayList<>();
            ts.path("apps").forEach(a -> all.add(renderInstalled(r, a)));
            return page(r, all);
        }
        if (on(r, "POST", "installedApps")) return json(201, renderInstalled(r, install(ts, bindApp(r.json()))));
        // ---- channels
        if (on(r, "GET", "channels/getAllMessages")) {
            Instant[] range = filterRange(r.q("$filter"));
            List<JsonNode> all = new ArrayList<>();
            for (JsonNode ch : liveChannels(ts)) {
                for (JsonNode m : ts.path("messages").path(str(ch, "id"))) {
                    Instant lm = Instant.parse(str(m, "lastModifiedDateTime"));
                    if ((range[0] == null || lm.isAfter(range[0])) && (range[1] == null || lm.isBefore(range[1]))) all.add(clean(m));
                }
            }
            return page(r, all);
        }
        if (on(r, "GET", "primaryChannel")) {
            for (JsonNode ch : liveChannels(ts)) {
                if (ch.path("_primary").asBoolean()) return json(200, ch);
            }
            throw missing("The team has no primary channel.");
        }
        if (on(r, "GET", "channels")) return page(r, liveChannels(ts));
        if (on(r, "POST", "channels")) {
            JsonNode b = r.json();
            checkChannelName(ts, b.path("displayName").asText(""), null);
            ObjectNode ch = addChannel(ts, "19:ch" + next() + "@thread.tacv2", b, now);
            if ("standard".equals(str(ch, "membershipType"))) {
                ch.put("_folder", folder(ts, rootId(drive(ts)), str(ch, "displayName"), now).path("id").asText());
            }
            return json(201, ch);
        }
        if (!on(r, "GET PUT POST PATCH DELETE", "channels/([^/]+)(/.*)?")) {
            throw bad("Unsupported request: " + r.method + " teams/" + t + "/" + r.path);
        }
        ObjectNode ch = channel(ts, g.group(1));
        String c = str(ch, "id");
        r.path = g.group(2) == null ? "" : g.group(2).substring(1);
        if (on(r, "GET", "")) return json(200, ch);
        if (on(r, "PATCH", "")) {
            ObjectNode b = object(r.json());
            String name = b.path("displayName").asText(null);
            if (name != null && !name.equals(str(ch, "displayName"))) {
                if (ch.path("_primary").asBoolean()) throw bad("The General channel cannot be renamed.");
                checkChannelName(ts, name, c);
            }
            for (String k : List.of("id", "membershipType", "email", "webUrl", "createdDateTime")) b.remove(k);
            merge(ch, b);
            return empty(204);
        }
        if (on(r, "DELETE", "")) {
            if (ch.path("_primary").asBoolean()) throw bad("The General channel cannot be deleted.");
            ch.put("_deleted", true);
            return empty(204);
        }
        if (on(r, "GET", "filesFolder")) {
            ObjectNode drive = drive(ts);
            JsonNode f = drive.path("items").path(str(ch, "_folder"));
            if (f.isMissingNode() || f.has("_removed")) throw missing("The channel's files folder was not found.");
            return json(200, renderItem(drive, (ObjectNode) f));
        }
        // ---- tabs
        ArrayNode tabs = (ArrayNode) ts.path("tabs").path(c);
        if (on(r, "GET", "tabs")) {
            List<JsonNode> all = new ArrayList<>();
            tabs.forEach(x -> all.add(renderTab(r, x)));
            return page(r, all);
        }
        if (on(r, "POST", "tabs")) {
            JsonNode b = r.json();
            if (b.path("displayName").asText("").isBlank()) throw bad("displayName is required.");
            r.q.put("$expand", "teamsApp");
            return json(201, renderTab(r, addTab(ts, c, "tab-" + next(), b, bindApp(b))));
        }
        if (on(r, "DELETE", "tabs/([^/]+)")) {
            String id = g.group(1);
            for (int i = 0; i < tabs.size(); i++) {
                if (str(tabs.get(i), "id").equals(id)) {
                    tabs.remove(i);
                    return empty(204);
                }
            }
            throw missing("The tab was not found.");
        }
        // ---- messages
        ArrayNode msgs = (ArrayNode) ts.path("messages").path(c);
        boolean replies = expands(r, "replies");
        if (on(r, "GET", "messages/delta")) {
            return delta(r, "messages " + t + " " + c, since -> {
                List<JsonNode> all = new ArrayList<>();
                for (JsonNode m : msgs) {
                    if (m.path("replyToId").isNull() && (m.path("_seq").asLong() > since || replyChanged(msgs, m, since))) {
                        all.add(renderMessage(msgs, m, replies));
                    }
                }
                return all;
            });
        }
        if (on(r, "GET", "messages")) {
            List<JsonNode> all = new ArrayList<>();
            for (JsonNode m : msgs) {
                if (m.path("replyToId").isNull()) all.add(renderMessage(msgs, m, replies));
            }
            return page(r, all);
        }
        if (on(r, "POST", "messages")) return json(201, newMessage(ts, c, null, null, r.json(), r.auth, now));
        if (!on(r, "POST PATCH", "messages/([^/]+)(/replies(/([^/]+))?)?(/softDelete)?")) {
            throw bad("Unsupported request: " + r.method + " teams/" + t + "/channels/" + c + "/" + r.path);
        }
        ObjectNode root = find(msgs, g.group(1), "Message");
        String action = g.group(5);
        if (g.group(2) != null && g.group(4) == null) {
            if (action != null || !r.method.equals("POST") || !root.path("replyToId").isNull()) throw bad("Replies are posted to a root message.");
            return json(201, newMessage(ts, c, str(root, "id"), null, r.json(), r.auth, now));
        }
        ObjectNode m = g.group(4) == null ? root : find(msgs, g.group(4), "Message");
        if (m != root && !str(root, "id").equals(str(m, "replyToId"))) throw missing("Reply " + g.group(4) + " not found under " + g.group(1));
        if (action == null && r.method.equals("PATCH")) {
            JsonNode b = r.json();
            for (String k : List.of("body", "subject", "summary", "importance", "attachments", "mentions")) {
                if (b.has(k)) m.set(k, b.get(k).deepCopy());
            }
            m.put("lastModifiedDateTime", now).put("lastEditedDateTime", now);
            return touchMessage(m);
        }
        if ("/softDelete".equals(action) && r.method.equals("POST")) {
            m.put("deletedDateTime", now).put("lastModifiedDateTime", now);
            ((ObjectNode) m.get("body")).put("content", "");
            return touchMessage(m);
        }
        throw bad("Unsupported request: " + r.method + " " + r.path);
    }

    // ------------------------------------------------------------------ drive routes

    private Res driveRoute(Req r) {
        String now = now();
        if (on(r, "GET", "drives/([^/]+)")) return json(200, driveJson(teamOfDrive(g.group(1))));
        if (on(r, "GET PUT POST PATCH DELETE", "drives/([^/]+)/root(.*)")) r.path = "drives/" + g.group(1) + "/items/root" + g.group(2);
        if (on(r, "GET PUT POST PATCH DELETE", "drives/([^/]+)/items/([^/:]+):(/[^:]*):?(/.*)?")) {
            String d = g.group(1), suffix = g.group(4) == null ? "" : g.group(4);
            ObjectNode drive = drive(d);
            String at = item(drive, g.group(2)).path("id").asText();
            List<String> segs = new ArrayList<>();
            for (String s : g.group(3).split("/")) {
                if (!s.isEmpty()) segs.add(s);
            }
            boolean upload = suffix.equals("/createUploadSession") && !r.method.equals("GET") || suffix.equals("/content") && r.method.equals("PUT");
            if (upload && !segs.isEmpty()) {
                for (String s : segs.subList(0, segs.size() - 1)) at = folder(teamOfDrive(d), at, s, now).path("id").asText();
                String name = segs.get(segs.size() - 1);
                if (suffix.equals("/content")) {
                    return json(201, renderItem(drive, putFile(drive, at, name, r.body, r.q("@microsoft.graph.conflictBehavior"), now)));
                }
                JsonNode it = r.json().path("item");
                String conflict = it.path("@microsoft.graph.conflictBehavior").asText(r.q("@microsoft.graph.conflictBehavior"));
                if ("fail".equals(conflict) && child(drive, at, name) != null) {
                    throw fail(409, "nameAlreadyExists", "An item named '" + name + "' already exists.");
                }
                Upload s = new Upload();
                s.drive = d;
                s.parent = at;
                s.name = it.path("name").asText(name);
                s.conflict = conflict;
                s.expires = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
                String sid = "session-" + next();
                uploads.put(sid, s);
                ObjectNode o = obj().put("uploadUrl", url + "/upload/" + sid).put("expirationDateTime", s.expires);
                o.putArray("nextExpectedRanges").add("0-");
                return json(200, o);
            }
            for (String s : segs) {
                ObjectNode ch = child(drive, at, s);
                if (ch == null) throw missing("Item not found: " + g.group(3));
                at = str(ch, "id");
            }
            r.path = "drives/" + d + "/items/" + at + suffix;
        }
        if (!on(r, "GET PUT POST PATCH DELETE", "drives/([^/]+)/items/([^/]+)(/.*)?")) {
            throw bad("Unsupported request: " + r.method + " " + r.path);
        }
        String d = g.group(1);
        ObjectNode drive = drive(d);
        ObjectNode it = item(drive, g.group(2));
        String id = str(it, "id");
        r.path = g.group(3) == null ? "" : g.group(3);
        if (on(r, "GET", "")) return json(200, renderItem(drive, it));
        // Deletes at once: the item and everything below it are marked removed and their content
        // is dropped, with no restore route. Graph moves deleted drive items to the site's recycle
        // bin instead.
        if (on(r, "DELETE", "")) {
            if (id.equals(rootId(drive))) throw bad("The root cannot be deleted.");
            removeItem(drive, it);
            touch(drive, (ObjectNode) drive.path("items").path(str(it, "_parent")));
            return empty(204);
        }
        if (on(r, "GET", "/children")) return page(r, children(drive, id, true));
        if (on(r, "POST", "/children")) {
            JsonNode b = r.json();
            String name = b.path("name").asText("");
            if (name.isBlank() || !b.has("folder")) throw bad("A folder needs a name and a folder facet.");
            String cb = b.path("@microsoft.graph.conflictBehavior").asText("fail");
            if (child(drive, id, name) != null) {
                if (!cb.equals("rename")) throw fail(409, "nameAlreadyExists", "An item named '" + name + "' already exists.");
                name = freeName(drive, id, name);
            }
            return json(201, renderItem(drive, newItem(drive, id, name, null, null, now)));
        }
        if (on(r, "GET", "/content")) return bytes(200, "application/octet-stream", content(d, it));
        if (on(r, "PUT", "/content")) {
            if (it.has("_folder")) throw bad("A folder has no content.");
            return json(200, renderItem(drive, putFile(drive, str(it, "_parent"), str(it, "name"), r.body, "replace", now)));
        }
        // Makes a new link on every call and keeps nothing, and serve has no /share route, so the
        // link answers 404. Graph returns the existing link when one of the same type and scope
        // exists, and records it as a permission on the item.
        if (on(r, "POST", "/createLink")) {
            JsonNode b = r.json();
            String type = b.path("type").asText("view");
            ObjectNode o = obj().put("id", "link-" + next());
            o.putArray("roles").add(type.equals("edit") ? "write" : "read");
            o.putObject("link").put("type", type).put("scope", b.path("scope").asText("organization"))
                    .put("webUrl", url + "/share/" + d + "/" + id + "?type=" + type);
            return json(201, o);
        }
        if (on(r, "GET", "/delta")) {
            if (!id.equals(rootId(drive))) throw bad("Delta is only supported on the root.");
            return delta(r, "drive " + d, since -> {
                List<JsonNode> all = new ArrayList<>();
                for (ObjectNode x : walk(drive, rootId(drive), new ArrayList<>(List.of((ObjectNode) drive.path("items").path(rootId(drive)))))) {
                    if (x.path("_seq").asLong() > since) all.add(renderItem(drive, x));
                }
                if (since > 0) {
                    drive.path("items").forEach(x -> {
                        if (x.has("_removed") && x.path("_seq").asLong() > since) all.add(renderItem(drive, (ObjectNode) x));
                    });
                }
                return all;
            });
        }
        // Matches item names only, as a case-insensitive substring. Graph search also matches file
        // content and other metadata.
        if (on(r, "GET", "/search\\(q='?(.*?)'?\\)")) {
            String text = g.group(1).replace("''", "'").toLowerCase(Locale.ROOT);
            List<JsonNode> all = new ArrayList<>();
            for (ObjectNode x : walk(drive, id, new ArrayList<>())) {
                if (str(x, "name").toLowerCase(Locale.ROOT).contains(text)) all.add(renderItem(drive, x));
            }
            return page(r, all);
        }
        throw bad("Unsupported request: " + r.method + " drives/" + d + "/items/" + id + r.path);
    }

    private Res upload(String sid, String range, byte[] body) {
        Upload s = uploads.get(sid);
        if (s == null) throw missing("The upload session was not found or has finished.");
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range.trim());
        if (!m.matches()) throw bad("Content-Range must read 'bytes a-b/total'.");
        long a = Long.parseLong(m.group(1)), b = Long.parseLong(m.group(2)), total = Long.parseLong(m.group(3));
        if (a != s.buf.size() || b < a || b >= total || body.length != b - a + 1) {
            throw fail(416, "invalidRange", "Expected the range starting at " + s.buf.size() + " with as many bytes as it spans.");
        }
        s.buf.write(body, 0, body.length);
        if (s.buf.size() < total) {
            ObjectNode o = obj().put("expirationDateTime", s.expires);
            o.putArray("nextExpectedRanges").add(s.buf.size() + "-");
            return json(202, o);
        }
        uploads.remove(sid);
        ObjectNode drive = drive(s.drive);
        return json(201, renderItem(drive, putFile(drive, s.parent, s.name, s.buf.toByteArray(), s.conflict, now())));
    }

    // ------------------------------------------------------------------ paging and delta

    private Res page(Req r, List<? extends JsonNode> all) {
        return page(r, all, intParam(r.q("$skiptoken"), 0), "", null);
    }

    /** One page from offset off; the next link carries the round prefix, the last page a delta link when given. */
    private Res page(Req r, List<? extends JsonNode> all, int off, String round, Delta last) {
        // $top has no upper bound here, while Graph caps it per resource, for channel messages at
        // 50.
        int top = intParam(r.q("$top"), PAGE);
        ObjectNode o = obj();
        ArrayNode v = o.putArray("value");
        all.stream().skip(off).limit(top).forEach(v::add);
        if (off + top < all.size()) o.put("@odata.nextLink", link(r, "$skiptoken", round + (off + top)));
        else if (last != null) o.put("@odata.deltaLink", link(r, "$deltatoken", newDelta(last.scope, last.upto, last.upto).key));
        return json(200, o);
    }

    /** A delta round: its first page fixes the change mark, its last page hands out the next token. */
    private Res delta(Req r, String scope, LongFunction<List<JsonNode>> changedSince) {
        Delta round;
        int off = 0;
        String skip = r.q("$skiptoken");
        if (skip != null) {
            String[] p = skip.split("\\.");
            round = deltas.get(p[0]);
            off = p.length > 1 ? intParam(p[1], 0) : 0;
        } else {
            String dt = r.q("$deltatoken");
            Delta from = dt == null ? null : deltas.get(dt);
            if (dt != null && (from == null || from.expired || !from.scope.equals(scope))) throw gone();
            round = newDelta(scope, from == null ? 0 : from.since, seq);
        }
        if (round == null || round.expired || !round.scope.equals(scope)) throw gone();
        return page(r, changedSince.apply(round.since), off, round.key + ".", round);
    }

    private Delta newDelta(String scope, long since, long upto) {
        Delta d = new Delta();
        d.scope = scope;
        d.since = since;
        d.upto = upto;
        d.key = "t" + next();
        deltas.put(d.key, d);
        return d;
    }

    private static Fail gone() {
        return fail(410, "ResourceGone", "The delta token is expired or not valid; start again with a full delta.");
    }

    private String link(Req r, String key, String value) {
        StringBuilder b = new StringBuilder(url).append(r.prefix).append(r.rawPath).append('?');
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            if (!e.getKey().equals("$skiptoken") && !e.getKey().equals("$deltatoken") && !(r.internal && e.getKey().equals("$top"))) {
                b.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('&');
            }
        }
        return b.append(key).append('=').append(enc(value)).toString();
    }

    private static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(UTF_8)) {
            int c = x & 0xff;
            if (c < 128 && (Character.isLetterOrDigit(c) || "-._~$'(),:@/!*;".indexOf(c) >= 0)) {
                b.append((char) c);
            } else {
                b.append(String.format("%%%02X", c));
            }
        }
        return b.toString();
    }

    private static int intParam(String v, int dflt) {
        try {
            return v == null ? dflt : Math.max(Integer.parseInt(v.trim()), dflt == PAGE ? 1 : 0);
        } catch (NumberFormatException e) {
            throw bad("Not a number: " + v);
        }
    }

    private static boolean expands(Req r, String what) {
        for (String e : r.q.getOrDefault("$expand", "").split(",")) {
            if (e.replaceAll("\\(.*", "").trim().equalsIgnoreCase(what)) return true;
        }
        return false;
    }

    private static Instant[] filterRange(String filter) {
        Instant[] range = new Instant[2];
        if (filter == null) return range;
        Matcher m = Pattern.compile("lastModifiedDateTime\\s+(gt|lt|ge|le)\\s+'?([0-9][0-9T:.\\-+Z ]*?)'?(\\s+and\\s+|\\s*$)", Pattern.CASE_INSENSITIVE).matcher(filter);
        while (m.find()) {
            String v = m.group(2).trim();
            try {
                Instant at = Instant.parse(v.endsWith("Z") || v.contains("+") ? v : v + "Z");
                boolean lower = m.group(1).toLowerCase(Locale.ROOT).startsWith("g");
                boolean inclusive = m.group(1).toLowerCase(Locale.ROOT).endsWith("e");
                range[lower ? 0 : 1] = inclusive ? at.plusMillis(lower ? -1 : 1) : at;
            } catch (RuntimeException e) {
                throw bad("Invalid date in $filter: " + v);
            }
        }
        return range;
    }

    // ------------------------------------------------------------------ teams model

    private void load(String text) throws IOException {
        JsonNode s = M.readTree(text.replace("{base}", url));
        state.put("tenantId", str(s, "tenantId")).put("domain", str(s, "domain"));
        state.set("apps", s.path("apps").deepCopy());
        ObjectNode users = state.putObject("users");
        s.path("users").forEach(u -> users.set(str(u, "id"), clean(u)));
        ObjectNode cat = state.putObject("catalog");
        s.path("catalog").forEach(a -> cat.set(str(a, "id"), clean(a)));
        ObjectNode teams = state.putObject("teams");
        for (JsonNode t : s.path("teams")) loadTeam(teams, t);
    }

    private void loadTeam(ObjectNode teams, JsonNode t) {
        String id = str(t, "id");
        String created = t.path("createdDateTime").asText("2024-01-02T09:00:00Z");
        ObjectNode ts = teams.putObject(id);
        ObjectNode team = ts.putObject("team").put("id", id);
        for (String k : List.of("createdDateTime", "displayName", "description", "classification", "specialization", "visibility", "isArchived",
                "isMembershipLimitedToOwners", "memberSettings", "guestSettings", "messagingSettings", "funSettings", "discoverySettings")) {
            if (t.has(k)) team.set(k, t.get(k).deepCopy());
        }
        team.put("internalId", "19:" + id + "@thread.tacv2").put("tenantId", tenantId());
        ts.put("nick", t.path("mailNickname").asText(id));
        if (t.has("photo")) setPhoto(ts, Base64.getDecoder().decode(str(t.path("photo"), "base64")));
        ts.putArray("members");
        t.path("members").forEach(m -> addMember(ts, str(m, "user"), m.path("roles")));
        ts.putArray("apps");
        t.path("installedApps").forEach(a -> install(ts, a.asText()));
        ts.putArray("tags");
        t.path("tags").forEach(x -> addTag(ts, str(x, "id"), x));
        ObjectNode drive = ts.putObject("drive").put("id", t.path("driveId").asText("drive-" + id)).put("created", created);
        drive.putObject("items");
        newItem(drive, null, "root", rootId(drive), null, created);
        for (JsonNode f : t.path("files")) {
            String[] parts = str(f, "path").split("/");
            String at = rootId(drive);
            for (int i = 0; i < parts.length - 1; i++) at = folder(ts, at, parts[i], created).path("id").asText();
            String when = f.path("at").asText(created);
            byte[] data = f.has("text") ? str(f, "text").getBytes(UTF_8)
                    : f.has("base64") ? Base64.getDecoder().decode(str(f, "base64")) : null;
            newItem(drive, at, parts[parts.length - 1], f.path("id").asText(null), f.path("folder").asBoolean() ? null : data == null ? new byte[0] : data, when);
        }
        ts.putArray("channels");
        ts.putObject("tabs");
        ts.putObject("messages");
        for (JsonNode c : t.path("channels")) {
            ObjectNode ch = addChannel(ts, str(c, "id"), c, created);
            String cid = str(ch, "id");
            ch.put("_folder", folder(ts, rootId(drive), str(ch, "displayName"), str(ch, "createdDateTime")).path("id").asText());
            c.path("tabs").forEach(x -> addTab(ts, cid, str(x, "id"), x, bindApp(x)));
            for (JsonNode m : c.path("messages")) {
                ObjectNode root = newMessage(ts, cid, null, str(m, "id"), m, null, created);
                m.path("replies").forEach(x -> newMessage(ts, cid, str(root, "id"), str(x, "id"), x, null, created));
            }
        }
        String primary = liveChannels(ts).stream().filter(c -> c.path("_primary").asBoolean()).map(c -> str(c, "id")).findFirst().orElse("");
        team.put("webUrl", url + "/l/team/" + primary + "/conversations?groupId=" + id + "&tenantId=" + tenantId());
    }

    private ObjectNode team(String id) {
        JsonNode ts = state.path("teams").path(id);
        if (ts.isMissingNode()) throw missing("No team found with Group Id " + id);
        return (ObjectNode) ts;
    }

    private static String tid(JsonNode ts) {
        return str(ts.path("team"), "id");
    }

    private ObjectNode user(String id) {
        for (JsonNode u : state.path("users")) {
            for (String k : List.of("id", "userPrincipalName", "mail")) {
                if (u.path(k).asText().equalsIgnoreCase(id)) return (ObjectNode) u;
            }
        }
        throw missing("User '" + id + "' does not exist.");
    }

    private JsonNode catalog(String appId) {
        JsonNode a = state.path("catalog").path(appId);
        if (a.isMissingNode()) throw missing("Teams app " + appId + " is not in the app catalog.");
        return a;
    }

    /** The catalog id named by "teamsApp@odata.bind" (or, in the seed, by "app"). */
    private String bindApp(JsonNode body) {
        if (body.has("app")) return str(catalog(str(body, "app")), "id");
        Matcher m = Pattern.compile("teamsApps/([^/?'\"]+)").matcher(str(body, "teamsApp@odata.bind"));
        if (!m.find()) throw bad("teamsApp@odata.bind is missing or malformed.");
        return catalog(m.group(1)).path("id").asText();
    }

    private static ObjectNode teamsApp(JsonNode a) {
        return obj().put("id", str(a, "id")).put("externalId", a.path("externalId").asText(null))
                .put("displayName", str(a, "displayName")).put("distributionMethod", a.path("distributionMethod").asText("store"));
    }

    private ObjectNode install(ObjectNode ts, String appId) {
        catalog(appId);
        for (JsonNode a : ts.path("apps")) {
            if (str(a, "_app").equals(appId)) throw fail(409, "Conflict", "App " + appId + " is already installed in this team.");
        }
        return ((ArrayNode) ts.get("apps")).addObject().put("id", "inst-" + next()).put("_app", appId);
    }

    private ObjectNode renderInstalled(Req r, JsonNode inst) {
        JsonNode a = catalog(str(inst, "_app"));
        ObjectNode o = obj().put("id", str(inst, "id"));
        if (expands(r, "teamsApp") || r.internal) o.set("teamsApp", teamsApp(a));
        if (expands(r, "teamsAppDefinition") || r.internal) {
            o.putObject("teamsAppDefinition").put("id", "def-" + str(a, "id")).put("teamsAppId", str(a, "id"))
                    .put("displayName", str(a, "displayName")).put("version", a.path("version").asText("1.0"))
                    .put("publishingState", "published").put("shortDescription", a.path("shortDescription").asText(null));
        }
        return o;
    }

    private ObjectNode addMember(ObjectNode ts, String userId, JsonNode roles) {
        ObjectNode u = user(userId);
        ObjectNode m = null;
        for (JsonNode x : ts.path("members")) {
            if (str(x, "userId").equals(str(u, "id"))) m = (ObjectNode) x;
        }
        if (m == null) {
            m = ((ArrayNode) ts.get("members")).addObject().put("@odata.type", "#microsoft.graph.aadUserConversationMember")
                    .put("id", "mbr-" + tid(ts) + "-" + str(u, "id")).put("displayName", str(u, "displayName"));
            m.putArray("roles");
            m.put("userId", str(u, "id")).put("email", u.path("mail").asText(null)).put("tenantId", tenantId());
        }
        ArrayNode rs = m.putArray("roles");
        roles.forEach(x -> rs.add(x.asText()));
        return m;
    }

    private ObjectNode addTag(ObjectNode ts, String id, JsonNode b) {
        if (b.path("displayName").asText("").isBlank()) throw bad("displayName is required.");
        ObjectNode tag = ((ArrayNode) ts.get("tags")).addObject().put("id", id).put("teamId", tid(ts))
                .put("displayName", str(b, "displayName")).put("description", b.path("description").asText(null)).put("teamworkTagType", "standard");
        tag.putArray("_members");
        b.path("members").forEach(x -> addTagMember(tag, x.isTextual() ? x.asText() : str(x, "userId")));
        return tag;
    }

    private ObjectNode addTagMember(ObjectNode tag, String userId) {
        ObjectNode u = user(userId);
        return ((ArrayNode) tag.get("_members")).addObject().put("id", "tagm-" + next()).put("userId", str(u, "id"))
                .put("displayName", str(u, "displayName")).put("tenantId", tenantId());
    }

    private static ObjectNode renderTag(JsonNode tag) {
        return ((ObjectNode) clean(tag)).put("memberCount", tag.path("_members").size());
    }

    private List<JsonNode> liveChannels(ObjectNode ts) {
        List<JsonNode> all = new ArrayList<>();
        ts.path("channels").forEach(c -> {
            if (!c.has("_deleted")) all.add(c);
        });
        return all;
    }

    private ObjectNode channel(ObjectNode ts, String id) {
        for (JsonNode c : liveChannels(ts)) {
            if (str(c, "id").equals(id)) return (ObjectNode) c;
        }
        throw missing("Channel " + id + " not found in team " + tid(ts));
    }

    /** Names of deleted channels stay taken, as in Teams. */
    private void checkChannelName(ObjectNode ts, String name, String self) {
        if (name.isBlank()) throw bad("displayName is required.");
        for (JsonNode c : ts.path("channels")) {
            if (str(c, "displayName").equalsIgnoreCase(name.trim()) && !str(c, "id").equals(self)) {
                throw bad("Channel name already existed, please use other name");
            }
        }
    }

    private ObjectNode addChannel(ObjectNode ts, String id, JsonNode b, String now) {
        String name = str(b, "displayName").trim();
        String type = b.path("membershipType").asText("standard");
        ObjectNode ch = ((ArrayNode) ts.get("channels")).addObject().put("id", id).put("displayName", name)
                .put("description", b.path("description").asText(null)).put("createdDateTime", b.path("createdDateTime").asText(now))
                .put("membershipType", type)
                .put("email", type.equals("standard") ? str(ts, "nick") + "." + name.replaceAll("[^A-Za-z0-9]", "") + "@" + str(state, "domain") : "")
                .put("webUrl", url + "/l/channel/" + id + "/" + enc(name) + "?groupId=" + tid(ts) + "&tenantId=" + tenantId())
                .put("isFavoriteByDefault", b.path("isFavoriteByDefault").asBoolean(false));
        if (b.has("moderationSettings")) ch.set("moderationSettings", b.get("moderationSettings").deepCopy());
        if (b.path("primary").asBoolean()) ch.put("_primary", true);
        ((ObjectNode) ts.get("tabs")).putArray(id);
        ((ObjectNode) ts.get("messages")).putArray(id);
        return ch;
    }

    private ObjectNode addTab(ObjectNode ts, String c, String id, JsonNode b, String appId) {
        ObjectNode tab = ((ArrayNode) ts.path("tabs").path(c)).addObject().put("id", id).put("displayName", str(b, "displayName"))
                .put("webUrl", url + "/l/entity/" + appId + "/_djb2_msteams_prefix_" + id + "?label=" + enc(str(b, "displayName")) + "&groupId=" + tid(ts))
                .put("sortOrderIndex", String.valueOf(ts.path("tabs").path(c).size() * 10000)).put("_app", appId);
        tab.set("configuration", b.path("configuration").isObject() ? b.get("configuration").deepCopy() : obj());
        return tab;
    }

    private ObjectNode renderTab(Req r, JsonNode tab) {
        ObjectNode o = (ObjectNode) clean(tab);
        if (expands(r, "teamsApp") || r.internal) o.set("teamsApp", teamsApp(catalog(str(tab, "_app"))));
        return o;
    }

    /** Builds and keeps a message; seed entries use a user id (or null) for "from", posts get the app. */
    private ObjectNode newMessage(ObjectNode ts, String c, String replyTo, String id, JsonNode in, ObjectNode auth, String now) {
        boolean seed = id != null;
        String mid = seed ? id : String.valueOf(1_709_000_000_000L + next());
        String at = seed ? in.path("createdDateTime").asText(now) : now;
        ObjectNode m = ((ArrayNode) ts.path("messages").path(c)).addObject().put("id", mid).put("replyToId", replyTo).put("etag", "1")
                .put("messageType", seed ? in.path("messageType").asText("message") : "message")
                .put("createdDateTime", at).put("lastModifiedDateTime", seed ? in.path("lastModifiedDateTime").asText(in.path("lastEditedDateTime").asText(in.path("deletedDateTime").asText(at))) : at);
        m.put("lastEditedDateTime", seed ? in.path("lastEditedDateTime").asText(null) : null);
        m.put("deletedDateTime", seed ? in.path("deletedDateTime").asText(null) : null);
        m.put("subject", in.path("subject").asText(null)).put("summary", in.path("summary").asText(null)).putNull("chatId")
                .put("importance", in.path("importance").asText("normal")).put("locale", "en-us")
                .put("webUrl", url + "/l/message/" + c + "/" + mid + "?groupId=" + tid(ts) + "&parentMessageId=" + (replyTo == null ? mid : replyTo));
        JsonNode from = in.get("from");
        if (seed && from != null && from.isTextual()) {
            ObjectNode u = user(from.asText());
            ObjectNode f = m.putObject("from").putNull("application").putNull("device");
            f.putObject("user").put("@odata.type", "#microsoft.graph.teamworkUserIdentity").put("id", str(u, "id"))
                    .put("displayName", str(u, "displayName")).put("userIdentityType", "aadUser").put("tenantId", tenantId());
        } else if (seed) {
            m.putNull("from");
        } else {
            ObjectNode f = m.putObject("from").putNull("user").putNull("device");
            f.putObject("application").put("@odata.type", "#microsoft.graph.teamworkApplicationIdentity")
                    .put("id", auth == null ? "test" : str(auth, "appid"))
                    .put("displayName", auth == null ? "test" : str(auth, "app_displayname")).put("applicationIdentityType", "bot");
        }
        JsonNode b = in.get("body");
        ObjectNode body = m.putObject("body").put("contentType", b != null && b.isObject() ? b.path("contentType").asText("html") : "html")
                .put("content", b == null ? "" : b.isTextual() ? b.asText() : b.path("content").asText(""));
        if (!m.path("deletedDateTime").isNull()) body.put("content", "");
        m.putObject("channelIdentity").put("teamId", tid(ts)).put("channelId", c);
        ArrayNode atts = m.putArray("attachments");
        for (JsonNode a : in.path("attachments")) {
            ObjectNode x = atts.addObject().put("id", a.path("id").asText("att-" + next()));
            for (String k : List.of("contentType", "contentUrl", "content", "name", "thumbnailUrl")) x.put(k, a.path(k).asText(null));
        }
        m.set("mentions", in.path("mentions").isArray() ? in.get("mentions").deepCopy() : M.createArrayNode());
        m.set("reactions", in.path("reactions").isArray() ? in.get("reactions").deepCopy() : M.createArrayNode());
        if (in.has("eventDetail")) m.set("eventDetail", in.get("eventDetail").deepCopy());
        m.put("_seq", ++seq);
        return m;
    }

    private Res touchMessage(ObjectNode m) {
        m.put("_seq", ++seq).put("etag", String.valueOf(Long.parseLong(m.path("etag").asText("1")) + 1));
        return empty(204);
    }

    private static boolean replyChanged(ArrayNode msgs, JsonNode root, long since) {
        for (JsonNode x : msgs) {
            if (str(x, "replyToId").equals(str(root, "id")) && x.path("_seq").asLong() > since) return true;
        }
        return false;
    }

    private static ObjectNode renderMessage(ArrayNode msgs, JsonNode m, boolean withReplies) {
        ObjectNode o = (ObjectNode) clean(m);
        if (withReplies) {
            ArrayNode rs = o.putArray("replies");
            msgs.forEach(x -> {
                if (str(x, "replyToId").equals(str(m, "id"))) rs.add(clean(x));
            });
        }
        return o;
    }

    private void setPhoto(ObjectNode ts, byte[] data) {
        int w = 64, h = 64;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (IOException ignored) {
            // not an image we can read: keep the default size
        }
        blobs.put("photo/" + tid(ts), data.clone());
        ts.putObject("photo").put("@odata.mediaContentType", "image/jpeg").put("id", "default").put("height", h).put("width", w);
    }

    // ------------------------------------------------------------------ drive model

    private ObjectNode drive(ObjectNode ts) {
        return (ObjectNode) ts.get("drive");
    }

    private ObjectNode teamOfDrive(String driveId) {
        for (JsonNode ts : state.path("teams")) {
            if (str(ts.path("drive"), "id").equals(driveId)) return (ObjectNode) ts;
        }
        throw missing("Drive " + driveId + " not found.");
    }

    private ObjectNode drive(String driveId) {
        return drive(teamOfDrive(driveId));
    }

    private static String rootId(JsonNode drive) {
        return str(drive, "id") + "-root";
    }

    private String webUrl(ObjectNode drive) {
        return url + "/sites/" + teamOfDrive(str(drive, "id")).path("nick").asText() + "/Shared Documents";
    }

    private ObjectNode driveJson(ObjectNode ts) {
        ObjectNode drive = drive(ts);
        long used = 0;
        for (JsonNode it : drive.path("items")) {
            if (!it.has("_folder") && !it.has("_removed") && !it.path("_parent").isNull()) used += content(str(drive, "id"), it).length;
        }
        ObjectNode o = obj().put("id", str(drive, "id")).put("name", "Documents").put("description", "")
                .put("driveType", "documentLibrary").put("createdDateTime", str(drive, "created")).put("webUrl", webUrl(drive));
        o.putObject("owner").putObject("group").put("id", tid(ts)).put("displayName", str(ts.path("team"), "displayName"))
                .put("email", str(ts, "nick") + "@" + str(state, "domain"));
        // Quota is fixed at a total of 2^40 bytes with nothing deleted, whereas Graph reports the
        // drive's real quota.
        long total = 1L << 40;
        o.putObject("quota").put("deleted", 0).put("remaining", total - used).put("state", "normal").put("total", total).put("used", used);
        return o;
    }

    private ObjectNode item(ObjectNode drive, String id) {
        JsonNode it = drive.path("items").path(id.equals("root") ? rootId(drive) : id);
        if (it.isMissingNode() || it.has("_removed")) throw missing("Item " + id + " not found.");
        return (ObjectNode) it;
    }

    private byte[] content(String driveId, JsonNode it) {
        if (it.has("_folder")) throw bad("A folder has no content.");
        return blobs.getOrDefault(driveId + "/" + str(it, "id"), new byte[0]);
    }

    private List<JsonNode> children(ObjectNode drive, String parent, boolean render) {
        List<JsonNode> all = new ArrayList<>();
        drive.path("items").forEach(x -> {
            if (str(x, "_parent").equals(parent) && !x.has("_removed")) all.add(render ? renderItem(drive, (ObjectNode) x) : x);
        });
        return all;
    }

    /** Pre-order walk below an item (the item itself not added), folders before their content. */
    private List<ObjectNode> walk(ObjectNode drive, String id, List<ObjectNode> out) {
        for (JsonNode x : children(drive, id, false)) {
            out.add((ObjectNode) x);
            walk(drive, str(x, "id"), out);
        }
        return out;
    }

    private ObjectNode child(ObjectNode drive, String parent, String name) {
        for (JsonNode x : children(drive, parent, false)) {
            if (str(x, "name").equalsIgnoreCase(name)) return (ObjectNode) x;
        }
        return null;
    }

    private ObjectNode folder(ObjectNode ts, String parent, String name, String now) {
        ObjectNode drive = drive(ts);
        ObjectNode f = child(drive, parent, name);
        return f != null ? f : newItem(drive, parent, name, null, null, now);
    }

    private String freeName(ObjectNode drive, String parent, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            if (child(drive, parent, stem + " " + i + ext) == null) return stem + " " + i + ext;
        }
    }

    /** Makes an item; data null means a folder. */
    private ObjectNode newItem(ObjectNode drive, String parent, String name, String id, byte[] data, String at) {
        String iid = id != null ? id : parent == null ? rootId(drive) : "item-" + next();
        ObjectNode it = ((ObjectNode) drive.get("items")).putObject(iid).put("id", iid).put("name", name).put("_parent", parent)
                .put("createdDateTime", at).put("lastModifiedDateTime", at).put("_ver", 1).put("_seq", ++seq);
        if (data == null) {
            it.put("_folder", true);
        } else {
            blobs.put(str(drive, "id") + "/" + iid, data.clone());
        }
        if (parent != null) touch(drive, (ObjectNode) drive.path("items").path(parent));
        return it;
    }

    private ObjectNode putFile(ObjectNode drive, String parent, String name, byte[] data, String conflict, String now) {
        ObjectNode old = child(drive, parent, name);
        if (old != null && ("fail".equals(conflict) || old.has("_folder"))) {
            throw fail(409, "nameAlreadyExists", "An item named '" + name + "' already exists.");
        }
        if (old == null || "rename".equals(conflict)) return newItem(drive, parent, old == null ? name : freeName(drive, parent, name), null, data, now);
        blobs.put(str(drive, "id") + "/" + str(old, "id"), data.clone());
        old.put("lastModifiedDateTime", now);
        touch(drive, old);
        return old;
    }

    /** Marks an item and its ancestors changed, so delta lists them (parents first). */
    private void touch(ObjectNode drive, ObjectNode it) {
        for (ObjectNode x = it; x != null && !x.isMissingNode(); ) {
            x.put("_seq", ++seq).put("_ver", x.path("_ver").asInt() + (x == it ? 1 : 0));
            JsonNode p = drive.path("items").path(str(x, "_parent"));
            x = p.isObject() ? (ObjectNode) p : null;
        }
    }

    private void removeItem(ObjectNode drive, ObjectNode it) {
        for (JsonNode x : children(drive, str(it, "id"), false)) removeItem(drive, (ObjectNode) x);
        it.put("_removed", true).put("_seq", ++seq);
        blobs.remove(str(drive, "id") + "/" + str(it, "id"));
    }

    private String pathOf(ObjectNode drive, JsonNode it) {
        if (it.path("_parent").isNull() || it.path("_parent").isMissingNode()) return "";
        String up = pathOf(drive, drive.path("items").path(str(it, "_parent")));
        return up.isEmpty() ? str(it, "name") : up + "/" + str(it, "name");
    }

    private long size(ObjectNode drive, JsonNode it) {
        if (!it.has("_folder")) return content(str(drive, "id"), it).length;
        long n = 0;
        for (JsonNode x : children(drive, str(it, "id"), false)) n += size(drive, x);
        return n;
    }

    private ObjectNode renderItem(ObjectNode drive, ObjectNode it) {
        String d = str(drive, "id"), id = str(it, "id");
        ObjectNode o = obj().put("id", id);
        boolean root = it.path("_parent").isNull();
        if (it.has("_removed")) {
            o.put("name", str(it, "name"));
            o.putObject("deleted").put("state", "deleted");
            o.putObject("parentReference").put("driveId", d).put("driveType", "documentLibrary").put("id", str(it, "_parent"));
            return o;
        }
        int ver = it.path("_ver").asInt();
        String path = pathOf(drive, it);
        o.put("name", str(it, "name")).put("size", size(drive, it)).put("cTag", "\"c:{" + id + "}," + ver + "\"")
                .put("eTag", "\"{" + id + "}," + ver + "\"").put("webUrl", webUrl(drive) + (path.isEmpty() ? "" : "/" + path))
                .put("createdDateTime", str(it, "createdDateTime")).put("lastModifiedDateTime", str(it, "lastModifiedDateTime"));
        ObjectNode pr = o.putObject("parentReference").put("driveId", d).put("driveType", "documentLibrary");
        if (!root) {
            String pp = pathOf(drive, drive.path("items").path(str(it, "_parent")));
            pr.put("id", str(it, "_parent")).put("path", "/drives/" + d + "/root:" + (pp.isEmpty() ? "" : "/" + pp));
        } else {
            o.putObject("root");
        }
        if (it.has("_folder")) {
            o.putObject("folder").put("childCount", children(drive, id, false).size());
        } else {
            o.putObject("file").put("mimeType", mime(str(it, "name")));
            o.put("@microsoft.graph.downloadUrl", url + "/download/" + d + "/" + id);
        }
        return o;
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "txt": return "text/plain";
            case "html": case "htm": return "text/html";
            case "pdf": return "application/pdf";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    private long next() {
        return ++ids;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static ObjectNode obj() {
        return M.createObjectNode();
    }

    /** A copy without the bookkeeping keys (those starting with "_"). */
    static JsonNode clean(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = obj();
            n.properties().forEach(e -> {
                if (!e.getKey().startsWith("_")) o.set(e.getKey(), clean(e.getValue()));
            });
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = M.createArrayNode();
            n.forEach(x -> a.add(clean(x)));
            return a;
        }
        return n;
    }

    private static void merge(ObjectNode into, ObjectNode from) {
        from.properties().forEach(e -> {
            JsonNode old = into.get(e.getKey());
            if (old instanceof ObjectNode && e.getValue().isObject()) {
                merge((ObjectNode) old, (ObjectNode) e.getValue());
            } else {
                into.set(e.getKey(), e.getValue().deepCopy());
            }
        });
    }

    private static ObjectNode object(JsonNode n) {
        if (!n.isObject()) throw bad("A JSON object was expected.");
        return (ObjectNode) n;
    }

    private static ObjectNode find(JsonNode arr, String id, String what) {
        for (JsonNode x : arr) {
            if (str(x, "id").equals(id)) return (ObjectNode) x;
        }
        throw missing(what + " " + id + " not found.");
    }

    private static void remove(ArrayNode arr, JsonNode x) {
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i) == x) {
                arr.remove(i);
                return;
            }
        }
    }

    private static List<JsonNode> list(JsonNode n) {
        List<JsonNode> all = new ArrayList<>();
        n.forEach(x -> all.add(clean(x)));
        return all;
    }

    static Res json(int status, JsonNode n) {
        Res r = new Res();
        r.status = status;
        r.type = "application/json";
        try {
            r.data = M.writeValueAsBytes(n instanceof ObjectNode || n instanceof ArrayNode ? clean(n) : n);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    static Res bytes(int status, String type, byte[] data) {
        Res r = new Res();
        r.status = status;
        r.type = type;
        r.data = data;
        return r;
    }

    static Res empty(int status) {
        Res r = new Res();
        r.status = status;
        return r;
    }

    static Res error(int status, String code, String message) {
        ObjectNode o = obj();
        o.putObject("error").put("code", code).put("message", message);
        return json(status, o);
    }

    static Fail fail(int status, String code, String message) {
        return new Fail(error(status, code, message));
    }

    static Fail bad(String message) {
        return fail(400, "BadRequest", message);
    }

    static Fail missing(String message) {
        return fail(404, "NotFound", message);
    }

    static String str(JsonNode n, String key) {
        return n.path(key).asText();
    }

    private String tenantId() {
        return str(state, "tenantId");
    }
}
