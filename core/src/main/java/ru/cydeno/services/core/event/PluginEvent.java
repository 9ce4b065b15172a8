/*
 * Immutable event record. Its timestamp is taken in the constructor, a null payload becomes an
 * empty JSON object, and the two-argument constructor makes a non-critical event.
 */
package ru.cydeno.services.core.event;

import ru.cydeno.services.lib.gson.JsonObject;

public final class PluginEvent {

    public final String     type;
    public final long       at;          // миллисекунды Unix
    public final JsonObject payload;
    public final boolean    critical;    // flush сразу

    public PluginEvent(String type, JsonObject payload, boolean critical) {
        this.type = type;
        this.at = System.currentTimeMillis();
        this.payload = payload != null ? payload : new JsonObject();
        this.critical = critical;
    }

    public PluginEvent(String type, JsonObject payload) {
        this(type, payload, false);
    }
}
