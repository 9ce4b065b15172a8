package ru.cydeno.services.core.config;

import java.util.List;

/**
 * Источник настроек платформы (config.yml и т.п.). Ключи — через точку
 * по вложенности: {@code intervals.poll-interval}, {@code rating.streak-rewards.7}.
 */
public interface ConfigSource {
    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    long getLong(String key, long def);

    /** Список строк; никогда не null — пустой, если ключа нет. */
    List<String> getStringList(String key);
}
