package ru.cydeno.services.core.platform;

/**
 * Источник команды — консоль или игрок.
 * Платформа сама разбирает, кто стоит за реализацией.
 */
public interface CydenoSender {
    /**
     * Goes to whoever issued the command, console or player.
     */
    void sendMessage(String message);

    /** Есть ли у отправителя админ-доступ. */
    boolean isAdmin();
}
