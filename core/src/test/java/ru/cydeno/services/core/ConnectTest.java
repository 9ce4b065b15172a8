/*
 * Checks the core's connection lifecycle against a BackendStub. The handshake sends
 * server.startup, and the runtime id stored in the data folder survives a stop and a start. A
 * blank token prevents the start, failed handshakes are retried until the backend appears, and 409
 * and 401 answers end the retries. The API methods read rating data, and stop flushes a clean
 * server.shutdown.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 2 (запуск и подключение), 17 (API для других плагинов) и 19 (остановка). */
class ConnectTest extends CoreTestBase {

    @Test
    void startConnectsAndKeepsRuntimeIdAcrossStarts() throws Exception {
        BackendStub b = connect(backend());
        assertEquals("paper", events(b, "server.startup").get(0).get("platform").getAsString());
        // The id is read from the .runtime-id file in the data folder and must match the one the
        // client sends.
        String id = Files.readString(platform.dataDir.resolve(".runtime-id")).trim();
        assertEquals(id, core.apiClient().getRuntimeId());

        core.stop();
        // Бэкенд привязал токен к этому runtime-id: новый id дал бы 409.
        assertTrue(core.start());
        await("второй server.startup", () -> events(b, "server.startup").size() == 2, 20);
        assertEquals(id, core.apiClient().getRuntimeId());
    }

    @Test
    void emptyTokenRefusesToStart() {
        // A token made only of spaces counts as missing, so start returns false and nothing runs.
        platform.config.put("server-token", "  ");
        assertFalse(core.start());
        assertTrue(platform.logged("ERROR server-token не указан"));
        assertFalse(core.isRunning());
    }

    @Test
    void handshakeRetriesUntilBackendComesUp() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port nobody listens on, so
        // handshakes fail until a backend is started on that same port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        platform.config.put("api-url", "http://127.0.0.1:" + port);
        assertTrue(core.start());
        await("первая неудача", () -> platform.logged("Handshake не прошёл"), 10);
        // The failure log must name the 15-second retry spacing.
        assertTrue(platform.logged("каждые 15с"));
        BackendStub b = backend("port", String.valueOf(port));
        awaitEvent(b, "server.startup");
        assertTrue(platform.logged("Связь с бэкендом восстановлена"));
    }

    @Test
    void refusedHandshakeStopsRetries() throws Exception {
        BackendStub b = connect(backend());
        // Другой сервер (другая папка данных — другой runtime-id) с тем же токеном: 409.
        TestPlatform other = new TestPlatform(tmp.resolve("other"));
        other.config.putAll(platform.config);
        newCore(other).start();
        await("409", () -> other.logged("другим runtime-id"), 10);
        assertTrue(other.logged("Авто-повтор остановлен"));

        // Неверный токен: 401.
        TestPlatform wrong = new TestPlatform(tmp.resolve("wrong"));
        wrong.config.putAll(platform.config);
        wrong.config.put("server-token", "stolen");
        CydenoServicesCore wrongCore = newCore(wrong);
        wrongCore.start();
        await("401", () -> wrong.logged("HTTP 401"), 10);
        assertTrue(wrong.logged("Авто-повтор остановлен"));
        assertFalse(wrongCore.isRunning());
        // Only the first core's handshake is recorded, so neither refused core produced a
        // server.startup.
        assertEquals(1, events(b, "server.startup").size());
    }

    @Test
    void apiForOtherPluginsReadsBackend() throws Exception {
        // Before start, serverId is the empty string and isRunning is false.
        assertEquals("", core.serverId());
        assertFalse(core.isRunning());
        BackendStub b = connect(backend());
        b.vote(json("{\"player\":\"Alex\"}"));
        b.vote(json("{\"player\":\"Alex\"}"));
        b.vote(json("{\"player\":\"Steve\"}"));

        assertTrue(core.isRunning());
        // UUID.fromString throws on a malformed id, which fails the test.
        UUID.fromString(core.serverId());
        // Three votes give Alex 2 and Steve 1, so the top has two entries ordered by votes with
        // Steve at position 2; a nickname without votes gives null.
        List<CydenoApiClient.RatingTopEntry> top = core.ratingTop(10);
        assertEquals(2, top.size());
        assertEquals("Alex", top.get(0).nickname);
        assertEquals(2, top.get(0).votes);
        assertEquals(2, top.get(1).position);
        CydenoApiClient.RatingPlayer steve = core.ratingPlayer("Steve");
        assertEquals(1, steve.votes);
        assertEquals(2, steve.position);
        assertNull(core.ratingPlayer("Nobody"));
    }

    @Test
    void stopSendsShutdownInFinalFlush() throws Exception {
        BackendStub b = connect(backend());
        core.stop();
        // The shutdown event is already recorded when stop returns, so the final flush happens
        // inside stop.
        assertEquals("clean", events(b, "server.shutdown").get(0).get("reason").getAsString());
        assertFalse(core.isRunning());
    }
}
