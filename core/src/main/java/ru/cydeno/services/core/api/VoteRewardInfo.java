package ru.cydeno.services.core.api;

import java.util.List;

/**
 * Выданная награда за голос — то, что получают слушатели
 * {@link CydenoServicesApi#onVoteReward}.
 *
 * @param nickname ник игрока
 * @param uuid     UUID игрока; null, если бэкенд его не знает
 * @param streak   текущая серия голосов подряд
 * @param commands выполненные команды (неизменяемый список)
 */
public record VoteRewardInfo(String nickname, String uuid, int streak, List<String> commands) {
}
