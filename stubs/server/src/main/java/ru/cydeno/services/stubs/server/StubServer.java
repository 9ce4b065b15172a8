/*
 * Runs the services core outside a game server. main picks a platform type, copies the default
 * config once, starts the core, then hands each console line to the single server thread and waits
 * for it before reading the next line. Console words either drive core events for simulated
 * players, kept in a map keyed by lowercase name, or fall through to a few vanilla-like commands.
 * stop, restart and the end of input all reach shutdown, which stops the core and exits the
 * process.
 */
package ru.cydeno.services.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.cydeno.services.core.CydenoServicesCore;
import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.config.ConfigSource;
import ru.cydeno.services.core.hostname.HostnameUtil;
import ru.cydeno.services.core.placeholder.PlaceholderService;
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
import ru.cydeno.services.core.text.ProfanityFilter;

/**
 * STAND-IN для Minecraft-сервера (Paper и др.), который загружает плагин. Не сервер: только
 * часть хоста — реализует {@link Platform}, создаёт {@link CydenoServicesCore}, вызывает
 * {@code start()}/{@code stop()} и передаёт в ядро строки консоли и события игроков.
 *
 * <p>Консоль: {@code say/give/tell/restart/stop}, {@code cydeno [args]} от консоли,
 * {@code as <игрок> <строка>} от игрока, {@code join <ник> [ip] [host]}, {@code quit},
 * {@code kick}, {@code skin}, {@code death}, {@code advancement}, {@code papi <ник>},
 * {@code rating <ник>}. Аргумент {@code --platform <id>} (по умолчанию paper).
 */
public final class StubServer implements Platform, ServerInfo, CommandRunner, Broadcaster, PlatformScheduler {

    private final PlatformType type;
    private final Path dataDir = Path.of("plugins", "CydenoServices");
    private final CydenoLogger logger = new ConsoleLogger();
    /** Главный «серверный поток»: команды консоли, выдачи и награды идут через него. */
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, PlatformPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> seenBefore = new HashSet<>();
    private final CydenoSender console = new Sender("Console", true);
    private final CydenoServicesCore core;

    private StubServer(PlatformType type) {
        this.type = type;
        this.core = new CydenoServicesCore(this);
    }

