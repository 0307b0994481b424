/*
 * Immutable result of a bridge operation: a success flag, a message and optional JSON data, which
 * the two-argument-less factories leave null.
 */
package net.melrilin.fmb.bridge;

import com.google.gson.JsonObject;

public record BridgeReply(boolean ok, String message, JsonObject data) {
    public static BridgeReply ok(String message) {
        return new BridgeReply(true, message, null);
    }

    public static BridgeReply ok(String message, JsonObject data) {
        return new BridgeReply(true, message, data);
    }

    public static BridgeReply fail(String message) {
        return new BridgeReply(false, message, null);
    }
}
