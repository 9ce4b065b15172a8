package ru.cydeno.services.core.hostname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Нормализация виртуального хоста игрока. */
class HostnameUtilTest {

    @Test
    void normalize() {
        assertEquals("play.example.net", HostnameUtil.normalize(" Play.Example.NET:25565"));
        assertEquals("mc.example.org", HostnameUtil.normalize("mc.example.org\u0000FML3\u0000"));
        assertEquals("localhost", HostnameUtil.normalize("LOCALHOST"));
        assertNull(HostnameUtil.normalize("   "));
        assertNull(HostnameUtil.normalize(null));
    }
}
