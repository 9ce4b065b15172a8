/*
 * Serves the plugin API from in-memory state that its synchronized methods share. Admin routes
 * queue purchases and votes, and /plugin/poll waits until work exists, then hands all of it out at
 * once. Events and acks are stored so tests can read them back. Every /plugin/ route requires an
 * X-Shop-Key header equal to the token. The first handshake binds a runtime id, and a later
 * handshake from another id gets 409. A delivery acked with "Player offline" is held until a
 * player.join event for that nickname, compared in lower case, puts it back in the queue.
 */
package ru.cydeno.services.stubs.backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN для бэкенда Cydeno (магазин и рейтинг голосований), которого здесь нет.
 * Не настоящий бэкенд: HTTP(S)-сервер на loopback, отвечающий на каждый вызов
 * {@code CydenoApiClient} из того, что ему прислали или поставили в очередь
 * админ-вызовами ({@code /admin/purchase}, {@code /admin/vote}).
 *
 * <p>Запуск: {@code java -jar cydeno-backend-stub.jar --token T [--bind 127.0.0.1] [--port 8080]
 * [--poll 2] [--flush 2] [--template ...] [--verify-code mlt_...] [--update-file F --update-version V]
 * [--keystore K.p12 --keystore-password P] [--shop-commands shop,donate]}.
 */
public final class BackendStub {

    /** Сколько long-poll ждёт работы — меньше 65 с таймаута клиента. */
    private static final long POLL_WAIT_MS = 25_000L;

    private final Map<String, String> opts;
    private final String token;
    private final String serverId = UUID.randomUUID().toString();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    /* Состояние: всё, что прислали и поставили в очередь. */
    private String boundRuntimeId;
    private String serverName = "";
    private String modeName = "";
    private int nextId = 1;
    /** Номер последнего long-poll: ждущий опрос со старым номером отдаёт 204. */
    private long pollGeneration;
    private final List<JsonObject> deliveries = new ArrayList<>();
    private final List<JsonObject> broadcasts = new ArrayList<>();
    private final List<JsonObject> voteRewards = new ArrayList<>();
    /** Выданные в poll доставки по id — чтобы придержать отклонённую «Player offline». */
    private final Map<String, JsonObject> handedOut = new HashMap<>();
    /** Придержанные до входа игрока доставки: ник в нижнем регистре → доставки. */
    private final Map<String, List<JsonObject>> heldForJoin = new HashMap<>();
    private final JsonArray events = new JsonArray();
    private final JsonArray acks = new JsonArray();
    /** Голоса: ник → {votes, streak}; порядок вставки — для равных голосов. */
    private final Map<String, int[]> votes = new LinkedHashMap<>();
    /** Заказы: ник → {сумма в копейках, число заказов}. */
    private final Map<String, long[]> orders = new LinkedHashMap<>();