    public static void main(String[] args) throws Exception {
        PlatformType type = PlatformType.PAPER;
        if (args.length == 2 && args[0].equals("--platform")) {
            type = PlatformType.valueOf(args[1].toUpperCase(Locale.ROOT));
        }
        StubServer server = new StubServer(type);
        server.copyDefaultConfig();
        server.core.start();
        server.core.onVoteReward(info -> server.logger.info("Слушатель голосов: " + info.nickname()
                + " (стрик " + info.streak() + ", команд " + info.commands().size() + ")"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            try {
                server.serverThread.submit(() -> server.console(l)).get();
            } catch (java.util.concurrent.ExecutionException e) {
                server.logger.warn("Ошибка команды «" + l + "»: " + e.getCause());
            }
        }
        server.shutdown();
    }

    private void copyDefaultConfig() throws IOException {
        Path config = dataDir.resolve("config.yml");
        if (Files.exists(config)) return;
        Files.createDirectories(dataDir);
        try (InputStream def = CydenoServicesCore.class.getResourceAsStream("/config.yml")) {
            Files.copy(def, config);
        }
        logger.info("Создан " + config + " из config.yml по умолчанию.");
    }

    /** synchronized: stop из консоли и конец ввода могут прийти вместе — второй вызов ждёт выхода. */
    private synchronized void shutdown() {
        core.stop();
        System.exit(0);
    }

    /* ==================== Консоль ==================== */

    private void console(String line) {
        String[] a = line.split("\\s+");
        PlatformPlayer p = a.length > 1 ? findOnlinePlayer(a[1]) : null;
        switch (a[0]) {
            case "cydeno" -> core.executeCommand(console, Arrays.copyOfRange(a, 1, a.length), async);
            case "as" -> asPlayer(a, line);
            case "join" -> join(a);
            case "quit", "kick" -> leave(p, a[0].equals("kick"), rest(line, 2));
            case "skin" -> core.onPlayerSkin(uuidOf(a[1]), a[1], rest(line, 2));
            // The damage cause is ENTITY_ATTACK only when a killer name is given and FALL
            // otherwise, whereas a real server reports the actual cause of death.
            case "death" -> core.onPlayerDeath(uuidOf(a[1]), a.length > 2 ? uuidOf(a[2]) : null,
                    a.length > 2 ? "ENTITY_ATTACK" : "FALL");
            case "advancement" -> core.onPlayerAdvancement(uuidOf(a[1]), rest(line, 2));
            case "papi" -> papi(a[1]);
            case "rating" -> async.execute(() -> {
                CydenoApiClient.RatingPlayer r = core.ratingPlayer(a[1]);
                logger.info(r == null ? "Рейтинг " + a[1] + ": нет голосов."
                        : "Рейтинг " + a[1] + ": голосов " + r.votes + ", стрик " + r.streak + ", место " + r.position);
            });
            default -> dispatchConsoleDetailed(line);
        }
    }

    private void leave(PlatformPlayer p, boolean kicked, String reason) {
        if (p == null) return;
        online.remove(p.name().toLowerCase(Locale.ROOT));
        if (kicked) core.onPlayerKick(p.uuid(), reason);
        else core.onPlayerQuit(p.uuid(), "quit");
    }

    private void join(String[] a) {
        String name = a[1];
        PlatformPlayer player = new PlatformPlayer(uuidOf(name), name, seenBefore.add(name.toLowerCase(Locale.ROOT)),
                a.length > 2 ? a[2] : null, a.length > 3 ? HostnameUtil.normalize(a[3]) : null, null);
        online.put(name.toLowerCase(Locale.ROOT), player);
        broadcast("&e" + name + " joined the game");
        core.onPlayerJoin(player);
    }

    /** Строка от игрока: /cydeno, другая /команда или сообщение в чат через фильтр. */
    private void asPlayer(String[] a, String line) {
        PlatformPlayer p = findOnlinePlayer(a[1]);
        if (p == null) {
            logger.info("Игрок " + a[1] + " не в сети.");
            return;
        }
        String text = rest(line, 2);
        Sender sender = new Sender(p.name(), false);
        if (text.startsWith("/cydeno")) {
            String[] args = text.split("\\s+");
            core.executeCommand(sender, Arrays.copyOfRange(args, 1, args.length), async);
        } else if (text.startsWith("/")) {
            core.onPlayerCommand(p.uuid(), text);
            logger.info(p.name() + " issued server command: " + text);
        } else {
            ProfanityFilter.Result r = core.chatFilter().check(text);
            if (r.found() && r.text() == null) {
                sender.sendMessage("&cСообщение не отправлено: нецензурная лексика.");
            } else {
                broadcast("<" + p.name() + "> " + (r.found() ? r.text() : text));
            }
        }
    }

    private void papi(String name) {
        PlaceholderService ph = core.placeholders();
        if (ph == null) {
            logger.info("Плейсхолдеры выключены.");
            return;
        }
        async.execute(() -> {
            CydenoApiClient.PlaceholdersData d = ph.resolve(name);
            logger.info(d == null ? "Плейсхолдеры " + name + ": нет данных."
                    : "Плейсхолдеры " + name + ": сумма " + PlaceholderService.formatRubles(d.playerTotalKopecks)
                    + " ₽, заказов " + d.playerOrdersCount + ", топ-донатер " + d.topDonator
                    + " (" + PlaceholderService.formatRubles(d.topDonatorKopecks) + " ₽)");
        });
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : null;
    }

    /** UUID офлайн-режима по нику, как у сервера без авторизации. */
    private static String uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /* ==================== CommandRunner ==================== */

    @Override
    public void dispatchConsole(String command) {
        dispatchConsoleDetailed(command);
    }

    /** Выполняет команду и, как консоль сервера, печатает её ответ. */
    @Override
    public CommandOutcome dispatchConsoleDetailed(String command) {
        CommandOutcome out = run(command);
        if (!out.known) logger.info("Unknown command. Type \"help\" for help.");
        else if (out.response != null) logger.info(out.response);
        return out;
    }

    private CommandOutcome run(String command) {
        String[] a = command.trim().split("\\s+");
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "say":
                broadcast("[Server] " + rest(command.trim(), 1));
                return new CommandOutcome(null, true);
            case "give": {
                if (a.length < 3) return new CommandOutcome("Usage: give <player> <item> [count]", true);
                PlatformPlayer p = findOnlinePlayer(a[1]);
                if (p == null) return new CommandOutcome("No player was found", true);
                String count = a.length > 3 ? a[3] : "1";
                // No item is given and the count is not checked, so the reply is only text,
                // whereas a real server's give command puts the item into the player's inventory.
                return new CommandOutcome("Gave " + count + " [" + a[2] + "] to " + p.name(), true);
            }
            case "tell": {
                PlatformPlayer p = a.length > 1 ? findOnlinePlayer(a[1]) : null;
                if (p == null) return new CommandOutcome("No player was found", true);
                System.out.println("[-> " + p.name() + "] " + rest(command.trim(), 2));
                return new CommandOutcome("You whisper to " + p.name() + ": " + rest(command.trim(), 2), true);
            }
            case "restart":
            case "stop":
                // Stand-in не умеет перезапускаться: и restart, и stop выключают плагин и процесс.
                logger.info("Stopping the server (" + a[0] + ")");
                async.execute(this::shutdown);
                return new CommandOutcome(null, true);
            default:
                return new CommandOutcome(null, false);
        }
    }

