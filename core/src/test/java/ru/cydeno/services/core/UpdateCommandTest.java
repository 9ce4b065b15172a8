/*
 * Runs the update command against a backend that offers a local jar as version 1.2.0 over https,
 * then checks the console reply and the bytes written.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Работа 6: {@code /cydeno update} по https скачивает обновление в plugins/update с проверкой SHA-256. */
class UpdateCommandTest extends CoreTestBase {

    @Test
    void updateDownloadsNewerVersion() throws Exception {
        byte[] jar = "plugin 1.2.0".getBytes();
        Path file = Files.write(tmp.resolve("cydeno-1.2.0.jar"), jar);
        // The keystore option makes the backend serve https. Its version-info reports this file's
        // SHA-256 and a /files/ link on the same host.
        connect(backend("keystore", KEYSTORE.toString(), "update-file", file.toString(), "update-version", "1.2.0"));
        TestPlatform.Sender console = new TestPlatform.Sender(true);
        core.executeCommand(console, new String[]{"update"}, INLINE);
        assertTrue(console.got("&a✓ Скачано: 1.2.0."));
        // The file is saved under plugins/update with the platform's artifact name, not with the
        // downloaded file's name.
        assertArrayEquals(jar, Files.readAllBytes(tmp.resolve("plugins/update/CydenoServices.jar")));
    }
}
