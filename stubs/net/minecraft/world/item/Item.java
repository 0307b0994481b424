// Stand-in for Minecraft's Item: a kind of item with its English name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final Component name;

    public Item(String name) {
        this.name = Component.literal(name);
    }

    public Component getName() {
        return name;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }
}
