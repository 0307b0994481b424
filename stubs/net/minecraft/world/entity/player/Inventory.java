// Stand-in for Minecraft's player Inventory: 36 slots (0 to 8 the hotbar) and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getOffhand() {
        return offhand;
    }

    public void setOffhand(ItemStack stack) {
        offhand = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /**
     * Empty here; Minecraft counts each change.
     */
    public void setChanged() {
    }

    /**
     * Fills stacks of the same item first, then empty slots; returns false when some is left over.
     */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
                ItemStack held = items[slot];
                // Matches on item alone, unlike Minecraft, which also needs equal components, and
                // the offhand is never filled.
                boolean fits = pass == 0 ? !held.isEmpty() && held.is(stack.getItem()) : held.isEmpty();
                if (fits) {
                    if (held.isEmpty()) {
                        held = stack.copy();
                        held.setCount(0);
                        items[slot] = held;
                    }
                    int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }
}
