/*
 * Periodically checks for a newer build through Updater and remembers the first version that
 * downloads. On Paper, Spigot or Folia it can then restart the server to apply it. start creates a
 * single daemon thread that runs tick 60 seconds later and then with a fixed delay of the
 * configured hours, and tick queues doRestart on that same thread, so the two never overlap.
 * pendingVersion and restartScheduled carry state between runs: once a version is downloaded no
 * further checks happen, and later ticks only retry the restart. stop cancels the repeating task
 * and shuts the thread down.
 */
package ru.cydeno.services.core.update;

import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.cydeno.services.core.ErrorSink;
import ru.cydeno.services.core.config.ServiceConfig;
import ru.cydeno.services.core.platform.Platform;
import ru.cydeno.services.core.platform.PlatformType;
import ru.cydeno.services.core.platform.ServerInfo;

/**
 * Периодически проверяет наличие обновления и скачивает его в папку {@code update}.
 *
 * Если включён {@code autoUpdateRestart}, после скачивания новой версии выполняется
 * настроенная команда рестарта (в основном потоке сервера) при соблюдении условий
 * по онлайну и разрешённым часам.
 */
public final class AutoUpdateTask {

    /**
     * Delay before the first tick, in seconds.
     */
    private static final long FIRST_DELAY_SEC = 60L;

    private final Platform platform;
    private final Updater updater;
    private final ServiceConfig config;
    private final ErrorSink errorSink;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;
    /**
     * Set by the first DOWNLOADED result and never cleared, so later ticks skip Updater.check
     * entirely.
     */
    private volatile String pendingVersion;
    /**
     * True while a doRestart is queued or after it has dispatched its command; reset only when
     * doRestart backs out or fails, which lets a later tick try again.
     */
    private final AtomicBoolean restartScheduled = new AtomicBoolean(false);
    /**
     * Keeps the manual-apply warning to one log line per task instance.
     */
    private final AtomicBoolean warnedManualApply = new AtomicBoolean(false);

    public AutoUpdateTask(Platform platform, Updater updater, ServiceConfig config, ErrorSink errorSink) {
        this.platform = platform;
        this.updater = updater;
        this.config = config;
        this.errorSink = errorSink;
    }

