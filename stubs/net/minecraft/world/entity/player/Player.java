// Stand-in for Minecraft's Player: a living entity with a profile, an inventory, food and hands.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private int remainingFireTicks;

    protected Player(EntityType<?> type, GameProfile gameProfile) {
        super(type);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    /**
     * Plain name here; Minecraft adds team formatting and hover and click events.
     */
    public Component getDisplayName() {
        return getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Nothing sets the selected slot in this stub, so the main hand is always hotbar slot 0.
        return slot == EquipmentSlot.OFFHAND ? inventory.getOffhand() : inventory.getItem(inventory.getSelectedSlot());
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.OFFHAND) {
            inventory.setOffhand(stack);
        } else {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }
}
