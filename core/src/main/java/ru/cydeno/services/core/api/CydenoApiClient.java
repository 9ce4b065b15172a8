package ru.cydeno.services.core.api;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.lib.gson.Gson;
import ru.cydeno.services.lib.gson.JsonArray;
import ru.cydeno.services.lib.gson.JsonObject;
import ru.cydeno.services.lib.gson.JsonSyntaxException;

public final class CydenoApiClient {

    private static final int MAX_ACK_RESULTS = 100;
    private static final int MAX_ACK_TEXT = 1000;

    private static final Set<String> OFFICIAL_API_HOSTS = Set.of("api.primary.example", "api.mirror.example");
    private static final Set<String> OFFICIAL_CDN_HOSTS = Set.of("cdn.mirror.example", "cdn.primary.example");
    /** Зеркальная пара официального хоста — для failover. */
    private static final Map<String, String> OFFICIAL_API_MIRRORS = Map.of(
        "api.primary.example", "api.mirror.example",
        "api.mirror.example", "api.primary.example");

    private final List<String> endpoints;
    private final AtomicReference<String> activeBaseUrl;

    private final String serverToken;
    private final String runtimeId;
    private final String pluginVersion;
    private final String platformId;
    private final String mcVersion;
    private final CydenoLogger logger;
    private final HttpClient http;
    private final HttpClient downloadHttp;
    private final Gson gson = new Gson();
    private final AtomicReference<String> serverId = new AtomicReference<>("");
    private final AtomicBoolean apiDown = new AtomicBoolean(false);

