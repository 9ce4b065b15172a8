/*
 * Waits on the core's own timers: a heartbeat carrying TPS, online count, memory use and player
 * names, and an auto-update in restart mode that downloads a jar over TLS, warns in chat and then
 * issues a restart command.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 12 (пульс каждые 30 с) и 14 (авто-обновление через 60 с): ждут задержек из кода ядра. */
class PeriodicTasksTest extends CoreTestBase {

    @Test
    void heartbeatReportsServerState() throws Exception {
        platform.join("Steve");
        BackendStub b = connect(backend());
        await("server.heartbeat", () -> !events(b, "server.heartbeat").isEmpty(), 45);
        JsonObject hb = events(b, "server.heartbeat").get(0);
        // Expects the TPS value that TestPlatform reports, passed through unchanged.
        assertEquals(19.5, hb.get("tps").getAsDouble());
        assertEquals(1, hb.get("onlineCount").getAsInt());
        assertTrue(hb.get("memUsedMb").getAsLong() > 0);
        assertEquals("Steve", hb.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void autoUpdateDownloadsThenRestarts() throws Exception {
        byte[] jar = "новая версия плагина".getBytes();
        Path file = Files.write(tmp.resolve("cydeno-1.0.1.jar"), jar);
        platform.config.put("auto-update.enabled", true);
        platform.config.put("auto-update.mode", "restart");
        platform.config.put("auto-update.restart.warning-seconds", 1);
        // The update is served over TLS with the test keystore, so connect rewrites the host to
        // localhost.
        connect(backend("keystore", KEYSTORE.toString(), "update-file", file.toString(), "update-version", "1.0.1"));

        // Allows up to 90 seconds for the update check delay plus the 1-second warning before the
        // restart.
        await("команда рестарта", () -> platform.commands.contains("restart"), 90);
        // The downloaded file in the update folder must equal the served jar byte for byte.
        assertArrayEquals(jar, Files.readAllBytes(tmp.resolve("plugins/update/CydenoServices.jar")));
        assertEquals(List.of("&8[&dService&8] &eОбновление 1.0.1: сервер перезапустится через 1 сек."),
                platform.broadcasts);
    }
}
