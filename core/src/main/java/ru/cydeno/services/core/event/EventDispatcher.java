/*
 * Sends queued plugin events to the backend API on one daemon thread. start schedules
 * flushWithRetry at a fixed delay. submit enqueues an event and, for a critical one, queues an
 * extra flush on that same thread. stop cancels the schedule and can run one last flush with a
 * time limit. Each flush takes a batch from EventQueue, turns it into JSON with
 * EventQueue.toJsonBatch and posts it through CydenoApiClient, and a failed batch goes back into
 * the queue. Because all flush work shares one thread, scheduled, critical and final flushes never
 * overlap, and each waits behind the one before it.
 */
package ru.cydeno.services.core.event;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.cydeno.services.core.ErrorSink;
import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.lib.gson.JsonObject;

public final class EventDispatcher {

    /**
     * Seconds to sleep after each failed flush attempt. With four entries, one flushWithRetry run
     * makes at most five attempts, waiting 5, 15, 60 and 300 seconds between them.
     */
    private static final long[] BACKOFF_SEC = {5, 15, 60, 300};
    private static final long   FINAL_DRAIN_TIMEOUT_SEC = 3;

    private final CydenoApiClient api;
    private final EventQueue       queue;
    private final CydenoLogger    logger;
    private final ErrorSink        errorSink;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?>       scheduledFlush;

    public EventDispatcher(CydenoApiClient api, EventQueue queue, CydenoLogger logger, ErrorSink errorSink) {
        this.api = api;
        this.queue = queue;
        this.logger = logger;
        this.errorSink = errorSink;
    }

    public void start(int flushIntervalSec) {
        // Clamps the interval to at least one second, so 0 or a negative config value gives a 1 s
        // period; scheduleWithFixedDelay would reject a delay of zero or less.
        long sec = Math.max(1, flushIntervalSec);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CydenoServices-Flush");
            // The daemon flag keeps the flush thread from holding the JVM open, and uncaught
            // errors go to the error sink tagged with the thread name.
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((th, e) -> errorSink.report(e, "Flush." + th.getName()));
            return t;
        });
        this.scheduledFlush = scheduler.scheduleWithFixedDelay(
            this::flushWithRetry, sec, sec, TimeUnit.SECONDS
        );
    }

    /** Останавливает планировщик. {@code drainSynchronously=true} для shutdown
     *  плагина — финальный flush до таймаута {@value FINAL_DRAIN_TIMEOUT_SEC}с. */
    public void stop(boolean drainSynchronously) {
        if (scheduledFlush != null) {
            scheduledFlush.cancel(false);
            scheduledFlush = null;
        }
        // The drain task is queued on the same single thread, so it starts only after any running
        // flushWithRetry, including its backoff sleeps, has finished; the wait is capped at three
        // seconds either way.
        ScheduledExecutorService current = scheduler;
        if (drainSynchronously && current != null && !current.isShutdown()) {
            try {
                Future<?> drain = current.submit(this::flushOnce);
                drain.get(FINAL_DRAIN_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                logger.warn("Финальный flush не уложился в " + FINAL_DRAIN_TIMEOUT_SEC + "с — "
                    + queue.size() + " событий отброшено, выдача покупок не затронута.");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                logger.warn("Финальный flush упал", t);
            }
        }
        if (scheduler != null) {
            // shutdownNow interrupts a flush that is still sleeping in backoff, which makes
            // flushWithRetry return.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Записывает событие в очередь. Если critical — сразу триггерит flush. */
    public void submit(PluginEvent event) {
        queue.offer(event);
        // A critical event triggers an extra flush right away instead of waiting for the next
        // fixed-delay run; before start or after stop the event just stays in the queue.
        if (event.critical && scheduler != null && !scheduler.isShutdown()) {
            scheduler.submit(this::flushWithRetry);
        }
    }

    private void flushWithRetry() {
        int attempt = 0;
        // Example: attempts 0 to 3 each sleep BACKOFF_SEC[attempt] after failing. Attempt 4 fails
        // and takes the exhausted branch, so the events wait for the next scheduled run.
        while (attempt < BACKOFF_SEC.length + 1) {
            // Returns as soon as the queue is empty, so an idle scheduled run sends nothing.
            if (queue.size() == 0) return;
            boolean ok = flushOnce();
            if (ok) return;
            if (attempt >= BACKOFF_SEC.length) {
                logger.warn("events: исчерпаны retry, " + queue.size() + " событий ждут следующего цикла");
                return;
            }
            try {
                Thread.sleep(BACKOFF_SEC[attempt] * 1000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            attempt++;
        }
    }

    /**
     * Один цикл flush. Возвращает true если запрос прошёл (или очередь пуста).
     * При false — события автоматически возвращаются в очередь.
     */
    private boolean flushOnce() {
        // Takes at most batchSize events, and a run stops after one successful send, so 25 queued
        // events with batchSize 10 need three runs.
        List<PluginEvent> batch = queue.drain();
        if (batch.isEmpty()) return true;
        JsonObject body = EventQueue.toJsonBatch(batch);
        boolean ok = api.sendEvents(body);
        if (ok) {
            queue.markFlushed();
            return true;
        }
        // Failed events go back to the tail, behind anything queued in the meantime.
        queue.requeue(batch);
        return false;
    }
}
