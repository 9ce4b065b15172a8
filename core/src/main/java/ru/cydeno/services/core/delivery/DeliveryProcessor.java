/*
 * Polls the Cydeno backend on one background thread and carries out each returned delivery on the
 * platform's synchronous scheduler. Each poll runs through tick and then tickInternal. A
 * successful poll hands deliveries, broadcasts and vote rewards to the scheduler and resets the
 * failure count. A transient error raises the count and lengthens the next wait. executeDelivery
 * checks the nickname, whether the player is online and each command against the block list. It
 * then runs the console commands, acknowledges the result to the API and submits a plugin event.
 * queuedForOffline links a delivery that was deferred for an offline player to its later success,
 * so the time spent waiting can be reported.
 */
package ru.cydeno.services.core.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import ru.cydeno.services.core.ErrorSink;
import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.broadcast.BroadcastFormatter;
import ru.cydeno.services.core.event.EventDispatcher;
import ru.cydeno.services.core.event.PluginEvent;
import ru.cydeno.services.core.platform.CommandOutcome;
import ru.cydeno.services.core.platform.CommandRunner;
import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.core.platform.Platform;
import ru.cydeno.services.core.platform.PlatformPlayer;
import ru.cydeno.services.core.platform.PlatformScheduler;
import ru.cydeno.services.lib.gson.JsonObject;

public final class DeliveryProcessor {

    /**
     * Accepts 2 to 24 characters from letters, digits, underscore, dot and hyphen, plus inner
     * spaces. The first and last character cannot be a space: "ab" and "a b" match, but " ab" and
     * a 25-character name do not.
     */
    private static final Pattern SAFE_NICK = Pattern.compile(
            "^[A-Za-z0-9_.\\-](?:[A-Za-z0-9_. \\-]{1,22})?[A-Za-z0-9_.\\-]$");

    private final Platform                          platform;
    private final CydenoApiClient                  api;
    private final EventDispatcher                   dispatcher;
    private final BroadcastFormatter                broadcaster;
    private final PlatformScheduler                 scheduler;
    private final CommandRunner                     commandRunner;
    private final CydenoLogger                     logger;
    private final ErrorSink                         errorSink;
    private final Consumer<CydenoApiClient.VoteReward> voteRewardHandler;
    private final Set<String>                       blockedCommands;
    /**
     * Maps a paymentId to the epoch millis when its delivery was refused because the player was
     * offline. The entry is removed when a later delivery with the same paymentId succeeds.
     */
    private final ConcurrentHashMap<String, Long>   queuedForOffline = new ConcurrentHashMap<>();

    /**
     * Stops a second tick from running while one is still in progress; the single-thread executor
     * should already prevent this.
     */
    private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    private static final int  MAX_BACKOFF_SHIFT = 6;
    private static final long MAX_BACKOFF_SEC   = 60L;
    private static final int  LOG_EVERY_TICKS   = 12;

    private ScheduledExecutorService pollExecutor;
    private ScheduledFuture<?>       pollFuture;
    private volatile boolean         running;
    private long                     basePollSec      = 5;
    /**
     * Read and written only inside tick and tickInternal, which run on the one poll thread.
     */
    private int                      consecutiveFailures = 0;

    public DeliveryProcessor(Platform platform,
                             CydenoApiClient api,
                             EventDispatcher dispatcher,
                             BroadcastFormatter broadcaster,
                             ErrorSink errorSink,
                             Consumer<CydenoApiClient.VoteReward> voteRewardHandler,
                             Set<String> blockedCommands) {
        this.platform          = platform;
        this.api               = api;
        this.dispatcher        = dispatcher;
        this.broadcaster       = broadcaster;
        this.scheduler         = platform.scheduler();
        this.commandRunner     = platform.commandRunner();
        this.logger            = platform.logger();
        this.errorSink         = errorSink;
        this.voteRewardHandler = voteRewardHandler;
        this.blockedCommands   = blockedCommands;
    }