    public void start() {
        // Hours are clamped to at least 1, so 0 or a negative value gives 3600 seconds, and 6
        // gives 21600.
        long intervalSec = Math.max(1, config.autoUpdateCheckIntervalHours) * 3600L;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CydenoServices-AutoUpdate");
            t.setDaemon(true);
            // Exceptions escaping a task on this thread reach the error sink, tagged with the
            // thread name.
            t.setUncaughtExceptionHandler((th, e) -> errorSink.report(e, "AutoUpdate." + th.getName()));
            return t;
        });
        this.future = scheduler.scheduleWithFixedDelay(this::tick, FIRST_DELAY_SEC, intervalSec, TimeUnit.SECONDS);
    }

    public void stop() {
        if (future != null) {
            // Passing false lets a tick that is already running finish; shutdownNow then
            // interrupts the thread and drops a queued doRestart.
            future.cancel(false);
            future = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void tick() {
        try {
            if (pendingVersion == null) {
                // Закачиваем и проверяем — но не применяем автоматически.
                Updater.Result r = updater.check();
                // Any other status leaves pendingVersion null, so the next tick checks again;
                // UP_TO_DATE, NO_INFO and NO_DOWNLOAD_URL pass without a log line here.
                if (r.status != Updater.Status.DOWNLOADED) {
                    if (r.status == Updater.Status.SHA_MISMATCH) {
                        platform.logger().warn("Авто-обновление: SHA-256 не совпал — обновление отклонено (защита от подмены), пропускаем цикл.");
                    } else if (r.status == Updater.Status.NO_CHECKSUM) {
                        platform.logger().warn("Авто-обновление: backend не передал sha256 — обновление отклонено (fail-closed), пропускаем цикл.");
                    }
                    return;
                }
                pendingVersion = r.latestVersion;
                platform.logger().info("Авто-обновление: версия " + r.latestVersion + " скачана. Применится при следующем рестарте сервера.");
            }
            // Without autoUpdateRestart the downloaded file waits for a manual restart; with a
            // restart already queued this tick has nothing left to do.
            if (!config.autoUpdateRestart || restartScheduled.get()) return;

            // Если платформа не поддерживает update folder — пишем warning один раз.
            if (!supportsUpdateFolder()) {
                if (warnedManualApply.compareAndSet(false, true)) {
                    platform.logger().warn(
                        "Авто-обновление: версия " + pendingVersion +
                        " скачана в папку update, но на платформе " + platform.type().id() +
                        " авто-применение недоступно. Замените jar вручную и перезапустите " +
                        "(mode=restart здесь игнорируется во избежание цикла рестартов)."
                    );
                }
                return;
            }

            maybeScheduleRestart();
        } catch (Throwable t) {
            // Catching Throwable keeps exceptions out of the executor, where one would suppress
            // every later run of the fixed-delay task.
            errorSink.report(t, "AutoUpdateTask.tick");
        }
    }

    private void maybeScheduleRestart() {
        if (!conditionsMet()) return;
        // compareAndSet ensures only one restart is queued, even if this is reached again before
        // doRestart resolves.
        if (!restartScheduled.compareAndSet(false, true)) return;
        // Negative warning seconds become 0, which skips the broadcast and queues doRestart with
        // no delay.
        int warn = Math.max(0, config.autoUpdateRestartWarningSeconds);
        String msg = config.autoUpdateRestartMessage;
        if (warn > 0 && msg != null && !msg.isBlank()) {
            // Example: the message "Restart in {seconds}s for {version}" with warn 30 and version
            // 1.4 becomes "Restart in 30s for 1.4".
            String text = msg
                .replace("{version}", pendingVersion == null ? "" : pendingVersion)
                .replace("{seconds}", String.valueOf(warn));
            // A failed broadcast is ignored, so the restart is still queued.
            try { platform.broadcaster().broadcast(text); } catch (Throwable ignored) {}
        }
        platform.logger().info("Авто-обновление: перезапуск через " + warn + " сек для применения " + pendingVersion + ".");
        // Runs on the same single thread as tick after warn seconds, so it cannot overlap a check.
        scheduler.schedule(this::doRestart, warn, TimeUnit.SECONDS);
    }

    private void doRestart() {
        try {
            // Conditions are checked again because players may join, or the hour may change,
            // during the warning period.
            if (!conditionsMet()) {
                // Условия изменились — отменяем рестарт, позволим следующему выполнению попробовать ещё.
                platform.logger().info("Авто-обновление: условия рестарта изменились — отложено.");
                restartScheduled.set(false);
                return;
            }
            String cmd = config.autoUpdateRestartCommand;
            if (cmd == null || cmd.isBlank()) {
                // Fail-safe — вместо выполнения команды пишем warning и отменяем рестарт.
                platform.logger().warn("Авто-обновление: команда рестарта пуста — отмена. "
                    + "Задайте auto-update.restart.command в конфиге.");
                restartScheduled.set(false);
                return;
            }
            // A leading slash is dropped, so "/restart" is dispatched as "restart".
            String command = cmd.startsWith("/") ? cmd.substring(1) : cmd;
            // The console command goes through the platform's sync scheduler; restartScheduled
            // stays true afterwards, so no further restart is attempted.
            platform.scheduler().executeSync(() -> platform.commandRunner().dispatchConsole(command));
        } catch (Throwable t) {
            restartScheduled.set(false);
            errorSink.report(t, "AutoUpdateTask.doRestart");
        }
    }

    private boolean supportsUpdateFolder() {
        PlatformType t = platform.type();
        // Only these three types count as supporting the update folder; any other type takes the
        // one-time manual-apply warning path in tick.
        return t == PlatformType.PAPER || t == PlatformType.SPIGOT || t == PlatformType.FOLIA;
    }

    private boolean conditionsMet() {
        ServerInfo s = platform.server();
        // More players than the limit block the restart; with a limit of 0, a single online player
        // is enough to block it.
        if (s.onlineCount() > config.autoUpdateRestartMaxPlayers) return false;
        if (!config.autoUpdateRestartAllowedHours.isEmpty()) {
            // Hour in the system default time zone, 0 to 23; an empty allowed-hours set permits
            // every hour.
            int hour = LocalTime.now().getHour();
            return config.autoUpdateRestartAllowedHours.contains(hour);
        }
        return true;
    }
}
