/*
 * Loads a UTF-8 YAML file once into a tree of maps and answers dotted-key lookups against it; each
 * getter falls back to its default when the key is absent or the value has the wrong type.
 */
package ru.cydeno.services.stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import ru.cydeno.services.core.config.ConfigSource;

/**
 * STAND-IN: источник настроек, который на настоящем сервере даёт платформа (Bukkit YAML-конфиг и т.п.).
 * Читает config.yml через SnakeYAML; ключи через точку идут по вложенным картам,
 * ключи сравниваются как текст ({@code rating.streak-rewards.7} находит YAML-ключ 7).
 */
final class YamlConfigSource implements ConfigSource {

    private final Map<?, ?> root;

    YamlConfigSource(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(r);
            this.root = loaded instanceof Map<?, ?> m ? m : Map.of();
        }
    }

    private Object lookup(String key) {
        Object node = root;
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            Object next = null;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (String.valueOf(e.getKey()).equals(part)) next = e.getValue();
            }
            node = next;
        }
        return node;
    }

    @Override
    public String getString(String key, String def) {
        Object v = lookup(key);
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        Object v = lookup(key);
        if (v instanceof Boolean b) return b;
        return v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
                ? Boolean.parseBoolean(s) : def;
    }

    @Override
    public int getInt(String key, int def) {
        return (int) getLong(key, def);
    }

    @Override
    public long getLong(String key, long def) {
        Object v = lookup(key);
        if (v instanceof Number n) return n.longValue();
        try {
            return v instanceof String s ? Long.parseLong(s.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        if (lookup(key) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }
}
