/*
 * Converts MiniMessage-style markup and ampersand codes into legacy section-sign formatting
 * strings. render takes a fast path that only expands ampersand codes when the input has no '<'.
 * Otherwise renderInto scans the characters and hands each tag to handleTag, which pushes and pops
 * immutable Style snapshots on a stack seeded with an empty style and re-emits the whole active
 * style after every change. Colors are resolved to six-digit uppercase hex by toHex and written
 * through appendHex. Gradient and rainbow spans are pre-scanned to their closing tag, stripped of
 * inner markup and colored per character. escape is a separate helper that neutralizes user text
 * before it is spliced into markup.
 */
package ru.cydeno.services.core.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Minimal MiniMessage → legacy ({@code §}) renderer.
 *
 * <p>Hex colors are written as legacy color codes where one matches exactly, otherwise as
 * {@code §x§R§R§G§G§B§B} sequences.
 *
 * <p>Supported: named colors, {@code &} legacy codes, {@code <red>}/{@code <green>}/… decorations
 * ({@code <bold>/<italic>/<underlined>/<strikethrough>/<obfuscated>}), {@code <color:#RRGGBB>},
 * {@code <gradient:#A:#B:#C>} and {@code <rainbow>}.
 * Open/close hover/click/insert/font tags are stripped (the visible text inside is kept).
 * Unknown tags — notably placeholders like {@code <player>} — are passed through unchanged so the
 * caller can still replace them with plain text.
 */
public final class MiniMessageRenderer {

    private MiniMessageRenderer() {
    }

    /**
     * Tag name to uppercase six-digit hex; the grey spellings are aliases, and toHex also accepts
     * these names as color arguments.
     */
    private static final Map<String, String> NAMED_COLORS = new LinkedHashMap<>();
    /**
     * Tag names and short aliases, each mapped to the legacy format code it turns on.
     */
    private static final Map<String, Character> DECORATIONS = new LinkedHashMap<>();
    /**
     * Reverse table filled in the static block, so appendHex can write a single legacy code when a
     * hex exactly equals one of the sixteen classic colors.
     */
    private static final Map<String, Character> LEGACY_BY_HEX = new LinkedHashMap<>();
    /**
     * Tags that are swallowed, opening and closing alike, without changing the style; the text
     * between them stays.
     */
    private static final Set<String> IGNORED_TAGS = new LinkedHashSet<>();
    /**
     * Characters that may follow an ampersand as a legacy code: the sixteen colors, the formats k
     * to o, and r for reset.
     */
    private static final String LEGACY_CODES = "0123456789abcdefklmnor";

    static {
        NAMED_COLORS.put("black", "000000");
        NAMED_COLORS.put("dark_blue", "0000AA");
        NAMED_COLORS.put("dark_green", "00AA00");
        NAMED_COLORS.put("dark_aqua", "00AAAA");
        NAMED_COLORS.put("dark_red", "AA0000");
        NAMED_COLORS.put("dark_purple", "AA00AA");
        NAMED_COLORS.put("gold", "FFAA00");
        NAMED_COLORS.put("gray", "AAAAAA");
        NAMED_COLORS.put("grey", "AAAAAA");
        NAMED_COLORS.put("dark_gray", "555555");
        NAMED_COLORS.put("dark_grey", "555555");
        NAMED_COLORS.put("blue", "5555FF");
        NAMED_COLORS.put("green", "55FF55");
        NAMED_COLORS.put("aqua", "55FFFF");
        NAMED_COLORS.put("red", "FF5555");
        NAMED_COLORS.put("light_purple", "FF55FF");
        NAMED_COLORS.put("yellow", "FFFF55");
        NAMED_COLORS.put("white", "FFFFFF");

        DECORATIONS.put("bold", 'l');
        DECORATIONS.put("b", 'l');
        DECORATIONS.put("italic", 'o');
        DECORATIONS.put("i", 'o');
        DECORATIONS.put("em", 'o');
        DECORATIONS.put("underlined", 'n');
        DECORATIONS.put("underline", 'n');
        DECORATIONS.put("u", 'n');
        DECORATIONS.put("strikethrough", 'm');
        DECORATIONS.put("st", 'm');
        DECORATIONS.put("obfuscated", 'k');
        DECORATIONS.put("obf", 'k');

        IGNORED_TAGS.add("click");
        IGNORED_TAGS.add("hover");
        IGNORED_TAGS.add("insert");
        IGNORED_TAGS.add("insertion");
        IGNORED_TAGS.add("font");
        IGNORED_TAGS.add("key");
        IGNORED_TAGS.add("lang");
        IGNORED_TAGS.add("translate");
        IGNORED_TAGS.add("selector");
        IGNORED_TAGS.add("score");
        IGNORED_TAGS.add("nbt");
        IGNORED_TAGS.add("shadow_color");
        IGNORED_TAGS.add("transition");

        // Index i in order is the legacy code for hexes[i], so the two arrays must stay in step;
        // for example FF5555 sits at index 12 and maps to 'c'.
        final String order = "0123456789abcdef";
        final String[] hexes = {"000000", "0000AA", "00AA00", "00AAAA", "AA0000", "AA00AA", "FFAA00", "AAAAAA",
                "555555", "5555FF", "55FF55", "55FFFF", "FF5555", "FF55FF", "FFFF55", "FFFFFF"};
        for (int i = 0; i < hexes.length; i++) {
            LEGACY_BY_HEX.put(hexes[i], order.charAt(i));
        }
    }

    /**
     * Null and empty input both give an empty string; strings without '<' never build the style
     * stack, and otherwise the stack keeps the empty base style at its bottom so closing tags and
     * reset can fall back to it.
     */
    public static String render(final String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (input.indexOf('<') < 0) {
            return renderAmpersandOnly(input);
        }
        final Deque<Style> stack = new ArrayDeque<>();
        stack.push(Style.empty());
        final StringBuilder out = new StringBuilder(input.length() + 32);
        renderInto(input, stack, out);
        return out.toString();
    }

    /**
     * Escapes text so legacy or MiniMessage control sequences cannot be injected: raw section signs
     * and tag openers are dropped, so is an {@code &} before a legacy code or {@code #}, line breaks
     * become spaces and other control characters are dropped.
     */
    public static String escape(final String value) {
        // A null value gives an empty string rather than an exception.
        if (value == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // With every section sign and '<' removed, neither legacy codes nor tags can survive
            // in the result.
            if (c == '\u00A7' || c == '<') {
                continue;
            }
            // line breaks become spaces, other control characters are dropped
            if (c == '\r' || c == '\n') {
                sb.append(' ');
                continue;
            }
            // Characters below the space, such as tabs, are dropped; for anything else a preceding
            // '&' is removed if it would form a code, so "a&#fff" becomes "a#fff".
            if (c >= ' ') {
                // Checked against the output, so "&&c" or "&§c" cannot leave an "&c" behind.
                while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&' && (isLegacyCode(c) || c == '#')) {
                    sb.setLength(sb.length() - 1);
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Single left-to-right pass: each branch either consumes a known construct and continues, or
     * falls through to copy the current character. The backslash escape is tested before '<', so
     * "\<red>" prints "<red>" literally, and ampersand codes are tried before tags.
     */
    private static void renderInto(final String s, final Deque<Style> stack, final StringBuilder out) {
        final int to = s.length();
        int i = 0;
        while (i < to) {
            final char c = s.charAt(i);
            if (c == '\\' && i + 1 < to && s.charAt(i + 1) == '<') {
                out.append('<');
                i += 2;
                continue;
            }
            if (c == '&') {
                final int consumed = appendAmpersandCode(s, i, out);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
            }
            if (c == '<') {
                // Only the nearest '>' closes the tag, so tag arguments cannot contain '>'; with
                // no '>' at all the '<' is copied as text.
                final int close = s.indexOf('>', i + 1);
                if (close > i) {
                    // A negative result keeps the tag as text: only '<' is copied here, and the
                    // rest of the tag is copied character by character on later iterations.
                    final int resumeAt = handleTag(s.substring(i + 1, close), s, close + 1, stack, out);
                    if (resumeAt >= 0) {
                        i = resumeAt;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
    }

    /**
     * Handles a MiniMessage tag. Returns the index to continue scanning from, or -1 if the tag was
     * not recognized (so the caller appends {@code <} literally and moves on one char).
     */
    private static int handleTag(final String raw, final String s, final int contentStart,
                                 final Deque<Style> stack, final StringBuilder out) {
        // "<>" and "</>" are not tags and come out literally.
        if (raw.isEmpty()) {
            return -1;
        }
        final boolean closing = raw.charAt(0) == '/';
        final String body = closing ? raw.substring(1) : raw;
        if (body.isEmpty()) {
            return -1;
        }
        final int colon = body.indexOf(':');
        // Only the name is lowercased; args keep their case and toHex lowercases them itself, so
        // "<Color:#FF0000>" gives name "color" and args "#FF0000".
        final String name = (colon < 0 ? body : body.substring(0, colon)).toLowerCase(Locale.ROOT);
        final String args = colon < 0 ? "" : body.substring(colon + 1);

        // Checked before the closing flag, so "<hover:...>" and "</hover>" are both removed.
        if (IGNORED_TAGS.contains(name)) {
            return contentStart;
        }
        if (closing) {
            // A stray closing gradient or rainbow only re-emits the current style, because an
            // opening gradient or rainbow consumes its own closing tag.
            if ("gradient".equals(name) || "rainbow".equals(name)) {
                emit(stack.peek(), out);
                return contentStart;
            }
            if (isStyleTag(name)) {
                // Pops the top style whatever tag pushed it, so in "<red><bold>a</red>b" the "b"
                // is red without bold; the base style is never popped.
                if (stack.size() > 1) {
                    stack.pop();
                }
                emit(stack.peek(), out);
                return contentStart;
            }
            // unknown closing tag — leave it for literal handling
            return -1;
        }

        // Drops every pushed style down to the base and writes a bare reset code.
        if ("reset".equals(name)) {
            while (stack.size() > 1) {
                stack.pop();
            }
            out.append('\u00A7').append('r');
            return contentStart;
        }
        if ("newline".equals(name) || "br".equals(name)) {
            out.append('\n');
            return contentStart;
        }
        if ("gradient".equals(name) || "rainbow".equals(name)) {
            // The span runs to the matching close, or to the end of the input when there is none.
            // All tags inside it are stripped, including placeholders such as <player>, so only
            // the style active at the opening tag is combined with the per-character colors, and
            // emit restores that style after the span.
            final int end = findClosing(s, contentStart, name);
            final int contentEnd = end < 0 ? s.length() : end;
            final String content = stripTags(s.substring(contentStart, contentEnd));
            final Style style = stack.peek();
            if ("rainbow".equals(name)) {
                appendRainbow(content, style, out);
            } else {
                appendGradient(content, parseGradientColors(args), style, out);
            }
            emit(style, out);
            // jump past the (consumed) closing tag, if present
            return end < 0 ? s.length() : end + name.length() + 3;
        }

        final Character decoration = DECORATIONS.get(name);
        if (decoration != null) {
            // withDecoration returns a new snapshot, leaving the one below intact for when this
            // tag closes. emit writes a reset plus the full new style, because legacy codes cannot
            // switch off a single decoration.
            final Style next = stack.peek().withDecoration(decoration);
            stack.push(next);
            emit(next, out);
            return contentStart;
        }
        // For example "<#f80>" resolves to FF8800 and, having no legacy equivalent, is written in
        // the §x form.
        final String hex = resolveColor(name, args);
        if (hex != null) {
            final Style next = stack.peek().withColor(hex);
            stack.push(next);
            emit(next, out);
            return contentStart;
        }
        // unknown tag (e.g. <player>, <shop>) — keep as literal text
        return -1;
    }

    /**
     * Decides which closing tags pop the stack; any name starting with '#' counts, so "</#abc>"
     * pops the top style.
     */
    private static boolean isStyleTag(final String name) {
        return DECORATIONS.containsKey(name)
                || NAMED_COLORS.containsKey(name)
                || "color".equals(name) || "colour".equals(name) || "c".equals(name)
                || name.startsWith("#");
    }

    /** Resolves the hex color a styling tag sets, or null if it is not a color tag. */
    private static String resolveColor(final String name, final String args) {
        // The three color tag names take their color from the argument, which may be a named color
        // or hex, so "<c:gold>" gives FFAA00; a bad argument yields null and the tag stays literal
        // text.
        if ("color".equals(name) || "colour".equals(name) || "c".equals(name)) {
            return toHex(args);
        }
        // A bare name must be a named color or start with '#', so "<add>" stays a placeholder.
        return NAMED_COLORS.containsKey(name) || name.startsWith("#") ? toHex(name) : null;
    }

    /**
     * Returns uppercase six-digit hex or null. Named colors, an optional '#' and three-digit
     * shorthand are accepted: "#f80" doubles each digit to "ff8800" and returns "FF8800". Any
     * other length, or a digit outside 0-9a-f, gives null.
     */
    private static String toHex(final String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) {
            return null;
        }
        final String named = NAMED_COLORS.get(t);
        if (named != null) {
            return named;
        }
        if (t.charAt(0) == '#') {
            t = t.substring(1);
        }
        if (t.length() == 3) {
            final StringBuilder sb = new StringBuilder(6);
            for (int i = 0; i < 3; i++) {
                sb.append(t.charAt(i)).append(t.charAt(i));
            }
            t = sb.toString();
        }
        if (t.length() != 6) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            final char c = t.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return null;
            }
        }
        return t.toUpperCase(Locale.ROOT);
    }

    /**
     * Finds the matching {@code </name>} for an opening {@code <name>} (accounts for nested tags of the
     * same name, e.g. {@code <rainbow>a<rainbow>b</rainbow></rainbow>}). Returns the start index of the
     * matching close tag, or -1.
     */
    private static int findClosing(final String s, final int from, final String name) {
        // Depth counts nested openings of the same name. In
        // "<rainbow>a<rainbow>b</rainbow></rainbow>", scanning after the first tag raises depth to
        // 1 at the inner opening, the first close lowers it to 0, and the second close is
        // returned. Openings are matched by prefix, so "<gradient:#f00:#00f>" counts as nested.
        final String open = "<" + name;
        final String close = "</" + name + ">";
        int depth = 0;
        int i = from;
        while (i < s.length()) {
            if (s.startsWith(close, i)) {
                if (depth == 0) {
                    return i;
                }
                depth--;
                i += close.length();
            } else if (s.startsWith(open, i)) {
                final int gt = s.indexOf('>', i);
                if (gt > 0) {
                    depth++;
                    i = gt + 1;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
        return -1;
    }

    /** Removes any remaining tags from a span that is rendered with a precomputed gradient/rainbow. */
    private static String stripTags(final String s) {
        // Keeps an escaped '<' as a plain '<', drops everything from '<' to the next '>', and
        // drops two-character ampersand legacy codes, so each remaining character is one glyph to
        // be colored.
        final StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '<') {
                sb.append('<');
                i += 2;
                continue;
            }
            if (c == '<') {
                final int close = s.indexOf('>', i + 1);
                if (close > i) {
                    i = close + 1;
                    continue;
                }
            }
            if (c == '&' && i + 1 < s.length() && isLegacyCode(s.charAt(i + 1))) {
                i += 2;
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Each colon-separated part goes through toHex, and invalid parts are skipped. With fewer than
     * two valid stops, including a bare "<gradient>", it falls back to white-to-gray, so
     * appendGradient always gets at least two colors.
     */
    private static int[][] parseGradientColors(final String args) {
        final List<int[]> colors = new ArrayList<>();
        for (final String part : args.split(":")) {
            final String hex = toHex(part);
            if (hex != null) {
                colors.add(rgb(hex));
            }
        }
        if (colors.size() < 2) {
            colors.clear();
            colors.add(rgb("FFFFFF"));
            colors.add(rgb("AAAAAA"));
        }
        return colors.toArray(new int[0][]);
    }

    private static void appendGradient(final String content, final int[][] colors, final Style style,
                                       final StringBuilder out) {
        // Empty content writes nothing; the caller still emits the style afterwards.
        final int length = content.length();
        if (length == 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            // pos runs from 0 to 1 across the characters, and scaled selects the segment between
            // two stops. idx is capped at the second-to-last stop, so the last character lands on
            // the final stop with local 1. With three stops and five characters, i=2 gives exactly
            // stop 1 and i=4 gives idx 1, local 1, stop 2; a single character takes the first
            // stop.
            final double pos = length == 1 ? 0.0 : (double) i / (length - 1);
            final double scaled = pos * (colors.length - 1);
            final int idx = Math.min((int) scaled, colors.length - 2);
            final double local = scaled - idx;
            // Each channel is linearly interpolated and rounded: FF0000 to 0000FF over three
            // characters gives 800080 in the middle, since 127.5 rounds to 128.
            final int r = (int) Math.round(colors[idx][0] + (colors[idx + 1][0] - colors[idx][0]) * local);
            final int g = (int) Math.round(colors[idx][1] + (colors[idx + 1][1] - colors[idx][1]) * local);
            final int b = (int) Math.round(colors[idx][2] + (colors[idx + 1][2] - colors[idx][2]) * local);
            appendHex(out, String.format(Locale.ROOT, "%02X%02X%02X", r, g, b));
            // Decorations are repeated after every color code because a legacy color code clears
            // active formatting.
            appendDecorations(style, out);
            out.append(content.charAt(i));
        }
    }

    private static void appendRainbow(final String content, final Style style, final StringBuilder out) {
        final int length = content.length();
        if (length == 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            // The hue is i / length, so the hues cover one turn without repeating red at the end;
            // the first character is always FF0000.
            final int[] c = hsbToRgb((float) i / length);
            appendHex(out, String.format(Locale.ROOT, "%02X%02X%02X", c[0], c[1], c[2]));
            appendDecorations(style, out);
            out.append(content.charAt(i));
        }
    }

    /** HSB(hue,1,1) → RGB; only the fractional part of the hue is used. */
    private static int[] hsbToRgb(float hue) {
        // The fractional part times six selects one of six sectors, with f the position inside it.
        // One channel is full, one is zero and the third rises or falls with f: hue 0.25 gives
        // 1.5, sector 1, rising 128, falling 127, so {127, 255, 0}.
        hue = (hue - (float) Math.floor(hue)) * 6.0f;
        final int sector = (int) hue;
        final float f = hue - sector;
        final int max = 255;
        final int min = 0;
        final int rising = Math.round(max * f);
        final int falling = max - rising;
        switch (sector) {
            case 0:
                return new int[]{max, rising, min};
            case 1:
                return new int[]{falling, max, min};
            case 2:
                return new int[]{min, max, rising};
            case 3:
                return new int[]{min, falling, max};
            case 4:
                return new int[]{rising, min, max};
            // Covers sector 5.
            default:
                return new int[]{max, min, falling};
        }
    }

    /**
     * Expects the six-digit form that toHex returns and splits it into red, green and blue values
     * from 0 to 255.
     */
    private static int[] rgb(final String hex) {
        return new int[]{
                Integer.parseInt(hex.substring(0, 2), 16),
                Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16)
        };
    }

    /** Emits a style: reset, then the color and decorations of the given style. */
    private static void emit(final Style style, final StringBuilder out) {
        // Every emit starts with a reset, so decorations from the previous style do not carry into
        // the next one; a null style yields only the reset.
        out.append('\u00A7').append('r');
        if (style == null) {
            return;
        }
        if (style.colorHex != null) {
            appendHex(out, style.colorHex);
        }
        appendDecorations(style, out);
    }

    private static void appendDecorations(final Style style, final StringBuilder out) {
        if (style == null) {
            return;
        }
        for (final Character d : style.decorations) {
            out.append('\u00A7').append(d);
        }
    }

    /** Emits a hex color as a legacy color code when possible, otherwise the modern §x§R§R§G§G§B§B form. */
    private static void appendHex(final StringBuilder out, final String hex) {
        // "FFAA00" becomes "§6", while "FF8800" has no legacy match and becomes "§x§f§f§8§8§0§0".
        final Character legacy = LEGACY_BY_HEX.get(hex);
        if (legacy != null) {
            out.append('\u00A7').append(legacy);
            return;
        }
        out.append('\u00A7').append('x');
        for (int i = 0; i < 6; i++) {
            out.append('\u00A7').append(Character.toLowerCase(hex.charAt(i)));
        }
    }

    /** Fast path for strings without any {@code <} tag: only expand {@code &} legacy codes. */
    private static String renderAmpersandOnly(final String input) {
        // Without '<' no tag or backslash escape can apply, so only ampersand codes are expanded
        // and backslashes are copied as is.
        final StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            final char c = input.charAt(i);
            if (c == '&') {
                final int consumed = appendAmpersandCode(input, i, out);
                if (consumed > 0) {
                    i += consumed;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Tries to consume a {@code &#RRGGBB} or {@code &} legacy code at {@code i}; returns the number of
     * characters consumed, or 0.
     */
    private static int appendAmpersandCode(final String s, final int i, final StringBuilder out) {
        // A trailing '&' is left as text.
        if (i + 1 >= s.length()) {
            return 0;
        }
        final char next = s.charAt(i + 1);
        // "&#" needs six more characters, which go through toHex; for example "&#ff8800" consumes
        // 8 characters. On an invalid hex it falls through, and since '#' is not a legacy code,
        // the '&' is copied literally.
        if (next == '#' && i + 8 <= s.length()) {
            final String hex = toHex(s.substring(i + 2, i + 8));
            if (hex != null) {
                appendHex(out, hex);
                return 8;
            }
        }
        // Case is folded, so "&C" writes "§c".
        if (isLegacyCode(next)) {
            out.append('\u00A7').append(Character.toLowerCase(next));
            return 2;
        }
        return 0;
    }

    private static boolean isLegacyCode(final char c) {
        // Case-insensitive membership test against LEGACY_CODES, shared by the ampersand path,
        // escape and stripTags.
        return LEGACY_CODES.indexOf(Character.toLowerCase(c)) >= 0;
    }

    /** Immutable style snapshot: hex color (null = none) + set of decoration codes. */
    private static final class Style {
        /**
         * Uppercase six-digit hex as toHex produces it, or null for no color.
         */
        final String colorHex;
        /**
         * Insertion-ordered, so decorations are written in the order their tags opened.
         */
        final Set<Character> decorations;

        private Style(final String colorHex, final Set<Character> decorations) {
            this.colorHex = colorHex;
            this.decorations = decorations;
        }

        static Style empty() {
            // The empty set is immutable, which is why withDecoration copies before adding.
            return new Style(null, Collections.emptySet());
        }

        Style withColor(final String hex) {
            // Shares the decoration set, which no snapshot modifies after construction.
            return new Style(hex, decorations);
        }

        Style withDecoration(final char code) {
            // Copies into a new ordered set so the parent snapshot is unchanged; adding a
            // decoration that is already present keeps the existing order.
            final Set<Character> next = new LinkedHashSet<>(decorations);
            next.add(code);
            return new Style(colorHex, next);
        }
    }
}
