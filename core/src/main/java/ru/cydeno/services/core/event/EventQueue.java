/*
 * Bounded buffer of PluginEvent objects, safe for several threads, sitting between producers
 * calling offer and the dispatcher's flush thread. The flush thread pulls batches with drain and
 * returns failed ones with requeue. Once the queue holds MAX_QUEUE_SIZE events, a non-critical
 * newcomer is discarded, while a critical one evicts an older event to make room. The class also
 * counts dropped events, records when the last flush succeeded, and builds the JSON request body
 * for a batch.
 */
package ru.cydeno.services.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.lib.gson.JsonArray;
import ru.cydeno.services.lib.gson.JsonObject;

public final class EventQueue {

    /**
     * Лимит очереди. При переполнении некритические события дропаются,
     * critical оставляем.
     */
    private static final int MAX_QUEUE_SIZE = 10_000;

    private final ConcurrentLinkedQueue<PluginEvent> queue = new ConcurrentLinkedQueue<>();
    private final AtomicLong lastSuccessfulFlush = new AtomicLong(0);
    private final AtomicLong droppedEvents = new AtomicLong(0);
    private final CydenoLogger logger;
    private final int batchSize;

    public EventQueue(int batchSize, CydenoLogger logger) {
        this.batchSize = batchSize;
        this.logger = logger;
    }

    public void offer(PluginEvent event) {
        // At 10,000 queued events a non-critical event is only counted as dropped and is never
        // stored.
        if (queue.size() >= MAX_QUEUE_SIZE) {
            if (!event.critical) {
                droppedEvents.incrementAndGet();
                return;
            }
            // critical событие защищаем — дропаем первое некритическое, а если их нет,
            // то первое событие для освобождения места.
            PluginEvent victim = null;
            // Scans from the head, so the oldest non-critical event is evicted. If all events are
            // critical, or a concurrent drain already took the chosen one, poll evicts the head
            // instead.
            for (PluginEvent e : queue) if (!e.critical) { victim = e; break; }
            if (victim == null || !queue.remove(victim)) {
                queue.poll();
            }
            // Logs the first drop and then every hundredth (counts 1, 100, 200). Non-critical
            // drops raise the counter without logging, so some of those multiples never appear in
            // the log.
            long dropped = droppedEvents.incrementAndGet();
            if (dropped == 1 || dropped % 100 == 0) {
                logger.warn("EventQueue переполнена (>" + MAX_QUEUE_SIZE + "), дропнуто событий: " + dropped);
            }
        }
        queue.offer(event);
    }

    public long droppedEvents() { return droppedEvents.get(); }

    public int size() { return queue.size(); }

    public boolean hasCritical() {
        for (PluginEvent e : queue) if (e.critical) return true;
        return false;
    }

    public List<PluginEvent> drain() {
        List<PluginEvent> out = new ArrayList<>(batchSize);
        // Polls up to batchSize events in queue order; with batchSize 0 the result is always
        // empty.
        for (int i = 0; i < batchSize; i++) {
            PluginEvent e = queue.poll();
            if (e == null) break;
            out.add(e);
        }
        return out;
    }

    public void requeue(List<PluginEvent> events) {
        // ConcurrentLinkedQueue не даёт addFirst, возвращаем в хвост в исходном порядке —
        // для нашего use-case (best-effort retry) это нормально.
        for (PluginEvent e : events) queue.offer(e);
    }

    public void markFlushed() {
        // Wall-clock milliseconds; the initial 0 means no flush has succeeded yet.
        lastSuccessfulFlush.set(System.currentTimeMillis());
    }

    public long lastSuccessfulFlush() {
        return lastSuccessfulFlush.get();
    }

    /** Конвертирует список событий в JSON-объект с массивом events для отправки на backend. */
    public static JsonObject toJsonBatch(List<PluginEvent> events) {
        // Each event becomes an object with type, at and payload inside a top-level events array,
        // in list order.
        JsonArray arr = new JsonArray();
        for (PluginEvent e : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("type", e.type);
            obj.addProperty("at", e.at);
            obj.add("payload", e.payload);
            arr.add(obj);
        }
        JsonObject root = new JsonObject();
        root.add("events", arr);
        return root;
    }
}
