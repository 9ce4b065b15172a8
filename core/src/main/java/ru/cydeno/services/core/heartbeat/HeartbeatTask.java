/*
 * Every 30 seconds, on its own daemon thread, builds a server.heartbeat event from platform
 * metrics, JVM heap figures and a capped list of online players. It passes the event to
 * EventDispatcher.submit as non-critical, so it goes out with the next regular flush. start
 * creates the scheduler, with the first tick one full interval later, and stop cancels the
 * schedule and shuts the scheduler down. Any failure during a tick goes to the error sink, and the
 * schedule keeps running.
 */
package ru.cydeno.services.core.heartbeat;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.cydeno.services.core.ErrorSink;
import ru.cydeno.services.core.event.EventDispatcher;
import ru.cydeno.services.core.event.PluginEvent;
import ru.cydeno.services.core.platform.OnlinePlayer;
import ru.cydeno.services.core.platform.Platform;
import ru.cydeno.services.core.platform.ServerInfo;
import ru.cydeno.services.lib.gson.JsonArray;
import ru.cydeno.services.lib.gson.JsonObject;

/**
 * Heartbeat-таск: каждые {@value INTERVAL_SEC}с собирает ServerInfo + online-список,
 * кладёт в EventDispatcher.
 */
public final class HeartbeatTask {

    /** Интервал хартбита. */
    private static final long INTERVAL_SEC = 30;
    /**
     * Upper bound on player rows per heartbeat. Players beyond the first 200 valid entries are
     * left out, while onlineCount still reports the full number from ServerInfo.
     */
    private static final int MAX_PLAYERS_IN_PAYLOAD = 200;

    private final Platform          platform;
    private final EventDispatcher   dispatcher;
    private final ErrorSink         errorSink;
    private final long              startedAtMs;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?>       future;

    public HeartbeatTask(Platform platform, EventDispatcher dispatcher, ErrorSink errorSink, long startedAtMs) {
        this.platform = platform;
        this.dispatcher = dispatcher;
        this.errorSink = errorSink;
        this.startedAtMs = startedAtMs;
    }

    public void start() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CydenoServices-Heartbeat");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((th, e) -> errorSink.report(e, "Heartbeat." + th.getName()));
            return t;
        });
        this.future = scheduler.scheduleWithFixedDelay(
            this::tick, INTERVAL_SEC, INTERVAL_SEC, TimeUnit.SECONDS
        );
    }

    public void stop() {
        if (future != null) {
            // cancel(false) lets a tick that is already running finish; shutdownNow then
            // interrupts the thread and drops any pending runs.
            future.cancel(false);
            future = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void tick() {
        // Catching Throwable keeps the fixed-delay schedule alive, because an exception escaping a
        // scheduled task stops all of its later runs.
        try {
            ServerInfo s = platform.server();
            JsonObject p = new JsonObject();
            p.addProperty("tps", s.tps());
            p.addProperty("tps5", s.tps5());
            p.addProperty("tps15", s.tps15());
            addMeasured(p, "msptAvg", s.msptAvg());
            addMeasured(p, "msptMax", s.msptMax());
            p.addProperty("onlineCount", s.onlineCount());
            p.addProperty("maxPlayers", s.maxPlayers());
            // Whole seconds since startedAtMs; for example, 95,500 ms elapsed gives 95.
            p.addProperty("uptimeSec", (System.currentTimeMillis() - startedAtMs) / 1000L);
            p.addProperty("pluginVersion", platform.pluginVersion());
            p.addProperty("mcVersion", s.mcVersion());
            p.addProperty("software", s.softwareName());

            // heap-метрики из Runtime — JVM в целом.
            p.addProperty("memUsedMb", usedMemoryMb());
            p.addProperty("memMaxMb", maxMemoryMb());

            // список онлайна.
            p.add("players", players(s));
            dispatcher.submit(new PluginEvent("server.heartbeat", p));
        } catch (Throwable t) {
            errorSink.report(t, "HeartbeatTask.tick");
        }
    }

    private static void addMeasured(JsonObject payload, String key, double value) {
        // A negative value means the key is left out, while 0 is still sent.
        if (value >= 0) payload.addProperty(key, value);
    }

    private static JsonArray players(ServerInfo s) {
        JsonArray out = new JsonArray();
        List<OnlinePlayer> online = s.onlinePlayers();
        if (online == null) return out;
        for (OnlinePlayer p : online) {
            // The cap counts only rows actually added, so skipped null or nameless entries do not
            // use up slots.
            if (out.size() >= MAX_PLAYERS_IN_PAYLOAD) break;
            if (p == null || p.name() == null || p.name().isEmpty()) continue;
            JsonObject row = new JsonObject();
            row.addProperty("name", p.name());
            // uuid, ping and world are optional and each is written only when present; a negative
            // ping is left out.
            if (p.uuid() != null && !p.uuid().isEmpty()) row.addProperty("uuid", p.uuid());
            if (p.ping() >= 0) row.addProperty("ping", p.ping());
            if (p.world() != null && !p.world().isEmpty()) row.addProperty("world", p.world());
            out.add(row);
        }
        return out;
    }

    /** Текущий расход heap = total − free, в MB. */
    private static long usedMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is allocated minus free, in whole MiB; for example, 512 MiB total and 200
        // MiB free gives 312.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
    }

    /** Максимум heap, в MB. 0 если Long.MAX_VALUE (без лимита). */
    private static long maxMemoryMb() {
        long max = Runtime.getRuntime().maxMemory();
        if (max == Long.MAX_VALUE) return 0;
        // Integer division truncates, so 1,073,741,823 bytes gives 1023.
        return max / (1024L * 1024L);
    }
}
