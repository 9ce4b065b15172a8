/*
 * Exercises work the backend sends to the core. Purchase commands run with placeholders filled and
 * are acked with a result per command. A blocked command or an unsafe nickname is refused, and
 * purchases for offline players wait until they join. Broadcasts come from message, handshake or
 * config templates, vote rewards use streak milestones and notify listeners, and error reports are
 * redacted. Ack ids d-N and v-N follow the order of work posted to a backend, as the awaited ids
 * show.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ru.cydeno.services.core.api.VoteRewardInfo;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 8 (выдача покупок), 9 (объявление), 10 (награда за голос) и 13 (отчёт об ошибке). */
class DeliveryTest extends CoreTestBase {

    @Test
    void purchaseRunsCommandsAndAcksResults() throws Exception {
        // The player must be online before the purchase arrives, or it is queued as offline
        // instead.
        platform.join("Steve");
        BackendStub b = connect(backend());
        b.purchase(json("{\"player\":\"Steve\",\"uuid\":\"u-1\",\"priceKopecks\":9900,"
                + "\"commands\":[\"/give {player} diamond 2\",\"say %player% on {server}\",\"frobnicate {player}\"]}"));
        // {player} and %player% are both replaced, {server} is filled, and the leading slash is
        // dropped before execution.
        JsonObject ack = awaitAck(b, "d-1");
        assertTrue(ack.get("success").getAsBoolean());
        assertEquals(List.of("give Steve diamond 2", "say Steve on survival", "frobnicate Steve"), platform.commands);
        JsonArray results = ack.getAsJsonArray("results");
        assertEquals("Gave Steve diamond 2", results.get(0).getAsJsonObject().get("response").getAsString());
        // Неизвестная серверу команда не прерывает выдачу, но отмечается неуспешной.
        assertFalse(results.get(2).getAsJsonObject().get("success").getAsBoolean());
        assertEquals("Сервер не знает такую команду", results.get(2).getAsJsonObject().get("response").getAsString());
        assertEquals("p-1", awaitEvent(b, "purchase.delivered").get("paymentId").getAsString());
    }