    /* ==================== Platform ==================== */

    @Override public PlatformType type() { return type; }
    @Override public String pluginVersion() {
        String v = StubServer.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
    @Override public String artifactFileName() { return "CydenoServices.jar"; }
    @Override public Path dataDirectory() { return dataDir; }
    @Override public CydenoLogger logger() { return logger; }
    @Override public PlatformScheduler scheduler() { return this; }
    @Override public CommandRunner commandRunner() { return this; }
    @Override public Broadcaster broadcaster() { return this; }
    @Override public ServerInfo server() { return this; }

    @Override
    public ConfigSource configSource() {
        try {
            return new YamlConfigSource(dataDir.resolve("config.yml"));
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось прочитать config.yml: " + e.getMessage(), e);
        }
    }

    @Override
    public PlatformPlayer findOnlinePlayer(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void executeSync(Runnable task) {
        serverThread.execute(task);
    }

    @Override
    public void broadcast(String message) {
        System.out.println("[CHAT] " + message);
    }

    /* ==================== ServerInfo ==================== */

    @Override public String serverName() { return "stub-server"; }
    @Override public String mcVersion() { return "1.21.4"; }
    @Override public String softwareName() { return "Paper (stand-in)"; }
    /**
     * Always 20.0, whereas Paper reports ticks per second measured on the running server.
     */
    @Override public double tps() { return 20.0; }
    @Override public int onlineCount() { return online.size(); }
    /**
     * Fixed at 100, whereas a real server takes this limit from its configuration.
     */
    @Override public int maxPlayers() { return 100; }

    @Override
    public List<OnlinePlayer> onlinePlayers() {
        List<OnlinePlayer> list = new ArrayList<>();
        // Ping is always 0 and the world is always "world", whereas a real server reports each
        // player's latency and current world.
        for (PlatformPlayer p : online.values()) list.add(new OnlinePlayer(p.name(), p.uuid(), 0, "world"));
        return list;
    }

    /** Отправитель: консоль (админ) или игрок (без прав администратора). */
    private static final class Sender implements CydenoSender {
        private final String name;
        private final boolean admin;

        Sender(String name, boolean admin) {
            this.name = name;
            this.admin = admin;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[-> " + name + "] " + message);
        }

        @Override
        public boolean isAdmin() {
            return admin;
        }
    }

    /** Логгер консоли сервера. */
    private static final class ConsoleLogger extends AbstractCydenoLogger {
        @Override
        protected void rawInfo(String message) {
            System.out.println("[INFO] " + message);
        }

        @Override
        protected void rawWarn(String message, Throwable throwable) {
            System.out.println("[WARN] " + message + (throwable != null ? " — " + throwable : ""));
        }

        @Override
        protected void rawError(String message, Throwable throwable) {
            System.out.println("[ERROR] " + message + (throwable != null ? " — " + throwable : ""));
        }
    }
}
