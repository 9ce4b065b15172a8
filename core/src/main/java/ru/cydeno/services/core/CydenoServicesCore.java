/*
 * Starts and stops the plugin runtime and connects it to the backend. start loads the config,
 * builds the API client and the placeholder and rating services, then runs the handshake on a
 * background daemon thread. The thread retries with a doubling delay until the handshake succeeds
 * or is refused as fatal. On success, completeStartup builds the event queue, dispatcher, delivery
 * processor, heartbeat and optional auto-update, then emits server.startup. Player hooks turn
 * platform callbacks into JSON events and drop them while no dispatcher exists. reload runs
 * stopTasks and then start again. Fields such as dispatcher, allowedCommandRoots and ipHashSecret
 * are replaced while other threads read them.
 */
package ru.cydeno.services.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.api.CydenoServicesApi;
import ru.cydeno.services.core.api.VoteRewardInfo;
import ru.cydeno.services.core.broadcast.BroadcastFormatter;
import ru.cydeno.services.core.config.ConfigSource;
import ru.cydeno.services.core.config.ServiceConfig;
import ru.cydeno.services.core.delivery.DeliveryProcessor;
import ru.cydeno.services.core.event.EventDispatcher;
import ru.cydeno.services.core.event.EventQueue;
import ru.cydeno.services.core.event.PluginEvent;
import ru.cydeno.services.core.heartbeat.HeartbeatTask;
import ru.cydeno.services.core.placeholder.PlaceholderService;
import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.core.platform.CydenoSender;
import ru.cydeno.services.core.platform.Platform;
import ru.cydeno.services.core.platform.PlatformPlayer;
import ru.cydeno.services.core.rating.RatingService;
import ru.cydeno.services.core.runtime.RuntimeId;
import ru.cydeno.services.core.text.ProfanityFilter;
import ru.cydeno.services.core.update.AutoUpdateTask;
import ru.cydeno.services.core.update.Updater;
import ru.cydeno.services.core.util.HashUtil;
import ru.cydeno.services.lib.gson.JsonObject;

/**
 * Главный фасад runtime. Платформа создаёт один экземпляр, передаёт в него
 * события игроков и команду /cydeno, вызывает {@link #start(ConfigSource)} при включении,
 * {@link #stop()} — при выключении, {@link #reload(ConfigSource)} — на /cydeno reload.
 */
public final class CydenoServicesCore implements ErrorSink, CydenoServicesApi {

    /**
     * The same five names that executeCommand routes. The usage text in its default branch lists
     * them too.
     */
    public static final List<String> SUBCOMMANDS = Arrays.asList("reload", "status", "test", "update", "top");

    /** Допустимый ник для подстановки в команды vote-награды. */
    private static final Pattern SAFE_NICK = Pattern.compile("^[A-Za-z0-9_.]{1,16}$");

    /** Дефолтный whitelist шоп-команд (fallback, если бэкенд не прислал allowedCommandPrefixes). */
    private static final Set<String> DEFAULT_SHOP_COMMANDS = Set.of(
            "shop", "store", "buy", "donate", "donat", "balance", "магазин", "донат");

    /** Паттерны сырых секретов, вычищаемых из сообщения ошибки перед отправкой на бэкенд. */
    private static final Pattern[] REDACT_PATTERNS = new Pattern[]{
            Pattern.compile("(?i)Bearer\\s+[\\w.\\-]+"),
            Pattern.compile("(?i)mt_[a-f0-9]{8,}"),
            Pattern.compile("(?i)(password|passwd|pwd|token|secret|apikey|api_key|x-shop-key)\\s*[:=]\\s*['\"]?[^'\"\\s,;)}]+"),
    };

    /**
     * Kept for the object's whole life and not replaced on reload. Supplies the logger, config
     * source, server info, broadcaster and console command runner.
     */
    private final Platform platform;
    private final CydenoLogger logger;

    /**
     * Null until the first start and replaced on every start or reload. Event hooks, report and
     * chatFilter read it without locking.
     */
    private ServiceConfig config;
    /**
     * Rebuilt on every start. stopTasks shuts the old client down but leaves the field set, so
     * status, serverId and apiClient() still see the last instance.
     */
    private CydenoApiClient apiClient;
    /**
     * This field and the task objects below are created only in completeStartup, after a
     * successful handshake. stopTasks stops and nulls the dispatcher, delivery, heartbeat and
     * auto-update objects, but leaves eventQueue, broadcaster and updater pointing at the last
     * instances.
     */
    private EventQueue eventQueue;
    private EventDispatcher dispatcher;
    private DeliveryProcessor deliveryProcessor;
    private BroadcastFormatter broadcaster;
    private HeartbeatTask heartbeat;
    /**
     * Built in start from config, before any handshake, so placeholders and /cydeno top work while
     * the backend is unreachable. Null when the matching feature is disabled.
     */
    private PlaceholderService placeholderService;
    private RatingService ratingService;
    /**
     * Null until the first successful handshake. After that it stays set across stop, so /cydeno
     * update keeps working.
     */
    private Updater updater;
    private AutoUpdateTask autoUpdate;
    /** Слушатели успешной vote-награды. Сохраняются при reload. */
    private final List<Consumer<VoteRewardInfo>> voteListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Loaded from, or created in, the platform data directory on each start. It is sent in the
     * handshake and shown by /cydeno status.
     */
    private String runtimeId;
    /**
     * Stays -1 until start runs. stop sends server.shutdown only when this is positive and a
     * dispatcher exists.
     */
    private long bootStartedAt = -1L;
    /**
     * Set just before server.startup is emitted. bootTimeMs is the gap from bootStartedAt, so it
     * includes time spent waiting through handshake retries.
     */
    private long bootCompletedAt = -1L;