    @Test
    void blockedCommandAndUnsafeNickAreRefused() throws Exception {
        platform.join("Steve");
        BackendStub b = connect(backend());
        // Commands run in order until the blocked one: the first runs, the blocked one becomes the
        // second result and the third is never tried, so there are 2 results and the ack fails
        // with command_blocked.
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say hi {player}\",\"OP {player}\",\"say bye\"]}"));
        JsonObject blocked = awaitAck(b, "d-1");
        assertFalse(blocked.get("success").getAsBoolean());
        assertEquals("command_blocked", blocked.get("message").getAsString());
        assertEquals(List.of("say hi Steve"), platform.commands);
        assertEquals(2, blocked.getAsJsonArray("results").size());

        // A nickname with a semicolon and a space is refused before any command runs, so the
        // command list stays the same.
        b.purchase(json("{\"player\":\"Steve;op me\",\"commands\":[\"give {player} diamond\"]}"));
        assertEquals("invalid_player_name", awaitAck(b, "d-2").get("message").getAsString());
        assertEquals(List.of("say hi Steve"), platform.commands);
        // Each refusal also sends purchase.failed, two in total.
        await("purchase.failed x2", () -> events(b, "purchase.failed").size() == 2, 10);
    }

    @Test
    void offlinePlayerGetsPurchaseOnJoin() throws Exception {
        BackendStub b = connect(backend());
        b.purchase(json("{\"player\":\"Alex\",\"commands\":[\"give {player} diamond\"]}"));
        // An offline target gets an ack with the Player offline message and a queued_for_offline
        // event, and nothing runs.
        assertEquals("Player offline", awaitAck(b, "d-1").get("message").getAsString());
        assertEquals("p-1", awaitEvent(b, "purchase.queued_for_offline").get("paymentId").getAsString());
        assertTrue(platform.commands.isEmpty());

        platform.join("Alex");
        // The join delivers the queued purchase and sends delivered_on_join, and a later ack for
        // d-1 reports success; ack keeps the last one.
        core.onPlayerJoin(platform.online.get("Alex"));
        JsonObject onJoin = awaitEvent(b, "purchase.delivered_on_join");
        assertEquals("p-1", onJoin.get("paymentId").getAsString());
        assertEquals(List.of("give Alex diamond"), platform.commands);
        assertTrue(ack(b, "d-1").get("success").getAsBoolean());
    }

    @Test
    void broadcastUsesMessageOrHandshakeTemplate() throws Exception {
        platform.join("Steve");
        // The handshake carries this template; 14900 kopecks are shown as 149 ₽, and the two items
        // are joined as "VIP, Кит".
        BackendStub b = connect(backend("template", "<gold>{player}</gold> купил {items} за {price}"));
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"],\"priceKopecks\":14900,\"items\":[\"VIP\",\"Кит\"]}"));
        await("объявление", () -> platform.broadcasts.size() == 1, 20);
        assertEquals("§r§6Steve§r купил VIP, Кит за 149 ₽", platform.broadcasts.get(0));

        // A template in the purchase overrides the handshake one; & codes are converted, and
        // <player> works like {player}.
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"],\"template\":\"&a<player> &7на {server}\"}"));
        await("второе объявление", () -> platform.broadcasts.size() == 2, 20);
        assertEquals("§aSteve §7на Сервер", platform.broadcasts.get(1));
    }

    @Test
    void broadcastFallsBackToConfigAndStopsWhenDisabled() throws Exception {
        platform.join("Steve");
        platform.config.put("broadcast.message", "&e{player} купил {items}");
        BackendStub b = connect(backend());
        // Values are escaped after rendering: "<red>VIP§k" loses its < and §, so it adds no tag or
        // colour and appears as "red>VIPk".
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"],\"items\":[\"<red>VIP§k\"]}"));
        await("объявление", () -> platform.broadcasts.size() == 1, 20);
        assertEquals("§eSteve купил red>VIPk", platform.broadcasts.get(0));

        platform.config.put("broadcast.enabled", false);
        // reload() rereads the platform config with broadcast.enabled off; waiting for the second
        // startup makes sure the new setting is in effect.
        assertTrue(core.reload());
        awaitEventCount(b, "server.startup", 2);
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"]}"));
        awaitAck(b, "d-2");
        // Награда за голос приходит следующим опросом — к её ack прошлый опрос уже закончен.
        b.vote(json("{\"player\":\"Steve\"}"));
        awaitAck(b, "v-3");
        // Still one broadcast: neither the purchase after the reload nor the vote reward announced
        // anything.
        assertEquals(1, platform.broadcasts.size());
    }

    @Test
    void voteRewardRunsCommandsAndNotifiesListeners() throws Exception {
        // Each vote runs both vote-reward commands, and the second vote reaches milestone 2 and
        // also runs the streak reward with {streak} = 2, giving 5 commands over two votes.
        platform.config.put("rating.vote-rewards", List.of("give {player} diamond 1", "/say {player} voted"));
        platform.config.put("rating.streak-milestones", List.of("2"));
        platform.config.put("rating.streak-rewards.2", List.of("give {player} emerald {streak}"));
        List<VoteRewardInfo> heard = new CopyOnWriteArrayList<>();
        core.onVoteReward(heard::add);
        BackendStub b = connect(backend());
        b.vote(json("{\"player\":\"Steve\",\"uuid\":\"u-1\"}"));
        assertTrue(awaitAck(b, "v-1").get("success").getAsBoolean());
        b.vote(json("{\"player\":\"Steve\",\"uuid\":\"u-1\"}"));
        assertTrue(awaitAck(b, "v-2").get("success").getAsBoolean());

        assertEquals(List.of("give Steve diamond 1", "say Steve voted",
                "give Steve diamond 1", "say Steve voted", "give Steve emerald 2"), platform.commands);
        assertTrue(platform.broadcasts.get(1).contains("&fSteve &7проголосовал"));
        await("слушатели", () -> heard.size() == 2, 5);
        // The second reward lists its three commands (two regular and one streak) and the uuid
        // from the vote.
        assertEquals(3, heard.get(1).commands().size());
        assertEquals("u-1", heard.get(1).uuid());
        await("rating.vote_reward x2", () -> events(b, "rating.vote_reward").size() == 2, 10);
        assertEquals(3, events(b, "rating.vote_reward").get(1).get("commandsExecuted").getAsInt());

        // A nickname with a space is rejected: the ack fails, no command runs and the listeners
        // hear nothing.
        b.vote(json("{\"player\":\"Steve Jobs\"}"));
        assertFalse(awaitAck(b, "v-3").get("success").getAsBoolean());
        assertEquals(5, platform.commands.size());
        assertEquals(2, heard.size());
    }

    @Test
    void failingCommandIsReportedRedacted() throws Exception {
        platform.join("Steve");
        // Every command now throws, with a message that holds a token pair and an Authorization
        // header.
        platform.commandFailure = new IllegalStateException("console down: token=s3cr3t, Authorization: Bearer abc.def");
        BackendStub b = connect(backend());
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"give {player} diamond\"]}"));
        assertFalse(awaitAck(b, "d-1").get("success").getAsBoolean());
        JsonObject error = awaitEvent(b, "error.plugin");
        assertEquals("java.lang.IllegalStateException", error.get("className").getAsString());
        // The token=value pair and the header value are replaced with <redacted>, and the stack is
        // sent only as a 64-character hex hash.
        assertEquals("console down: <redacted>, Authorization: <redacted>", error.get("message").getAsString());
        assertTrue(error.get("stackHash").getAsString().matches("[0-9a-f]{64}"));
        assertEquals("DeliveryProcessor.executeDelivery", error.get("context").getAsString());
    }

    /**
     * Waits for at least n events of the type, so extra events do not fail it.
     */
    static void awaitEventCount(BackendStub b, String type, int n) {
        await(n + " x " + type, () -> events(b, type).size() >= n, 20);
    }
}
