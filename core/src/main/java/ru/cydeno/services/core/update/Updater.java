/*
 * Asks the backend for the latest version, downloads it into an update folder and verifies its
 * SHA-256, reporting each outcome as a Result instead of throwing. check is the single path: it
 * fetches version info, compares it with currentVersion via compareVersions, and refuses to
 * download without a URL or checksum. If the hash returned by the download differs, it deletes the
 * file. run wraps check for a command sender, turning each status into a colour-coded chat
 * message, while AutoUpdateTask calls check directly on its own schedule.
 */
package ru.cydeno.services.core.update;

import java.nio.file.Files;
import java.nio.file.Path;

import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.platform.CydenoLogger;
import ru.cydeno.services.core.platform.CydenoSender;

/**
 * Логика проверки и скачивания обновления. Использует {@link CydenoApiClient} для HTTP,
 * пишет в {@link CydenoLogger} и отвечает через {@link CydenoSender}.
 */
public final class Updater {

    private final CydenoApiClient api;
    private final String currentVersion;
    private final Path dataDirectory;
    private final String artifactFileName;
    private final CydenoLogger logger;

    /**
     * DOWNLOADED is the only status after which a verified file is left at the target path.
     */
    public enum Status {
        UP_TO_DATE, DOWNLOADED, NO_INFO, NO_DOWNLOAD_URL, NO_CHECKSUM, SHA_MISMATCH, ERROR
    }

    /**
     * latestVersion and releaseNotes are null for NO_INFO and ERROR; error is set only for ERROR,
     * with the exception message.
     */
    public static final class Result {
        public final Status status;
        public final String latestVersion;
        public final String releaseNotes;
        public final String error;
        Result(Status status, String latestVersion, String releaseNotes, String error) {
            this.status = status; this.latestVersion = latestVersion;
            this.releaseNotes = releaseNotes; this.error = error;
        }
    }

    public Updater(CydenoApiClient api, String currentVersion, Path dataDirectory,
                   String artifactFileName, CydenoLogger logger) {
        this.api = api;
        this.currentVersion = currentVersion;
        this.dataDirectory = dataDirectory;
        this.artifactFileName = artifactFileName;
        this.logger = logger;
    }

    public Result check() {
        try {
            CydenoApiClient.VersionInfo info = api.fetchVersionInfo();
            if (info == null || info.latestVersion == null) {
                return new Result(Status.NO_INFO, null, null, null);
            }
            // Only a strictly newer remote version proceeds; an equal one, such as "1.2" against a
            // current "1.2.0", is UP_TO_DATE.
            if (compareVersions(info.latestVersion, currentVersion) <= 0) {
                return new Result(Status.UP_TO_DATE, info.latestVersion, info.releaseNotes, null);
            }
            if (info.downloadUrl == null || info.downloadUrl.isEmpty()) {
                return new Result(Status.NO_DOWNLOAD_URL, info.latestVersion, info.releaseNotes, null);
            }
            // Без sha256 не скачиваем — целостность артефакта нельзя проверить.
            if (info.sha256 == null || info.sha256.isBlank()) {
                logger.warn("Update rejected: backend не передал sha256 — обновление не может быть проверено и отклонено (url=" + info.downloadUrl + ").");
                return new Result(Status.NO_CHECKSUM, info.latestVersion, info.releaseNotes, null);
            }
            Path updateDir = updateDirectory();
            // The folder is created if absent; an IO failure here or during the download lands in
            // the catch below as ERROR.
            Files.createDirectories(updateDir);
            Path target = updateDir.resolve(artifactFileName);
            // The file is always written under the fixed artifact name, and the returned hash is
            // compared ignoring case, so hashes that differ only in letter case still match.
            String actualSha = api.downloadFile(info.downloadUrl, target);
            if (!info.sha256.equalsIgnoreCase(actualSha)) {
                try { Files.deleteIfExists(target); } catch (Exception ignored) {}
                // SHA mismatch — удаляем скачанный файл и отклоняем обновление с явным warn.
                logger.warn("Update rejected: SHA-256 mismatch — expected=" + info.sha256
                    + " actual=" + actualSha + " url=" + info.downloadUrl
                    + " — временный файл удалён, обновление не применено.");
                return new Result(Status.SHA_MISMATCH, info.latestVersion, info.releaseNotes, null);
            }
            return new Result(Status.DOWNLOADED, info.latestVersion, info.releaseNotes, null);
        } catch (Exception e) {
            logger.warn("Update failed", e);
            // getMessage may be null, and run then prints it as the text "null" through string
            // concatenation.
            return new Result(Status.ERROR, null, null, e.getMessage());
        }
    }

