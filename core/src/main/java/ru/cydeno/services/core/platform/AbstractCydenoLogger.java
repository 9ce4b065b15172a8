package ru.cydeno.services.core.platform;

/**
 * Общая логика приглушения сообщений для всех платформ:
 * {@code showErrors} глушит WARN/ERROR, {@code debug} включает debug-сообщения;
 * {@link #info} всегда проходит. Платформа реализует только сырой вывод в свой канал.
 */
public abstract class AbstractCydenoLogger implements CydenoLogger {
    /**
     * Volatile so a configure call from one thread is seen by logging threads without locking; the
     * two flags are not switched together atomically.
     */
    private volatile boolean showErrors = true;
    private volatile boolean debug = false;

    /** Сырой вывод в канал платформы (обычное сообщение). */
    protected abstract void rawInfo(String message);

    /** Сырой вывод WARN (message + опциональный throwable). */
    protected abstract void rawWarn(String message, Throwable throwable);

    /** Сырой вывод ERROR (message + опциональный throwable). */
    protected abstract void rawError(String message, Throwable throwable);

    @Override
    public void configure(boolean showErrors, boolean debug) {
        this.showErrors = showErrors;
        this.debug = debug;
    }

    @Override
    public void info(String message) {
        rawInfo(message);
    }

    @Override
    public void warn(String message) {
        if (showErrors) rawWarn(message, null);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        if (showErrors) rawWarn(message, throwable);
    }

    @Override
    public void error(String message) {
        if (showErrors) rawError(message, null);
    }

    @Override
    public void error(String message, Throwable throwable) {
        if (showErrors) rawError(message, throwable);
    }

    @Override
    public void debug(String message) {
        // Debug output goes through the info channel with a prefix, so showErrors never mutes it.
        if (debug) rawInfo("[debug] " + message);
    }
}
