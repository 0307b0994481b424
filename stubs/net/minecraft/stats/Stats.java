// Stand-in for Minecraft's Stats: the statistics the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>();
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>();
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>();
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>();
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier SWIM_ONE_CM = Identifier.withDefaultNamespace("swim_one_cm");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");

    private Stats() {
    }
}
