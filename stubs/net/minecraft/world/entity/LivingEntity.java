// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(EntityType<?> type) {
        super(type);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    /**
     * Fixed here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }
}
