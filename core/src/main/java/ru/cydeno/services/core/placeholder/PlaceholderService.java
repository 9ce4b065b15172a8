/*
 * Caches API placeholder data per nickname in a concurrent map and refetches only when an entry is
 * missing or older than the refresh window. A null fetch result is returned but not stored, so any
 * stale entry stays and the next call retries.
 */
package ru.cydeno.services.core.placeholder;

import java.util.concurrent.ConcurrentHashMap;

import ru.cydeno.services.core.api.CydenoApiClient;

/**
 * Кэш плейсхолдеров per-nickname с пробросом в API. TTL не меньше 10 секунд;
 * при ошибке API возвращаем null и ничего не кэшируем.
 */
public final class PlaceholderService {
    private final CydenoApiClient api;
    private final long refreshMillis;
    private final ConcurrentHashMap<String, Cached> cache = new ConcurrentHashMap<>();

    public PlaceholderService(CydenoApiClient api, long refreshSeconds) {
        this.api = api;
        // The interval is clamped to at least 10 seconds before conversion, so 3 gives 10000 ms
        // and 30 gives 30000 ms.
        this.refreshMillis = Math.max(10, refreshSeconds) * 1000L;
    }

    public CydenoApiClient.PlaceholdersData resolve(String nickname) {
        long now = System.currentTimeMillis();
        Cached c = cache.get(nickname);
        // The comparison is strict, so an entry exactly refreshMillis old is refetched.
        if (c != null && now - c.fetchedAt < refreshMillis) {
            return c.data;
        }
        CydenoApiClient.PlaceholdersData data = api.fetchPlaceholders(nickname);
        if (data != null) cache.put(nickname, new Cached(data, now));
        return data;
    }

    /** Копейки → строка рублей без десятичной части. */
    public static String formatRubles(long kopecks) {
        // Integer division truncates toward zero, so 12345 gives "123" and -150 gives "-1".
        return String.valueOf(kopecks / 100);
    }

    private static final class Cached {
        final CydenoApiClient.PlaceholdersData data;
        final long fetchedAt;

        Cached(CydenoApiClient.PlaceholdersData data, long fetchedAt) {
            this.data = data;
            this.fetchedAt = fetchedAt;
        }
    }
}
