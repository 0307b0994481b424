// Stand-in for Minecraft's ServerPlayer: a joined player's position, dimension, statistics and permission level; what is sent to it is printed by the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final CombatTracker combatTracker = new CombatTracker();
    private final ServerLevel level = MinecraftServer.OVERWORLD;
    /**
     * Every player here stays at 0, 64, 0 in the overworld, while the game's players move and
     * change dimension.
     */
    private final BlockPos position = new BlockPos(0, 64, 0);

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, this::sendSystemMessage, false);
    }

    public void sendSystemMessage(Component message) {
        server.print("[" + getGameProfile().name() + "] " + message.getString());
    }

    /**
     * The dropped stack lands on the ground, which the host only reports.
     */
    public void drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        // The game spawns an item entity for the stack and returns it, but this only prints a line
        // and spawns nothing.
        server.print(getGameProfile().name() + " dropped " + stack);
    }
}
