package ru.cydeno.services.core.rating;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.cydeno.services.core.api.CydenoApiClient;

/**
 * Кэш рейтинга, чтобы не дёргать API на каждый запрос. Топ и per-player
 * кэшируются с TTL не меньше 10 секунд; при ошибке API топ берётся из
 * устаревшего кэша, а данные игрока — null.
 */
public final class RatingService {
    private final CydenoApiClient api;
    private final long refreshMillis;
    private final AtomicReference<CachedTop> topCache = new AtomicReference<>();
    private final ConcurrentHashMap<String, CachedPlayer> playerCache = new ConcurrentHashMap<>();

    public RatingService(CydenoApiClient api, long refreshSeconds) {
        this.api = api;
        // Same clamp as the placeholder cache: values below 10 become 10 seconds, so 5 gives 10000
        // ms.
        this.refreshMillis = Math.max(10, refreshSeconds) * 1000L;
    }

    /** Топ до {@code limit} игроков; пустой список — рейтинг недоступен. */
    public List<CydenoApiClient.RatingTopEntry> top(int limit) {
        long now = System.currentTimeMillis();
        CachedTop c = topCache.get();
        // A fresh cache is reused only if it holds at least limit entries; asking for 20 after
        // caching 10 refetches even within the TTL.
        if (c != null && now - c.fetchedAt < refreshMillis && c.entries.size() >= limit) {
            return c.entries.subList(0, Math.min(limit, c.entries.size()));
        }
        CydenoApiClient.RatingTop fresh = api.fetchRatingTop(limit);
        if (fresh != null && fresh.entries != null) {
            topCache.set(new CachedTop(fresh.entries, now));
            // The whole fetched list is cached, while the caller gets at most limit entries: 15
            // fetched for limit 10 returns 10.
            return fresh.entries.subList(0, Math.min(limit, fresh.entries.size()));
        }
        // API недоступен — отдаём устаревший кэш, если был
        return c != null ? c.entries.subList(0, Math.min(limit, c.entries.size())) : List.of();
    }

    /** Данные игрока; null — нет данных/ошибка API. */
    public CydenoApiClient.RatingPlayer player(String nickname) {
        long now = System.currentTimeMillis();
        CachedPlayer c = playerCache.get(nickname);
        if (c != null && now - c.fetchedAt < refreshMillis) {
            return c.data;
        }
        CydenoApiClient.RatingPlayer data = api.fetchRatingPlayer(nickname);
        // Failed lookups are not cached, so repeated calls for an unknown player hit the API every
        // time.
        if (data != null) playerCache.put(nickname, new CachedPlayer(data, now));
        return data;
    }

    private static final class CachedTop {
        final List<CydenoApiClient.RatingTopEntry> entries;
        final long fetchedAt;

        CachedTop(List<CydenoApiClient.RatingTopEntry> entries, long fetchedAt) {
            this.entries = entries;
            this.fetchedAt = fetchedAt;
        }
    }

    private static final class CachedPlayer {
        final CydenoApiClient.RatingPlayer data;
        final long fetchedAt;

        CachedPlayer(CydenoApiClient.RatingPlayer data, long fetchedAt) {
            this.data = data;
            this.fetchedAt = fetchedAt;
        }
    }
}
