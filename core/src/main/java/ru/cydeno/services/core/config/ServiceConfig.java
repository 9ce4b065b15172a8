/*
 * Reads plugin settings from a ConfigSource and freezes them into a ServiceConfig whose public
 * fields are final. Every value is read through the static load method. It fills a private mutable
 * Builder key by key, applying a default for each key and trimming, lowercasing or clamping values
 * as it goes. It then hands the builder to the private constructor, which copies it field by
 * field. The streak, allowed-hours and blocked-command collections that load builds itself are
 * wrapped as unmodifiable before they are stored.
 */
package ru.cydeno.services.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Неизменяемая типобезопасная конфигурация плагина.
 * Строится через {@link #load(ConfigSource)} из любого источника.
 */
public final class ServiceConfig {

    /**
     * Trimmed, with one trailing slash removed, so callers can append paths starting with "/".
     */
    public final String apiUrl;
    public final String serverToken;
    public final String serverName;
    public final String modeName;
    /** Режим прокси в нижнем регистре, по умолчанию "auto". */
    public final String proxyMode;

    public final boolean tradeEnabled;
    public final boolean ratingEnabled;

    /**
     * The poll interval, flush interval and batch size are each at least 1, so a configured 0 or
     * negative value becomes 1.
     */
    public final int pollIntervalSec;
    public final int eventFlushIntervalSec;
    public final int eventBatchSize;

    public final boolean showErrors;
    public final boolean debug;
    public final boolean errorReportingEnabled;

    public final boolean trackDeaths;
    public final boolean trackAdvancements;
    public final boolean trackCommands;

    /** Глобальное объявление в чат. */
    public final boolean broadcastEnabled;
    /** Шаблон сообщения объявления. */
    public final String broadcastMessage;
    /**
     * Stored as returned by the source's getStringList, without wrapping or copying here.
     */
    public final List<String> ratingVoteRewards;
    /** milestone (серия подряд) → список команд награды за точный milestone. */
    public final Map<Integer, List<String>> ratingStreakRewards;
    /** Размер топа рейтинга, 1..50. */
    public final int ratingTopSize;
    /** Управлять ли голограммами топа. */
    public final boolean ratingTopHologram;
    public final String ratingVoteMessage;
    public final String ratingVerifyCode;

    public final boolean placeholdersEnabled;
    /**
     * At least 10: a configured 5 is stored as 10.
     */
    public final long placeholdersRefreshSec;

    /** Авто-обновление плагина. {@code mode = manual|restart}. */
    public final boolean autoUpdateEnabled;
    /**
     * At least 1 hour.
     */
    public final int autoUpdateCheckIntervalHours;
    /**
     * True only when auto-update.mode is "restart" in any letter case; any other text means manual
     * mode.
     */
    public final boolean autoUpdateRestart;
    /**
     * Never negative: load clamps it at 0.
     */
    public final int autoUpdateRestartMaxPlayers;
    /** Часы (0-23) суток, в которые разрешён рестарт. */
    public final List<Integer> autoUpdateRestartAllowedHours;
    /**
     * Never negative: load clamps it at 0.
     */
    public final int autoUpdateRestartWarningSeconds;
    public final String autoUpdateRestartCommand;
    public final String autoUpdateRestartMessage;

    /** Фильтр чата. Выкл. по умолч. */
    public final boolean chatFilterEnabled;
    /** "censor" | "block". */
    public final String chatFilterMode;

    /** Команды, которые ЗАПРЕЩЕНО выполнять выдаче (нижний регистр). */
    public final Set<String> deliveryBlockedCommands;

    /** Критичные команды по умолчанию — используются, если в конфиге список пуст. */
    public static final Set<String> DEFAULT_BLOCKED_COMMANDS = Set.of(
        "op", "deop", "stop", "restart",
        "whitelist:off", "whitelist:on", "whitelist:reload",
        "execute", "gamemode", "gm",
        "ban", "ban-ip", "pardon", "pardon-ip", "kick",
        "tps", "reload", "rl", "plugins", "pl",
        "bukkit:reload", "bukkit:plugins", "bukkit:pl",
        "minecraft:stop", "minecraft:op", "minecraft:deop", "minecraft:execute",
        "minecraft:gamemode", "minecraft:kick", "minecraft:ban", "minecraft:pardon"
    );

    /**
     * Private, so load is the only way to get an instance; fields are copied as-is with no further
     * checks.
     */
    private ServiceConfig(Builder b) {
        this.apiUrl         = b.apiUrl;
        this.serverToken    = b.serverToken;
        this.serverName     = b.serverName;
        this.modeName       = b.modeName;
        this.proxyMode      = b.proxyMode;
        this.tradeEnabled   = b.tradeEnabled;
        this.ratingEnabled  = b.ratingEnabled;
        this.pollIntervalSec      = b.pollIntervalSec;
        this.eventFlushIntervalSec = b.eventFlushIntervalSec;
        this.eventBatchSize = b.eventBatchSize;
        this.showErrors     = b.showErrors;
        this.debug          = b.debug;
        this.errorReportingEnabled = b.errorReportingEnabled;
        this.trackDeaths    = b.trackDeaths;
        this.trackAdvancements = b.trackAdvancements;
        this.trackCommands  = b.trackCommands;
        this.broadcastEnabled = b.broadcastEnabled;
        this.broadcastMessage = b.broadcastMessage;
        this.ratingVoteRewards = b.ratingVoteRewards;
        this.ratingStreakRewards = b.ratingStreakRewards;
        this.ratingTopSize = b.ratingTopSize;
        this.ratingTopHologram = b.ratingTopHologram;
        this.ratingVoteMessage = b.ratingVoteMessage;
        this.ratingVerifyCode = b.ratingVerifyCode;
        this.placeholdersEnabled    = b.placeholdersEnabled;
        this.placeholdersRefreshSec = b.placeholdersRefreshSec;
        this.deliveryBlockedCommands = b.deliveryBlockedCommands;
        this.autoUpdateEnabled = b.autoUpdateEnabled;
        this.autoUpdateCheckIntervalHours = b.autoUpdateCheckIntervalHours;
        this.autoUpdateRestart = b.autoUpdateRestart;
        this.autoUpdateRestartMaxPlayers = b.autoUpdateRestartMaxPlayers;
        this.autoUpdateRestartAllowedHours = b.autoUpdateRestartAllowedHours;
        this.autoUpdateRestartWarningSeconds = b.autoUpdateRestartWarningSeconds;
        this.autoUpdateRestartCommand = b.autoUpdateRestartCommand;
        this.autoUpdateRestartMessage = b.autoUpdateRestartMessage;
        this.chatFilterEnabled = b.chatFilterEnabled;
        this.chatFilterMode = b.chatFilterMode;
    }

    // ── Загрузка ─────────────────────────────────────────────────────────────

    public static ServiceConfig load(ConfigSource s) {
        Builder b = new Builder();

        // Only one trailing slash is dropped: "/v2/" becomes "/v2", while "/v2//" becomes "/v2/".
        String rawUrl = s.getString("api-url", "https://api.service.example/v2").trim();
        b.apiUrl         = rawUrl.endsWith("/") ? rawUrl.substring(0, rawUrl.length() - 1) : rawUrl;
        b.serverToken    = s.getString("server-token", "").trim();
        b.serverName     = s.getString("server-name", "Сервер");
        b.modeName       = s.getString("mode-name", "");
        // The proxy mode is lowercased but not trimmed, so surrounding spaces stay in the value.
        b.proxyMode      = s.getString("proxy-mode", "auto").toLowerCase();
        b.tradeEnabled   = s.getBoolean("services.trade.enabled", true);
        b.ratingEnabled  = s.getBoolean("services.rating.enabled", true);
        b.pollIntervalSec       = Math.max(1, s.getInt("intervals.poll-interval", 5));
        b.eventFlushIntervalSec = Math.max(1, s.getInt("intervals.event-flush-interval", 5));
        b.eventBatchSize        = Math.max(1, s.getInt("intervals.event-batch-size", 50));
        b.showErrors     = s.getBoolean("logging.show-errors", true);
        b.debug          = s.getBoolean("logging.debug", false);
        b.errorReportingEnabled = s.getBoolean("error-reporting.enabled", true);
        b.trackDeaths    = s.getBoolean("features.track-deaths", true);
        b.trackAdvancements = s.getBoolean("features.track-advancements", true);
        b.trackCommands  = s.getBoolean("features.track-commands", true);
        b.broadcastEnabled = s.getBoolean("broadcast.enabled", true);
        b.broadcastMessage = s.getString("broadcast.message", "").trim();
        b.ratingVoteRewards = s.getStringList("rating.vote-rewards");
        // LinkedHashMap keeps milestones in the order they are listed; if the same number appears
        // twice, the later put overwrites the earlier one.
        Map<Integer, List<String>> streaks = new LinkedHashMap<>();
        for (String key : s.getStringList("rating.streak-milestones")) {
            try {
                // The reward key is built from the parsed number, not the raw text, so an entry "
                // 07 " reads its commands from "rating.streak-rewards.7".
                int milestone = Integer.parseInt(key.trim());
                List<String> cmds = s.getStringList("rating.streak-rewards." + milestone);
                // Milestones with no reward commands are left out, so every map entry has at least
                // one command.
                if (!cmds.isEmpty()) streaks.put(milestone, cmds);
            } catch (NumberFormatException ignored) { /* пропускаем битый milestone */ }
        }
        b.ratingStreakRewards = Collections.unmodifiableMap(streaks);
        // Clamped to the range 1..50: 0 becomes 1, 80 becomes 50, and 10 is used when the key is
        // absent.
        b.ratingTopSize       = Math.max(1, Math.min(50, s.getInt("rating.top.size", 10)));
        b.ratingTopHologram   = s.getBoolean("rating.top.hologram", false);
        b.ratingVoteMessage   = s.getString("rating.messages.vote",
            "&8[&dRating&8] &f{player} &7проголосовал за сервер — спасибо!");
        b.ratingVerifyCode    = s.getString("rating.verify-code", "").trim();
        b.placeholdersEnabled    = s.getBoolean("placeholders.enabled", true);
        b.placeholdersRefreshSec = Math.max(10L, s.getLong("placeholders.refresh-seconds", 30L));

        b.autoUpdateEnabled = s.getBoolean("auto-update.enabled", false);
        b.autoUpdateCheckIntervalHours = Math.max(1, s.getInt("auto-update.check-interval-hours", 6));
        // Any mode other than "restart" falls back to false, including typos.
        b.autoUpdateRestart = "restart".equalsIgnoreCase(s.getString("auto-update.mode", "manual").trim());
        b.autoUpdateRestartMaxPlayers = Math.max(0, s.getInt("auto-update.restart.max-players", 0));
        List<Integer> hours = new ArrayList<>();
        // Hours are read as strings so that one bad entry can be skipped without failing the whole
        // list.
        for (String h : s.getStringList("auto-update.restart.allowed-hours")) {
            try {
                int v = Integer.parseInt(h.trim());
                // Values outside 0..23 are dropped silently, so "24" is ignored while "3" is kept.
                // Duplicates are kept because a list is used.
                if (v >= 0 && v <= 23) hours.add(v);
            } catch (NumberFormatException ignored) { /* пропускаем битое значение */ }
        }
        b.autoUpdateRestartAllowedHours = Collections.unmodifiableList(hours);
        b.autoUpdateRestartWarningSeconds = Math.max(0, s.getInt("auto-update.restart.warning-seconds", 60));
        // The restart command is trimmed but otherwise stored as written.
        b.autoUpdateRestartCommand = s.getString("auto-update.restart.command", "restart").trim();
        b.autoUpdateRestartMessage = s.getString("auto-update.restart.message",
            "&8[&dService&8] &eОбновление {version}: сервер перезапустится через {seconds} сек.");

        List<String> blocked = s.getStringList("delivery.blocked-commands");
        // The defaults apply only when the configured list is empty. A non-empty list fully
        // replaces them rather than adding to them.
        if (blocked.isEmpty()) {
            b.deliveryBlockedCommands = DEFAULT_BLOCKED_COMMANDS;
        } else {
            Set<String> set = new HashSet<>();
            for (String c : blocked) {
                // Entries are trimmed and lowercased, so " OP " and "op" both become "op". The
                // HashSet also merges duplicates.
                String norm = c.trim().toLowerCase();
                if (!norm.isEmpty()) set.add(norm);
            }
            b.deliveryBlockedCommands = Collections.unmodifiableSet(set);
        }

        b.chatFilterEnabled = s.getBoolean("chat-filter", false);
        String fmode = s.getString("chat-filter-mode", "censor").trim();
        // Only "block", in any letter case, selects block mode. Anything else, including an empty
        // or unknown value, becomes "censor", so the field holds one of exactly two values.
        b.chatFilterMode = "block".equalsIgnoreCase(fmode) ? "block" : "censor";

        // Every builder field has been assigned by this point, so the constructor never sees
        // Java's default null or zero values.
        return new ServiceConfig(b);
    }

    // ── Builder ──────────────────────────────────────────────────────────────

    private static final class Builder {
        /**
         * A mutable holder used only inside load. Fields left unassigned would stay null, false or
         * 0, so any new setting needs both an assignment in load and a copy in the constructor.
         */
        String apiUrl, serverToken, serverName, modeName, proxyMode;
        boolean tradeEnabled, ratingEnabled;
        int pollIntervalSec, eventFlushIntervalSec, eventBatchSize;
        boolean showErrors, debug, errorReportingEnabled;
        boolean trackDeaths, trackAdvancements, trackCommands;
        boolean broadcastEnabled;
        String broadcastMessage;
        List<String> ratingVoteRewards;
        Map<Integer, List<String>> ratingStreakRewards;
        int ratingTopSize;
        boolean ratingTopHologram;
        String ratingVoteMessage, ratingVerifyCode;
        boolean placeholdersEnabled;
        long placeholdersRefreshSec;
        Set<String> deliveryBlockedCommands;
        boolean autoUpdateEnabled, autoUpdateRestart;
        /**
         * Holds the check interval, the player limit and the warning delay, which load clamps to
         * at least 1, at least 0 and at least 0 respectively.
         */
        int autoUpdateCheckIntervalHours, autoUpdateRestartMaxPlayers, autoUpdateRestartWarningSeconds;
        List<Integer> autoUpdateRestartAllowedHours;
        String autoUpdateRestartCommand, autoUpdateRestartMessage;
        boolean chatFilterEnabled;
        String chatFilterMode;
    }
}
