// Stand-in for Minecraft's EntityType: a kind of entity with its English name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class EntityType<T extends Entity> {
    private final Component description;

    public EntityType(String name) {
        this.description = Component.literal(name);
    }

    public Component getDescription() {
        return description;
    }
}
