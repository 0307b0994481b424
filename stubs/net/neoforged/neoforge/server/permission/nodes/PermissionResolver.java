// Stand-in for NeoForge's PermissionResolver: a node's default answer for a player.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface PermissionResolver<T> {
    T resolve(ServerPlayer player, UUID playerUuid, Object... context);
}
