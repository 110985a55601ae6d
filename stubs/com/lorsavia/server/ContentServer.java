/*
 * Stand-in for the publication's content web service, which the first commit does not include.
 * It answers the WS*.json services that the app calls under serviceDomain/servicePath (for example
 * http://localhost:8089/ws/WSCollection.json) and under each document's url (for example
 * http://localhost:8089/lorsavia/issue1/WSPages.json), the same under /staging, and serves the
 * files those replies point at (page images, covers, ads, small web pages). Its publication is
 * the plain files in stubs/content; purchases, created accounts and signed-in devices are kept in
 * memory until reset(). Tests start it in-process with ContentServer.start() and read back what
 * arrived with requests(); main() runs it alone.
 */
package com.lorsavia.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ContentServer {

    public static final int DEFAULT_PORT = 8089;

    /** Details that WSDocument sends but the collection's document list leaves out. */
    private static final Set<String> DETAIL_FIELDS =
            Set.of("title", "numPages", "initialPage", "coverSize", "referrers", "accessDeniedMsg");

    private static final ObjectMapper JSON = new ObjectMapper();

    private static HttpServer server;
    private static Path root;
    private static String base;
    private static JsonNode collection;
    private static JsonNode site;
    private static final Map<String, JsonNode> issues = new LinkedHashMap<>();

    private static final List<Request> requests = new ArrayList<>();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextSubscriber;

    private ContentServer() {
    }

    /** One request as it arrived: the service name (or "static" for a file), its parameters and body. */
    public static final class Request {
        public final String endpoint;
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        public final boolean staging;

        Request(String endpoint, String method, String path, Map<String, String> params, String body, boolean staging) {
            this.endpoint = endpoint;
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.body = body;
            this.staging = staging;
        }

        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (body.isEmpty() ? "" : " " + body);
        }
    }

    private record Reply(int code, ObjectNode json) {
    }

    private static final class Account {
        final String email;
        final String subscriberId;
        final boolean subscriber;
        final Set<String> devices = new HashSet<>();

        Account(String email, String subscriberId, boolean subscriber) {
            this.email = email;
            this.subscriberId = subscriberId;
            this.subscriber = subscriber;
        }
    }

    private static final class Purchase {
        final JsonNode product;
        final String phoneId;
        String subscriberId;

        Purchase(JsonNode product, String phoneId, String subscriberId) {
            this.product = product;
            this.phoneId = phoneId;
            this.subscriberId = subscriberId;
        }

        boolean ownedBy(String phone, String subscriber) {
            return (phone != null && phone.equals(phoneId)) || (subscriber != null && subscriber.equals(subscriberId));
        }
    }

    // ---- start, stop and what tests read back -------------------------------------------------

    public static int start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /**
     * Starts the server on the loopback address (port 0 picks a free port) and returns its port.
     * A second call while it runs does nothing and returns the running port.
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            root = contentDir();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", ContentServer::handle);
            base = "http://localhost:" + s.getAddress().getPort();
            load();
            reset();
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    /** Stops outside the lock, so that a request arriving meanwhile can finish and stop can return. */
    public static void stop() {
        HttpServer s;
        synchronized (ContentServer.class) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** For example http://localhost:8089; the data's @BASE@ placeholders are replaced with it. */
    public static synchronized String baseUrl() {
        return base;
    }

    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests to one service, for example requests("WSCollection"), oldest first. */
    public static synchronized List<Request> requests(String endpoint) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.endpoint.equals(endpoint)) {
                found.add(r);
            }
        }
        return found;
    }

    public static synchronized void clearRequests() {
        requests.clear();
    }

    /** Forgets requests, purchases, created accounts and signed-in devices. */
    public static synchronized void reset() {
        requests.clear();
        purchases.clear();
        accounts.clear();
        nextSubscriber = 2001;
        for (JsonNode s : site == null ? JSON.createArrayNode() : site.path("subscribers")) {
            String email = s.path("emailAddress").asText();
            accounts.put(email.toLowerCase(Locale.ROOT),
                    new Account(email, s.path("subscriberId").asText(), s.path("subscriber").asBoolean()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on http://localhost:" + port + " serving " + root);
    }

    // ---- data ---------------------------------------------------------------------------------

    private static Path contentDir() {
        String dir = System.getProperty("lorsavia.content.dir");
        if (dir != null) {
            return Paths.get(dir).toAbsolutePath().normalize();
        }
        Path p = Paths.get("").toAbsolutePath();
        while (p != null && !Files.isDirectory(p.resolve("stubs/content"))) {
            p = p.getParent();
        }
        if (p == null) {
            throw new IllegalStateException("stubs/content not found; set -Dlorsavia.content.dir");
        }
        return p.resolve("stubs/content");
    }

    private static JsonNode read(String name) throws IOException {
        String text = new String(Files.readAllBytes(root.resolve("data").resolve(name)), StandardCharsets.UTF_8);
        return JSON.readTree(text.replace("@BASE@", base));
    }

    private static void load() throws IOException {
        collection = read("collection.json");
        site = read("site.json");
        issues.clear();
        for (JsonNode doc : collection.path("documents")) {
            String url = doc.path("url").asText();
            issues.put(key(url), read(url.substring(url.lastIndexOf('/') + 1) + ".json"));
        }
    }

    private static String key(String url) {
        String k = url.toLowerCase(Locale.ROOT);
        return k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
    }

    private static JsonNode document(String path) {
        for (JsonNode doc : collection.path("documents")) {
            if (key(doc.path("url").asText()).equals(key(path))) {
                return doc;
            }
        }
        return null;
    }

    private static JsonNode product(String productId) {
        for (JsonNode dpd : site.path("documentData")) {
            for (JsonNode p : dpd.path("products")) {
                if (p.path("productId").asText().equals(productId)) {
                    return p;
                }
            }
        }
        return null;
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean staging = path.startsWith("/staging/");
            if (staging) {
                path = path.substring("/staging".length());
            }
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if (body.trim().startsWith("{")) {
                // a POST carries {"PurchaseRequest":{...}} or {"MobileRequest":{...}}
                Iterator<JsonNode> requestsIn = JSON.readTree(body).elements();
                while (requestsIn.hasNext()) {
                    requestsIn.next().fields().forEachRemaining(e -> {
                        if (!e.getValue().isNull()) {
                            params.put(e.getKey(), e.getValue().asText());
                        }
                    });
                }
            }
            int slash = path.lastIndexOf('/');
            String file = path.substring(slash + 1);
            if (file.startsWith("WS") && file.endsWith(".json")) {
                String endpoint = file.substring(0, file.length() - ".json".length());
                Reply reply;
                synchronized (ContentServer.class) {
                    requests.add(new Request(endpoint, method, path, params, body, staging));
                    reply = answer(endpoint, path.substring(0, slash), params);
                }
                send(ex, reply.code(), "application/json; charset=utf-8", JSON.writeValueAsBytes(reply.json()));
            } else {
                synchronized (ContentServer.class) {
                    requests.add(new Request("static", method, path, params, body, staging));
                }
                serveFile(ex, path);
            }
        } catch (Exception e) {
            ObjectNode error = wrap("WSBase", status("error", String.valueOf(e)));
            send(ex, 500, "application/json; charset=utf-8", JSON.writeValueAsBytes(error));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        Path f = path.startsWith("/content/") ? root.resolve(path.substring("/content/".length())).normalize() : null;
        if (f == null || !f.startsWith(root) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- services -----------------------------------------------------------------------------

    private static Reply answer(String endpoint, String docPath, Map<String, String> p) {
        JsonNode doc = document(docPath);
        switch (endpoint) {
            case "WSCollection":
                return ok(wrap("CollectionMetadata", collection(p)));
            case "WSDocument":
                return doc == null ? noDocument("DocumentDetails", docPath) : ok(wrap("DocumentDetails", details(doc, p)));
            case "WSPages":
                return doc == null ? noDocument("PagesMetadata", docPath) : ok(wrap("PagesMetadata", pages(doc, p, false)));
            case "WSPageLinks":
                return doc == null ? noDocument("PagesMetadata", docPath) : ok(wrap("PagesMetadata", pages(doc, p, true)));
            case "WSArticle":
                return articles(doc, p);
            case "WSSearch":
                return ok(wrap("SearchMetadata", search(doc, p)));
            case "WSFeed":
                return ok(feeds(p));
            case "WSAdvertisement":
                return ok(wrap("AdvertisementMetadata", advertisement(p)));
            case "WSMessages":
                return ok(wrap("MessageMetadata", messages(p)));
            case "WSSubscriber":
                return ok(wrap("SubscriberMetadata", subscriber(p)));
            case "WSInAppProductList":
                return ok(wrap("InAppProductsMetadata", products(p)));
            case "WSInAppPurchase":
                return ok(wrap("PurchaseMetadata", purchase(p)));
            case "WSInAppPurchaseError":
                return ok(wrap("PurchaseMetadata", required(p, "Purchase error recorded", "store", "errorMessage")));
            case "WSAudit":
                return doc == null ? noDocument("WSBase", docPath)
                        : ok(wrap("WSBase", required(p, "Access to " + doc.path("url").asText() + " recorded", "accessedTime", "phoneId")));
            case "WSPushToken":
                return ok(wrap("WSBase", required(p, "Push token registered", "pushTokenId", "phoneId", "store")));
            case "WSBugReport":
                return ok(wrap("WSBase", required(p, "Bug report received", "bugReportType", "bugReport")));
            default:
                return new Reply(404, wrap("WSBase", status("error", "Unknown service " + endpoint)));
        }
    }

    private static Reply ok(ObjectNode reply) {
        return new Reply(200, reply);
    }

    private static Reply noDocument(String root, String docPath) {
        return new Reply(404, wrap(root, status("error", "No document at " + docPath)));
    }

    private static ObjectNode wrap(String name, JsonNode value) {
        ObjectNode o = JSON.createObjectNode();
        o.set(name, value);
        return o;
    }

    private static ObjectNode status(String status, String message) {
        ObjectNode o = JSON.createObjectNode();
        o.put("status", status);
        o.put("message", message);
        return o;
    }

    /** Success when every named parameter arrived with a value, else an error naming the first missing one. */
    private static ObjectNode required(Map<String, String> p, String message, String... names) {
        for (String name : names) {
            if (value(p, name) == null) {
                return status("error", "Missing " + name);
            }
        }
        return status("success", message);
    }

    /** A parameter's value; the app sends a null value as the text "null". */
    private static String value(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    private static Account accountById(String subscriberId) {
        for (Account a : accounts.values()) {
            if (a.subscriberId.equals(subscriberId)) {
                return a;
            }
        }
        return null;
    }

    private static boolean authorized(JsonNode doc, Map<String, String> p) {
        String subscriberId = value(p, "subscriberId");
        switch (doc.path("loginType").asText()) {
            case "NO_LOGIN":
                return true;
            case "SUBSCRIBER_LOGIN":
                Account a = subscriberId == null ? null : accountById(subscriberId);
                return a != null && a.subscriber;
            case "ECOMMERCE_INAPP_LOGIN":
                for (Purchase purchase : purchases) {
                    if (purchase.ownedBy(value(p, "phoneId"), subscriberId)
                            && ("subscription".equals(purchase.product.path("productType").asText())
                                || purchase.product.path("documentId").asInt() == doc.path("documentId").asInt())) {
                        return true;
                    }
                }
                return false;
            default:
                // referrer access is granted and timed by the app itself
                return false;
        }
    }

    private static ObjectNode details(JsonNode doc, Map<String, String> p) {
        ObjectNode d = doc.deepCopy();
        d.put("authorized", authorized(doc, p));
        return d;
    }

    private static ObjectNode collection(Map<String, String> p) {
        ObjectNode c = collection.deepCopy();
        ArrayNode docs = c.putArray("documents");
        for (JsonNode doc : collection.path("documents")) {
            docs.add(details(doc, p).remove(DETAIL_FIELDS));
        }
        c.set("latestDocumentDetails", details(collection.path("documents").get(0), p));
        String subscriberId = value(p, "subscriberId");
        c.put("subscriberId", subscriberId != null && accountById(subscriberId) != null ? subscriberId : null);
        boolean subscribed = false;
        for (Purchase purchase : purchases) {
            subscribed |= purchase.ownedBy(value(p, "phoneId"), subscriberId)
                    && "subscription".equals(purchase.product.path("productType").asText());
        }
        c.put("currentInAppSubscriber", subscribed);
        return c;
    }

    /** Width and height from a "WxH" parameter, or null. */
    private static int[] size(Map<String, String> p, String name) {
        String v = value(p, name);
        if (v != null && v.matches("\\d+x\\d+")) {
            String[] wh = v.split("x");
            return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        }
        return null;
    }

    /**
     * Copies media boxes given in page-image pixels into a view of the requested size, where the
     * page is scaled to fit and centred, because the app places media icons in view pixels; without
     * a size they stay in image pixels. Links stay in image pixels: the app maps them through the
     * displayed image's scale.
     */
    private static ArrayNode place(JsonNode items, JsonNode issue, int[] view) {
        ArrayNode out = JSON.createArrayNode();
        double iw = issue.path("pageWidth").asDouble(), ih = issue.path("pageHeight").asDouble();
        double scale = view == null ? 1 : Math.min(view[0] / iw, view[1] / ih);
        double dx = view == null ? 0 : (view[0] - iw * scale) / 2, dy = view == null ? 0 : (view[1] - ih * scale) / 2;
        for (JsonNode item : items) {
            ObjectNode o = item.deepCopy();
            o.put("x", (int) Math.round(item.path("x").asDouble() * scale + dx));
            o.put("y", (int) Math.round(item.path("y").asDouble() * scale + dy));
            o.put("width", (int) Math.round(item.path("width").asDouble() * scale));
            o.put("height", (int) Math.round(item.path("height").asDouble() * scale));
            out.add(o);
        }
        return out;
    }

    /** WSPages (all pages, links only when populateLinks=true) or WSPageLinks (batchSize pages from startPage). */
    private static ObjectNode pages(JsonNode doc, Map<String, String> p, boolean linksOnly) {
        JsonNode issue = issues.get(key(doc.path("url").asText()));
        int[] portrait = size(p, "pageSize"), landscape = size(p, "landscapePageSize");
        int first = 1, count = Integer.MAX_VALUE;
        if (linksOnly) {
            first = value(p, "startPage") == null ? 1 : Integer.parseInt(value(p, "startPage"));
            count = value(p, "batchSize") == null ? 1 : Integer.parseInt(value(p, "batchSize"));
        }
        boolean withLinks = linksOnly || "true".equals(value(p, "populateLinks"));
        ObjectNode reply = status("success", null);
        ArrayNode out = reply.putArray("pages");
        for (JsonNode page : issue.path("pages")) {
            int n = page.path("pageNumber").asInt();
            if (n < first || n - first >= count) {
                continue;
            }
            ObjectNode o = page.deepCopy();
            o.put("hasLinks", page.path("links").size() > 0);
            if (!withLinks) {
                o.putArray("links");
            }
            o.set("landscapeLinks", o.get("links").deepCopy());
            o.set("media", place(page.path("media"), issue, portrait));
            o.set("landscapeMedia", place(page.path("media"), issue, landscape));
            o.set("popups", place(page.path("popups"), issue, portrait));
            o.set("landscapePopups", place(page.path("popups"), issue, landscape));
            out.add(o);
        }
        return reply;
    }

    private static ObjectNode article(JsonNode doc, JsonNode article, boolean withBody) {
        ObjectNode a = article.deepCopy();
        a.put("documentUrl", doc.path("url").asText());
        if (!withBody) {
            a.remove("articleBody");
        }
        return a;
    }

    /** The list of the document's articles (includeContents=false) or one article by articleId. */
    private static Reply articles(JsonNode doc, Map<String, String> p) {
        String articleId = value(p, "articleId");
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode d : collection.path("documents")) {
            if (doc != null && d != doc) {
                continue;
            }
            for (JsonNode a : issues.get(key(d.path("url").asText())).path("articles")) {
                if (articleId == null) {
                    list.add(article(d, a, !"false".equals(value(p, "includeContents"))));
                } else if (a.path("articleId").asText().equals(articleId)) {
                    return ok(wrap("ArticleData", article(d, a, true)));
                }
            }
        }
        if (articleId != null) {
            return new Reply(404, wrap("WSBase", status("error", "No article " + articleId)));
        }
        return ok(wrap("linked-list", list));
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** Articles whose title or body contains searchQuery, in this document or (under /ws) in all. */
    private static ObjectNode search(JsonNode doc, Map<String, String> p) {
        String q = value(p, "searchQuery");
        int max = value(p, "maxCharacters") == null ? 30 : Integer.parseInt(value(p, "maxCharacters"));
        ObjectNode reply = status(q == null ? "error" : "success", q == null ? "Missing searchQuery" : null);
        ArrayNode results = reply.putArray("searchResults");
        String needle = q == null ? null : q.toLowerCase(Locale.ROOT);
        for (JsonNode d : collection.path("documents")) {
            if (needle == null || (doc != null && d != doc)) {
                continue;
            }
            for (JsonNode a : issues.get(key(d.path("url").asText())).path("articles")) {
                String title = a.path("title").asText(), body = text(a.path("articleBody").asText());
                int at = body.toLowerCase(Locale.ROOT).indexOf(needle);
                if (at < 0 && !title.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                int from = Math.max(0, at - max / 2);
                String blurb = at < 0 ? body.substring(0, Math.min(max, body.length()))
                        : body.substring(from, at) + "<b>" + body.substring(at, at + needle.length()) + "</b>"
                            + body.substring(at + needle.length(), Math.min(body.length(), Math.max(from + max, at + needle.length())));
                ObjectNode r = results.addObject();
                r.put("articleId", a.path("articleId").asText());
                r.put("articleTitle", title);
                r.put("blurb", blurb);
                r.put("documentId", d.path("documentId").asText());
                r.put("thumbnailUrl", a.path("imageUrl").asText());
            }
        }
        return reply;
    }

    /** Each feed with its articles (no bodies), at most batchSize articles per feed when given. */
    private static ObjectNode feeds(Map<String, String> p) {
        int batch = value(p, "batchSize") == null ? Integer.MAX_VALUE : Integer.parseInt(value(p, "batchSize"));
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode feed : site.path("feeds")) {
            ObjectNode f = list.addObject();
            f.put("title", feed.path("title").asText());
            ArrayNode out = f.putArray("articles");
            for (JsonNode ref : feed.path("articles")) {
                JsonNode d = document(ref.path("documentUrl").asText());
                for (JsonNode a : issues.get(key(d.path("url").asText())).path("articles")) {
                    if (out.size() < batch && a.path("articleId").asText().equals(ref.path("articleId").asText())) {
                        out.add(article(d, a, false));
                    }
                }
            }
        }
        return wrap("linked-list", list);
    }

    /** type=sponsored: the splash ad; returntype=all: every banner; otherwise the banner for the resolution. */
    private static ObjectNode advertisement(Map<String, String> p) {
        if ("sponsored".equals(value(p, "type"))) {
            return site.path("sponsored").deepCopy();
        }
        if ("all".equals(value(p, "returntype"))) {
            ObjectNode reply = status("success", null);
            reply.set("advertisements", site.path("advertisements").deepCopy());
            return reply;
        }
        // tablets have a short side of 600 px or more and are no longer than 16:10
        int[] res = size(p, "resolution");
        boolean tablet = res != null && Math.min(res[0], res[1]) >= 600
                && Math.max(res[0], res[1]) <= 1.6 * Math.min(res[0], res[1]);
        String wanted = tablet ? "ipad" : "iphone";
        for (JsonNode ad : site.path("advertisements")) {
            if (wanted.equals(ad.path("size").asText())) {
                return ad.deepCopy();
            }
        }
        return status("error", "No advertisement for " + wanted);
    }

    private static ObjectNode messages(Map<String, String> p) {
        ObjectNode reply = status("success", null);
        ArrayNode out = reply.putArray("messages");
        for (JsonNode m : site.path("messages")) {
            String appType = value(p, "appType");
            if (appType == null || appType.equals(m.path("appType").asText(appType))) {
                out.add(m.deepCopy());
            }
        }
        return reply;
    }

    private static ObjectNode products(Map<String, String> p) {
        String store = value(p, "store");
        if (!"google".equals(store) && !"amazon".equals(store)) {
            return status("error", "Unknown store " + store);
        }
        ObjectNode reply = status("success", null);
        reply.set("documentData", site.path("documentData").deepCopy());
        return reply;
    }

    private static ObjectNode subscriberReply(String status, String message, Account account, boolean found) {
        ObjectNode o = status(status, message);
        o.put("subscriberId", account == null ? null : account.subscriberId);
        o.put("foundExistingSubscriber", found);
        return o;
    }

    /** Signs in a known e-mail address, creates an account (mode=createAccount) or clears devices (mode=dd). */
    private static ObjectNode subscriber(Map<String, String> p) {
        String mode = value(p, "mode"), email = value(p, "emailAddress"), phoneId = value(p, "phoneId");
        if ("dd".equals(mode)) {
            Account a = accountById(String.valueOf(value(p, "subscriberId")));
            if (a == null) {
                return subscriberReply("error", "No subscriber to clear devices for", null, false);
            }
            a.devices.clear();
            return subscriberReply("success", "Devices cleared", a, true);
        }
        if (email == null || !email.contains("@")) {
            return subscriberReply("error", "A valid emailAddress is required", null, false);
        }
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if ("createAccount".equals(mode)) {
            if (a != null) {
                return subscriberReply("error", "An account already exists for " + email, a, true);
            }
            a = new Account(email, "S" + nextSubscriber++, false);
            accounts.put(email.toLowerCase(Locale.ROOT), a);
            if (phoneId != null) {
                a.devices.add(phoneId);
                // purchases made on this device so far now belong to the new account too
                for (Purchase purchase : purchases) {
                    if (phoneId.equals(purchase.phoneId) && purchase.subscriberId == null) {
                        purchase.subscriberId = a.subscriberId;
                    }
                }
            }
            return subscriberReply("success", "Account created", a, false);
        }
        if (a == null) {
            return subscriberReply("error", "No subscriber found for " + email, null, false);
        }
        if (phoneId != null && !a.devices.contains(phoneId) && a.devices.size() >= site.path("deviceLimit").asInt(3)) {
            return subscriberReply("error", "deviceLimitReached", a, true);
        }
        if (phoneId != null) {
            a.devices.add(phoneId);
        }
        return subscriberReply("success", "Signed in", a, true);
    }

    /**
     * Records a purchase (POST, or mode=restore) so that the next WSCollection grants access, or
     * withdraws it (mode=cancel), or tells whether it is held (mode=validate).
     */
    private static ObjectNode purchase(Map<String, String> p) {
        String mode = value(p, "mode"), productId = value(p, "productId");
        String phoneId = value(p, "phoneId"), subscriberId = value(p, "subscriberId");
        Account account = subscriberId == null ? null : accountById(subscriberId);
        JsonNode product = product(productId);
        if (product == null) {
            return subscriberReply("error", "Unknown product " + productId, account, account != null);
        }
        if (phoneId == null && subscriberId == null) {
            return subscriberReply("error", "Missing phoneId", account, account != null);
        }
        boolean held = false;
        for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
            Purchase purchase = it.next();
            if (purchase.product == product && purchase.ownedBy(phoneId, subscriberId)) {
                held = true;
                if ("cancel".equals(mode) || mode == null || "restore".equals(mode)) {
                    it.remove();
                }
            }
        }
        if ("cancel".equals(mode)) {
            return subscriberReply(held ? "success" : "error", held ? "Purchase cancelled" : "No purchase of " + productId, account, account != null);
        }
        if ("validate".equals(mode)) {
            return subscriberReply(held ? "success" : "error", held ? "Purchase valid" : "No purchase of " + productId, account, account != null);
        }
        purchases.add(new Purchase(product, phoneId, account == null ? null : subscriberId));
        return subscriberReply("success", ("restore".equals(mode) ? "Purchase restored: " : "Purchase recorded: ") + productId,
                account, account != null);
    }
}
