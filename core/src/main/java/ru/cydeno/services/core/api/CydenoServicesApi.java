package ru.cydeno.services.core.api;

import java.util.List;
import java.util.function.Consumer;

/**
 * То, что Cydeno Services открывает другим плагинам сервера.
 */
public interface CydenoServicesApi {
    /** ID сервера от бэкенда; пустая строка до первого handshake. */
    String serverId();

    /** Подключено ли ядро к бэкенду и работают ли его задачи. */
    boolean isRunning();

    /** Топ голосующих до {@code limit} игроков; пустой список — рейтинг недоступен. */
    List<CydenoApiClient.RatingTopEntry> ratingTop(int limit);

    /** Голоса, стрик и место игрока; null — нет данных. */
    CydenoApiClient.RatingPlayer ratingPlayer(String nickname);

    /** Подписка на успешно выданные награды за голос. */
    void onVoteReward(Consumer<VoteRewardInfo> listener);
}