    public void start(int pollIntervalSec) {
        // Intervals of zero or below are raised to 1 second. The first poll runs 1 second after
        // start, whatever the interval.
        this.basePollSec         = Math.max(1, pollIntervalSec);
        this.running             = true;
        this.consecutiveFailures = 0;
        this.pollExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CydenoServices-LongPoll");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((th, e) -> errorSink.report(e, "LongPoll." + th.getName()));
            return t;
        });
        scheduleNext(1);
    }

    public void stop() {
        running = false;
        // cancel(true) interrupts a poll that is in progress. Clearing running first makes the
        // finally block in tick skip rescheduling.
        if (pollFuture != null) { pollFuture.cancel(true); pollFuture = null; }
        if (pollExecutor != null) { pollExecutor.shutdownNow(); pollExecutor = null; }
    }

    private void scheduleNext(long delaySec) {
        // When stop has already run, the chain of polls ends here.
        if (!running || pollExecutor == null) return;
        pollFuture = pollExecutor.schedule(this::tick, delaySec, TimeUnit.SECONDS);
    }

    /** При нескольких подряд сбоях увеличиваем паузу. */
    private long backoffSec() {
        // The delay doubles with each failure and is capped at 60 s. With base 5: 1 failure gives
        // 10, 2 give 20, 3 give 40 and 4 give 80, which is capped to 60. The shift cap of 6 keeps
        // the multiplier at 64 or below.
        int shift   = Math.min(consecutiveFailures, MAX_BACKOFF_SHIFT);
        long delay  = basePollSec * (1L << shift);
        return Math.min(delay, MAX_BACKOFF_SEC);
    }

    private void tick() {
        if (!pollInFlight.compareAndSet(false, true)) {
            scheduleNext(basePollSec);
            return;
        }
        // An exception thrown from tickInternal leaves this delay at the base interval and does
        // not count as a failure.
        long nextDelay = basePollSec;
        try {
            boolean ok = tickInternal();
            if (ok) {
                if (consecutiveFailures > 0) {
                    logger.info("Соединение с Cydeno восстановлено");
                }
                consecutiveFailures = 0;
            } else {
                consecutiveFailures++;
                nextDelay = backoffSec();
            }
        } catch (Throwable t) {
            errorSink.report(t, "DeliveryProcessor.tick");
        } finally {
            pollInFlight.set(false);
            // Every tick schedules the next one, so polling continues until stop clears running.
            scheduleNext(nextDelay);
        }
    }

    /** Возвращает true при успешном опросе, false при временной ошибке. */
    private boolean tickInternal() {
        var resp = api.poll();
        if (resp.transientError) {
            // Logs on the first failure of a run, then only when consecutiveFailures is 11, 23, 35
            // and so on, so a long outage does not flood the log.
            if (consecutiveFailures == 0
                    || (consecutiveFailures + 1) % LOG_EVERY_TICKS == 0) {
                logger.warn("Бэкенд Cydeno недоступен (" + resp.errorReason
                        + "), повтор через " + backoffSec() + "с");
            }
            return false;
        }
        if (resp.deliveries != null && !resp.deliveries.isEmpty()) {
            // All deliveries from one poll run in a single synchronous task, one after another in
            // the order returned. Each broadcast and each vote reward gets its own task.
            scheduler.executeSync(() -> {
                for (var d : resp.deliveries) executeDelivery(d);
            });
        }
        if (resp.broadcasts != null) {
            for (var b : resp.broadcasts) {
                scheduler.executeSync(() -> broadcaster.send(b));
            }
        }
        if (resp.voteRewards != null && voteRewardHandler != null) {
            for (var vr : resp.voteRewards) {
                scheduler.executeSync(() -> voteRewardHandler.accept(vr));
            }
        }
        return true;
    }

    private void executeDelivery(CydenoApiClient.PendingDelivery d) {
        // A null delivery is acknowledged with an empty id. No failure event is sent for it,
        // because the event payload needs fields from the delivery.
        if (d == null || d.commands == null || d.commands.isEmpty()) {
            api.acknowledgeAsync(d == null ? "" : d.id, false, "Пустой список команд");
            if (d != null) emitFailed(d, "EMPTY_COMMANDS", 1);
            return;
        }

        // The nickname is substituted into console commands, so a name that fails the pattern is
        // refused before any command runs.
        if (d.playerNickname == null || !SAFE_NICK.matcher(d.playerNickname).matches()) {
            logger.warn("Заблокирована доставка " + d.id + ": небезопасный никнейм");
            api.acknowledgeAsync(d.id, false, "invalid_player_name");
            emitFailed(d, "INVALID_PLAYER_NAME", 1);
            return;
        }

        PlatformPlayer target = platform.findOnlinePlayer(d.playerNickname);
        // An offline player causes a failed acknowledgement unless allowOffline is true. The time
        // is recorded against the paymentId so a later successful delivery can report how long it
        // waited.
        if (target == null && !Boolean.TRUE.equals(d.allowOffline)) {
            api.acknowledgeAsync(d.id, false, "Player offline");
            if (d.paymentId != null) queuedForOffline.put(d.paymentId, System.currentTimeMillis());
            emitQueuedForOffline(d);
            return;
        }

        List<CydenoApiClient.CommandResult> results = new ArrayList<>();
        String current = null;
        try {
            String serverName = platform.server().serverName();
            String playerArg  = playerArgument(d.playerNickname);
            for (String raw : d.commands) {
                // Placeholders are replaced before the block check, so the block list sees the
                // final command text. A nickname with a space is inserted in double quotes.
                String cmd = raw
                        .replace("{player}", playerArg).replace("%player%", playerArg)
                        .replace("%player_name%", playerArg)
                        .replace("{server}", serverName).replace("%server_name%", serverName);
                // Removes one leading slash so the root word matches block-list entries that have
                // no slash.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                current = cmd;

                String blockedAs = matchBlocked(cmd);
                if (blockedAs != null) {
                    logger.error("Заблокирована опасная команда из API: " + blockedAs
                            + " (delivery=" + d.id + ")");
                    results.add(new CydenoApiClient.CommandResult(cmd,
                            "Команда запрещена плагином: " + blockedAs, false));
                    // Commands earlier in the same delivery have already run. Their results are
                    // sent along with the blocked one, and the remaining commands are skipped.
                    api.acknowledgeAsync(d.id, false, "command_blocked", results);
                    emitFailed(d, "COMMAND_BLOCKED", 1);
                    return;
                }

                CommandOutcome outcome = commandRunner.dispatchConsoleDetailed(cmd);
                // An unknown command is recorded with known=false, but it does not stop the
                // delivery or change the success acknowledgement below.
                if (!outcome.known) {
                    logger.warn("Сервер не знает команду из выдачи: " + cmd + " (delivery=" + d.id + ")");
                }
                results.add(new CydenoApiClient.CommandResult(cmd,
                        outcome.response != null ? outcome.response
                                : (outcome.known ? null : "Сервер не знает такую команду"),
                        outcome.known));
            }

            // The acknowledgement reports success once every command has been dispatched, even if
            // some were unknown.
            api.acknowledgeAsync(d.id, true, null, results);

            Long queuedAt = d.paymentId != null ? queuedForOffline.remove(d.paymentId) : null;
            // Time in the queue is in whole seconds: queued at 1,000 ms and delivered at 91,000 ms
            // gives 90.
            if (queuedAt != null) emitDeliveredOnJoin(d, (System.currentTimeMillis() - queuedAt) / 1000);
            else emitDelivered(d);

            logger.info("Выдано: " + d.playerNickname + " (" + d.commands.size() + " команд)");
        } catch (Throwable t) {
            logger.warn("Ошибка выдачи " + d.id, t);
            // current holds the last command that reached the loop body, so the command that threw
            // is added to the results with the exception message.
            if (current != null) {
                results.add(new CydenoApiClient.CommandResult(current,
                        String.valueOf(t.getMessage()), false));
            }
            api.acknowledgeAsync(d.id, false, t.getMessage(), results);
            emitFailed(d, t.getClass().getSimpleName(), 1);
            errorSink.report(t, "DeliveryProcessor.executeDelivery");
        }
    }

    /**
     * Nicknames that contain a space are wrapped in double quotes so they stay a single argument.
     */
    private static String playerArgument(String nickname) {
        return nickname.indexOf(' ') >= 0 ? "\"" + nickname + "\"" : nickname;
    }

    /**
     * Returns the matching block-list key, or null if nothing matches. A key is either the
     * lowercased first word or "root:sub" built from the first two words. For example, "Op Steve"
     * matches "op", and "lp user x" matches "lp:user". Block-list entries must be lowercase to
     * match.
     */
    private String matchBlocked(String cmd) {
        String[] parts = cmd.trim().split("\\s+");
        // Splitting a blank string gives a single empty element, which would otherwise be looked
        // up as a root.
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        String root = parts[0].toLowerCase();
        if (blockedCommands.contains(root)) return root;
        if (parts.length >= 2) {
            String sub = root + ":" + parts[1].toLowerCase();
            if (blockedCommands.contains(sub)) return sub;
        }
        return null;
    }

    private void emitDelivered(CydenoApiClient.PendingDelivery d) {
        JsonObject p = baseDeliveryPayload(d);
        p.addProperty("deliveredAt",      System.currentTimeMillis());
        // Reports the number of commands in the delivery, including any the server did not
        // recognise.
        p.addProperty("commandsExecuted", d.commands.size());
        p.addProperty("success",          true);
        dispatcher.submit(new PluginEvent("purchase.delivered", p, true));
    }

    private void emitDeliveredOnJoin(CydenoApiClient.PendingDelivery d, long timeInQueueSec) {
        JsonObject p = baseDeliveryPayload(d);
        p.addProperty("timeInQueueSec", timeInQueueSec);
        dispatcher.submit(new PluginEvent("purchase.delivered_on_join", p, true));
    }

    /**
     * Every call site shown passes 1 as attemptN.
     */
    private void emitFailed(CydenoApiClient.PendingDelivery d, String code, int attemptN) {
        JsonObject p = baseDeliveryPayload(d);
        p.addProperty("errorCode", code);
        p.addProperty("attemptN",  attemptN);
        dispatcher.submit(new PluginEvent("purchase.failed", p, true));
    }

    private void emitQueuedForOffline(CydenoApiClient.PendingDelivery d) {
        JsonObject p = baseDeliveryPayload(d);
        // Unlike the other three events, this one is built without the third constructor argument.
        dispatcher.submit(new PluginEvent("purchase.queued_for_offline", p));
    }

    /**
     * Absent fields are left out of the payload rather than added as nulls.
     */
    private JsonObject baseDeliveryPayload(CydenoApiClient.PendingDelivery d) {
        JsonObject p = new JsonObject();
        if (d.paymentId   != null) p.addProperty("paymentId", d.paymentId);
        if (d.playerUuid  != null) p.addProperty("uuid",      d.playerUuid);
        if (d.packageId   != null) p.addProperty("packageId", d.packageId);
        return p;
    }
}
