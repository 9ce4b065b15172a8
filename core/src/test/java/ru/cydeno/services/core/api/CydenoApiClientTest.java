/*
 * Pins down isEntryFailure case by case over status, content type and body, since its answer
 * decides whether a response is a failed entry or a real API reply. Then shows that sendEvents
 * reports failure when the only endpoint answers with an HTML page.
 */
package ru.cydeno.services.core.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ru.cydeno.services.core.TestPlatform;
import ru.cydeno.services.lib.gson.JsonObject;

/** Что считается отказом входа (повод уйти на зеркало). */
class CydenoApiClientTest {

    @Test
    void entryFailures() {
        // A 502 counts as a failure even with a JSON content type and body.
        assertTrue(CydenoApiClient.isEntryFailure(502, "application/json", "{}"));
        // A 500 with neither content type nor body counts as a failure.
        assertTrue(CydenoApiClient.isEntryFailure(500, null, ""));
        assertTrue(CydenoApiClient.isEntryFailure(200, "text/html", "<html>challenge</html>"));
        // A whitespace-only body on 200 counts as a failure, while the truly empty body below does
        // not.
        assertTrue(CydenoApiClient.isEntryFailure(200, null, "   "));
    }

    @Test
    void normalAnswers() {
        // A 204 with an HTML-looking body is still treated as normal.
        assertFalse(CydenoApiClient.isEntryFailure(204, null, "<html>"));
        assertFalse(CydenoApiClient.isEntryFailure(200, null, ""));
        assertFalse(CydenoApiClient.isEntryFailure(404, null, null));
        // A 500 declared as application/problem+json is an API error, not an entry failure.
        assertFalse(CydenoApiClient.isEntryFailure(500, "application/problem+json", "oops"));
        // Leading spaces before a JSON array are tolerated.
        assertFalse(CydenoApiClient.isEntryFailure(200, null, "  [1]"));
        // A 401 is a normal answer even with a mismatched content type.
        assertFalse(CydenoApiClient.isEntryFailure(401, "text/plain", "{\"error\":1}"));
    }

    @Test
    void challengePageOfSingleEndpointIsNotDelivery(@TempDir Path tmp) throws Exception {
        // Port 0 picks a free port; the handler answers every path with the same 200 HTML page.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html>Checking your browser…</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            CydenoApiClient api = new CydenoApiClient("http://127.0.0.1:" + page.getAddress().getPort(),
                    "t", "rid", "1.0.0", "paper", "1.21", new TestPlatform(tmp).logger());
            // false shows that an HTML challenge on the only configured URL is not taken as a
            // delivered batch.
            assertFalse(api.sendEvents(new JsonObject()));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            page.stop(0);
        }
    }
}
