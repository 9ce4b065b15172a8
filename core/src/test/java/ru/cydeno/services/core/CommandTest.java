/*
 * Drives the /cydeno command through the core with a console sender that has rights and player
 * senders that do not. INLINE runs each command in the calling thread, so every reply is captured
 * before the next assertion. The tests cover the status output and the permission and usage
 * replies, the ping against a running and a stopped backend, a reload that picks up a new poll
 * interval and refuses a concurrent reload, and the top listing with rating on and off.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.cydeno.services.core.config.ConfigSource;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 3 ({@code /cydeno status}), 4 ({@code test}), 5 ({@code reload}) и 7 ({@code top}). */
class CommandTest extends CoreTestBase {

    /**
     * Built with true, unlike the player senders built with false that are refused status below.
     */
    private final TestPlatform.Sender console = new TestPlatform.Sender(true);

    @Test
    void statusShowsConnectionAndSettings() throws Exception {
        connect(backend());
        // An empty argument array is handled as status, which is why the status lines are checked
        // next.
        core.executeCommand(console, new String[0], INLINE);
        assertTrue(console.got("&aподключён"));
        assertTrue(console.got("API: " + platform.config.get("api-url")));
        assertTrue(console.got("Server ID: " + core.serverId()));
        assertTrue(console.got("Runtime ID: " + core.apiClient().getRuntimeId()));
        assertTrue(console.got("trade=true, rating=true"));
        assertTrue(console.got("Poll: 5s, flush: 5s"));
        assertTrue(console.got("Авто-обновление: выкл"));
        assertTrue(console.got("Events queue: "));
        assertTrue(console.got("Last flush: "));

        TestPlatform.Sender player = new TestPlatform.Sender(false);
        core.executeCommand(player, new String[]{"status"}, INLINE);
        assertEquals(List.of("&cНет прав."), player.messages);
        // An unknown subcommand gets the usage line that lists the accepted subcommands.
        core.executeCommand(console, new String[]{"frobnicate"}, INLINE);
        assertTrue(console.got("Использование: /cydeno <reload|status|test|update|top>"));
    }

    @Test
    void testPingsBackend() throws Exception {
        BackendStub b = connect(backend());
        core.executeCommand(console, new String[]{"test"}, INLINE);
        assertTrue(console.got("API отвечает. OK."));
        // With the backend stopped, the same command now reports that the API does not answer.
        b.stop();
        core.executeCommand(console, new String[]{"test"}, INLINE);
        assertTrue(console.got("API не отвечает"));
    }

    @Test
    void reloadRereadsConfigAndRefusesSecondReload() throws Exception {
        BackendStub b = connect(backend());
        platform.config.put("intervals.poll-interval", 7);
        core.executeCommand(console, new String[]{"reload"}, INLINE);
        assertTrue(console.got("конфиг перезагружен"));
        // A reload reconnects, so the backend sees a second server.startup; waiting for it makes
        // status show the new config.
        await("переподключение", () -> events(b, "server.startup").size() == 2, 20);
        core.executeCommand(console, new String[]{"status"}, INLINE);
        assertTrue(console.got("Poll: 7s"));

        // Первая перезагрузка застревает на чтении конфига — вторая в это время отклоняется.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The wrapper holds the first getString call until release is counted down and signals
        // through reading that the reload is inside config reading.
        ConfigSource slow = blockingSource(TestPlatform.source(platform.config), reading, release);
        Thread first = new Thread(() -> core.reload(slow));
        first.start();
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // While the first reload is held, a reload from the command must be rejected rather than
        // queued.
        core.executeCommand(console, new String[]{"reload"}, INLINE);
        assertTrue(console.got("перезагрузка не выполнена"));
        release.countDown();
        first.join(10_000);
        // Once released, the held reload finishes and reconnects, which produces the third
        // startup.
        await("третий server.startup", () -> events(b, "server.startup").size() == 3, 20);
    }

    @Test
    void topListsVotersOrSaysWhyNot() throws Exception {
        BackendStub b = connect(backend());
        core.executeCommand(console, new String[]{"top"}, INLINE);
        assertTrue(console.got("Топ голосующих пока пуст."));
        // One vote makes the top non-empty, and a player sender reads it, so top needs no rights.
        b.vote(json("{\"player\":\"Alex\"}"));
        TestPlatform.Sender player = new TestPlatform.Sender(false);
        core.executeCommand(player, new String[]{"top"}, INLINE);
        assertTrue(player.got("&7#1 &fAlex &8— &e1 &7голосов"));

        Map<String, Object> off = new HashMap<>(platform.config);
        off.put("services.rating.enabled", false);
        // reload(ConfigSource) returns true on success; with rating disabled, top explains why
        // instead of listing.
        assertTrue(core.reload(TestPlatform.source(off)));
        core.executeCommand(player, new String[]{"top"}, INLINE);
        assertTrue(player.got("&cРейтинг отключён на этом сервере."));
    }

    /**
     * Only getString blocks and the other getters pass straight through, so the latch fires on the
     * first string key that is read.
     */
    private static ConfigSource blockingSource(ConfigSource real, CountDownLatch reading, CountDownLatch release) {
        return new ConfigSource() {
            @Override
            public String getString(String key, String def) {
                reading.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return real.getString(key, def);
            }
            @Override public boolean getBoolean(String k, boolean d) { return real.getBoolean(k, d); }
            @Override public int getInt(String k, int d) { return real.getInt(k, d); }
            @Override public long getLong(String k, long d) { return real.getLong(k, d); }
            @Override public List<String> getStringList(String k) { return real.getStringList(k); }
        };
    }
}
