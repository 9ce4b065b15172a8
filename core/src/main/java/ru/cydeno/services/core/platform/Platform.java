package ru.cydeno.services.core.platform;

import java.nio.file.Path;

import ru.cydeno.services.core.config.ConfigSource;

/**
 * Single object each platform implements, through which the core reaches logging, scheduling,
 * commands and server state.
 */
public interface Platform {
    PlatformType type();

    /** Версия плагина/мода из его metadata. */
    String pluginVersion();

    /** Имя jar-артефакта плагина. */
    String artifactFileName();

    /** Каталог данных. */
    Path dataDirectory();

    /** Источник конфигурации. */
    ConfigSource configSource();

    CydenoLogger logger();

    PlatformScheduler scheduler();

    CommandRunner commandRunner();

    Broadcaster broadcaster();

    /**
     * Инфо о сервере.
     * {@link ServerInfo#UNKNOWN} (-1) = значение недоступно.
     */
    ServerInfo server();

    /** Онлайн-игрок по нику; null если нет/не поддержано. */
    PlatformPlayer findOnlinePlayer(String name);
}