    /** Базовый и максимальный интервал повтора handshake в фоновом цикле подключения. */
    private static final long RECONNECT_INTERVAL_SEC = 15L;
    /**
     * Waits run 15, 30, 60, 120 seconds and then stay at 120 seconds for every later retry.
     */
    private static final long RECONNECT_MAX_INTERVAL_SEC = 120L;
    /** Подключились к бэкенду (handshake прошёл, процессоры запущены). */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /** Идёт shutdown — фоновый reconnect-цикл должен тихо завершиться. */
    private volatile boolean shuttingDown = false;
    /** Поток reconnect-цикла (чтобы прервать его в stopTasks). */
    private volatile Thread reconnectThread;
    /** Защита от двойного /cydeno reload. */
    private final AtomicBoolean reloading = new AtomicBoolean(false);
    /** Whitelist корней шоп-команд из бэкенда (allowedCommandPrefixes). Только для них шлём
     *  player.command. volatile — читается из event-потоков. */
    private volatile Set<String> allowedCommandRoots = DEFAULT_SHOP_COMMANDS;
    /** Секрет для хеширования IP от handshake. null = фоллбэк на server-token. */
    private volatile String ipHashSecret;
    /** Время входа игроков (uuid -> ms) — для длительности сессии в player.quit. */
    private final ConcurrentHashMap<String, Long> sessionStart =
            new ConcurrentHashMap<>();

    /**
     * Only stores the platform and its logger. Nothing connects or starts until start is called.
     */
    public CydenoServicesCore(Platform platform) {
        this.platform = platform;
        this.logger = platform.logger();
    }

    /** Запуск с источником конфига платформы. */
    public boolean start() {
        // Uses whatever config source the platform supplies at call time.
        return start(platform.configSource());
    }

    /** Запуск с явным источником конфига. Подключение к бэкенду идёт в фоне. */
    public boolean start(ConfigSource configSource) {
        // Taken before the config loads, so uptime and bootTimeMs cover config loading, handshake
        // retries and task startup.
        bootStartedAt = System.currentTimeMillis();
        config = ServiceConfig.load(configSource);
        // Done first, so every later message in this run uses the new show-errors and debug flags.
        logger.configure(config.showErrors, config.debug);
        // Returns before any client or thread is made. On reload, stopTasks has already run, so
        // the plugin then stays stopped until a later reload succeeds.
        if (config.serverToken.isEmpty()) {
            logger.error("server-token не указан в конфиге — плагин не запустится.");
            return false;
        }
        // Needs the data directory, so the same directory yields the same ID across restarts.
        runtimeId = RuntimeId.loadOrCreate(platform.dataDirectory(), logger);
        apiClient = new CydenoApiClient(config.apiUrl, config.serverToken, runtimeId,
                platform.pluginVersion(), platform.type().id(), platform.server().mcVersion(), logger);
        // Clears the flag that the previous stopTasks set. It must be cleared before
        // startConnectLoop, or the new loop would exit on its first check.
        shuttingDown = false;
        // Built whether or not the backend is reachable yet.
        placeholderService = config.placeholdersEnabled
                ? new PlaceholderService(apiClient, config.placeholdersRefreshSec) : null;
        // Reuses placeholdersRefreshSec as its refresh interval; there is no separate rating
        // setting.
        ratingService = config.ratingEnabled
                ? new RatingService(apiClient, config.placeholdersRefreshSec) : null;
        // The request is built once and reused for every retry.
        startConnectLoop(buildHandshakeRequest());
        // True means only that the config is valid and the connect loop is running, not that the
        // backend answered.
        return true;
    }

    /** Собирает handshake-запрос из уже разрешённых runtimeId/config/platform. */
    private CydenoApiClient.HandshakeRequest buildHandshakeRequest() {
        // Every field comes from values already resolved in start, so the request does not change
        // between retries.
        CydenoApiClient.HandshakeRequest req = new CydenoApiClient.HandshakeRequest();
        req.runtimeId = runtimeId;
        req.pluginVersion = platform.pluginVersion();
        req.mcVersion = platform.server().mcVersion();
        req.software = platform.server().softwareName();
        req.configuredServerName = config.serverName;
        req.configuredModeName = config.modeName;
        return req;
    }

