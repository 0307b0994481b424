// Stand-in for Minecraft's Entity: its type, command tags and custom name.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class Entity {
    private final EntityType<?> type;
    private final Set<String> tags = new HashSet<>();
    private Component customName;

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public EntityType<?> getType() {
        return type;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public Component getName() {
        return hasCustomName() ? customName : type.getDescription();
    }
}
