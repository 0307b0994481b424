// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values, kept in the world's stats folder.
package net.minecraft.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }

    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
        for (StatType<?> type : Stats.TYPES) {
            JsonObject counts = stats.getAsJsonObject(type.getName());
            if (counts != null) {
                counts.entrySet().forEach(entry -> {
                    Stat<?> stat = type.byId(Identifier.parse(entry.getKey()));
                    if (stat != null) {
                        values.put(stat, entry.getValue().getAsInt());
                    }
                });
            }
        }
    }

    public void save(Path file) throws IOException {
        JsonObject stats = new JsonObject();
        values.forEach((stat, value) -> {
            if (!stats.has(stat.type().getName())) {
                stats.add(stat.type().getName(), new JsonObject());
            }
            stats.getAsJsonObject(stat.type().getName()).addProperty(stat.valueId().toString(), value);
        });
        // The game also writes a DataVersion entry beside stats, but this file holds the stats
        // object alone.
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString());
    }
}