    /** Фоновый цикл подключения: повторяет handshake с нарастающей задержкой, пока
     *  бэкенд не ответит. На успех — completeStartup. Фатальный отказ останавливает цикл. */
    private void startConnectLoop(final CydenoApiClient.HandshakeRequest req) {
        // One thread per start. stopTasks interrupts it, and shuttingDown also ends it at the next
        // loop check.
        Thread t = new Thread(() -> {
            long sleepSec = RECONNECT_INTERVAL_SEC;
            boolean firstAttempt = true;
            // Both checks are needed: shuttingDown covers a stop that happens during a handshake
            // call, and the interrupt flag covers a stop during the sleep.
            while (!shuttingDown && !Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks this background thread, not the server thread.
                    CydenoApiClient.HandshakeResponse resp = apiClient.handshake(req);
                    // completeStartup may do nothing if shutdown began or a connection already
                    // exists. The loop ends either way.
                    completeStartup(resp);
                    // The recovery message is logged only when at least one earlier attempt
                    // failed.
                    if (!firstAttempt) {
                        logger.info("Связь с бэкендом восстановлена — Cydeno Services подключён.");
                    }
                    // Leaving the loop ends the thread after a handshake that succeeded.
                    return;
                } catch (CydenoApiClient.HandshakeException e) {
                    // A fatal refusal ends the thread for good. Only a reload starts a new loop.
                    if (e.fatal) {
                        // Фатальный отказ — повторы бесполезны.
                        logger.error("Handshake отклонён: " + e.getMessage()
                                + " Авто-повтор остановлен.");
                        // No more attempts are made; the plugin stays enabled but never connects
                        // in this run.
                        return;
                    }
                    // The first failure logs the longer explanation; later failures log a short
                    // line with the next delay.
                    if (firstAttempt) {
                        logger.warn("Handshake не прошёл: " + e.getMessage()
                                + " Плагин включён и ждёт связи — повторю подключение в фоне"
                                + " (каждые " + sleepSec + "с с увеличением).");
                    } else {
                        // sleepSec here is the delay about to be used, before it is doubled.
                        logger.warn("Повторный handshake не прошёл: " + e.getMessage()
                                + " Следующая попытка через " + sleepSec + "с.");
                    }
                } catch (Throwable ex) {
                    // Неожиданная ошибка: сообщаем и продолжаем попытки.
                    report(ex, "connectLoop");
                }
                // Reached after any non-fatal failure, including an unexpected Throwable.
                firstAttempt = false;
                try {
                    // The interrupt from stopTasks ends this sleep early with an
                    // InterruptedException.
                    Thread.sleep(sleepSec * 1000L);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that the exception cleared, then ends the
                    // thread.
                    Thread.currentThread().interrupt();
                    return;
                }
                // Doubles the wait and caps it, for example 60 becomes 120, and 120 stays 120.
                sleepSec = Math.min(sleepSec * 2L, RECONNECT_MAX_INTERVAL_SEC);
            }
        }, "cydeno-connect");
        // A daemon thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        // Saved so that stopTasks can interrupt this exact thread.
        reconnectThread = t;
        t.start();
    }

    /** Поднимает всё, что требует соединения с бэкендом: очередь событий,
     *  доставку, broadcaster, heartbeat, auto-update, rating-verify,
     *  server.startup. Конфиг-провайдеры (placeholders/rating) уже подняты в start().
     *  Идемпотентно (guard {@link #connected}). */
    private void completeStartup(CydenoApiClient.HandshakeResponse resp) {
        // shutdown мог наступить, пока фоновый цикл ждал handshake — не стартуем.
        if (shuttingDown) return;
        // Only the first caller gets past this check. stopTasks resets the flag so that the next
        // start can connect again.
        if (!connected.compareAndSet(false, true)) return;

        // A fresh queue for each connection; the batch size comes from config.
        eventQueue = new EventQueue(config.eventBatchSize, logger);
        // dispatcher сообщает об ошибках через ErrorSink — передаём себя.
        dispatcher = new EventDispatcher(apiClient, eventQueue, logger, this);
        // Intervals sent by the backend override the config. For example, if pollInterval is 10 in
        // the response, it is used even when the config says 30.
        int flushSec = resp != null && resp.eventFlushInterval != null
                ? resp.eventFlushInterval : config.eventFlushIntervalSec;
        int pollSec = resp != null && resp.pollInterval != null
                ? resp.pollInterval : config.pollIntervalSec;
        // Started before anything calls submit, including emitStartup below.
        dispatcher.start(flushSec);

        broadcaster = new BroadcastFormatter(platform.broadcaster(), config.broadcastMessage);
        // Applies the config's broadcast settings with no backend template. The next call replaces
        // the template only when a response exists.
        broadcaster.configure(null, config.broadcastEnabled);
        if (resp != null) {
            broadcaster.configure(resp.broadcastTemplate, config.broadcastEnabled);
            // Null or empty prefixes fall back to the default shop list.
            setAllowedCommandRoots(resp.allowedCommandPrefixes); // whitelist шоп-команд
            // An empty secret counts as none, so onPlayerJoin falls back to the server token.
            this.ipHashSecret = (resp.ipHashSecret == null || resp.ipHashSecret.isEmpty())
                    ? null : resp.ipHashSecret; // секрет только для хеширования IP
        }

        // Доставка заказов и vote-наград.
        deliveryProcessor = new DeliveryProcessor(platform, apiClient, dispatcher,
                broadcaster, this, this::processVoteReward, config.deliveryBlockedCommands);
        // The delivery processor gets processVoteReward as its vote callback and this object as
        // its error sink. It polls at pollSec.
        deliveryProcessor.start(pollSec);

        // The heartbeat gets the boot start time, so it can report time since this start.
        heartbeat = new HeartbeatTask(platform, dispatcher, this, bootStartedAt);
        heartbeat.start();
        // Built only after a successful connection. Before that, /cydeno update reports that
        // updates are unavailable.
        updater = new Updater(apiClient, platform.pluginVersion(), platform.dataDirectory(),
                platform.artifactFileName(), logger);

        // Авто-обновление: опт-ин, требует Updater (инициализирован выше).
        if (config.autoUpdateEnabled) {
            // Needs the updater created above, so it must be constructed after it.
            autoUpdate = new AutoUpdateTask(platform, updater, config, this);
            autoUpdate.start();
        }

        // Подтверждение владения по rating.verify-code, если он задан.
        if (config.ratingEnabled) maybeVerifyRating();

        // Must be set before emitStartup, which computes bootTimeMs from it.
        bootCompletedAt = System.currentTimeMillis();
        emitStartup();
        logger.info("Cydeno Services v" + platform.pluginVersion()
                + " запущен (platform=" + platform.type().id()
                + ", serverId=" + apiClient.getServerId() + ").");
    }

    /** Если задан rating.verify-code — подтверждает владение сервером в фоновом потоке. */
    private void maybeVerifyRating() {
        // Copied into a local variable so the thread below uses the code from this run's config.
        final String code = config.ratingVerifyCode;
        if (code == null || code.isEmpty()) return;
        // Runs on its own daemon thread, so the connect thread can finish without waiting for
        // verification.
        Thread t = new Thread(() -> {
            try {
                CydenoApiClient.RatingVerifyResponse r = apiClient.verifyRating(code);
                // A null result means the API gave no usable answer; verification is tried again
                // on the next restart.
                if (r == null) {
                    logger.warn("Рейтинг: не удалось подтвердить владение (API недоступен). "
                            + "Повтор при следующем рестарте.");
                } else if (r.verified) {
                    logger.info("Рейтинг: владение сервером подтверждено. "
                            + "Можно убрать rating.verify-code из конфига.");
                } else if ("not_found".equals(r.error)) {
                    logger.warn("Рейтинг: код подтверждения не найден среди ваших серверов. "
                            + "Проверьте rating.verify-code (скопируйте свежий код на сайте).");
                } else if ("bad_code".equals(r.error)) {
                    logger.warn("Рейтинг: код подтверждения имеет неверный формат. "
                            + "Ожидается mlt_xxxxxxxx из раздела «Через плагин» на сайте.");
                } else {
                    logger.warn("Рейтинг: подтверждение не прошло (" + r.error + ").");
                }
            } catch (Throwable ex) {
                // Failures go through report, which logs them and may send them as an error.plugin
                // event.
                report(ex, "maybeVerifyRating");
            }
        }, "cydeno-rating-verify");
        t.setDaemon(true);
        t.start();
    }

    /** Вызывается при выключении плагина. */
    public void stop() {
        try {
            // Sent only if a dispatcher exists, meaning the handshake succeeded, and a start has
            // run.
            if (dispatcher != null && bootStartedAt > 0) {
                JsonObject p = new JsonObject();
                p.addProperty("reason", "clean");
                // Whole seconds since start. For example, 90,500 ms gives 90.
                p.addProperty("uptimeSec", (System.currentTimeMillis() - bootStartedAt) / 1000L);
                // Submitted before stopTasks stops and nulls the dispatcher.
                dispatcher.submit(new PluginEvent("server.shutdown", p, true));
            }
        } catch (Throwable t) {
            // A failed emit is only logged, and shutdown continues.
            logger.warn("server.shutdown emit failed", t);
        }
        stopTasks();
        logger.info("Cydeno Services выключен.");
    }

    /** /cydeno reload — перечитывает конфиг и переподключается. */
    public boolean reload() {
        return reload(platform.configSource());
    }

    /** Reload с явным источником конфига. Возвращает false, если перезагрузка уже идёт
     *  или запуск не удался. */
    public boolean reload(ConfigSource configSource) {
        // A second reload while one is running returns false at once, without touching any state.
        if (!reloading.compareAndSet(false, true)) return false;
        try {
            // Runs stopTasks and start on the caller's thread. The finally block clears the flag
            // even if start throws.
            stopTasks();
            return start(configSource);
        } finally {
            reloading.set(false);
        }
    }

    private void stopTasks() {
        // Set first, so a handshake that finishes now sees it in completeStartup and does not
        // start any tasks.
        shuttingDown = true;                   // остановит фоновый reconnect-цикл
        // Lets the next start's completeStartup pass its compareAndSet check.
        connected.set(false);
        if (reconnectThread != null) {
            // Also ends a connect loop that is sleeping between retries.
            reconnectThread.interrupt();       // будит Thread.sleep цикла
            reconnectThread = null;
        }
        // Tasks stop in reverse order of startup. The dispatcher stops last among them, after the
        // tasks that submit to it.
        if (autoUpdate != null) { autoUpdate.stop(); autoUpdate = null; }
        if (heartbeat != null) { heartbeat.stop(); heartbeat = null; }
        if (deliveryProcessor != null) { deliveryProcessor.stop(); deliveryProcessor = null; }
        if (dispatcher != null) { dispatcher.stop(true); dispatcher = null; }
        // The client is shut down but kept referenced.
        if (apiClient != null) apiClient.shutdown();
    }

    /**
     * Called only from completeStartup, after the dispatcher has started.
     */
    private void emitStartup() {
        JsonObject p = new JsonObject();
        p.addProperty("pluginVersion", platform.pluginVersion());
        p.addProperty("mcVersion", platform.server().mcVersion());
        p.addProperty("software", platform.server().softwareName());
        p.addProperty("platform", platform.type().id());
        // For example, a start at 1,000 ms with completion at 4,200 ms gives 3200.
        p.addProperty("bootTimeMs", bootCompletedAt - bootStartedAt);
        dispatcher.submit(new PluginEvent("server.startup", p, true));
    }

    /* ==================== Player lifecycle ==================== */

    public void onPlayerJoin(PlatformPlayer player) {
        // Один раз читаем в локальную: reload может обнулить поле до submit.
        final EventDispatcher dispatcher = this.dispatcher;
        // A player who joins before the dispatcher exists is not recorded, so a later quit reports
        // a duration of 0.
        if (dispatcher == null) return;
        // Keyed by UUID. A second join overwrites the earlier time.
        sessionStart.put(player.uuid(), System.currentTimeMillis());
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", player.uuid());
        payload.addProperty("name", player.name());
        payload.addProperty("firstJoin", player.firstJoin());
        // hostname = виртуальный хост, через который подключился игрок.
        if (player.virtualHost() != null) payload.addProperty("hostname", player.virtualHost());
        // The raw address is not put in the payload, only its HMAC-SHA256 hex digest.
        if (player.ipAddress() != null) {
            // Секрет от handshake, иначе — server-token.
            String secret = ipHashSecret != null ? ipHashSecret : config.serverToken;
            String ipHash = HashUtil.hmacSha256Hex(player.ipAddress(), secret);
            // If hashing returns null, the field is left out.
            if (ipHash != null) payload.addProperty("ipHash", ipHash);
        }
        // Бренд клиента неизвестен — поле не отправляется.
        if (player.clientBrand() != null) payload.addProperty("clientBrand", player.clientBrand());
        // Submitted through the local copy, so a dispatcher nulled meanwhile does not cause an NPE
        // here.
        dispatcher.submit(new PluginEvent("player.join", payload));
    }

    /**
     * Отправляет значение textures-свойства скина игрока (player.skin).
     * Пустые значения и значения длиннее 8192 символов пропускаются.
     */
    public void onPlayerSkin(String uuid, String name, String textureValue) {
        // Unlike onPlayerJoin, this reads the field directly at each use.
        if (dispatcher == null) return;                 // бэкенд не подключён — нечего слать
        if (name == null || textureValue == null) return;
        String trimmed = textureValue.trim();
        // For example, a 9,000-character value or one made only of whitespace is dropped.
        if (trimmed.isEmpty() || trimmed.length() > 8192) return; // пустое/раздутое — мимо
        JsonObject payload = new JsonObject();
        // The UUID is optional; the name is required.
        if (uuid != null) payload.addProperty("uuid", uuid);
        payload.addProperty("name", name);
        payload.addProperty("texture", trimmed);
        dispatcher.submit(new PluginEvent("player.skin", payload));
    }

    public void onPlayerQuit(String uuid, String reason) {
        if (dispatcher == null) return;
        // Removing the entry keeps the map from growing with players who have left.
        Long startedAt = sessionStart.remove(uuid);
        // A missing start time gives 0. For example, a join at 10,000 ms and a quit at 75,900 ms
        // give 65.
        long durationSec = startedAt == null ? 0L : (System.currentTimeMillis() - startedAt) / 1000L;
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("sessionDurationSec", durationSec);
        // A null reason becomes "quit".
        payload.addProperty("reason", reason == null ? "quit" : reason);
        dispatcher.submit(new PluginEvent("player.quit", payload));
    }

    /**
     * The session entry is not touched here; only onPlayerQuit removes it.
     */
    public void onPlayerKick(String uuid, String reason) {
        if (dispatcher == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        // A null reason becomes "kicked".
        payload.addProperty("reason", reason == null ? "kicked" : reason);
        dispatcher.submit(new PluginEvent("player.kick", payload));
    }

    public void onPlayerCommand(String uuid, String message) {
        // Needs a connection, a loaded config and command tracking turned on.
        if (dispatcher == null || config == null || !config.trackCommands) return;
        // Drops null input and single characters such as a bare "/".
        if (message == null || message.length() < 2) return;
        String body = message.startsWith("/") ? message.substring(1) : message;
        int space = body.indexOf(' ');
        // The root is lowercased before the whitelist check. For example, "/Shop buy 5" gives body
        // "Shop buy 5" and root "shop".
        String root = (space > 0 ? body.substring(0, space) : body).toLowerCase();
        // Трекаем ТОЛЬКО шоп-команды из whitelist (бэкендового или дефолтного),
        // остальные команды не уходят.
        if (!allowedCommandRoots.contains(root)) return;
        // Built only for whitelisted roots.
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("commandRoot", root); // только корень команды, не аргументы
        // The client-side time in epoch milliseconds, taken at submit.
        payload.addProperty("at", System.currentTimeMillis());
        dispatcher.submit(new PluginEvent("player.command", payload));
    }

    public void onPlayerDeath(String uuid, String killerUuid, String cause) {
        // Sent only when death tracking is on in the config.
        if (dispatcher == null || config == null || !config.trackDeaths) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        // The killer and cause are optional and left out when null.
        if (killerUuid != null) payload.addProperty("killerUuid", killerUuid);
        if (cause != null) payload.addProperty("cause", cause);
        dispatcher.submit(new PluginEvent("player.death", payload));
    }

    public void onPlayerAdvancement(String uuid, String advancementKey) {
        // Sent only when advancement tracking is on in the config.
        if (dispatcher == null || config == null || !config.trackAdvancements) return;
        // Any key containing "recipes/" is skipped, as is a null key.
        if (advancementKey == null || advancementKey.contains("recipes/")) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("advancementKey", advancementKey);
        dispatcher.submit(new PluginEvent("player.advancement", payload));
    }

    /* ==================== /cydeno command ==================== */

    public void executeCommand(CydenoSender sender, String[] args, Executor async) {
        // No arguments means status. Subcommands match regardless of case.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        // /cydeno top — публичный (рейтинг видят все, не только админы)
        if (sub.equals("top")) {
            // Handled before the admin check, so any sender can use it.
            handleTop(sender, async);
            return;
        }
        // Every other subcommand, including status, needs admin rights.
        if (!sender.isAdmin()) {
            sender.sendMessage("&cНет прав.");
            return;
        }
        switch (sub) {
            case "reload": {
                // Перезагрузка выполняется в async-потоке, результат отправляется в чат.
                final ConfigSource source = platform.configSource();
                // Sent at once, before the reload starts on the executor.
                sender.sendMessage("&7Cydeno Services: перезагружаю конфиг…");
                // The config source is taken on the calling thread; the slow stop-and-start runs
                // on the supplied executor.
                async.execute(() -> {
                    // False covers both a reload that was already running and a failed start, such
                    // as a missing token.
                    if (reload(source)) {
                        sender.sendMessage("&aCydeno Services: конфиг перезагружен, подключение идёт в фоне.");
                    } else {
                        sender.sendMessage("&cCydeno Services: перезагрузка не выполнена (уже идёт или ошибка). См. лог.");
                    }
                });
                return;
            }
            case "status":
                sendStatus(sender);
                return;
            case "test":
                // The client is null only before the first start.
                if (apiClient == null) { sender.sendMessage("&cAPI клиент не инициализирован."); return; }
                async.execute(() -> {
                    // The ping runs on the executor; its result goes back to the same sender.
                    boolean ok = apiClient.ping();
                    sender.sendMessage(ok ? "&aAPI отвечает. OK." : "&cAPI не отвечает. Проверь токен и URL.");
                });
                return;
            case "update":
                // Null until a handshake has succeeded at least once.
                if (updater == null) { sender.sendMessage("&cОбновление недоступно: плагин не инициализирован."); return; }
                sender.sendMessage("&7Проверяем обновления…");
                // The updater writes its progress to the sender.
                async.execute(() -> updater.run(sender));
                return;
            default:
                // Unknown subcommands fall through to the usage text.
                sender.sendMessage("&eИспользование: /cydeno <reload|status|test|update|top>");
        }
    }

    /** /cydeno top — топ голосующих (размер из конфига). Загружается async. */
    private void handleTop(CydenoSender sender, Executor async) {
        // Null when rating is disabled in the config, so nothing is queued on the executor.
        if (ratingService == null) {
            sender.sendMessage("&cРейтинг отключён на этом сервере.");
            return;
        }
        async.execute(() -> {
            // Reads the top size from the config current at run time, on the executor thread.
            List<CydenoApiClient.RatingTopEntry> entries = ratingService.top(config.ratingTopSize);
            // An empty result is reported instead of printing an empty table.
            if (entries.isEmpty()) {
                sender.sendMessage("&7Топ голосующих пока пуст.");
                return;
            }
            sender.sendMessage("&8&m----&r &dТоп голосующих &8&m----");
            for (CydenoApiClient.RatingTopEntry e : entries) {
                sender.sendMessage("&7#" + e.position + " &f" + e.nickname + " &8— &e"
                        + e.votes + " &7голосов");
            }
        });
    }

    /**
     * Выдаёт одну vote-награду: выполняет команды из конфига, делает бродкаст,
     * отправляет событие {@code rating.vote_reward}, подтверждает награду (ack)
     * и уведомляет слушателей. При ошибке или недопустимом нике — ack(false).
     */
    private void processVoteReward(CydenoApiClient.VoteReward vr) {
        // Ник подставляется в консольные команды — допускаем только безопасный ([A-Za-z0-9_.], 1..16).
        if (vr == null || vr.playerNickname == null || !SAFE_NICK.matcher(vr.playerNickname).matches()) {
            // Ник невалиден — ничего не выполняем, но отклоняем награду.
            if (vr != null && vr.id != null) apiClient.ackVoteRewardAsync(vr.id, false);
            // A reward is refused when the nickname is missing or fails SAFE_NICK, which is
            // anchored at both ends. For example, "Steve_01" passes, but "Steve 01" or a
            // 17-character name fails. A null reward, or one with a null id, is not acknowledged
            // at all.
            return;
        }
        try {
            // Базовые команды за голос + команды за текущий стрик.
            List<String> toRun = new ArrayList<>(config.ratingVoteRewards);
            // Looked up by exact streak value. For example, if the map has a key 3, a streak of 3
            // adds its commands, and a streak of 4 with no key adds none.
            List<String> streakCmds = config.ratingStreakRewards.get(vr.streak);
            if (streakCmds != null) toRun.addAll(streakCmds);

            // The server name is fetched once, outside the loop.
            String serverName = platform.server().serverName();
            for (String raw : toRun) {
                // Both player placeholder styles are replaced. The streak is written in decimal,
                // and a leading slash is stripped before dispatch.
                String cmd = raw
                        .replace("{player}", vr.playerNickname)
                        .replace("%player%", vr.playerNickname)
                        .replace("{streak}", String.valueOf(vr.streak))
                        .replace("{server}", serverName);
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                // If one command throws, the rest are skipped and the catch block sends
                // ack(false), even though earlier commands have already run.
                platform.commandRunner().dispatchConsole(cmd);
            }

            // Бродкаст шаблоном голосования (если задан). {player}/{streak} подставлены.
            if (config.broadcastEnabled && config.ratingVoteMessage != null
                    && !config.ratingVoteMessage.isBlank()) {
                // Only {player} and {streak} are replaced in the broadcast text.
                platform.broadcaster().broadcast(config.ratingVoteMessage
                        .replace("{player}", vr.playerNickname)
                        .replace("{streak}", String.valueOf(vr.streak)));
            }

            JsonObject p = new JsonObject();
            // A missing UUID is sent as an empty string so the field is always present.
            p.addProperty("uuid", vr.playerUuid == null ? "" : vr.playerUuid);
            p.addProperty("nickname", vr.playerNickname);
            p.addProperty("streak", vr.streak);
            // The count of commands run, which is every base and streak command once this line is
            // reached.
            p.addProperty("commandsExecuted", toRun.size());
            // The event uses the three-argument PluginEvent constructor, which player hooks do not
            // pass.
            dispatcher.submit(new PluginEvent("rating.vote_reward", p, true));

            // Выдача произошла — подтверждаем награду.
            if (vr.id != null) apiClient.ackVoteRewardAsync(vr.id, true);
            logger.info("Награда за голос выдана: " + vr.playerNickname + " (стрик " + vr.streak + ")");

            // Уведомляем подписанные плагины; ошибка одного слушателя не мешает остальным.
            VoteRewardInfo info = new VoteRewardInfo(vr.playerNickname, vr.playerUuid, vr.streak,
                    Collections.unmodifiableList(toRun));
            // The copy-on-write list lets onVoteReward add listeners while this loop is running.
            for (Consumer<VoteRewardInfo> l : voteListeners) {
                // Each listener is caught on its own, so one failure reaches neither the other
                // listeners nor the outer catch.
                try { l.accept(info); } catch (Throwable t) {
                    logger.warn("vote-reward listener упал: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            // Выдача не завершилась — отклоняем награду.
            if (vr.id != null) apiClient.ackVoteRewardAsync(vr.id, false);
            // The error goes through report, which logs it and may send error.plugin.
            report(t, "processVoteReward");
        }
    }

    /**
     * Reads fields without locks, so during a reload it may show a mix of old and new values.
     */
    private void sendStatus(CydenoSender sender) {
        sender.sendMessage("&6Cydeno Services " + platform.pluginVersion() + " &7(" + platform.type().id() + ")");
        // Shows only the connected flag; it does not probe the API.
        sender.sendMessage("&7Состояние: " + (connected.get()
                ? "&aподключён" : "&cнет связи с API — переподключение в фоне"));
        sender.sendMessage("&7API: " + (apiClient != null ? apiClient.getBaseUrl() : "n/a"));
        sender.sendMessage("&7Server ID: " + (apiClient != null ? apiClient.getServerId() : "n/a"));
        sender.sendMessage("&7Runtime ID: " + (runtimeId != null ? runtimeId : "n/a"));
        // Config lines are shown only after some start has loaded a config.
        if (config != null) {
            sender.sendMessage("&7Сервисы: trade=" + config.tradeEnabled
                    + ", rating=" + config.ratingEnabled);
            // Shows the configured intervals, not the overrides a handshake may have supplied.
            sender.sendMessage("&7Poll: " + config.pollIntervalSec + "s, flush: " + config.eventFlushIntervalSec + "s");
            if (config.autoUpdateEnabled) {
                sender.sendMessage("&7Авто-обновление: вкл, каждые " + config.autoUpdateCheckIntervalHours
                        + "ч, режим=" + (config.autoUpdateRestart ? "restart" : "manual") );
            } else {
                sender.sendMessage("&7Авто-обновление: выкл (доступно /cydeno update вручную)");
            }
        }
        sender.sendMessage("&7Events queue: " + (eventQueue != null ? eventQueue.size() : 0));
        // 0 means no flush has succeeded, or there is no queue yet.
        long flushed = eventQueue != null ? eventQueue.lastSuccessfulFlush() : 0L;
        String flushedStr = flushed == 0L ? "никогда"
                : new SimpleDateFormat("HH:mm:ss").format(new Date(flushed));
        sender.sendMessage("&7Last flush: " + flushedStr);
    }

    /* ==================== Internal wiring ==================== */

    /** Whitelist корней шоп-команд от бэкенда; пустой или null — дефолтный набор. */
    public void setAllowedCommandRoots(List<String> roots) {
        // A null or empty list restores the default shop roots.
        if (roots == null || roots.isEmpty()) { allowedCommandRoots = DEFAULT_SHOP_COMMANDS; return; }
        Set<String> s = new HashSet<>();
        for (String r : roots) {
            if (r == null) continue;
            // Trims, lowercases and strips one leading slash. For example, " /Shop " becomes
            // "shop".
            String x = r.trim().toLowerCase();
            if (x.startsWith("/")) x = x.substring(1);
            // Empty entries and null entries are skipped.
            if (!x.isEmpty()) s.add(x);
        }
        // If every entry was empty, the defaults are used, so the whitelist is never empty.
        allowedCommandRoots = s.isEmpty() ? DEFAULT_SHOP_COMMANDS : s;
    }

    /** ErrorSink — все вызовы .report() заходят сюда. */
    @Override
    public void report(Throwable t, String context) {
        // A null throwable is ignored entirely.
        if (t == null) return;
        // The local log always gets the raw message.
        logger.warn("[" + context + "] " + t.getClass().getSimpleName()
                + ": " + t.getMessage());
        // Only logging happens without a connection or with error reporting turned off.
        if (dispatcher == null || config == null || !config.errorReportingEnabled) return;
        try {
            // Хеш — по классу, сырому сообщению и первым 5 кадрам стека.
            String rawMsg = String.valueOf(t.getMessage());
            StringBuilder sb = new StringBuilder();
            sb.append(t.getClass().getName()).append(':').append(rawMsg);
            StackTraceElement[] st = t.getStackTrace();
            // At most five frames are used. The same class, message and top frames always give the
            // same hash.
            int lines = Math.min(5, st.length);
            for (int i = 0; i < lines; i++) sb.append('\n').append(st[i].toString());
            String hash = HashUtil.sha256Hex(sb.toString());
            // Наружу (на бэкенд) — только вычищенное от сырых секретов сообщение.
            JsonObject p = new JsonObject();
            p.addProperty("className", t.getClass().getName());
            // Only the redacted message is sent; the raw one is used just for the hash.
            p.addProperty("message", redact(rawMsg));
            p.addProperty("stackHash", hash);
            p.addProperty("mcVersion", platform.server().mcVersion());
            p.addProperty("pluginVersion", platform.pluginVersion());
            p.addProperty("platform", platform.type().id());
            if (context != null) p.addProperty("context", context);
            // Any failure while building or submitting is swallowed, so error reporting cannot
            // raise a new error.
            dispatcher.submit(new PluginEvent("error.plugin", p, true));
        } catch (Throwable ignored) {
            // сбой отправки отчёта об ошибке игнорируется
        }
    }

    /**
     * Вычищает сырые секреты из текста ошибки перед отправкой на бэкенд:
     * {@code Bearer <token>}, токены с префиксом {@code mt_} и пары вида
     * {@code password=.../token=... / apikey ...}. Локально в лог ошибка пишется
     * целиком — вычищается только то, что уходит в событии {@code error.plugin}.
     */
    static String redact(String s) {
        // Null and empty strings are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        String out = s;
        for (Pattern pat : REDACT_PATTERNS) {
            // Patterns apply in order, and each match is replaced as a whole. For example,
            // "token=abc123" and "Bearer x.y" each become "<redacted>".
            out = pat.matcher(out).replaceAll("<redacted>");
        }
        // ограничиваем длину сообщения
        if (out.length() > 500) out = out.substring(0, 500) + "...<truncated>";
        // Text longer than 500 characters is cut to 500, with a truncation marker added.
        return out;
    }

    /** Локальный chat-фильтр по настройкам chat-filter.* текущего конфига.
     *  Без загруженного конфига отдаёт выключенный фильтр. */
    public ProfanityFilter chatFilter() {
        // Read into a local once, so a reload in the middle cannot mix two configs.
        ServiceConfig c = config;
        // Before any config has loaded, the filter is off.
        if (c == null) return new ProfanityFilter(false, ProfanityFilter.Mode.CENSOR);
        return new ProfanityFilter(c.chatFilterEnabled,
                ProfanityFilter.modeOf(c.chatFilterMode));
    }

    /** Доступ к placeholder-сервису (null, если выключен). */
    public PlaceholderService placeholders() {
        // Non-null only when placeholders are enabled in the last loaded config.
        return placeholderService;
    }

    /** Доступ к rating-сервису (null, если выключен). */
    public RatingService rating() {
        // Non-null only when rating is enabled in the last loaded config.
        return ratingService;
    }

    /** Сырой API-клиент. */
    public CydenoApiClient apiClient() {
        // May still return the previous client after a stop, because stopTasks does not clear the
        // field.
        return apiClient;
    }

    /* ==================== CydenoServicesApi ==================== */

    @Override
    public String serverId() {
        // Returns an empty string until the first start creates a client.
        return apiClient != null ? apiClient.getServerId() : "";
    }

    @Override
    public boolean isRunning() {
        // True only from a successful completeStartup until stopTasks nulls the dispatcher.
        return dispatcher != null;
    }

    @Override
    public List<CydenoApiClient.RatingTopEntry> ratingTop(int limit) {
        // Returns an immutable empty list when rating is disabled.
        return ratingService != null ? ratingService.top(limit) : List.of();
    }

    @Override
    public CydenoApiClient.RatingPlayer ratingPlayer(String nickname) {
        // Returns null when rating is disabled.
        return ratingService != null ? ratingService.player(nickname) : null;
    }

    @Override
    public void onVoteReward(Consumer<VoteRewardInfo> listener) {
        // Null listeners are ignored. Duplicates are allowed and each copy is called. The list is
        // never cleared, so listeners survive reloads.
        if (listener != null) voteListeners.add(listener);
    }
}
