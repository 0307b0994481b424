/*
 * Defines the bridge's server settings as a NeoForge config spec. Each public field registers one
 * key on the shared builder, with a default and, for numbers, an allowed range. SPEC is built last
 * from that builder. Static fields initialise in the order they are declared, so the order of the
 * fields matters, and other code reads settings through the public value fields.
 */
package net.melrilin.fmb.config;

import java.util.List;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BridgeConfig {
    /**
     * Every define call below adds its key to this one builder in the order the fields are
     * declared, so SPEC only holds keys declared above it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> BIND_ADDRESS = BUILDER.comment("Address the bridge listens on.")
            .define("bindAddress", "127.0.0.1");

    public static final ModConfigSpec.IntValue PORT = BUILDER.comment("Port the bridge listens on.")
            .defineInRange("port", 8765, 1, 65535);

    public static final ModConfigSpec.IntValue REQUEST_TIMEOUT_MS = BUILDER.comment("How long the bridge waits for a Firebot action to finish.")
            .defineInRange("requestTimeoutMs", 5000, 1000, 60000);

    public static final ModConfigSpec.IntValue MAX_MOB_AMOUNT = BUILDER.comment("Highest mob amount allowed from one Firebot action.")
            .defineInRange("maxMobAmount", 20, 1, 200);

    public static final ModConfigSpec.IntValue MAX_ITEM_AMOUNT = BUILDER.comment("Highest item amount allowed from one Firebot action.")
            .defineInRange("maxItemAmount", 64, 1, 36 * 64);

    public static final ModConfigSpec.DoubleValue MAX_DAMAGE = BUILDER.comment("Highest damage amount allowed from one Firebot action.")
            .defineInRange("maxDamage", 100.0D, 0.0D, 10000.0D);

    public static final ModConfigSpec.IntValue MAX_POTION_SECONDS = BUILDER.comment("Highest potion effect duration allowed from one Firebot action.")
            .defineInRange("maxPotionSeconds", 300, 1, 86400);

    public static final ModConfigSpec.IntValue MAX_FIRE_SECONDS = BUILDER.comment("Highest fire duration allowed from one Firebot action.")
            .defineInRange("maxFireSeconds", 60, 1, 3600);

    public static final ModConfigSpec.IntValue MAX_TELEPORT_RADIUS = BUILDER.comment("Highest random teleport radius allowed from one Firebot action.")
            .defineInRange("maxTeleportRadius", 500, 1, 30000000);

    /**
     * Checks each list entry, so only String entries pass; it does not check that a string names a
     * real item.
     */
    private static final Predicate<Object> STRING_VALIDATOR = value -> value instanceof String;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ITEM_BLACKLIST = BUILDER.comment("Items the server never allows Firebot to give. One item ID per entry.")
            .defineList("itemBlacklist", List.of("minecraft:bedrock", "minecraft:command_block", "minecraft:barrier"), STRING_VALIDATOR);

    public static final ModConfigSpec.BooleanValue LOG_COMMANDS = BUILDER.comment("Writes executed bridge commands to the server log.")
            .define("logCommands", false);

    public static final ModConfigSpec.IntValue QUEST_UPDATE_INTERVAL_TICKS = BUILDER.comment("How often active viewer quests send progress updates. Uses ticks. 20 ticks = 1 second.")
            .defineInRange("questUpdateIntervalTicks", 40, 20, 1200);

    /**
     * Must stay after every define call, since a key defined after build would be left out of the
     * spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private BridgeConfig() {
    }
}
