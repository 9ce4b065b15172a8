/*
 * Each constant pairs a lowercase id with a game-server flag, and isProxy is just its negation, so
 * only BUNGEECORD and VELOCITY count as proxies.
 */
package ru.cydeno.services.core.platform;

/** Платформа исполнения: игровой сервер или прокси. */
public enum PlatformType {
    PAPER("paper", true),
    SPIGOT("spigot", true),
    FOLIA("folia", true),
    BUNGEECORD("bungeecord", false),
    VELOCITY("velocity", false),
    // Моды.
    FABRIC("fabric", true),
    FORGE("forge", true),
    NEOFORGE("neoforge", true),
    // Nukkit и его форк PowerNukkitX.
    NUKKIT("nukkit", true),
    POWERNUKKITX("powernukkitx", true);

    private final String id;
    private final boolean gameServer;

    PlatformType(String id, boolean gameServer) {
        this.id = id;
        this.gameServer = gameServer;
    }

    public String id() {
        return id;
    }

    public boolean isGameServer() {
        return gameServer;
    }

    public boolean isProxy() {
        return !gameServer;
    }
}
