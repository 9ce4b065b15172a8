package ru.cydeno.services.core.platform;

/** Минимальный снимок онлайн-игрока. */
public final class PlatformPlayer {
    private final String uuid;
    private final String name;
    /** Первый заход игрока на этот сервер. */
    private final boolean firstJoin;
    /** IP игрока; null, если платформа не передаёт. */
    private final String ipAddress;
    /** Host, к которому подключился игрок. */
    private final String virtualHost;
    /** Клиентский бренд игрока. */
    private final String clientBrand;

    /**
     * Argument order is uuid then name, the reverse of OnlinePlayer; swapping them still compiles
     * since both are strings. ipAddress may be null.
     */
    public PlatformPlayer(String uuid, String name, boolean firstJoin, String ipAddress,
                          String virtualHost, String clientBrand) {
        this.uuid = uuid;
        this.name = name;
        this.firstJoin = firstJoin;
        this.ipAddress = ipAddress;
        this.virtualHost = virtualHost;
        this.clientBrand = clientBrand;
    }

    public String uuid() { return uuid; }
    public String name() { return name; }
    public boolean firstJoin() { return firstJoin; }
    public String ipAddress() { return ipAddress; }
    public String virtualHost() { return virtualHost; }
    public String clientBrand() { return clientBrand; }
}
