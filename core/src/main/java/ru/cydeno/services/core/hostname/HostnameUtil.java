package ru.cydeno.services.core.hostname;

/**
 * Чистая (без IO/платформы) нормализация hostname, общая для всех платформ.
 *
 * <p>Отрезаем всё после NUL и порт, обрезаем пробелы и приводим к нижнему регистру.
 */
public final class HostnameUtil {
    private HostnameUtil() {
    }

    /** Нормализованный hostname или {@code null}, если входа нет/после очистки пусто. */
    public static String normalize(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        int nul = raw.indexOf('\u0000');
        String s = nul > 0 ? raw.substring(0, nul) : raw;
        int colon = s.indexOf(':');
        if (colon > 0) s = s.substring(0, colon);
        s = s.trim().toLowerCase();
        return s.isEmpty() ? null : s;
    }
}
