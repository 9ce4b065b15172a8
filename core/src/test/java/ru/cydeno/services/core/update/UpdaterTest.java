/*
 * Serves version-info JSON and fixed jar bytes from a local HTTPS server and runs Updater.check
 * through a real CydenoApiClient. Checks which status each answer yields, and that a refused
 * update leaves nothing under plugins/update. A second test pins the ordering given by
 * compareVersions.
 */
package ru.cydeno.services.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ru.cydeno.services.core.TestPlatform;
import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Правила обновления: сравнение версий и отказы (актуальная версия, чужой SHA-256, нет SHA-256, http). */
class UpdaterTest {

    @TempDir
    Path tmp;
    private HttpsServer server;
    /**
     * volatile because the server's handler threads read it while the test thread writes it.
     */
    private volatile String versionInfo;
    private TestPlatform platform;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 gives a free port; the TLS key comes from the test keystore through
        // BackendStub.sslContext.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
                BackendStub.sslContext("src/test/resources/tls/keystore.p12", "changeit")));
        // version-info returns whatever the current check put into versionInfo; every other path,
        // including the download, returns the fixed text "jar bytes".
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().equals("/plugin/version-info") ? versionInfo : "jar bytes")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The data directory is plugins/CydenoServices, and the test expects updates in
        // plugins/update next to it, under the data directory's parent.
        platform = new TestPlatform(Files.createDirectories(tmp.resolve("plugins/CydenoServices")));
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private Updater.Result check(String apiUrl, String info) {
        // Set before the client is built, so each check sees only its own JSON.
        versionInfo = info;
        CydenoApiClient api = new CydenoApiClient(apiUrl, "t", "rid", "1.0.0", "paper", "1.21", platform.logger());
        // The installed version 1.0.0 is the baseline that every latestVersion here is compared
        // with.
        return new Updater(api, "1.0.0", platform.dataDir, "CydenoServices.jar", platform.logger()).check();
    }

    private String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Test
    void refusesUnverifiableOrNotNewerUpdates() {
        Path target = tmp.resolve("plugins/update/CydenoServices.jar");
        String download = "\"downloadUrl\":\"" + url() + "/files/p.jar\"";

        // 1.0 equals 1.0.0 by segment comparison, so the result is UP_TO_DATE despite the invalid
        // checksum 00.
        assertEquals(Updater.Status.UP_TO_DATE,
                check(url(), "{\"latestVersion\":\"1.0\"," + download + ",\"sha256\":\"00\"}").status);
        // Newer but without a sha256 field: refused with NO_CHECKSUM, and no file is written.
        assertEquals(Updater.Status.NO_CHECKSUM, check(url(), "{\"latestVersion\":\"1.1\"," + download + "}").status);
        assertFalse(Files.exists(target));
        // 64 hex characters that are not the hash of "jar bytes" give SHA_MISMATCH, and still no
        // file is written.
        assertEquals(Updater.Status.SHA_MISMATCH,
                check(url(), "{\"latestVersion\":\"1.1\"," + download + ",\"sha256\":\"" + "ab".repeat(32) + "\"}").status);
        assertFalse(Files.exists(target));
        // По http обновление не запрашивается вовсе.
        assertEquals(Updater.Status.NO_INFO, check("http://localhost:" + server.getAddress().getPort(),
                "{\"latestVersion\":\"1.1\"," + download + "}").status);
        // The same port over http gives NO_INFO plus a log line naming the non-https api-url.
        assertTrue(platform.logged("api-url не https"));
        // downloadUrl с чужого хоста отклоняется.
        assertEquals(Updater.Status.ERROR, check(url(), "{\"latestVersion\":\"1.1\",\"downloadUrl\":"
                + "\"https://evil.example/p.jar\",\"sha256\":\"" + "ab".repeat(32) + "\"}").status);
    }

    @Test
    void compareVersionsIsNumericBySegment() {
        // Segments compare as numbers, so 10 beats 9.
        assertTrue(Updater.compareVersions("1.10", "1.9") > 0);
        // Missing trailing segments count as zero.
        assertEquals(0, Updater.compareVersions("1.2", "1.2.0"));
        // The suffix does not stop the numeric part from being compared, so 2 beats 1.
        assertTrue(Updater.compareVersions("2.0-beta", "1.9.9") > 0);
        // null sorts below any version.
        assertTrue(Updater.compareVersions(null, "0.1") < 0);
        // A segment without digits counts as 0.
        assertEquals(0, Updater.compareVersions("rc", "0"));
        // Пре-релиз ниже своего релиза, цифры суффикса не раздувают сегмент.
        assertTrue(Updater.compareVersions("1.0.0", "1.0.0-rc1") > 0);
        // 1.2-rc1 is below 1.3: the suffix digits do not turn 2 into a larger number.
        assertTrue(Updater.compareVersions("1.2-rc1", "1.3") < 0);
        // Between two pre-releases of one version, the higher suffix number wins.
        assertTrue(Updater.compareVersions("1.0-rc2", "1.0-rc1") > 0);
    }
}
