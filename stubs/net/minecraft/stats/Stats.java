// Stand-in for Minecraft's Stats: the statistics the mod reads.
package net.minecraft.stats;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>("minecraft:mined", BuiltInRegistries.BLOCK::getValue, BuiltInRegistries.BLOCK::getKey);
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("minecraft:crafted", BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey);
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("minecraft:picked_up", BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey);
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("minecraft:killed", BuiltInRegistries.ENTITY_TYPE::getValue, BuiltInRegistries.ENTITY_TYPE::getKey);
    public static final StatType<Identifier> CUSTOM = new StatType<>("minecraft:custom", Function.identity(), Function.identity());
    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier SWIM_ONE_CM = Identifier.withDefaultNamespace("swim_one_cm");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    /**
     * Only these five families are read back, while the game also keeps others, such as used and
     * killed_by, which load skips and a later save therefore drops.
     */
    static final List<StatType<?>> TYPES = List.of(BLOCK_MINED, ITEM_CRAFTED, ITEM_PICKED_UP, ENTITY_KILLED, CUSTOM);

    private Stats() {
    }
}
