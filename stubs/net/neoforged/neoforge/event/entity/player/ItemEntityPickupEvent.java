// Stand-in for NeoForge's ItemEntityPickupEvent: Post tells that a player picked up a stack, or part of it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;
        private final ItemStack currentStack;

        public Post(Player player, ItemStack originalStack, ItemStack currentStack) {
            super(player);
            this.originalStack = originalStack;
            this.currentStack = currentStack;
        }

        public ItemStack getOriginalStack() {
            return originalStack;
        }

        /**
         * What is left of the stack on the ground after the pickup.
         */
        public ItemStack getCurrentStack() {
            return currentStack;
        }
    }
}
