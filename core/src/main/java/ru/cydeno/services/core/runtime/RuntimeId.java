package ru.cydeno.services.core.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import ru.cydeno.services.core.platform.CydenoLogger;

/**
 * Персистентный UUID среды исполнения, хранится в файле {@code .runtime-id}
 * каталога данных.
 *
 * <p>При первом запуске генерируем UUID v4 и тут же пишем файл. Если файл
 * содержит некорректный UUID или пуст, пересоздаём его.
 */
public final class RuntimeId {
    private static final String FILE_NAME = ".runtime-id";

    private RuntimeId() {
    }

    /**
     * Прочитать/инициализировать runtime-id. Никогда не возвращает
     * {@code null}: при ошибке ввода-вывода отдаёт in-memory значение и логирует warn.
     */
    public static String loadOrCreate(Path dataDir, CydenoLogger logger) {
        Path file = dataDir.resolve(FILE_NAME);
        try {
            // The data directory is created first so writing the file cannot fail only because the
            // directory is missing.
            Files.createDirectories(dataDir);
            if (Files.exists(file)) {
                String existing = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty()) {
                    try {
                        // Round-tripping through UUID.fromString returns the canonical lowercase
                        // form, so uppercase hex in the file comes back normalised.
                        return UUID.fromString(existing).toString();
                    } catch (IllegalArgumentException ignore) {
                        logger.warn(".runtime-id содержит некорректный UUID, пересоздаю");
                    }
                }
            }
            String fresh = UUID.randomUUID().toString();
            // Reached for a missing, blank or unparsable file; any old content is overwritten.
            Files.write(file, fresh.getBytes(StandardCharsets.UTF_8));
            try {
                Set<PosixFilePermission> perms = EnumSet.of(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
                Files.setPosixFilePermissions(file, perms);
            } catch (UnsupportedOperationException | IOException ignore) {
                // POSIX-права не поддерживаются файловой системой — UUID всё равно сохранён
            }
            return fresh;
        } catch (IOException e) {
            logger.warn("Не удалось прочитать/записать .runtime-id, использую in-memory", e);
            // This fallback is not persisted, so every start that fails here gets a different id.
            return UUID.randomUUID().toString();
        }
    }
}
