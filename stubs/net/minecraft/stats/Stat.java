// Stand-in for Minecraft's Stat: one counted statistic.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public record Stat<T>(StatType<T> type, T value) {
    Identifier valueId() {
        return type.idOf(value);
    }
}
