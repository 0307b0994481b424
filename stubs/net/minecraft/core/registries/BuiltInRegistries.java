// Stand-in for Minecraft's BuiltInRegistries: a small fixed set of vanilla items, blocks and entity types, with a few of their tags.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    private static final String[] BLOCKS = {"air", "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "oak_log",
            "birch_log", "spruce_log", "oak_planks", "spruce_planks", "oak_leaves", "coal_ore", "iron_ore", "gold_ore",
            "diamond_ore", "glass", "crafting_table", "furnace", "torch", "tnt", "anvil", "bedrock", "command_block", "barrier"};
    private static final String[] ITEMS = {"stick", "coal", "iron_ingot", "gold_ingot", "diamond", "emerald", "apple", "bread",
            "cooked_beef", "golden_apple", "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword",
            "netherite_sword", "wooden_axe", "iron_axe", "diamond_axe", "wooden_pickaxe", "iron_pickaxe", "diamond_pickaxe",
            "bow", "crossbow", "arrow", "trident", "shield", "rotten_flesh", "bone", "string", "gunpowder", "ender_pearl"};
    private static final String[] ENTITIES = {"player", "zombie", "skeleton", "wither_skeleton", "creeper", "spider", "enderman",
            "cow", "pig", "sheep", "chicken", "iron_golem", "arrow", "trident", "lightning_bolt", "falling_block", "item"};

    static {
        for (String id : BLOCKS) {
            BLOCK.register(id, new Block(ITEM.register(id, new Item(displayName(id)))));
        }
        // Fire is a block without an item form.
        BLOCK.register("fire", new Block(ITEM.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("air"))));
        for (String id : ITEMS) {
            ITEM.register(id, new Item(displayName(id)));
        }
        for (String id : ENTITIES) {
            ENTITY_TYPE.register(id, new EntityType<>(displayName(id)));
        }
        // Each tag holds only entries registered here, while the game's tags of these names hold
        // more, such as soul fire in minecraft:fire.
        tag(ITEM, "minecraft:logs", "oak_log", "birch_log", "spruce_log");
        tag(ITEM, "minecraft:planks", "oak_planks", "spruce_planks");
        tag(ITEM, "minecraft:swords", "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword");
        tag(ITEM, "minecraft:axes", "wooden_axe", "iron_axe", "diamond_axe");
        tag(ITEM, "minecraft:pickaxes", "wooden_pickaxe", "iron_pickaxe", "diamond_pickaxe");
        tag(ITEM, "minecraft:arrows", "arrow");
        tag(BLOCK, "minecraft:logs", "oak_log", "birch_log", "spruce_log");
        tag(BLOCK, "minecraft:planks", "oak_planks", "spruce_planks");
        tag(BLOCK, "minecraft:leaves", "oak_leaves");
        tag(BLOCK, "minecraft:fire", "fire");
        tag(BLOCK, "minecraft:mineable/pickaxe", "stone", "cobblestone", "coal_ore", "iron_ore", "gold_ore", "diamond_ore", "furnace", "anvil");
        tag(BLOCK, "minecraft:mineable/axe", "oak_log", "birch_log", "spruce_log", "oak_planks", "spruce_planks", "crafting_table");
        tag(BLOCK, "minecraft:mineable/shovel", "dirt", "grass_block", "sand", "gravel");
        tag(ENTITY_TYPE, "minecraft:skeletons", "skeleton", "wither_skeleton");
        tag(ENTITY_TYPE, "minecraft:undead", "zombie", "skeleton", "wither_skeleton");
        tag(ENTITY_TYPE, "minecraft:arrows", "arrow");
    }

    private BuiltInRegistries() {
    }

    private static <T> void tag(Registry<T> registry, String tag, String... ids) {
        for (String id : ids) {
            registry.tag(tag, registry.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(id)));
        }
    }

    /**
     * English name from the id: "diamond_sword" reads "Diamond Sword".
     */
    private static String displayName(String id) {
        // Names are built from the id rather than taken from the game's English translations, so
        // "tnt" reads "Tnt" and "cooked_beef" reads "Cooked Beef" where the game shows "TNT" and
        // "Steak".
        StringBuilder name = new StringBuilder();
        for (String word : id.split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
