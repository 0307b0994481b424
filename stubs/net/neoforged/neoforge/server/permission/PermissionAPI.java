// Stand-in for NeoForge's PermissionAPI with its default handler: a registered node answers from its own default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<PermissionNode<?>> REGISTERED = new CopyOnWriteArraySet<>();

    private PermissionAPI() {
    }

    /**
     * Called by the host with the nodes gathered at server start.
     */
    public static void initialize(Collection<PermissionNode<?>> nodes) {
        REGISTERED.clear();
        REGISTERED.addAll(nodes);
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node) {
        if (!REGISTERED.contains(node)) {
            throw new IllegalStateException("Attempted to query unregistered permission node " + node.getNodeName());
        }
        return node.getDefaultResolver().resolve(player, player.getGameProfile().id());
    }
}
