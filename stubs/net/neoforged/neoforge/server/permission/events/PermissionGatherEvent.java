// Stand-in for NeoForge's PermissionGatherEvent: Nodes collects the permission nodes of every mod.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(Iterable<? extends PermissionNode<?>> toAdd) {
            // Duplicates are kept here; NeoForge throws on a duplicate node.
            toAdd.forEach(nodes::add);
        }

        public List<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
