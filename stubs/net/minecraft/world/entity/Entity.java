// Stand-in for Minecraft's Entity: its type and command tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class Entity {
    private final EntityType<?> type;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public EntityType<?> getType() {
        return type;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    /**
     * No entity of the host carries a custom name.
     */
    public boolean hasCustomName() {
        return false;
    }

    public Component getCustomName() {
        return null;
    }

    public Component getName() {
        return type.getDescription();
    }
}
