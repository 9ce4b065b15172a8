/*
 * Runs the core against a backend that knows one verify code, then checks the platform log and the
 * placeholder results. The first test swaps rating.verify-code and reloads twice, and each reload
 * repeats the startup handshake. The second test queues purchases through the backend and compares
 * the cached resolve result with a direct API fetch.
 */
package ru.cydeno.services.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.placeholder.PlaceholderService;
import ru.cydeno.services.stubs.backend.BackendStub;

/** Работы 15 (подтверждение владения для рейтинга) и 16 (плейсхолдеры). */
class RatingPlaceholderTest extends CoreTestBase {

    @Test
    void verifyCodeOutcomeIsLogged() throws Exception {
        platform.config.put("rating.verify-code", "mlt_AB12cd34");
        BackendStub b = connect(backend("verify-code", "mlt_AB12cd34"));
        await("подтверждено", () -> platform.logged("владение сервером подтверждено"), 10);

        // Well formed but not the backend's code, so the backend rejects it as not_found.
        platform.config.put("rating.verify-code", "mlt_ZZ99zz99");
        core.reload();
        await("не найден", () -> platform.logged("код подтверждения не найден"), 20);

        // Has no mlt_ prefix followed by eight letters or digits, so the backend answers bad_code
        // instead.
        platform.config.put("rating.verify-code", "1234");
        core.reload();
        await("неверный формат", () -> platform.logged("код подтверждения имеет неверный формат"), 20);
        // Three startups: the first connect and the two reloads.
        assertEquals(3, events(b, "server.startup").size());
    }

    @Test
    void placeholdersResolveAndCache() throws Exception {
        BackendStub b = connect(backend());
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"],\"priceKopecks\":14999}"));
        b.purchase(json("{\"player\":\"Alex\",\"commands\":[\"say x\"],\"priceKopecks\":50000}"));

        CydenoApiClient.PlaceholdersData steve = core.placeholders().resolve("Steve");
        // 14999 kopecks render as 149: the kopecks are dropped, not rounded up to 150.
        assertEquals("149", PlaceholderService.formatRubles(steve.playerTotalKopecks));
        assertEquals(1, steve.playerOrdersCount);
        // Alex's single 50000 order beats Steve's 14999.
        assertEquals("Alex", steve.topDonator);
        assertEquals(50000, steve.topDonatorKopecks);

        // Новая покупка не видна, пока не истёк placeholders.refresh-seconds.
        b.purchase(json("{\"player\":\"Steve\",\"commands\":[\"say x\"],\"priceKopecks\":100}"));
        // The same instance means the cached result came back without a new request, while the
        // direct fetch below already counts Steve's second order.
        assertTrue(core.placeholders().resolve("Steve") == steve);
        assertEquals(2, core.apiClient().fetchPlaceholders("Steve").playerOrdersCount);
    }
}
