/*
 * Feeds maps through TestPlatform.source into ServiceConfig.load and checks the parsed fields:
 * trimming, defaults for absent keys, clamping of out-of-range numbers, list parsing, and
 * normalizing into sets and modes.
 */
package ru.cydeno.services.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.cydeno.services.core.TestPlatform;

/** Правила чтения конфига: пределы, значения по умолчанию, серии, запрещённые команды, режим фильтра. */
class ServiceConfigTest {

    /**
     * Map.of rejects nulls, so an absent setting is tested by leaving its key out.
     */
    private static ServiceConfig load(Map<String, Object> map) {
        return ServiceConfig.load(TestPlatform.source(map));
    }

    @Test
    void defaultsAndClamps() {
        ServiceConfig d = load(Map.of("api-url", " https://api.example/v2/ ", "server-token", " t "));
        // Surrounding spaces and the trailing slash are removed from api-url, and the token is
        // trimmed.
        assertEquals("https://api.example/v2", d.apiUrl);
        assertEquals("t", d.serverToken);
        // Absent keys give defaults: poll 5 s, top size 10, refresh 30 s, and auto-update restart
        // off.
        assertEquals(5, d.pollIntervalSec);
        assertEquals(10, d.ratingTopSize);
        assertEquals(30, d.placeholdersRefreshSec);
        assertEquals(ServiceConfig.DEFAULT_BLOCKED_COMMANDS, d.deliveryBlockedCommands);
        assertFalse(d.autoUpdateRestart);

        ServiceConfig c = load(Map.of("intervals.poll-interval", 0, "intervals.event-batch-size", -5,
                "rating.top.size", 100, "placeholders.refresh-seconds", 5L,
                "auto-update.check-interval-hours", 0, "auto-update.restart.max-players", -3,
                "auto-update.restart.allowed-hours", List.of("3", "24", "x", " 4 "),
                "auto-update.mode", " Restart "));
        // Values below the floor are raised: poll 0 and batch -5 both become 1.
        assertEquals(1, c.pollIntervalSec);
        assertEquals(1, c.eventBatchSize);
        // 100 is capped to 50, and the 0 at the end of the test becomes 1, so top size stays
        // within 1..50.
        assertEquals(50, c.ratingTopSize);
        // 5 is raised to 10; the Long value is accepted through Number.
        assertEquals(10, c.placeholdersRefreshSec);
        assertEquals(1, c.autoUpdateCheckIntervalHours);
        // A negative player limit clamps to 0.
        assertEquals(0, c.autoUpdateRestartMaxPlayers);
        // Entries are trimmed and parsed; 24 and the non-number x are dropped, leaving 3 and 4.
        assertEquals(List.of(3, 4), c.autoUpdateRestartAllowedHours);
        // The mode " Restart ", trimmed and compared without case, turns restart on.
        assertTrue(c.autoUpdateRestart);
        assertEquals(1, load(Map.of("rating.top.size", 0)).ratingTopSize);
    }

    @Test
    void streakRewardsFollowMilestones() {
        ServiceConfig c = load(Map.of("rating.streak-milestones", List.of(" 07 ", "x", "3", "5"),
                "rating.streak-rewards.7", List.of("give {player} diamond 7"),
                "rating.streak-rewards.3", List.of("give {player} diamond 3")));
        // Only milestones that have a reward list become keys. " 07 " is trimmed and read as 7, x
        // is not a number, and 5 has no rewards, so 7 and 3 remain.
        assertEquals(Map.of(7, List.of("give {player} diamond 7"), 3, List.of("give {player} diamond 3")),
                c.ratingStreakRewards);
        // Key order follows the milestone list, 7 before 3, not numeric order.
        assertEquals(List.of(7, 3), List.copyOf(c.ratingStreakRewards.keySet()));
    }

    @Test
    void blockedCommandsAndChatFilterMode() {
        // Entries are trimmed and lowercased, duplicates merge, and blank entries are dropped.
        assertEquals(Set.of("op", "lp:user"),
                load(Map.of("delivery.blocked-commands", List.of(" OP ", "op", "LP:User", " "))).deliveryBlockedCommands);
        // A list of only blanks gives an empty set, not the defaults.
        assertEquals(Set.of(), load(Map.of("delivery.blocked-commands", List.of(" "))).deliveryBlockedCommands);
        assertEquals("block", load(Map.of("chat-filter-mode", "Block ")).chatFilterMode);
        // An unknown mode name falls back to censor.
        assertEquals("censor", load(Map.of("chat-filter-mode", "drop")).chatFilterMode);
        // The chat filter is off when nothing is configured.
        assertFalse(load(Map.of()).chatFilterEnabled);
    }
}
