package ru.cydeno.services.core.platform;

/**
 * Один онлайн-игрок: ник + минимальный снимок платформы (UUID, пинг, мир).
 */
public final class OnlinePlayer {
    private final String name;
    private final String uuid;
    private final int ping;
    private final String world;

    /**
     * Values are stored as given; ping is in milliseconds and the UUID is kept as a string without
     * parsing.
     */
    public OnlinePlayer(String name, String uuid, int ping, String world) {
        this.name = name;
        this.uuid = uuid;
        this.ping = ping;
        this.world = world;
    }

    /** Ник. */
    public String name() {
        return name;
    }

    /** UUID игрока. */
    public String uuid() {
        return uuid;
    }

    /** Пинг в мс. */
    public int ping() {
        return ping;
    }

    /** Мир, где игрок сейчас. */
    public String world() {
        return world;
    }
}
