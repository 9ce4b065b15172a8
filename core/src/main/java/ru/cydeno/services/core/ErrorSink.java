package ru.cydeno.services.core;

/**
 * Приёмник ошибок фоновых задач ядра. Реализуется {@link CydenoServicesCore}:
 * пишет ошибку в лог и отправляет событие {@code error.plugin} на бэкенд.
 */
public interface ErrorSink {
    /**
     * @param t       пойманная ошибка
     * @param context где она случилась (задача/метод)
     */
    void report(Throwable t, String context);
}