    /** Выделенный однопоточный executor под ack'и. После shutdown новые задачи
     *  отклоняются — это ловим в submitAck и логируем. */
    private final ExecutorService ackExecutor =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "CydenoServices-Ack");
            // Daemon thread, so pending acks do not keep the JVM alive. With a single thread, acks
            // go out one at a time in submission order.
            t.setDaemon(true);
            return t;
        });

    public CydenoApiClient(String baseUrl,
                            String serverToken,
                            String runtimeId,
                            String pluginVersion,
                            String platformId,
                            String mcVersion,
                            CydenoLogger logger) {
        String normalizedBaseUrl = stripTrailingSlash(baseUrl);
        this.endpoints = buildEndpoints(normalizedBaseUrl);
        this.activeBaseUrl = new AtomicReference<>(endpoints.get(0));
        if (logger != null) {
            String apiScheme = schemeOf(normalizedBaseUrl);
            // Only a warning here. The https requirement itself is enforced in fetchVersionInfo
            // and parseAndValidateDownloadUrl.
            if (apiScheme != null && !apiScheme.equalsIgnoreCase("https")) {
                logger.warn("api-url не https (" + normalizedBaseUrl + ") — самообновление будет отклонено: version-info/downloadUrl требуют https.");
            }
        }
        this.serverToken = serverToken;
        this.runtimeId = runtimeId;
        this.pluginVersion = pluginVersion;
        this.platformId = platformId;
        this.mcVersion = mcVersion != null ? mcVersion : "";
        this.logger = logger;
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        this.downloadHttp = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    public String getServerId() {
        return serverId.get();
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    /**
     * Адрес API, реально отвечающий сейчас. Меняется при failover — конфиг при
     * этом не трогаем. {@link #handshake} обходит входы, начиная с основного.
     */
    public String getBaseUrl() {
        return activeBaseUrl.get();
    }

    public HandshakeResponse handshake(HandshakeRequest req) throws HandshakeException {
        // Обходим входы по порядку. Фатальные ответы (токен и т.п.) бросаем сразу,
        // сетевые отказы (сеть/challenge/gateway) — пробуем следующий вход.
        // Все входы лежат — наверх уходит последняя сетевая ошибка.
        HandshakeException lastNetworkError = null;
        // Unlike sendFailingOver, this always starts from the configured primary, not from the
        // currently active endpoint. A handshake therefore moves back to the primary as soon as it
        // answers again.
        for (String endpoint : endpoints) {
            try {
                HandshakeResponse resp = handshakeAt(endpoint, req);
                if (!endpoint.equals(activeBaseUrl.get())) {
                    logger.warn("Основной адрес API недоступен — работаю через зеркало " + hostOf(endpoint) + ".");
                }
                activeBaseUrl.set(endpoint);
                return resp;
            } catch (HandshakeException e) {
                // Only entry failures and IO errors carry network=true. 409/401/403 and any other
                // non-2xx status are thrown at once, without trying the mirror.
                if (!e.network) throw e;        // фатальные решения (токен) — одни на всех
                lastNetworkError = e;
            }
        }
        // endpoints is never empty, and every non-network exception leaves the method, so reaching
        // this line means at least one network error was stored.
        throw lastNetworkError;
    }

    /**
     * Один handshake по одному адресу. Нетвёрдый отказ (сеть, челленж/gateway-страница вместо
     * JSON) помечается {@code network=true} — сигнал вызывающему идти на другой адрес.
     * Фатальный (409/401/403) бросается как есть и рвёт failover: зеркало тут не поможет.
     */
    private HandshakeResponse handshakeAt(String endpoint, HandshakeRequest req) throws HandshakeException {
        try {
            HttpRequest httpReq = baseRequest(endpoint, "/plugin/handshake")
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(req)))
                .build();
            HttpResponse<String> resp = http.send(httpReq, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            // challenge / gateway-страница на входе — не ответ API, а отказ входа;
            // не fatal, лечится зеркалом.
            if (isEntryFailure(resp)) {
                throw new HandshakeException(false, true,
                    "вход " + hostOf(endpoint) + " ответил " + describeEntryFailure(resp));
            }
            if (code == 409) {
                throw new HandshakeException(true,
                    "Сервер уже использует этот токен с другим runtime-id. Возможно ключ скопирован на другой сервер. Ротируйте server-token в админке Cydeno.");
            }
            if (code == 401 || code == 403) {
                throw new HandshakeException(true,
                    "Токен сервера не принят (HTTP " + code + "). Скопируйте свежий server-token со страницы сервера в админке Cydeno и перезапустите сервер.");
            }
            // A non-2xx status that is not an entry failure has fatal=false and network=false, so
            // handshake stops here instead of trying the next endpoint.
            if (code < 200 || code >= 300) {
                throw new HandshakeException(false,
                    "Handshake failed: HTTP " + code + " — " + truncateBody(resp.body()));
            }
            HandshakeResponse parsed = gson.fromJson(resp.body(), HandshakeResponse.class);
            // The shared serverId changes only when the response carries one. A null parse result
            // is still returned to the caller.
            if (parsed != null && parsed.serverId != null) {
                serverId.set(parsed.serverId);
            }
            return parsed;
        } catch (HandshakeException e) {
            throw e;
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new HandshakeException(false, true,
                "нет связи с " + hostOf(endpoint) + " (" + e.getClass().getSimpleName()
                    + ": " + e.getMessage() + "). Хост сервера не может открыть исходящее https-соединение — проверьте firewall/фильтрацию у хостинга.");
        }
    }

    public boolean sendEvents(JsonObject batch) {
        try {
            final String body = batch.toString();
            // Тело одно на все входы; при отказе входа батч уходит через зеркало.
            HttpResponse<String> resp = sendFailingOver(endpoint -> baseRequest(endpoint, "/plugin/events")
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build());
            int code = resp.statusCode();
            // С единственным входом challenge-страница приходит сюда как есть — это не доставка.
            if (code >= 200 && code < 300 && !isEntryFailure(resp)) return true;
            // A non-2xx answer is logged every time and does not set apiDown. Only an IO error
            // after all endpoints failed does.
            logger.warn("events: HTTP " + code + " — " + truncateBody(resp.body()));
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            noteApiFailure("отправка событий", e);
            return false;
        }
    }

    public PollResponse poll() {
        try {
            // Long-poll: таймаут 65 с. При отказе входа запрос уходит на зеркало.
            HttpResponse<String> resp = sendFailingOver(endpoint -> baseRequest(endpoint, "/plugin/poll")
                .timeout(Duration.ofSeconds(65))
                .GET()
                .build());
            int code = resp.statusCode();
            if (code == 204) return PollResponse.empty();
            // challenge / gateway-страница на входе — транспортная ошибка, а не пустой ответ.
            // Проверка ДО парса, иначе html-страница дала бы JsonSyntaxException.
            if (isEntryFailure(resp)) {
                // After sendFailingOver, the active URL is the endpoint that produced this
                // response, so the host named here is the one that actually answered.
                return PollResponse.error(describeEntryFailure(resp) + " от " + hostOf(activeBaseUrl.get()));
            }
            // Любой иной не-200 код — транспортная ошибка, а не «работы нет».
            if (code != 200) {
                return PollResponse.error("HTTP " + code);
            }
            try {
                PollResponse parsed = gson.fromJson(resp.body(), PollResponse.class);
                // Gson gives null for an empty body, which maps to empty(). Lists missing from the
                // JSON stay null in a parsed response.
                return parsed != null ? parsed : PollResponse.empty();
            } catch (JsonSyntaxException e) {
                return PollResponse.error("нечитаемый ответ от " + hostOf(activeBaseUrl.get()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted poll returns empty() without transientError, and the interrupt flag
            // is restored for the caller.
            return PollResponse.empty();
        } catch (IOException e) {
            // Все входы недоступны — отдаём транспортную ошибку с причиной.
            return PollResponse.error("сеть: " + e.getMessage());
        }
    }

    public boolean acknowledge(String deliveryId, boolean success, String message) {
        return acknowledge(deliveryId, success, message, null);
    }

    public boolean acknowledge(String deliveryId, boolean success, String message, List<CommandResult> results) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("success", success);
            if (message != null) body.addProperty("message", message);
            // Per-command результаты, в порядке команд. Тексты и число записей
            // заранее обрезаем, чтобы не слать огромное тело.
            if (results != null && !results.isEmpty()) {
                JsonArray arr = new JsonArray();
                for (CommandResult r : results) {
                    if (r == null || r.command == null) continue;
                    JsonObject item = new JsonObject();
                    // Texts are cut to their first 1000 chars. An empty or null response is left
                    // out rather than sent as an empty field.
                    item.addProperty("command", trim(r.command, MAX_ACK_TEXT));
                    if (r.response != null && !r.response.isEmpty()) {
                        item.addProperty("response", trim(r.response, MAX_ACK_TEXT));
                    }
                    item.addProperty("success", r.success);
                    arr.add(item);
                    // The cap counts only entries actually added. Skipped null entries and entries
                    // with a null command do not count, and at most 100 results are sent.
                    if (arr.size() >= MAX_ACK_RESULTS) break;
                }
                body.add("results", arr);
            }
            // Encoding keeps characters such as '/' in the id inside one path segment.
            String encId = URLEncoder.encode(deliveryId, StandardCharsets.UTF_8);
            // Тело одно на все входы.
            final String payload = body.toString();
            HttpResponse<String> resp = sendFailingOver(endpoint -> baseRequest(endpoint, "/plugin/deliveries/" + encId + "/ack")
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build());
            return resp.statusCode() >= 200 && resp.statusCode() < 300 && !isEntryFailure(resp);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            noteApiFailure("подтверждение выдачи " + deliveryId, e);
            return false;
        }
    }

    /** Подтверждаем доставку vote-reward. */
    public boolean ackVoteReward(String id, boolean success) {
        try {
            String enc = URLEncoder.encode(id, StandardCharsets.UTF_8);
            JsonObject body = new JsonObject();
            body.addProperty("success", success);
            // This call, like ping, version-info, rating and placeholders, goes to the active
            // endpoint only, with no failover to the mirror.
            HttpRequest req = baseRequest("/plugin/rating/rewards/" + enc + "/ack")
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() >= 200 && resp.statusCode() < 300 && !isEntryFailure(resp);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            logger.warn("vote-reward ack failed for " + id + ": " + e.getMessage());
            return false;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Fire-and-forget обёртки                                             */
    /* ------------------------------------------------------------------ */

    /**
     * Асинхронный ack — не блокирует вызывающий поток на сети.
     */
    public void acknowledgeAsync(String deliveryId, boolean success, String message) {
        submitAck(() -> acknowledge(deliveryId, success, message, null));
    }

    /**
     * Асинхронный ack с per-command результатами — тот же контракт, но без
     * блокирования вызывающего потока на сети. Список копируется заранее.
     */
    public void acknowledgeAsync(String deliveryId, boolean success, String message, List<CommandResult> results) {
        // The copy is taken in the caller's thread, so later changes to the caller's list do not
        // reach the queued ack.
        final List<CommandResult> snapshot = results == null ? null : List.copyOf(results);
        submitAck(() -> acknowledge(deliveryId, success, message, snapshot));
    }

    public void ackVoteRewardAsync(String id, boolean success) {
        submitAck(() -> ackVoteReward(id, success));
    }

    private void submitAck(Runnable task) {
        try {
            ackExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            logger.warn("ack не отправлен: HTTP-клиент остановлен");
        }
    }

    /** Плавно останавливаем executor: ждём до 5 с, затем прерываем. */
    public void shutdown() {
        ackExecutor.shutdown();
        try {
            if (!ackExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                // shutdownNow interrupts an ack in flight, which then returns false through its
                // InterruptedException branch. Acks still queued are dropped.
                ackExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ackExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public boolean ping() {
        try {
            HttpRequest req = baseRequest("/plugin/ping")
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() >= 200 && resp.statusCode() < 300;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Запрашиваем у API информацию о последней доступной версии плагина.
     * Возвращает null, если API не https, недоступен или ответил не 200.
     */
    public VersionInfo fetchVersionInfo() {
        try {
            // downloadUrl из ответа пойдёт в downloadFile — требуем https и для самого API.
            String apiScheme = schemeOf(activeBaseUrl.get());
            if (apiScheme == null || !apiScheme.equalsIgnoreCase("https")) {
                logger.warn("version-info: api-url не https — самообновление отклонено.");
                return null;
            }
            HttpRequest req = baseRequest("/plugin/version-info")
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            return gson.fromJson(resp.body(), VersionInfo.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Скачиваем файл по полному URL (downloadUrl из version-info) в destination и
     * возвращаем его SHA-256 (lowercase hex) для проверки целостности.
     *
     * Безопасность: редиректы запрещены, URL обязан быть https:// с тем же хостом,
     * что и активный адрес API; для официального API допускаются официальные CDN-хосты.
     * Любой другой хост — отказ.
     */
    public String downloadFile(String url, Path destination)
        throws IOException, InterruptedException {
        URI uri = parseAndValidateDownloadUrl(url);
        HttpRequest req = HttpRequest.newBuilder()
            .uri(uri)
            .timeout(Duration.ofSeconds(120))
            .header("User-Agent", "CydenoServices/" + pluginVersion)
            .GET()
            .build();

        // downloadHttp never follows redirects, so a 3xx lands in the non-200 branch below and the
        // file written so far is removed.
        HttpResponse<Path> resp = downloadHttp.send(req, HttpResponse.BodyHandlers.ofFile(destination));
        if (resp.statusCode() != 200) {
            try { Files.deleteIfExists(destination); } catch (IOException ignored) {}
            throw new IOException("HTTP " + resp.statusCode() + " при скачивании " + url + " (редиректы при самообновлении запрещены)");
        }

        // SHA-256 скачанного файла в hex.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The whole file is read into memory to hash it. This method only returns the hash;
            // comparing it with VersionInfo.sha256 is left to the caller.
            byte[] bytes = Files.readAllBytes(destination);
            byte[] hash = md.digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // Formatting a Byte with %02x gives its unsigned value, so byte -1 becomes "ff". A
            // 32-byte digest always yields 64 lowercase hex characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 недоступен в JVM", e);
        }
    }

    /*
     * --- /plugin/rating/verify ---------------------------------------------------
     *
     * Проверяет код голосования у API. Возвращает null при сетевой ошибке, не-2xx или не-JSON ответе.
     */
    public RatingVerifyResponse verifyRating(String code) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            HttpRequest req = baseRequest("/plugin/rating/verify")
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            int sc = resp.statusCode();
            // Не-2xx логируем с укороченным телом и возвращаем null.
            if (sc < 200 || sc >= 300) {
                logger.warn("rating verify: HTTP " + sc + " — " + truncateBody(resp.body()));
                return null;
            }
            return gson.fromJson(resp.body(), RatingVerifyResponse.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | JsonSyntaxException e) {
            logger.warn("rating verify failed: " + e.getMessage());
            return null;
        }
    }

    /*
     * --- GET /plugin/rating/top ---------------------------------------------------
     *
     * Возвращает топ игроков по количеству голосов (не меньше одного).
     */
    public RatingTop fetchRatingTop(int limit) {
        try {
            // limit is raised to at least 1, so 0 or a negative value asks for one entry. There is
            // no upper bound here.
            HttpRequest req = baseRequest("/plugin/rating/top?limit=" + Math.max(1, limit))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            return gson.fromJson(resp.body(), RatingTop.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /*
     * --- GET /plugin/rating/player/{nickname} ------------------------------------
     *
     * Возвращает { votes, streak, position } для одного ника.
     */
    public RatingPlayer fetchRatingPlayer(String nickname) {
        try {
            String enc = URLEncoder.encode(nickname, StandardCharsets.UTF_8);
            HttpRequest req = baseRequest("/plugin/rating/player/" + enc)
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            return gson.fromJson(resp.body(), RatingPlayer.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /*
     * --- GET /plugin/placeholders/{nickname} -------------------------------------
     *
     * Возвращает заранее посчитанные значения (сумма и число заказов игрока, топ-донатер)
     * для одного ника — для плейсхолдеров.
     */
    public PlaceholdersData fetchPlaceholders(String nickname) {
        try {
            String enc = URLEncoder.encode(nickname, StandardCharsets.UTF_8);
            HttpRequest req = baseRequest("/plugin/placeholders/" + enc)
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            return gson.fromJson(resp.body(), PlaceholdersData.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Укорачиваем тело ответа для лога: одна строка, не больше 200 символов,
     * чтобы не заливать консоль HTML-страницами.
     */
    private static String truncateBody(String body) {
        if (body == null) return "";
        // Сжимаем whitespace, берём первые 200 символов.
        String oneLine = body.replaceAll("\\s+", " ").trim();
        if (oneLine.length() <= 200) return oneLine;
        // Length is measured after collapsing whitespace. A body that collapses to 500 chars gives
        // its first 200 followed by "…(500 chars)".
        return oneLine.substring(0, 200) + "…(" + oneLine.length() + " chars)";
    }

    private HttpRequest.Builder baseRequest(String path) {
        return baseRequest(activeBaseUrl.get(), path);
    }

    /**
     * Отправка с failover по входам: стартуем с текущего активного и при транспортной
     * ошибке или gateway/challenge ответе переходим на следующий вход. Возвращаем первый
     * нормальный ответ.
     */
    private HttpResponse<String> sendFailingOver(Function<String, HttpRequest> build)
            throws IOException, InterruptedException {
        String started = activeBaseUrl.get();
        IOException firstError = null;
        // The active endpoint is tried first, then the rest in list order. Any response that is
        // not an entry failure ends the loop, whatever its status code, so 4xx and ordinary 5xx
        // answers with a JSON body are never retried on the mirror.
        for (String endpoint : orderedFrom(started)) {
            try {
                HttpResponse<String> resp = http.send(build.apply(endpoint), HttpResponse.BodyHandlers.ofString());
                // With a single endpoint an entry failure is returned to the caller unchanged, so
                // callers such as poll must still run isEntryFailure themselves. With two
                // endpoints it is skipped, and only the first such failure is remembered.
                if (isEntryFailure(resp) && endpoints.size() > 1) {
                    // gateway/challenge на этом входе, а зеркало есть — идём дальше.
                    if (firstError == null) {
                        firstError = new IOException("вход " + hostOf(endpoint) + " ответил " + describeEntryFailure(resp));
                    }
                    continue;
                }
                // Нормальный ответ или единственный вход — отдаём как есть.
                switchedTo(endpoint, started);
                return resp;
            } catch (IOException e) {
                if (firstError == null) firstError = e;
            }
        }
        // Все входы недоступны — бросаем первую ошибку.
        throw (firstError != null) ? firstError : new IOException("нет доступных адресов API");
    }

    /** Порядок входов круга, начиная с активного. Возвращаем тот же список, если всего один. */
    private List<String> orderedFrom(String active) {
        // With a single endpoint, the shared immutable list itself is returned.
        if (endpoints.size() < 2) return endpoints;
        List<String> ordered = new ArrayList<>(endpoints.size());
        ordered.add(active);
        for (String e : endpoints) if (!e.equals(active)) ordered.add(e);
        return ordered;
    }

    private static boolean isGatewayFailure(int code) {
        return code == 502 || code == 503 || code == 504;
    }

    /**
     * Отказ входа — повод переключиться на зеркало:
     *   - 502/503/504;
     *   - пустое тело при 5xx;
     *   - непустое тело не-JSON (ни Content-Type json, ни '{' / '[' в начале) —
     *     например, страница защиты от DDoS.
     * 204/205 отказом не считаются.
     */
    private static boolean isEntryFailure(HttpResponse<String> resp) {
        return isEntryFailure(
            resp.statusCode(),
            resp.headers().firstValue("content-type").orElse(null),
            resp.body());
    }

    /** Вариант без HttpResponse: код, Content-Type и тело по отдельности. */
    static boolean isEntryFailure(int status, String contentType, String body) {
        // 502/503/504 are entry failures even with a JSON body. An empty body is a failure only
        // for 5xx, so an empty 200 or 404 is passed on as a normal answer.
        if (isGatewayFailure(status)) return true;
        if (status == 204 || status == 205) return false;
        if (body == null || body.isEmpty()) {
            // Пустое тело — отказ только при 5xx.
            return status >= 500;
        }
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        // Any Content-Type containing "json", such as application/problem+json, is accepted
        // without looking at the body. Without one, a body starting with '{' or '[' is still
        // treated as JSON.
        if (ct.contains("json")) return false;
        // For a body made only of whitespace, firstNonSpace returns the last index, which is
        // itself whitespace, so such a body counts as an entry failure.
        char first = body.charAt(firstNonSpace(body));
        return first != '{' && first != '[';
    }

    private static int firstNonSpace(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i))) return i;
        // Тело из одних пробелов — отдаём индекс последнего символа.
        return s.length() - 1;
    }

    private static String describeEntryFailure(HttpResponse<String> resp) {
        // Any other entry failure, including an empty 5xx body, is worded as a non-JSON page.
        return isGatewayFailure(resp.statusCode())
            ? "HTTP " + resp.statusCode()
            : "HTTP " + resp.statusCode() + " не-JSON (страница защиты от DDoS)";
    }

    private void switchedTo(String endpoint, String startedWith) {
        // activeBaseUrl changes only when an endpoint other than the starting one answered.
        if (!endpoint.equals(startedWith)) {
            activeBaseUrl.set(endpoint);
            if (logger != null) {
                logger.warn("Вход " + hostOf(startedWith) + " не отвечает — работаю через " + hostOf(endpoint)
                    + ". На игру это не влияет.");
            }
        }
        // Получили ответ — связь восстановилась; сообщаем об этом один раз.
        if (apiDown.compareAndSet(true, false) && logger != null) {
            logger.info("Связь с Cydeno восстановлена — отложенные события уходят.");
        }
    }

    /**
     * Сбой связи с API: логируем один раз, пока связь не восстановится.
     */
    private void noteApiFailure(String what, IOException e) {
        if (logger == null) return;
        // One warning per outage: later failures stay silent until switchedTo clears the flag.
        if (!apiDown.compareAndSet(false, true)) return; // уже об этом написали
        logger.warn("Cydeno временно недоступна (" + what + ": " + e.getMessage() + "). "
            + "События ждут отправки, на работу сервера это не влияет.");
    }

    private HttpRequest.Builder baseRequest(String endpoint, String path) {
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint + path))
            .header("X-Shop-Key", serverToken)
            .header("X-Server-Id", serverId.get())
            .header("X-Runtime-Id", runtimeId)
            .header("X-Platform", platformId)
            .header("X-MC-Version", mcVersion)
            .header("User-Agent", "CydenoServices/" + pluginVersion);
    }

    private static String stripTrailingSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Список входов: для официального хоста — основной и зеркало, для остальных — один адрес. */
    private static List<String> buildEndpoints(String primary) {
        String host = hostOf(primary);
        if (host == null) return List.of(primary);
        // Any host outside OFFICIAL_API_MIRRORS, or an unparsable URL, gives a one-element list,
        // and failover then has nothing to switch to.
        String mirrorHost = OFFICIAL_API_MIRRORS.get(host.toLowerCase(Locale.ROOT));
        if (mirrorHost == null) return List.of(primary);
        // Меняем только хост, схему и путь оставляем как в конфиге.
        int hostAt = primary.indexOf(host);
        if (hostAt < 0) return List.of(primary);
        String mirror = primary.substring(0, hostAt) + mirrorHost
            + primary.substring(hostAt + host.length());
        return List.of(primary, mirror);
    }

    private URI parseAndValidateDownloadUrl(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("downloadUrl пуст");
        }
        URI uri;
        try { uri = URI.create(url); } catch (IllegalArgumentException e) {
            throw new IOException("Некорректный downloadUrl: " + url);
        }
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("https")) {
            throw new IOException("downloadUrl должен использовать https (получено: " + url + ")");
        }
        String host = uri.getHost();
        // The expected host follows the active endpoint. After a failover, a downloadUrl on the
        // mirror host passes and one on the primary host does not, unless it is one of the
        // official CDN hosts.
        String expectedHost = hostOf(activeBaseUrl.get());
        if (host == null || expectedHost == null) {
            throw new IOException("downloadUrl с недоверенного хоста: " + host + " (ожидался " + expectedHost + ")");
        }
        if (host.equalsIgnoreCase(expectedHost)) return uri;
        // Either official CDN host is accepted for either official API host. For any other
        // api-url, only its own host is accepted.
        if (OFFICIAL_API_HOSTS.contains(expectedHost.toLowerCase(Locale.ROOT))
                && OFFICIAL_CDN_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            return uri; // официальный API отдаёт файлы обновлений с CDN-хоста
        }
        throw new IOException("downloadUrl с недоверенного хоста: " + host + " (ожидался " + expectedHost + ")");
    }

    private static String hostOf(String url) {
        try { return URI.create(url).getHost(); } catch (IllegalArgumentException ignored) { return null; }
    }

    /** Схема URL (https/http) — null, если URL не распарсился. */
    private static String schemeOf(String url) {
        try { return URI.create(url).getScheme(); } catch (IllegalArgumentException ignored) { return null; }
    }

    /* ------------------------------------------------------------------ */
    /* DTO                                                               */
    /* ------------------------------------------------------------------ */

    public static final class HandshakeRequest {
        public String serverId;    public String runtimeId;    public String pluginVersion;
        public String mcVersion;    public String software;
        public String configuredServerName; public String configuredModeName;
    }

    public static final class HandshakeResponse {
        public String serverId;    public String serverName;    public String modeName;
        public String broadcastTemplate; public Boolean broadcastEnabled;
        public Integer pollInterval;     public Integer eventFlushInterval;
        public List<String> allowedCommandPrefixes;
        /** Секрет для хеширования IP. */
        public String ipHashSecret;
    }

    /**
     * Gson skips transient fields, so a JSON body can never set transientError or errorReason.
     */
    public static final class PollResponse {
        public List<PendingDelivery> deliveries;
        public List<BroadcastMessage> broadcasts;
        /**
         * Штатный ответ с пустыми массивами = «работы сейчас нет». Транспортный сбой
         * (challenge входа, gateway-страница, битый JSON, сеть, HTTP-ошибка) под пустой
         * ответ не маскируем: ставим transientError и errorReason, массивы при этом пустые.
         */
        public transient boolean transientError;
        public transient String errorReason;

        /** Пустой ответ без ошибки. */
        public static PollResponse empty() {
            PollResponse p = new PollResponse();
            p.deliveries = List.of();
            p.broadcasts = List.of();
            p.voteRewards = List.of();
            return p;
        }

        /** Транспортная/парсинг-ошибка без данных — см. {@link #empty()}. */
        public static PollResponse error(String reason) {
            // error() builds on empty(), so callers get non-null lists in both cases.
            PollResponse p = empty();
            p.transientError = true;
            p.errorReason = reason;
            return p;
        }

        public List<VoteReward> voteRewards;
    }

    public static final class VoteReward {
        public String id;
        public String playerNickname;
        public String playerUuid;
        public int streak;
    }

    /* DTOs для /plugin/rating/. */
    public static final class RatingVerifyResponse {
        public boolean verified;
        public String status;
        public String error;
    }

    public static final class RatingTop {
        public List<RatingTopEntry> entries;
    }

    public static final class RatingTopEntry {
        public int position;
        public String nickname;
        public int votes;
    }

    public static final class RatingPlayer {
        public int votes;
        public int streak;
        public int position;
    }

    public static final class PendingDelivery {
        public String id;            public String paymentId;        public String orderId;
        public String packageId;     public String playerNickname;  public String playerUuid;
        public List<String> commands; public List<String> productNames;
        /** Разрешена ли выдача офлайн-игроку; null — API значение не передал. */
        public Boolean allowOffline;
    }

    /**
     * value must not be null; every caller checks before calling.
     */
    private static String trim(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    public static final class CommandResult {
        public final String command;
        public final String response;
        public final boolean success;
        public CommandResult(String command, String response, boolean success) {
            this.command = command;
            this.response = response;
            this.success = success;
        }
    }

    public static final class BroadcastMessage {
        public String template; public String player;
        public String items; public String price; public String server; public String mode;
    }

    /**
     * fatal and network are independent. Entry and IO failures are (false, true), 409/401/403 are
     * (true, false), and any other non-2xx status is (false, false).
     */
    public static final class HandshakeException extends Exception {
        /** true — повтор не поможет (409/401/403). */
        public final boolean fatal;
        /** true — нетвёрдый отказ (сеть/challenge/gateway): стоит идти на другой хост;
         *  при false ответ API окончательный — другой хост не поможет. */
        public final boolean network;
        /**
         * This constructor always sets network to false.
         */
        public HandshakeException(boolean fatal, String msg) { this(fatal, false, msg); }
        public HandshakeException(boolean fatal, boolean network, String msg) { super(msg); this.fatal = fatal; this.network = network; }
    }

    public static final class VersionInfo {
        public String latestVersion;
        public String downloadUrl;
        /** SHA-256 (lowercase hex) для проверки скачанного файла. */
        public String sha256;
        public String minSupportedVersion;
        public String releaseNotes;
    }

    /** Ответ /plugin/placeholders/{nickname} — заранее посчитанные значения для плейсхолдеров. */
    public static final class PlaceholdersData {
        /**
         * Amounts are in kopecks, held as long: 12345 means 123.45 roubles.
         */
        public long playerTotalKopecks;
        public int playerOrdersCount;
        public String topDonator;
        public long topDonatorKopecks;
    }
}
