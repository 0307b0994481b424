// Stand-in for Minecraft's DamageType: only named by damage tags here.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
