package ru.cydeno.services.core.platform;

import java.util.Collections;
import java.util.List;

/**
 * Снимок состояния сервера. Недоступное числовое значение -> {@link #UNKNOWN} (-1).
 */
public interface ServerInfo {
    /** Платформа не умеет/не успела отдать числовое значение. */
    double UNKNOWN = -1.0;

    /**
     * Numeric getters return UNKNOWN (-1) instead of throwing when a value is unavailable, so
     * callers need to check for it before display.
     */
    String serverName();

    String mcVersion();

    /** Название серверного ПО. */
    String softwareName();

    /** TPS за минуту. */
    double tps();

    /** TPS за 5 минут; по умолчанию равен {@link #tps()}. */
    default double tps5() {
        return tps();
    }

    /** TPS за 15 минут; по умолчанию равен {@link #tps()}. */
    default double tps15() {
        return tps();
    }

    /** Среднее MSPT в мс; по умолчанию {@link #UNKNOWN}. */
    default double msptAvg() {
        return UNKNOWN;
    }

    /**
     * Maximum MSPT in ms; defaults to UNKNOWN like msptAvg.
     */
    default double msptMax() {
        return UNKNOWN;
    }

    int onlineCount();

    int maxPlayers();

    /**
     * Онлайн-игроки; по умолчанию пустой список, если платформа не умеет их отдать.
     */
    default List<OnlinePlayer> onlinePlayers() {
        return Collections.emptyList();
    }
}
