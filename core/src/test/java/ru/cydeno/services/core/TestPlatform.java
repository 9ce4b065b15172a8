/*
 * Implements the host interfaces for core tests in one object. It returns itself as scheduler,
 * command runner, broadcaster and server info, and records commands, broadcasts and log lines into
 * lists that tests read back. Config lives in a mutable map, and each configSource call takes a
 * new snapshot of it, so a test can put keys and then reload. executeSync runs tasks on the
 * calling thread, so queued work completes before the call returns.
 */
package ru.cydeno.services.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.cydeno.services.core.config.ConfigSource;
import ru.cydeno.services.core.platform.AbstractCydenoLogger;
import ru.cydeno.services.core.platform.Broadcaster;
import ru.cydeno.services.core.platform.CommandOutcome;
import ru.cydeno.services.core.platform.CommandRunner;
import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.core.platform.CydenoSender;
import ru.cydeno.services.core.platform.OnlinePlayer;
import ru.cydeno.services.core.platform.Platform;
import ru.cydeno.services.core.platform.PlatformPlayer;
import ru.cydeno.services.core.platform.PlatformScheduler;
import ru.cydeno.services.core.platform.PlatformType;
import ru.cydeno.services.core.platform.ServerInfo;

/**
 * Тестовая платформа — только часть хоста: конфиг из карты, записывающие команды, объявления
 * и лог, «основной поток» — вызывающий поток.
 */
public final class TestPlatform implements Platform, ServerInfo, CommandRunner, Broadcaster, PlatformScheduler {

    /**
     * Tests may change this map at any time. It is read only when configSource builds a snapshot,
     * so changes take effect on the next call.
     */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let logged and got iterate while other threads append, without
     * ConcurrentModificationException.
     */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keyed by exact player name; findOnlinePlayer and onlineCount read it directly.
     */
    public final Map<String, PlatformPlayer> online = new ConcurrentHashMap<>();
    public final Path dataDir;
    public volatile PlatformType type = PlatformType.PAPER;
    /** Если задано — любая команда бросает это исключение. */
    public volatile RuntimeException commandFailure;

    /**
     * Only the level prefix and the message are stored. The Throwable passed to warn and error is
     * dropped, so tests can match text but not exceptions.
     */
    private final CydenoLogger logger = new AbstractCydenoLogger() {
        @Override protected void rawInfo(String m) { log.add("INFO " + m); }
        @Override protected void rawWarn(String m, Throwable t) { log.add("WARN " + m); }
        @Override protected void rawError(String m, Throwable t) { log.add("ERROR " + m); }
    };

