// Stand-in for Minecraft's Commands: the server's dispatcher, with the vanilla commands the mod runs as plain stand-ins that print the line they ran.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Each command named in VANILLA only prints "command: " and its input line through the server,
 * taking one greedy argument, instead of doing what the game's command does.
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private static final String[] VANILLA = {"summon", "execute", "damage", "effect", "tp", "time", "weather", "tellraw",
            "title", "bossbar", "scoreboard", "say"};

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        for (String name : VANILLA) {
            dispatcher.register(literal(name).requires(hasPermission(LEVEL_GAMEMASTERS))
                    .then(argument("arguments", StringArgumentType.greedyString()).executes(Commands::printLine)));
        }
        dispatcher.register(literal("give").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("arguments", StringArgumentType.greedyString()).executes(Commands::give)));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    private static int printLine(CommandContext<CommandSourceStack> context) {
        context.getSource().getServer().print("command: " + context.getInput());
        return 1;
    }

    /**
     * give PLAYER ITEM[components] [COUNT]: puts the stack into the online player's inventory.
     */
    private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The line is split by hand here: the target is one exact player name rather than an
        // entity selector, and any integer count passes, including zero or negative ones, which
        // the game's give rejects.
        String line = StringArgumentType.getString(context, "arguments").trim();
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1] : "";
        int bracket = rest.indexOf('[');
        int space = rest.indexOf(' ');
        int itemEnd = bracket >= 0 && (space < 0 || bracket < space) ? closingBracket(rest, bracket) + 1 : (space < 0 ? rest.length() : space);
        String itemText = rest.substring(0, itemEnd);
        String countText = rest.substring(itemEnd).trim();
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(head[0]);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        String itemId = bracket >= 0 && bracket < itemEnd ? itemText.substring(0, bracket) : itemText;
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || "minecraft:air".equals(id.toString())) {
            throw new CommandSyntaxException("Unknown item '" + itemId + "'");
        }
        int count;
        try {
            count = countText.isEmpty() ? 1 : Integer.parseInt(countText);
        } catch (NumberFormatException error) {
            throw new CommandSyntaxException("Invalid integer '" + countText + "'");
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (bracket >= 0 && bracket < itemEnd) {
            applyComponents(stack, itemText.substring(bracket + 1, itemText.length() - 1));
        }
        printLine(context);
        player.getInventory().add(stack);
        return 1;
    }

    private static int closingBracket(String text, int open) {
        int depth = 0;
        char quote = 0;
        for (int index = open; index < text.length(); index++) {
            char c = text.charAt(index);
            if (quote != 0) {
                quote = c == quote && text.charAt(index - 1) != '\\' ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth == 0) {
                return index;
            }
        }
        return text.length() - 1;
    }

    /**
     * Reads the name and custom data components from "key=value" entries; other entries are kept
     * by nothing.
     */
    private static void applyComponents(ItemStack stack, String components) {
        // Components are not parsed as SNBT here: outer quotes are stripped and the rest is kept
        // as plain text, and unknown keys are skipped where the game reports an unknown component.
        for (String entry : components.split(",(?=\\s*[a-z_:]+=)")) {
            int equals = entry.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = entry.substring(0, equals).trim().replace("minecraft:", "");
            String value = entry.substring(equals + 1).trim().replaceAll("^['\"]|['\"]$", "");
            switch (key) {
                case "custom_name" -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(value));
                case "item_name" -> stack.set(DataComponents.ITEM_NAME, Component.literal(value));
                case "custom_data" -> stack.set(DataComponents.CUSTOM_DATA, value);
                default -> { }
            }
        }
    }
}
