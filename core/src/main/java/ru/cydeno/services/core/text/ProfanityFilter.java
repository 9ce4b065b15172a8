package ru.cydeno.services.core.text;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offline Russian (+ basic English) profanity filter for chat, based on a list of word roots with
 * a list of exceptions.
 *
 * <p>Normalization lowercases, maps <b>ё</b> to <b>е</b>, maps Latin look-alike characters to Cyrillic
 * inside Cyrillic tokens, drops everything that is not a letter or digit and collapses repeated
 * characters. Matching is done per whitespace-token plus a whole-message "glued" scan that catches
 * letter-broken words ({@code х у й}).
 *
 * <p>Mode:
 * <ul>
 *   <li>{@link Mode#CENSOR} — every obscene word is replaced with {@code *} (at most 8).</li>
 *   <li>{@link Mode#BLOCK} — no censored text is produced.</li>
 * </ul>
 */
public final class ProfanityFilter {

    public enum Mode {
        CENSOR, BLOCK
    }

    /**
     * Outcome of a filter pass. When nothing was found {@code text} is the original message; otherwise
     * it is the censored message in {@link Mode#CENSOR} mode if that differs from the original, else null.
     */
    public record Result(boolean found, String text) {
    }

    private static final List<String> ROOTS = List.of(
            "хуй", "хуе", "хуи", "хуя", "хую", "хер", "пизд", "пезд", "ебат", "ебан", "ебал", "ебу",
            "ебл", "ебн", "еби", "ебош", "заеб", "уеб", "выеб", "въеб", "наеб", "отъеб", "долбоеб",
            "бля", "бляд", "блят", "сука", "суки", "сучк", "мудак", "мудил", "гандон", "гондон",
            "пидор", "пидар", "пидр", "педик", "шлюх", "залуп", "манда", "дроч", "шалав",
            "fuck", "shit", "bitch", "cunt", "niger", "niga", "whore");

    private static final List<String> EXCEPTIONS = List.of(
            "хлеб", "небл", "употребля", "оскорбля", "колебля", "сукан", "херсон", "херувим",
            "хребет", "ребят", "психуй", "команд", "мандарин", "корабл", "рубля", "сабля",
            "грабля", "страхуй", "nigeria", "kniga");

    private static final String[] PREFIXES = {
            "", "на", "по", "за", "от", "вы", "до", "раз", "об", "у", "с", "ни", "о", "при", "под",
            "пере", "недо", "въ", "съ"};

    /**
     * Matches alternate between non-space and whitespace runs, so appending every group rebuilds
     * the message exactly, whitespace included.
     */
    private static final Pattern TOKENS = Pattern.compile("\\S+|\\s+");

    private final boolean enabled;
    private final Mode mode;

    public ProfanityFilter(final boolean enabled, final Mode mode) {
        this.enabled = enabled;
        this.mode = mode;
    }

    public static Mode modeOf(final String raw) {
        // Anything except "block" (trimmed, case-insensitive), including null, selects CENSOR.
        return "block".equalsIgnoreCase(raw == null ? "" : raw.trim()) ? Mode.BLOCK : Mode.CENSOR;
    }

    public boolean enabled() {
        return enabled;
    }

    public Result check(final String message) {
        // When disabled, or for null or empty input, the message is returned unchanged as not
        // found.
        if (!enabled || message == null || message.isEmpty()) {
            return new Result(false, message);
        }
        boolean found = false;
        final StringBuilder out = new StringBuilder(message.length());
        final Matcher m = TOKENS.matcher(message);
        while (m.find()) {
            final String tok = m.group();
            if (!tok.isBlank() && profane(normalize(tok.toLowerCase(Locale.ROOT)))) {
                found = true;
                // The star count follows the raw token length capped at 8, so attached punctuation
                // is starred too. A 12-character token becomes 8 stars.
                out.append("*".repeat(Math.min(tok.length(), 8)));
            } else {
                out.append(tok);
            }
        }
        // letter-broken words: "х у й" — single-char runs glued together
        final StringBuilder glued = new StringBuilder();
        for (final String w : message.split("\\s+")) {
            final String n = normalize(w.toLowerCase(Locale.ROOT));
            // Words that normalize to one character build a run, and a longer or empty word ends
            // it. Runs of at least 3 are checked, e.g. "х у й" glues to "хуй".
            if (n.length() == 1) {
                glued.append(n);
            } else {
                if (glued.length() >= 3 && profane(glued.toString())) {
                    found = true;
                }
                glued.setLength(0);
            }
        }
        // The run still open at the end of the message is checked here.
        if (glued.length() >= 3 && profane(glued.toString())) {
            found = true;
        }
        if (!found) {
            return new Result(false, message);
        }
        final String censored = out.toString();
        // A match found only by the glued scan leaves every token unchanged, so censored equals
        // message and text is null even in CENSOR mode. BLOCK mode always gives null.
        return new Result(true, mode == Mode.CENSOR && !censored.equals(message) ? censored : null);
    }

    private static boolean profane(final String word) {
        if (word.isEmpty()) {
            return false;
        }
        // Exceptions are checked first and clear the whole word. For example, "команда" contains
        // the root "манда" but also "команд".
        for (final String w : EXCEPTIONS) {
            if (word.contains(w)) {
                return false;
            }
        }
        for (final String root : ROOTS) {
            if (root.length() <= 3) {
                // short roots only match at the start of the word, optionally after a prefix
                for (final String p : PREFIXES) {
                    // The empty prefix allows the bare root, and "нахуй" matches as "на" + "хуй".
                    if (word.startsWith(p + root)) {
                        return true;
                    }
                }
            } else if (word.contains(root)) {
                return true;
            }
        }
        return false;
    }

    /** ё → е, Latin look-alikes → Cyrillic in Cyrillic tokens, non-alphanumerics dropped, repeats collapsed. */
    static String normalize(final String s) {
        // Input is already lowercased, so testing lowercase Cyrillic is enough.
        final boolean cyr = containsCyrillic(s);
        final StringBuilder sb = new StringBuilder(s.length());
        char prev = '\0';
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'ё') {
                c = 'е';
            }
            if (cyr) {
                // leet-substitution is only applied to Cyrillic tokens, so Latin leet words ("l33t",
                // "h4ck") are left untouched
                c = latinToCyr(c);
            }
            // Mapping runs before the letter check, so '@' and the digits 0, 3 and 6 survive as
            // Cyrillic letters. prev is the last appended character, so repeats separated by
            // dropped characters also collapse: "с.у.у.ка" becomes "сука".
            if (Character.isLetterOrDigit(c)) {
                if (c != prev) {
                    sb.append(c);
                    prev = c;
                }
            }
        }
        return sb.toString();
    }

    private static boolean containsCyrillic(final String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // 'ё' lies outside 'а'..'я' and is tested separately.
            if ((c >= 'а' && c <= 'я') || c == 'ё') {
                return true;
            }
        }
        return false;
    }

    /** Latin→Cyrillic leet/homoglyph mapping applied only inside otherwise-Cyrillic tokens. */
    private static char latinToCyr(final char c) {
        return switch (c) {
            case 'a', '@' -> 'а';
            case 'c' -> 'с';
            case 'e' -> 'е';
            case 'o', '0' -> 'о';
            case 'p' -> 'р';
            case 'x' -> 'х';
            case 'y' -> 'у';
            case 'h' -> 'н';
            case 'k' -> 'к';
            case 'm' -> 'м';
            case 't' -> 'т';
            case 'b' -> 'в';
            case 'u' -> 'и';
            case '3' -> 'з';
            case '6' -> 'б';
            default -> c;
        };
    }
}
