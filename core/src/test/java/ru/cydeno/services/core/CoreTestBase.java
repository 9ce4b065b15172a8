/*
 * Shared fixture for the core tests. Each test gets a TestPlatform in a temporary plugin folder,
 * with a token and an api-url on a closed loopback port, plus one core. Backends and extra cores
 * are recorded so that AfterEach stops all of them, cores first. The helpers start a BackendStub
 * with 1-second poll and flush, connect the core to it, and poll the stub's recorded events and
 * acks.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.cydeno.services.stubs.backend.BackendStub;

/**
 * Основа тестов работ: {@link CydenoServicesCore} на {@link TestPlatform} против stand-in бэкенда
 * на свободном порту loopback (poll и flush — 1 с).
 */
abstract class CoreTestBase {

    static final String TOKEN = "test-token";
    /**
     * PKCS12 keystore for backends served over TLS, as the auto-update test uses.
     */
    static final Path KEYSTORE = Path.of("src/test/resources/tls/keystore.p12");
    /** Команды /cydeno выполняются в вызывающем потоке. */
    static final Executor INLINE = Runnable::run;

    @TempDir
    Path tmp;
    TestPlatform platform;
    CydenoServicesCore core;
    /**
     * Filled by backend and newCore so that stopAll can shut down everything a test started.
     */
    private final List<BackendStub> backends = new ArrayList<>();
    private final List<CydenoServicesCore> cores = new ArrayList<>();

    @BeforeEach
    void createPlatform() {
        platform = new TestPlatform(tmp.resolve("plugins").resolve("CydenoServices"));
        platform.config.put("server-token", TOKEN);
        // Пока тест не подключил бэкенд — закрытый порт на loopback, а не адрес по умолчанию.
        platform.config.put("api-url", "http://127.0.0.1:1");
        core = newCore(platform);
    }

    @AfterEach
    void stopAll() {
        // Cores stop before backends so that their final flush can still reach a running backend.
        cores.forEach(CydenoServicesCore::stop);
        backends.forEach(BackendStub::stop);
    }

    CydenoServicesCore newCore(TestPlatform p) {
        CydenoServicesCore c = new CydenoServicesCore(p);
        cores.add(c);
        return c;
    }

    /** Stand-in бэкенда; опции — пары ключ, значение (как --ключ значение). */
    BackendStub backend(String... options) throws Exception {
        Map<String, String> opts = new HashMap<>(Map.of("token", TOKEN, "poll", "1", "flush", "1"));
        // Options are read as key, value pairs that override the defaults; a trailing key without
        // a value is ignored, so ("port", p) keeps token, poll and flush.
        for (int i = 0; i + 1 < options.length; i += 2) opts.put(options[i], options[i + 1]);
        BackendStub b = new BackendStub(opts);
        b.start();
        backends.add(b);
        return b;
    }

    /** Направляет ядро на бэкенд, запускает и ждёт server.startup. */
    BackendStub connect(BackendStub b) {
        // For an https base URL the host becomes localhost with the stub's port; an http URL is
        // used as is.
        String url = b.baseUrl().startsWith("https") ? "https://localhost:" + b.port() : b.baseUrl();
        platform.config.put("api-url", url);
        assertTrue(core.start());
        awaitEvent(b, "server.startup");
        return b;
    }

    static void await(String what, BooleanSupplier condition, int seconds) {
        // Checks the condition every 50 ms and fails once the deadline passes; seconds * 1000L is
        // computed in long, so it cannot overflow int.
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("не дождались: " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static List<JsonObject> events(BackendStub b, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.events()) {
            // Events are matched on their type field, and only the payload object is collected, in
            // recorded order.
            if (e.getAsJsonObject().get("type").getAsString().equals(type)) {
                out.add(e.getAsJsonObject().getAsJsonObject("payload"));
            }
        }
        return out;
    }

    static JsonObject awaitEvent(BackendStub b, String type) {
        await("событие " + type, () -> !events(b, type).isEmpty(), 20);
        return events(b, type).get(0);
    }

    static JsonObject awaitAck(BackendStub b, String id) {
        await("ack " + id, () -> ack(b, id) != null, 20);
        return ack(b, id);
    }

    static JsonObject ack(BackendStub b, String id) {
        JsonObject found = null;
        for (JsonElement e : b.acks()) {
            // All acks are scanned and the last one with the id wins, so a later ack for the same
            // id replaces an earlier one; null if there is none.
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) found = e.getAsJsonObject();
        }
        return found;
    }

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
