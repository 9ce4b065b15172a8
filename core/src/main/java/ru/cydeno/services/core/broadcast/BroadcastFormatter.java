package ru.cydeno.services.core.broadcast;

import ru.cydeno.services.core.api.CydenoApiClient;
import ru.cydeno.services.core.platform.Broadcaster;
import ru.cydeno.services.core.text.MiniMessageRenderer;

/**
 * Объявление о покупке в чат: шаблон (MiniMessage и {@code &}-коды) с подстановкой
 * {@code {player}}/{@code <player>}, {@code {items}}, {@code {price}}, {@code {server}}, {@code {mode}}.
 */
public final class BroadcastFormatter {

    private final Broadcaster broadcaster;
    private final String configMessage;
    private volatile String template;
    private volatile boolean enabled;

    public BroadcastFormatter(Broadcaster broadcaster, String configMessage) {
        this.broadcaster = broadcaster;
        this.configMessage = configMessage;
        this.template = configMessage;
    }

    /** Шаблон бэкенда, если он не пуст, иначе broadcast.message из конфига. */
    public void configure(String backendTemplate, boolean enabled) {
        this.template = backendTemplate != null && !backendTemplate.isBlank() ? backendTemplate : configMessage;
        this.enabled = enabled;
    }

    /** Рассылает объявление: свой шаблон сообщения, иначе настроенный. */
    public void send(CydenoApiClient.BroadcastMessage msg) {
        if (!enabled || msg == null) return;
        String tpl = msg.template != null && !msg.template.isBlank() ? msg.template : template;
        if (tpl == null || tpl.isBlank()) return;
        // Значения подставляются после рендера и экранируются — из ника нельзя внедрить теги и коды.
        String text = MiniMessageRenderer.render(tpl);
        text = fill(text, "player", msg.player);
        text = fill(text, "items", msg.items);
        text = fill(text, "price", msg.price);
        text = fill(text, "server", msg.server);
        text = fill(text, "mode", msg.mode);
        broadcaster.broadcast(text);
    }

    private static String fill(String text, String name, String value) {
        String v = MiniMessageRenderer.escape(value);
        return text.replace("{" + name + "}", v).replace("<" + name + ">", v);
    }
}
