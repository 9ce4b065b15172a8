package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.cydeno.services.stubs.backend.BackendStub;

/** Работа 20: отказ входа официального API переводит запросы на зеркало (хосты — в test/resources/hosts). */
class FailoverTest extends CoreTestBase {

    @Test
    void entryFailureMovesRequestsToMirror() throws Exception {
        BackendStub mirror = backend("bind", "127.0.0.3");
        int port = mirror.port();
        AtomicInteger primaryHits = new AtomicInteger();
        // The same port as the mirror, so only the host part differs between the two URLs.
        HttpServer primary = HttpServer.create(new InetSocketAddress("127.0.0.2", port), 0);
        primary.createContext("/", ex -> {
            primaryHits.incrementAndGet();
            byte[] page = "<html>Checking your browser…</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(503, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        primary.start();
        try {
            platform.join("Steve");
            platform.config.put("api-url", "http://api.primary.example:" + port);
            assertTrue(core.start());
            awaitEvent(mirror, "server.startup");
            assertEquals("http://api.mirror.example:" + port, core.apiClient().getBaseUrl());
            // At least one request must have reached the primary before the switch.
            assertTrue(primaryHits.get() >= 1);

            mirror.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"]}"));
            assertTrue(awaitAck(mirror, "d-1").get("success").getAsBoolean());
        } finally {
            // The primary is stopped even when an assertion fails.
            primary.stop(0);
        }
    }
}
