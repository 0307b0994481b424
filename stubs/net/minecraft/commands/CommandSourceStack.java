// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<Component> output;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, Consumer<Component> output, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public CommandSourceStack withPermission(LevelBasedPermissionSet permissions) {
        return new CommandSourceStack(server, entity, permissions.level(), output, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, permissionLevel, output, true);
    }

    /**
     * broadcastToOps is ignored here, while the game also sends a copy to the other operators when
     * it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) {
            output.accept(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            // The game sends the failure styled red rather than prefixed with "error: ".
            output.accept(Component.literal("error: " + message.getString()));
        }
    }
}
