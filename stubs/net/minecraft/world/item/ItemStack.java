// Stand-in for Minecraft's ItemStack: an item, a count and its components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    private static final Item AIR = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("air"));
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? AIR : item;
    }

    public boolean isEmpty() {
        return item == AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /**
     * Fixed at 64 here; Minecraft reads the stack's max-stack-size component.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isInTag(getItem(), tag);
    }

    /**
     * Sees only components set on this stack, unlike Minecraft, where the item's default
     * components count too.
     */
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public Component getHoverName() {
        Object name = components.containsKey(DataComponents.CUSTOM_NAME) ? components.get(DataComponents.CUSTOM_NAME) : components.get(DataComponents.ITEM_NAME);
        return name instanceof Component component ? component : getItem().getName();
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
