/*
 * Sends player events through the core and checks what the backend received. It also checks that a
 * full EventQueue makes room for a critical event, and it follows the chat filter through its off,
 * censor and block settings.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import ru.cydeno.services.core.event.EventQueue;
import ru.cydeno.services.core.event.PluginEvent;
import ru.cydeno.services.core.hostname.HostnameUtil;
import ru.cydeno.services.core.platform.PlatformPlayer;
import ru.cydeno.services.core.text.ProfanityFilter;
import ru.cydeno.services.core.util.HashUtil;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 11 (события игроков) и 18 (фильтр чата). */
class PlayerEventsTest extends CoreTestBase {

    @Test
    void playerEventsReachBackend() throws Exception {
        BackendStub b = connect(backend());
        // The hostname is normalised before the join, lowercased and without the port, and the raw
        // IP is passed in to be hashed.
        core.onPlayerJoin(new PlatformPlayer("u-1", "Steve", true, "203.0.113.5",
                HostnameUtil.normalize("Play.Example.NET:25565"), "vanilla"));
        core.onPlayerCommand("u-1", "/Shop buy 5");
        // Only the /Shop command is expected upstream, with its root lowercased to shop; the /tp
        // call adds no event.
        core.onPlayerCommand("u-1", "/tp Alex");
        core.onPlayerAdvancement("u-1", "minecraft:recipes/misc/bread");
        // Of the two advancements only the story one is reported, and the recipe one is skipped.
        core.onPlayerAdvancement("u-1", "minecraft:story/mine_stone");
        // The spaces around the texture are trimmed before sending.
        core.onPlayerSkin("u-1", "Steve", "  dGV4dHVyZQ==  ");
        core.onPlayerDeath("u-1", null, "FALL");
        // With a null reason, a kick is reported as kicked and a quit as quit.
        core.onPlayerKick("u-1", null);
        core.onPlayerQuit("u-1", null);
        awaitEvent(b, "player.quit");

        JsonObject join = events(b, "player.join").get(0);
        assertEquals("play.example.net", join.get("hostname").getAsString());
        String ipHash = join.get("ipHash").getAsString();
        assertTrue(ipHash.matches("[0-9a-f]{64}"));
        // Секрет от handshake, а не токен сервера; сам IP не уходит.
        assertNotEquals(HashUtil.hmacSha256Hex("203.0.113.5", TOKEN), ipHash);
        assertFalse(join.toString().contains("203.0.113.5"));

        assertEquals(1, events(b, "player.command").size());
        assertEquals("shop", events(b, "player.command").get(0).get("commandRoot").getAsString());
        assertEquals(1, events(b, "player.advancement").size());
        assertEquals("minecraft:story/mine_stone",
                events(b, "player.advancement").get(0).get("advancementKey").getAsString());
        assertEquals("dGV4dHVyZQ==", events(b, "player.skin").get(0).get("texture").getAsString());
        assertEquals("FALL", events(b, "player.death").get(0).get("cause").getAsString());
        assertEquals("kicked", events(b, "player.kick").get(0).get("reason").getAsString());
        assertEquals("quit", events(b, "player.quit").get(0).get("reason").getAsString());
    }

    @Test
    void fullQueueDropsOneEventForACriticalOne() {
        EventQueue q = new EventQueue(100, platform.logger());
        // After 10 000 ordinary events, the critical shutdown event forces out one of them, so the
        // size stays at 10 000 and one drop is counted.
        for (int i = 0; i < 10_000; i++) q.offer(new PluginEvent("player.join", null));
        q.offer(new PluginEvent("server.shutdown", null, true));
        assertEquals(10_000, q.size());
        assertEquals(1, q.droppedEvents());
        assertTrue(q.hasCritical());
    }

    @Test
    void chatFilterFollowsConfig() {
        // Before start the filter is off, so nothing is found.
        assertFalse(core.chatFilter().check("ну ты сука").found());
        platform.config.put("chat-filter", true);
        core.start();
        // In the default mode the matched word and its exclamation mark, five characters, become
        // five asterisks.
        ProfanityFilter.Result censored = core.chatFilter().check("ну ты сука!");
        assertTrue(censored.found());
        assertEquals("ну ты *****", censored.text());
        // Clean text gives found false and the text unchanged.
        assertEquals(new ProfanityFilter.Result(false, "добрый вечер"), core.chatFilter().check("добрый вечер"));

        platform.config.put("chat-filter-mode", "block");
        // In block mode a match gives a null text, so there is no censored version of the message.
        core.reload();
        ProfanityFilter.Result blocked = core.chatFilter().check("ну ты сука!");
        assertTrue(blocked.found());
        assertNull(blocked.text());
    }
}
