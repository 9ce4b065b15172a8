package ru.cydeno.services.core.platform;

/**
 * Рассылка сообщения всем онлайн-игрокам на платформе.
 */
public interface Broadcaster {
    /**
     * @param message уже подготовленный текст сообщения
     */
    void broadcast(String message);
}
