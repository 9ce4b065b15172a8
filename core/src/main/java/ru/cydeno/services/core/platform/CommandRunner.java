package ru.cydeno.services.core.platform;

/**
 * Выполнение команды от имени консоли сервера.
 */
public interface CommandRunner {
    /**
     * Runs the command without returning its output.
     */
    void dispatchConsole(String command);

    /**
     * Диспатч с перехватом ответа. По умолчанию перехвата нет: команда
     * выполняется и возвращается null.
     *
     * @return текст ответа; null если на платформе не сумели поймать
     */
    default String dispatchConsoleCapturing(String command) {
        dispatchConsole(command);
        return null;
    }

    /**
     * Диспатч с классификацией ответа: помимо текста — признак, что команда
     * известна платформе. По умолчанию поверх {@link #dispatchConsoleCapturing}
     * с {@code known=true}.
     */
    default CommandOutcome dispatchConsoleDetailed(String command) {
        // This default always reports known=true, so an implementation that cannot detect unknown
        // commands never reports one as missing.
        return new CommandOutcome(dispatchConsoleCapturing(command), true);
    }
}
