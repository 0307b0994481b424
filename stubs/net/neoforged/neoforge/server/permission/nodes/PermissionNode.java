// Stand-in for NeoForge's PermissionNode: a named permission with its default resolver and description.
package net.neoforged.neoforge.server.permission.nodes;

import net.minecraft.network.chat.Component;

public class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private Component readableName;
    private Component description;

    /**
     * No dynamic context keys here; NeoForge's constructor also takes them as trailing arguments.
     */
    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    public PermissionNode<T> setInformation(Component readableName, Component description) {
        this.readableName = readableName;
        this.description = description;
        return this;
    }
}
