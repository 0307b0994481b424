/*
 * Declares boolean permission nodes for the whitelist commands, registers them when NeoForge
 * gathers nodes, and answers the access checks for a command source. Each node's default resolver
 * grants it to an online player at gamemaster level. A check passes for a source without an
 * entity. For a player, it passes with the whole-whitelist node, with the specific node, or at
 * gamemaster level. Any other entity falls back to the gamemaster check alone.
 */
package net.melrilin.fmb.permissions;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class BridgePermissions {
    /**
     * hasPermission checks this node along with the specific node, so granting it passes the list,
     * add and remove checks.
     */
    public static final PermissionNode<Boolean> WHITELIST_ALL = makeNode(
            "command.whitelist.*",
            "permission.name.firebotminecraftbridge.command.whitelist.all",
            "Haven Minecraft Whitelist All",
            "permission.desc.firebotminecraftbridge.command.whitelist.all",
            "Allows every Haven Minecraft whitelist command."
    );

    public static final PermissionNode<Boolean> WHITELIST_LIST = makeNode(
            "command.whitelist.list",
            "permission.name.firebotminecraftbridge.command.whitelist.list",
            "Haven Minecraft Whitelist List",
            "permission.desc.firebotminecraftbridge.command.whitelist.list",
            "Allows listing Haven Minecraft whitelisted players."
    );

    public static final PermissionNode<Boolean> WHITELIST_ADD = makeNode(
            "command.whitelist.add",
            "permission.name.firebotminecraftbridge.command.whitelist.add",
            "Haven Minecraft Whitelist Add",
            "permission.desc.firebotminecraftbridge.command.whitelist.add",
            "Allows adding Haven Minecraft whitelisted players."
    );

    public static final PermissionNode<Boolean> WHITELIST_REMOVE = makeNode(
            "command.whitelist.remove",
            "permission.name.firebotminecraftbridge.command.whitelist.remove",
            "Haven Minecraft Whitelist Remove",
            "permission.desc.firebotminecraftbridge.command.whitelist.remove",
            "Allows removing Haven Minecraft whitelisted players."
    );

    private BridgePermissions() {
    }

    @SubscribeEvent
    public static void onPermissionGather(PermissionGatherEvent.Nodes event) {
        // Every node queried in hasPermission is registered here.
        event.addNodes(List.of(WHITELIST_ALL, WHITELIST_LIST, WHITELIST_ADD, WHITELIST_REMOVE));
    }

    public static boolean canListWhitelist(CommandSourceStack source) {
        return hasPermission(source, WHITELIST_LIST);
    }

    public static boolean canAddWhitelist(CommandSourceStack source) {
        return hasPermission(source, WHITELIST_ADD);
    }

    public static boolean canRemoveWhitelist(CommandSourceStack source) {
        return hasPermission(source, WHITELIST_REMOVE);
    }

    /**
     * Builds a node in the "firebotminecraftbridge" namespace, with translation keys whose English
     * fallbacks are used when no translation exists.
     */
    private static PermissionNode<Boolean> makeNode(String name, String readableKey, String readableFallback, String descriptionKey, String descriptionFallback) {
        PermissionNode<Boolean> node = new PermissionNode<>(
                "firebotminecraftbridge",
                name,
                PermissionTypes.BOOLEAN,
                (player, playerUuid, context) -> player != null && hasGameMasterPermission(player.createCommandSourceStack())
        );
        node.setInformation(
                Component.translatableWithFallback(readableKey, readableFallback),
                Component.translatableWithFallback(descriptionKey, descriptionFallback)
        );
        return node;
    }

    private static boolean hasGameMasterPermission(CommandSourceStack source) {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source);
    }

    private static boolean hasPermission(CommandSourceStack source, PermissionNode<Boolean> node) {
        // Sources without an entity (e.g. the server console) are always allowed.
        if (source.getEntity() == null) {
            return true;
        }

        try {
            // Throws when the entity is not a ServerPlayer, for example a mob running a command
            // through execute as; the catch then decides by the source's gamemaster level alone.
            ServerPlayer player = source.getPlayerOrException();
            // The checks short-circuit in this order. The last one lets a gamemaster-level source
            // pass even if a permission handler resolves both nodes to false.
            return PermissionAPI.getPermission(player, WHITELIST_ALL)
                    || PermissionAPI.getPermission(player, node)
                    || hasGameMasterPermission(source);
        } catch (Exception exception) {
            return hasGameMasterPermission(source);
        }
    }
}
