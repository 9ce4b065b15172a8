package ru.cydeno.services.core.platform;

/**
 * Результат диспатча команды: текст ответа + признак, что команда
 * известна платформе.
 */
public final class CommandOutcome {

    /**
     * @param response текст ответа; null если ответа нет/поймать не удалось
     * @param known {@code true}, если команда принята платформой;
     *     {@code false} = команда не найдена на платформе
     */
    public CommandOutcome(String response, boolean known) {
        this.response = response;
        this.known = known;
    }

    /**
     * Null with known=true means the command ran but its output was not captured.
     */
    public final String response;
    public final boolean known;
}