    /** Полный цикл: check → если есть обновление → download → отправить сообщение. */
    public void run(CydenoSender sender) {
        Result r = check();
        // The switch covers every Status constant, so each outcome sends at least one message.
        switch (r.status) {
            case NO_INFO -> sender.sendMessage("&cНе удалось получить метаданные обновления.");
            case UP_TO_DATE -> sender.sendMessage("&aУже актуальная версия " + currentVersion + ". Обновление не требуется.");
            case NO_DOWNLOAD_URL -> sender.sendMessage("&cBackend не отдал downloadUrl.");
            case NO_CHECKSUM -> sender.sendMessage("&cBackend не отдал sha256 — обновление отменено (нельзя проверить целостность).");
            case SHA_MISMATCH -> sender.sendMessage("&cSHA-256 не совпал — обновление отменено (защита от подмены).");
            case ERROR -> sender.sendMessage("&cОшибка обновления: " + r.error);
            case DOWNLOADED -> {
                sender.sendMessage("&a✓ Скачано: " + r.latestVersion + ". Перезагрузите сервер для применения.");
                // Release notes go out as a second line only when they are non-empty.
                if (r.releaseNotes != null && !r.releaseNotes.isEmpty()) {
                    sender.sendMessage("&7Изменения: " + r.releaseNotes);
                }
            }
        }
    }

    /** Папка update рядом с папкой плагина, иначе внутри неё. */
    private Path updateDirectory() {
        // Example: a dataDirectory of plugins/Name yields plugins/update when plugins is an
        // existing directory, otherwise plugins/Name/update.
        Path parent = dataDirectory.getParent();
        if (parent != null && parent.toFile().isDirectory()) return parent.resolve("update");
        return dataDirectory.resolve("update");
    }

    /**
     * A null version sorts lowest, and missing segments count as 0. For example, "1.2" vs "1.2.0"
     * gives 0, and "1.10" vs "1.9" is positive. A pre-release segment ranks below its release:
     * "1.0-rc1" &lt; "1.0-rc2" &lt; "1.0".
     */
    public static int compareVersions(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        // split takes a regex, so the dot is escaped; "1.10" splits into "1" and "10", and those
        // compare as numbers, so 10 beats 9.
        String[] aa = a.split("\\.");
        String[] bb = b.split("\\.");
        int n = Math.max(aa.length, bb.length);
        for (int i = 0; i < n; i++) {
            int ai = i < aa.length ? parseSafe(aa[i]) : 0;
            int bi = i < bb.length ? parseSafe(bb[i]) : 0;
            // Numeric parts decide first; callers here only look at the sign of the result.
            if (ai != bi) return ai - bi;
            // A missing segment ranks as a plain release, like an existing segment without a
            // suffix.
            int ap = i < aa.length ? preRelease(aa[i]) : Integer.MAX_VALUE;
            int bp = i < bb.length ? preRelease(bb[i]) : Integer.MAX_VALUE;
            // Example: for "1.0-rc1" against "1.0", both second segments parse to 0, but
            // preRelease gives 1 against MAX_VALUE, so the result is negative.
            if (ap != bp) return Integer.compare(ap, bp);
        }
        return 0;
    }

    private static int parseSafe(String s) {
        // Only the leading digits count, so "2-beta" gives 2 and "3-rc1" gives 3, not 31. A segment
        // with no leading digits, such as "rc", gives 0.
        try { return Integer.parseInt(s.replaceFirst("\\D.*", "")); } catch (NumberFormatException e) { return 0; }
    }

    /** Digits of a pre-release suffix ("3-rc1" gives 1, "3-beta" 0); MAX_VALUE for a plain segment. */
    private static int preRelease(String s) {
        // A segment counts as a pre-release only if it starts with digits followed by a non-digit;
        // a bare "rc1" is treated as a plain segment whose number is 0.
        if (!s.matches("\\d+\\D.*")) return Integer.MAX_VALUE;
        // Leading digits are stripped, then every remaining non-digit is deleted, so "2-alpha10"
        // leaves "10" and gives 10.
        return parseSafe(s.replaceFirst("^\\d+", "").replaceAll("[^0-9]", ""));
    }
}
