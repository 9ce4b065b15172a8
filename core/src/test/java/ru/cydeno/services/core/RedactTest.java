/*
 * Checks case by case which token shapes redact replaces, how long output is cut, and that null
 * passes through.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Вычистка секретов из сообщения ошибки перед отправкой на бэкенд. */
class RedactTest {

    @Test
    void redactsSecretsAndTruncates() {
        assertEquals("auth <redacted> failed", CydenoServicesCore.redact("auth Bearer eyJ.abc-def failed"));
        assertEquals("key <redacted>", CydenoServicesCore.redact("key mt_0123456789abcdef"));
        // The password value up to its closing quote and the X-Shop-Key header value are replaced;
        // the surrounding punctuation stays.
        assertEquals("<redacted>', <redacted>) x", CydenoServicesCore.redact("password='hunter2', X-Shop-Key: abc) x"));
        // An mt_ token this short is not taken for a key.
        assertEquals("mt_short ok", CydenoServicesCore.redact("mt_short ok"));
        // 600 characters are cut to 500, and the truncation marker is appended.
        assertEquals(500 + "...<truncated>".length(), CydenoServicesCore.redact("x".repeat(600)).length());
        assertNull(CydenoServicesCore.redact(null));
    }
}