    public BackendStub(Map<String, String> opts) {
        this.opts = opts;
        this.token = opts.getOrDefault("token", "");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Ожидался --ключ: " + args[i]);
            opts.put(args[i].substring(2), args[i + 1]);
        }
        if (opts.getOrDefault("token", "").isEmpty()) {
            System.err.println("Укажите --token <server-token>.");
            System.exit(2);
        }
        BackendStub stub = new BackendStub(opts);
        stub.start();
        System.out.println("Cydeno backend stub: " + stub.baseUrl() + " (serverId " + stub.serverId + ")");
    }

    /** Поднимает сервер; порт 0 — любой свободный. */
    public void start() throws Exception {
        InetSocketAddress addr = new InetSocketAddress(opts.getOrDefault("bind", "127.0.0.1"),
                Integer.parseInt(opts.getOrDefault("port", "0")));
        String keystore = opts.get("keystore");
        if (keystore != null) {
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(
                    sslContext(keystore, opts.getOrDefault("keystore-password", "changeit"))));
            http = https;
        } else {
            http = HttpServer.create(addr, 0);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** TLS-контекст сервера из PKCS12-хранилища с ключом. */
    public static SSLContext sslContext(String keystore, String password) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (this) {
            notifyAll();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return (http instanceof HttpsServer ? "https" : "http") + "://"
                + http.getAddress().getHostString() + ":" + port();
    }

    /* ==================== HTTP ==================== */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") && method.equals("GET")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if (path.startsWith("/admin/")) {
                handleAdmin(ex, method, path);
                return;
            }
            if (!path.startsWith("/plugin/")) {
                send(ex, 404, null);
                return;
            }
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Shop-Key"))) {
                send(ex, 401, error("unauthorized"));
                return;
            }
            String route = method + " " + path;
            if (route.equals("POST /plugin/handshake")) {
                handshake(ex);
            } else if (route.equals("POST /plugin/events")) {
                receiveEvents(body(ex).getAsJsonArray("events"));
                send(ex, 200, new JsonObject());
            } else if (route.equals("GET /plugin/poll")) {
                JsonObject work = awaitWork();
                send(ex, work == null ? 204 : 200, work);
            } else if (method.equals("POST") && path.matches("/plugin/deliveries/[^/]+/ack")) {
                ackDelivery(segment(path, 3), body(ex));
                send(ex, 200, new JsonObject());
            } else if (method.equals("POST") && path.matches("/plugin/rating/rewards/[^/]+/ack")) {
                ack("reward", segment(path, 4), body(ex));
                send(ex, 200, new JsonObject());
            } else if (route.equals("GET /plugin/ping")) {
                send(ex, 200, new JsonObject());
            } else if (route.equals("GET /plugin/version-info")) {
                versionInfo(ex);
            } else if (route.equals("POST /plugin/rating/verify")) {
                send(ex, 200, verify(body(ex).get("code").getAsString()));
            } else if (route.equals("GET /plugin/rating/top")) {
                send(ex, 200, ratingTop(query(ex, "limit")));
            } else if (method.equals("GET") && path.startsWith("/plugin/rating/player/")) {
                JsonObject p = ratingPlayer(segment(path, 4));
                send(ex, p == null ? 404 : 200, p == null ? error("not_found") : p);
            } else if (method.equals("GET") && path.startsWith("/plugin/placeholders/")) {
                send(ex, 200, placeholders(segment(path, 3)));
            } else {
                send(ex, 404, error("not_found"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void handleAdmin(HttpExchange ex, String method, String path) throws IOException {
        String route = method + " " + path;
        if (route.equals("POST /admin/purchase")) {
            send(ex, 200, purchase(body(ex)));
        } else if (route.equals("POST /admin/vote")) {
            send(ex, 200, vote(body(ex)));
        } else if (route.equals("GET /admin/events")) {
            send(ex, 200, events());
        } else if (route.equals("GET /admin/acks")) {
            send(ex, 200, acks());
        } else {
            send(ex, 404, error("not_found"));
        }
    }

    private synchronized void handshake(HttpExchange ex) throws IOException {
        String runtimeId = ex.getRequestHeaders().getFirst("X-Runtime-Id");
        if (boundRuntimeId != null && !boundRuntimeId.equals(runtimeId)) {
            send(ex, 409, error("token_bound_to_other_runtime"));
            return;
        }
        boundRuntimeId = runtimeId;
        JsonObject req = body(ex);
        serverName = text(req, "configuredServerName", "");
        modeName = text(req, "configuredModeName", "");
        JsonObject r = new JsonObject();
        r.addProperty("serverId", serverId);
        r.addProperty("serverName", serverName);
        r.addProperty("modeName", modeName);
        if (opts.containsKey("template")) r.addProperty("broadcastTemplate", opts.get("template"));
        r.addProperty("pollInterval", Integer.parseInt(opts.getOrDefault("poll", "2")));
        r.addProperty("eventFlushInterval", Integer.parseInt(opts.getOrDefault("flush", "2")));
        JsonArray prefixes = new JsonArray();
        for (String c : opts.getOrDefault("shop-commands", "shop,donate").split(",")) prefixes.add(c.trim());
        r.add("allowedCommandPrefixes", prefixes);
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        r.addProperty("ipHashSecret", hex(secret));
        System.out.println("handshake runtime=" + runtimeId + " server=" + serverName);
        send(ex, 200, r);
    }

    private void versionInfo(HttpExchange ex) throws IOException {
        String file = opts.get("update-file");
        if (file == null) {
            send(ex, 404, error("no_update"));
            return;
        }
        Path p = Path.of(file);
        String host = ex.getRequestHeaders().getFirst("Host");
        JsonObject r = new JsonObject();
        r.addProperty("latestVersion", opts.getOrDefault("update-version", "0"));
        r.addProperty("downloadUrl", (http instanceof HttpsServer ? "https" : "http") + "://" + host
                + "/files/" + p.getFileName());
        r.addProperty("sha256", sha256(Files.readAllBytes(p)));
        send(ex, 200, r);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        String file = opts.get("update-file");
        if (file == null || !Path.of(file).getFileName().toString().equals(name)) {
            send(ex, 404, null);
            return;
        }
        byte[] bytes = Files.readAllBytes(Path.of(file));
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /* ==================== Состояние ==================== */

    /** Сохраняет события; вход игрока возвращает в очередь придержанные для него доставки. */
    public synchronized void receiveEvents(JsonArray batch) {
        for (JsonElement el : batch) {
            JsonObject e = el.getAsJsonObject();
            events.add(e);
            String type = e.get("type").getAsString();
            System.out.println("event " + type + " " + e.get("payload"));
            if (type.equals("player.join")) {
                String name = text(e.getAsJsonObject("payload"), "name", "").toLowerCase(Locale.ROOT);
                List<JsonObject> held = heldForJoin.remove(name);
                if (held != null) deliveries.addAll(held);
            }
        }
        notifyAll();
    }

    /**
     * Вся накопленная работа разом; иначе ждёт её до {@link #POLL_WAIT_MS}; null — работы нет.
     * Новый опрос вытесняет ждущий старый: тот мог быть брошен клиентом (stop/reload),
     * и отданная ему работа пропала бы.
     */
    private synchronized JsonObject awaitWork() {
        long mine = ++pollGeneration;
        notifyAll();
        long until = System.currentTimeMillis() + POLL_WAIT_MS;
        try {
            while (mine == pollGeneration && deliveries.isEmpty() && broadcasts.isEmpty() && voteRewards.isEmpty()) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) return null;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (mine != pollGeneration) return null;
        JsonObject r = new JsonObject();
        r.add("deliveries", drain(deliveries));
        r.add("broadcasts", drain(broadcasts));
        r.add("voteRewards", drain(voteRewards));
        for (JsonElement d : r.getAsJsonArray("deliveries")) {
            handedOut.put(d.getAsJsonObject().get("id").getAsString(), d.getAsJsonObject());
        }
        return r;
    }

    private synchronized void ackDelivery(String id, JsonObject body) {
        ack("delivery", id, body);
        JsonObject d = handedOut.get(id);
        if (d != null && "Player offline".equals(text(body, "message", null))) {
            String name = d.get("playerNickname").getAsString().toLowerCase(Locale.ROOT);
            heldForJoin.computeIfAbsent(name, k -> new ArrayList<>()).add(d);
        }
    }

    private synchronized void ack(String kind, String id, JsonObject body) {
        JsonObject a = body.deepCopy();
        a.addProperty("kind", kind);
        a.addProperty("id", id);
        acks.add(a);
        System.out.println("ack " + kind + " " + id + " " + body);
    }

    /** Покупка: доставка с командами, объявление о ней и заказ для плейсхолдеров. */
    public synchronized JsonObject purchase(JsonObject req) {
        String player = req.get("player").getAsString();
        long price = req.has("priceKopecks") ? req.get("priceKopecks").getAsLong() : 0L;
        int n = nextId++;
        JsonObject d = new JsonObject();
        d.addProperty("id", "d-" + n);
        d.addProperty("paymentId", "p-" + n);
        d.addProperty("orderId", "o-" + n);
        d.addProperty("playerNickname", player);
        if (req.has("uuid")) d.add("playerUuid", req.get("uuid"));
        d.add("commands", req.get("commands"));
        JsonArray items = req.has("items") ? req.getAsJsonArray("items") : new JsonArray();
        d.add("productNames", items);
        if (req.has("allowOffline")) d.add("allowOffline", req.get("allowOffline"));
        deliveries.add(d);

        List<String> names = new ArrayList<>();
        for (JsonElement i : items) names.add(i.getAsString());
        JsonObject b = new JsonObject();
        if (req.has("template")) b.add("template", req.get("template"));
        b.addProperty("player", player);
        b.addProperty("items", String.join(", ", names));
        b.addProperty("price", (price / 100) + (price % 100 == 0 ? "" : String.format(".%02d", price % 100)) + " ₽");
        b.addProperty("server", serverName);
        b.addProperty("mode", modeName);
        broadcasts.add(b);

        long[] o = orders.computeIfAbsent(player, k -> new long[2]);
        o[0] += price;
        o[1]++;
        notifyAll();
        return d;
    }

    /** Голос: +1 к голосам и к серии, награда в очередь. */
    public synchronized JsonObject vote(JsonObject req) {
        String player = req.get("player").getAsString();
        int[] v = votes.computeIfAbsent(player, k -> new int[2]);
        v[0]++;
        v[1]++;
        JsonObject r = new JsonObject();
        r.addProperty("id", "v-" + nextId++);
        r.addProperty("playerNickname", player);
        if (req.has("uuid")) r.add("playerUuid", req.get("uuid"));
        r.addProperty("streak", v[1]);
        voteRewards.add(r);
        notifyAll();
        return r;
    }

    public synchronized JsonArray events() {
        return events.deepCopy();
    }

    public synchronized JsonArray acks() {
        return acks.deepCopy();
    }

    private JsonObject verify(String code) {
        JsonObject r = new JsonObject();
        boolean ok = code.equals(opts.get("verify-code"));
        r.addProperty("verified", ok);
        r.addProperty("status", ok ? "verified" : "rejected");
        if (!ok) r.addProperty("error", code.matches("mlt_[A-Za-z0-9]{8}") ? "not_found" : "bad_code");
        return r;
    }

    private synchronized JsonObject ratingTop(String limitParam) {
        int limit = limitParam == null ? 10 : Integer.parseInt(limitParam);
        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(votes.entrySet());
        sorted.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        JsonArray entries = new JsonArray();
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            JsonObject e = new JsonObject();
            e.addProperty("position", i + 1);
            e.addProperty("nickname", sorted.get(i).getKey());
            e.addProperty("votes", sorted.get(i).getValue()[0]);
            entries.add(e);
        }
        JsonObject r = new JsonObject();
        r.add("entries", entries);
        return r;
    }

    private synchronized JsonObject ratingPlayer(String nickname) {
        int[] v = votes.get(nickname);
        if (v == null) return null;
        JsonObject r = new JsonObject();
        r.addProperty("votes", v[0]);
        r.addProperty("streak", v[1]);
        int position = 1;
        for (int[] other : votes.values()) if (other[0] > v[0]) position++;
        r.addProperty("position", position);
        return r;
    }

    private synchronized JsonObject placeholders(String nickname) {
        long[] mine = orders.getOrDefault(nickname, new long[2]);
        JsonObject r = new JsonObject();
        r.addProperty("playerTotalKopecks", mine[0]);
        r.addProperty("playerOrdersCount", mine[1]);
        String top = null;
        long topTotal = 0;
        for (Map.Entry<String, long[]> e : orders.entrySet()) {
            if (e.getValue()[0] > topTotal) {
                top = e.getKey();
                topTotal = e.getValue()[0];
            }
        }
        if (top != null) r.addProperty("topDonator", top);
        r.addProperty("topDonatorKopecks", topTotal);
        return r;
    }

    /* ==================== Помощники ==================== */

    private static JsonArray drain(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        list.clear();
        return a;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static String segment(String path, int index) {
        return URLDecoder.decode(path.split("/")[index], StandardCharsets.UTF_8);
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    private static String text(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        if (body == null || code == 204) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
