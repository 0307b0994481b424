// Stand-in for Minecraft's MinecraftServer: the world folder, the players, the command dispatcher and the queue of tasks for the server thread.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public static final ServerLevel OVERWORLD = new ServerLevel(new ResourceKey<>(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld")));

    private final Path worldPath;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldPath, PrintStream out) {
        this.worldPath = worldPath;
        this.out = out;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /**
     * The console: permission level 4, feedback printed.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, message -> print(message.getString()), false);
    }

    /**
     * Queues the task for the server thread's next tick.
     */
    public void execute(Runnable task) {
        // The game runs a task at once when execute is called on its own server thread while no
        // task is running, but here it is always queued for the next tick.
        tasks.add(task);
    }

    protected void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }
}
