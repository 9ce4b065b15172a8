package ru.cydeno.services.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Рендер MiniMessage/&amp;-кодов в §-коды и экранирование подставляемых значений. */
class MiniMessageRendererTest {

    private static String r(String s) {
        return MiniMessageRenderer.render(s);
    }

    @Test
    void colorsAndLegacyCodes() {
        assertEquals("§cHi", r("&cHi"));
        assertEquals("§r§cred§r plain", r("<red>red</red> plain"));
        assertEquals("§r§x§f§f§8§8§0§0x", r("<#ff8800>x"));
        assertEquals("§r§cx", r("<color:#FF5555>x"));
        assertEquals("§r§x§f§f§8§8§0§0x", r("<c:#f80>x"));
        assertEquals("§x§1§2§3§4§5§6x", r("&#123456x"));
        assertEquals("a & b &z", r("a & b &z"));
        assertEquals("", r(null));
    }

    @Test
    void decorationsNestAndReset() {
        assertEquals("§r§l§r§e§lA§r§lB§rC", r("<bold><yellow>A</yellow>B<reset>C"));
        assertEquals("§r§o§r§o§nx", r("<i><u>x"));
        assertEquals("a\nb", r("a<newline>b"));
        assertEquals("link", r("<click:open_url:'https://x'>link</click>"));
    }

    @Test
    void gradientAndRainbow() {
        assertEquals("§cA§x§f§f§a§a§a§aB§fC§r", r("<gradient:#FF5555:#FFAAAA:#FFFFFF>ABC</gradient>"));
        assertEquals("§x§f§f§0§0§0§0a§x§0§0§f§f§f§fb§r!", r("<rainbow>ab</rainbow>!"));
        assertEquals("§fA§7B§r", r("<gradient:nope>A<b>B</gradient>"));
    }

    @Test
    void unknownTagsKeptAndValuesEscaped() {
        assertEquals("§r§6<player>§r купил", r("<gold><player></gold> купил"));
        assertEquals("<>x</shop>", r("<>x</shop>"));
        assertEquals("<b>", r("\\<b>"));
        assertEquals("red>cSteve name", MiniMessageRenderer.escape("<red>§cSteve\nname\u0007"));
        assertEquals("", MiniMessageRenderer.escape(null));
        // Экранированное значение не даёт &-кодов и после рендера.
        assertEquals("cSteve cx #123456 R & D", r(MiniMessageRenderer.escape("&cSteve &&cx &#123456 R & D")));
    }
}
