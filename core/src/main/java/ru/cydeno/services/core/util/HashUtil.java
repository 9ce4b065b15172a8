/*
 * Computes lowercase hex digests: a plain SHA-256 of a UTF-8 string, and an HMAC-SHA256 keyed by a
 * UTF-8 secret that gives null instead of throwing. Both pass their raw bytes to the same hex
 * helper, so a 32-byte result becomes 64 characters.
 */
package ru.cydeno.services.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Хеши в lowercase hex. */
public final class HashUtil {
    private HashUtil() {
    }

    /** SHA-256 строки (UTF-8). */
    public static String sha256Hex(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this turns a checked exception that
            // should not occur into an unchecked one.
            throw new IllegalStateException("SHA-256 недоступен в JVM", e);
        }
    }

    /** HMAC-SHA256 значения по секрету; null, если посчитать нельзя (нет секрета и т.п.). */
    public static String hmacSha256Hex(String value, String secret) {
        // An empty secret is refused here because SecretKeySpec throws IllegalArgumentException
        // for an empty key, and the catch below would not handle that.
        if (value == null || secret == null || secret.isEmpty()) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x prints a negative byte such as -1 as "ff", so each byte gives exactly two digits.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
