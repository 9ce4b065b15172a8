package ru.cydeno.services.core.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Что считается отказом входа (повод уйти на зеркало). */
class CydenoApiClientTest {

    @Test
    void entryFailures() {
        assertTrue(CydenoApiClient.isEntryFailure(502, "application/json", "{}"));
        assertTrue(CydenoApiClient.isEntryFailure(500, null, ""));
        assertTrue(CydenoApiClient.isEntryFailure(200, "text/html", "<html>challenge</html>"));
        assertTrue(CydenoApiClient.isEntryFailure(200, null, "   "));
    }

    @Test
    void normalAnswers() {
        assertFalse(CydenoApiClient.isEntryFailure(204, null, "<html>"));
        assertFalse(CydenoApiClient.isEntryFailure(200, null, ""));
        assertFalse(CydenoApiClient.isEntryFailure(404, null, null));
        assertFalse(CydenoApiClient.isEntryFailure(500, "application/problem+json", "oops"));
        assertFalse(CydenoApiClient.isEntryFailure(200, null, "  [1]"));
        assertFalse(CydenoApiClient.isEntryFailure(401, "text/plain", "{\"error\":1}"));
    }
}
