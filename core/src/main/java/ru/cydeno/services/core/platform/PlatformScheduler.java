package ru.cydeno.services.core.platform;

/**
 * Lets core code hand work back to the server's main thread.
 */
public interface PlatformScheduler {
    /** Выполнить задачу в основном потоке сервера. */
    void executeSync(Runnable task);
}
