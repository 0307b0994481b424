// Stand-in for Minecraft's StatType: a family of statistics, one per registered value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public class StatType<T> {
    private final String name;
    private final Function<Identifier, T> byId;
    private final Function<T, Identifier> idOf;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name, Function<Identifier, T> byId, Function<T, Identifier> idOf) {
        this.name = name;
        this.byId = byId;
        this.idOf = idOf;
    }

    public String getName() {
        return name;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    Stat<T> byId(Identifier id) {
        T value = byId.apply(id);
        return value == null ? null : get(value);
    }

    Identifier idOf(T value) {
        return idOf.apply(value);
    }
}
