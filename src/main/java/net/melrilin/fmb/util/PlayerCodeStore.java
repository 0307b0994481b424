/*
 * Keeps a persistent, case-insensitive map from player names to random join codes, stored as a
 * flat JSON object. Every public method is synchronized and calls load first, which reads the file
 * into the shared map on first use. Methods that change the map then call save, which rewrites the
 * whole file. useWorld should run before other calls for a server, because it points the store at
 * that world's file and drops the cached map.
 */
package net.melrilin.fmb.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.melrilin.fmb.bridge.FirebotMinecraftBridge;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

public final class PlayerCodeStore {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static Path file = FMLPaths.CONFIGDIR.get().resolve("firebotminecraftbridge-player-codes.json");
    /**
     * Null means not yet loaded for the current file. Insertion order is kept, so the file order
     * survives a save.
     */
    private static Map<String, String> playerCodes;

    private PlayerCodeStore() {}

    /**
     * The cache is cleared only when the path changes, so repeated calls for the same world keep
     * the in-memory map.
     */
    public static synchronized void useWorld(MinecraftServer server) {
        Path worldFile = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("firebotminecraftbridge-player-codes.json");

        if (!worldFile.equals(file)) {
            file = worldFile;
            playerCodes = null;
        }
    }

    /**
     * An existing entry under any letter case returns its old code. A new entry is stored under
     * the name as given, then saved.
     */
    public static synchronized String whitelist(String playerName) {
        load();

        String existing = findPlayerKey(playerName);
        if (existing != null) {
            return playerCodes.get(existing);
        }

        String code;
        // Retries until the code matches no stored code exactly.
        do {
            code = makeCode();
        } while (playerCodes.containsValue(code));

        playerCodes.put(playerName, code);
        save();
        return code;
    }

    public static synchronized String codeForPlayer(String playerName) {
        load();

        String key = findPlayerKey(playerName);
        return key == null ? null : playerCodes.get(key);
    }

    public static synchronized boolean remove(String playerName) {
        load();

        String key = findPlayerKey(playerName);
        if (key == null) {
            return false;
        }

        playerCodes.remove(key);
        save();
        return true;
    }

    /**
     * Returns a copy, so callers cannot change the cached map.
     */
    public static synchronized List<String> whitelistedPlayers() {
        load();
        return new ArrayList<>(playerCodes.keySet());
    }

    public static synchronized String playerNameForCode(String code) {
        load();

        // Both sides are trimmed and uppercased, so " hm-abcde-fghij " matches a stored
        // "HM-ABCDE-FGHIJ".
        String normalizedCode = normalizeCode(code);
        if (normalizedCode.isBlank()) {
            return null;
        }

        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (normalizeCode(entry.getValue()).equals(normalizedCode)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Scans linearly and returns the stored spelling, so "Steve" and "steve" resolve to one key.
     */
    private static String findPlayerKey(String playerName) {
        String normalizedPlayerName = playerName.toLowerCase(Locale.ROOT);

        for (String key : playerCodes.keySet()) {
            if (key.toLowerCase(Locale.ROOT).equals(normalizedPlayerName)) {
                return key;
            }
        }

        return null;
    }

    /**
     * Builds the prefix, five characters, a dash added when i reaches 5, then five more
     * characters. This gives a 14-character code such as "HM-ABCDE-FGHIJ".
     */
    private static String makeCode() {
        StringBuilder code = new StringBuilder("HM-");

        for (int i = 0; i < 10; i++) {
            if (i == 5) {
                code.append('-');
            }

            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }

        return code.toString();
    }

    private static String normalizeCode(String code) {
        return String.valueOf(code).trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A missing file, or JSON that is not an object, leaves an empty map.
     */
    private static void load() {
        if (playerCodes != null) {
            return;
        }

        playerCodes = new LinkedHashMap<>();

        if (!Files.exists(file)) {
            return;
        }

        try {
            var element = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonElement.class);

            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                for (var entry : object.entrySet()) {
                    // A value that is not a primitive throws here. Entries read before it stay in
                    // the map.
                    playerCodes.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception error) {
            FirebotMinecraftBridge.LOGGER.error("Failed to load Haven Minecraft player codes", error);
            // The next save rewrites the file from what could be read, so the unreadable file is
            // kept beside it.
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                FirebotMinecraftBridge.LOGGER.error("Failed to keep the unreadable Haven Minecraft player codes", copyError);
            }
        }
    }

    /**
     * Write failures are only logged. The in-memory map still holds the change until the cache is
     * cleared.
     */
    private static void save() {
        JsonObject object = new JsonObject();
        for (var entry : playerCodes.entrySet()) {
            object.addProperty(entry.getKey(), entry.getValue());
        }

        try {
            // The per-world serverconfig folder may not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(object), StandardCharsets.UTF_8);
        } catch (IOException error) {
            FirebotMinecraftBridge.LOGGER.error("Failed to save Haven Minecraft player codes", error);
        }
    }
}
