// Stand-in for Minecraft's DataComponents: the item stack components the mod checks for.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("item_name");
    public static final DataComponentType<String> CUSTOM_DATA = new DataComponentType<>("custom_data");

    private DataComponents() {
    }
}
