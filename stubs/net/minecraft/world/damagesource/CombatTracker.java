// Stand-in for Minecraft's CombatTracker: holds the death message the host wrote for the last death.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;

public class CombatTracker {
    private Component deathMessage = Component.literal("");

    public Component getDeathMessage() {
        return deathMessage;
    }

    public void setDeathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }
}
