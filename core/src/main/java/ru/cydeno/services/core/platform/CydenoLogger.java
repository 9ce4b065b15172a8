package ru.cydeno.services.core.platform;

/**
 * Единый логгер ядра с уровнями. Платформа отдаёт конкретную реализацию, которая
 * решает, куда писать и как форматировать.
 *
 * <p>{@code info} отображается всегда; {@code warn}/{@code error} глушатся,
 * если {@code showErrors=false}; {@code debug} пишется только при
 * {@code debug=true}. Настройки применяются через {@link #configure}.
 */
public interface CydenoLogger {
    /**
     * Always shown, whatever configure set.
     */
    void info(String message);

    void warn(String message);

    /**
     * The throwable overloads follow the same muting as their message-only forms.
     */
    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    /** Пишется только при включённом debug. */
    void debug(String message);

    /**
     * Применить настройки логирования: показ WARN/ERROR и debug-режим.
     */
    void configure(boolean showErrors, boolean debug);
}