    public TestPlatform(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Конфиг из карты плоских ключей через точку; значения — строки, числа, булевы, списки. */
    public static ConfigSource source(Map<String, Object> map) {
        // Map.copyOf freezes the entries, so a ConfigSource already handed out ignores later puts.
        // It throws on null keys or values, which neither ConcurrentHashMap nor Map.of can hold.
        Map<String, Object> copy = Map.copyOf(map);
        return new ConfigSource() {
            // Any value is turned into text with String.valueOf, so a number stored under a key
            // reads as its decimal form.
            @Override public String getString(String k, String d) { return copy.containsKey(k) ? String.valueOf(copy.get(k)) : d; }
            // Cast, not parsed: a stored string such as "true" throws ClassCastException instead
            // of reading as true.
            @Override public boolean getBoolean(String k, boolean d) { return copy.containsKey(k) ? (Boolean) copy.get(k) : d; }
            // Any Number is accepted and narrowed, so 5L from a test reads as int 5; a string
            // value throws ClassCastException.
            @Override public int getInt(String k, int d) { return copy.containsKey(k) ? ((Number) copy.get(k)).intValue() : d; }
            @Override public long getLong(String k, long d) { return copy.containsKey(k) ? ((Number) copy.get(k)).longValue() : d; }
            @Override public List<String> getStringList(String k) {
                List<String> out = new ArrayList<>();
                // A missing key or a non-list value gives an empty list, never null. Each element
                // is stringified, so List.of(3) reads as "3".
                if (copy.get(k) instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
                return out;
            }
        };
    }

    public void join(String name) {
        // The uuid is built as uuid- plus the name; joining the same name twice replaces the
        // earlier entry.
        online.put(name, new PlatformPlayer("uuid-" + name, name, true, null, null, null));
    }

    public boolean logged(String part) {
        // Substring match over every recorded line, whatever its level, so one fragment can match
        // INFO, WARN or ERROR entries alike.
        return log.stream().anyMatch(l -> l.contains(part));
    }

    @Override public PlatformType type() { return type; }
    @Override public String pluginVersion() { return "1.0.0"; }
    @Override public String artifactFileName() { return "CydenoServices.jar"; }
    @Override public Path dataDirectory() { return dataDir; }
    /**
     * A new snapshot on each call is what lets a test change config and then call reload.
     */
    @Override public ConfigSource configSource() { return source(config); }
    @Override public CydenoLogger logger() { return logger; }
    @Override public PlatformScheduler scheduler() { return this; }
    @Override public CommandRunner commandRunner() { return this; }
    @Override public Broadcaster broadcaster() { return this; }
    @Override public ServerInfo server() { return this; }
    @Override public PlatformPlayer findOnlinePlayer(String name) { return online.get(name); }

    /**
     * Runs inline on the caller's thread instead of a separate main thread, so the task has
     * finished when executeSync returns.
     */
    @Override public void executeSync(Runnable task) { task.run(); }
    @Override public void broadcast(String message) { broadcasts.add(message); }
    /**
     * Shares the recording and failure behaviour of the detailed variant and discards its outcome.
     */
    @Override public void dispatchConsole(String command) { dispatchConsoleDetailed(command); }

    @Override
    public CommandOutcome dispatchConsoleDetailed(String command) {
        // Checked before recording, so a failing command never appears in commands.
        if (commandFailure != null) throw commandFailure;
        commands.add(command);
        // The root is the text before the first space. For "give Steve diamond 1" the root is
        // give, and cutting the five characters "give " leaves "Gave Steve diamond 1".
        String root = command.split(" ")[0];
        // Output text is produced only for give. The boolean is true only for the roots say, give,
        // tell and restart, so "op Steve" yields null and false.
        return new CommandOutcome(root.equals("give") ? "Gave " + command.substring(5) : null,
                List.of("say", "give", "tell", "restart").contains(root));
    }

    @Override public String serverName() { return "survival"; }
    @Override public String mcVersion() { return "1.21.4"; }
    @Override public String softwareName() { return "Paper"; }
    /**
     * Fixed server figures; of these, only onlineCount follows the online map.
     */
    @Override public double tps() { return 19.5; }
    @Override public int onlineCount() { return online.size(); }
    @Override public int maxPlayers() { return 50; }

    @Override
    public List<OnlinePlayer> onlinePlayers() {
        List<OnlinePlayer> out = new ArrayList<>();
        // Every player is reported with the same fixed 20 and "world" values. ConcurrentHashMap
        // iteration gives no join order.
        online.values().forEach(p -> out.add(new OnlinePlayer(p.name(), p.uuid(), 20, "world")));
        return out;
    }

    /** Записывающий отправитель команды. */
    public static final class Sender implements CydenoSender {
        /**
         * Records every message sent to this sender. isAdmin returns the flag fixed at
         * construction, for example true for a console sender.
         */
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final boolean admin;

        public Sender(boolean admin) {
            this.admin = admin;
        }

        @Override public void sendMessage(String message) { messages.add(message); }
        @Override public boolean isAdmin() { return admin; }

        /**
         * Substring match, so a test can check part of a message that carries colour codes.
         */
        public boolean got(String part) {
            return messages.stream().anyMatch(m -> m.contains(part));
        }
    }
}
