// Stand-in for NeoForge's dedicated server: loads the mod as FML does, fires the server's lifecycle events, ticks at 20 a second, and turns console lines into commands and player actions.
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.melrilin.fmb.bridge.FirebotMinecraftBridge;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

public class DedicatedServer extends MinecraftServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;
    private Object mod;
    private Thread serverThread;

    public DedicatedServer(Path worldPath, PrintStream out) {
        super(worldPath, out);
    }

    public static void main(String[] args) throws Exception {
        DedicatedServer server = new DedicatedServer(Path.of(args.length > 0 ? args[0] : "world"), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = console.readLine()) != null) {
            server.handleConsoleLine(line);
        }
        if (server.running) {
            server.handleConsoleLine("stop");
        }
    }

    /**
     * Loads the mod and starts the server thread; returns once the server has started.
     */
    public void start() throws InterruptedException {
        serverThread = new Thread(this::run, "Server thread");
        serverThread.start();
        started.await();
    }

    private void run() {
        try {
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(FirebotMinecraftBridge.class.getAnnotation(Mod.class).value());
            mod = new FirebotMinecraftBridge(modBus, container);
            modBus.post(new RegisterPayloadHandlersEvent());
            ModConfigSpec config = container.getConfig(ModConfig.Type.SERVER);
            if (config != null) {
                config.load(getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(container.getModId() + "-server.toml"));
            }
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(getCommands().getDispatcher()));
            PermissionAPI.initialize(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
            // NeoForge also posts ServerAboutToStartEvent and ServerStartingEvent before
            // ServerStartedEvent, but here only ServerStartedEvent is posted, after commands and
            // permission nodes are set up.
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        } catch (IOException error) {
            throw new IllegalStateException("Could not read the server config", error);
        } finally {
            started.countDown();
        }
        while (running) {
            long tickEnd = System.nanoTime() + 50_000_000L;
            runQueuedTasks();
            // Only the Post tick event fires here, while NeoForge also posts ServerTickEvent.Pre
            // at the start of each tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
            long wait = tickEnd - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException error) {
                    return;
                }
            }
        }
    }

    /**
     * Runs one console line on the server thread and returns when it is done.
     */
    public void handleConsoleLine(String line) {
        if (!running || line.isBlank()) {
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                consoleLine(line.trim());
                done.complete(null);
            } catch (RuntimeException error) {
                done.completeExceptionally(error);
            }
        });
        try {
            // The game queues console input and returns without waiting, but this blocks the
            // reading thread until the line has run on the server thread.
            done.join();
        } catch (RuntimeException error) {
            print("error: " + error.getCause().getMessage());
        }
        if (!running) {
            try {
                serverThread.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void consoleLine(String line) {
        String[] words = line.split("\\s+");
        String verb = words[0];
        if ("stop".equals(line)) {
            // Unlike the game, no PlayerLoggedOutEvent or ServerStoppedEvent follows, and the
            // players stay in the player list.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
            NeoForge.EVENT_BUS.unregister(mod);
            getPlayerList().getPlayers().forEach(player -> stats(player, true));
            running = false;
            print("Server stopped");
            return;
        }
        if ("join".equals(verb) && words.length >= 2) {
            // The game's offline-mode id hashes "OfflinePlayer:" plus the name, so these ids, and
            // the stats file names built from them, differ from the game's.
            ServerPlayer player = new ServerPlayer(this, new GameProfile(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1]),
                    words.length > 2 && "op".equals(words[2]) ? 4 : 0);
            stats(player, false);
            getPlayerList().placeNewPlayer(player);
            print(words[1] + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return;
        }
        boolean playerAction = Set.of("as", "mine", "craft", "pickup", "kill", "attack", "hurt", "die", "walk", "sprint", "swim", "jump").contains(verb);
        if (!playerAction || words.length < 2) {
            // The game hands every console line to the command dispatcher, but here stop, join and
            // the player actions are caught before it.
            runCommand(createCommandSourceStack(), line);
            return;
        }
        ServerPlayer player = getPlayerList().getPlayerByName(words[1]);
        if (player == null) {
            throw new IllegalArgumentException(words[1] + " is not online");
        }
        String[] rest = Arrays.copyOfRange(words, 2, words.length);
        switch (verb) {
            case "as" -> runCommand(player.createCommandSourceStack(), String.join(" ", rest));
            case "mine" -> {
                Block block = lookup(BuiltInRegistries.BLOCK, rest[0], "block");
                BreakBlockEvent event = NeoForge.EVENT_BUS.post(new BreakBlockEvent(player, block.defaultBlockState()));
                if (!event.isCanceled()) {
                    player.getStats().increment(Stats.BLOCK_MINED.get(block), 1);
                }
            }
            case "craft" -> {
                Item item = lookup(BuiltInRegistries.ITEM, rest[0], "item");
                int count = Integer.parseInt(rest[1]);
                player.getStats().increment(Stats.ITEM_CRAFTED.get(item), count);
                NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(item, count)));
            }
            case "pickup" -> {
                Item item = lookup(BuiltInRegistries.ITEM, rest[0], "item");
                int count = Integer.parseInt(rest[1]);
                // What does not fit in the inventory stays on the ground.
                ItemStack ground = new ItemStack(item, count);
                player.getInventory().add(ground);
                if (ground.getCount() < count) {
                    player.getStats().increment(Stats.ITEM_PICKED_UP.get(item), count - ground.getCount());
                    NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, new ItemStack(item, count), ground));
                }
            }
            case "kill" -> {
                LivingEntity mob = mob(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
                // In the game, LivingDeathEvent fires before the killed statistic is awarded, but
                // here the count is already raised when listeners see the event.
                player.getStats().increment(Stats.ENTITY_KILLED.get(mob.getType()), 1);
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(mob, new DamageSource("player", Set.of(), player, player)));
            }
            case "attack" -> NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob(rest[0]), new DamageSource("player", Set.of(), player, player), Float.parseFloat(rest[1])));
            case "hurt" -> {
                float amount = Float.parseFloat(rest[0]);
                player.setHealth(player.getHealth() - amount);
                NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, cause(rest.length > 1 ? rest[1] : "generic"), amount));
            }
            case "die" -> {
                String killer = rest.length > 0 ? rest[0] : "generic";
                boolean byMob = BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(killer));
                DamageSource source = byMob ? new DamageSource("mob", Set.of(), mob(killer), null) : cause(killer);
                player.getCombatTracker().setDeathMessage(byMob
                        ? Component.translatableWithFallback("death.attack.mob", "%s was slain by %s", player.getName(), source.getEntity().getName())
                        : Component.translatableWithFallback("death.attack." + killer, "%s died", player.getName()));
                player.setHealth(0);
                print(player.getCombatTracker().getDeathMessage().getString());
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, source));
                // The game keeps a dead player dead until it respawns, but here health returns to
                // full right after the event.
                player.setHealth(player.getMaxHealth());
            }
            case "walk" -> player.getStats().increment(Stats.CUSTOM.get(Stats.WALK_ONE_CM), Integer.parseInt(rest[0]) * 100);
            case "sprint" -> player.getStats().increment(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM), Integer.parseInt(rest[0]) * 100);
            case "swim" -> player.getStats().increment(Stats.CUSTOM.get(Stats.SWIM_ONE_CM), Integer.parseInt(rest[0]) * 100);
            default -> player.getStats().increment(Stats.CUSTOM.get(Stats.JUMP), rest.length > 0 ? Integer.parseInt(rest[0]) : 1);
        }
    }

    /**
     * Statistics live in the world's stats folder, one file a player, as the game keeps them.
     */
    private void stats(ServerPlayer player, boolean save) {
        Path file = getWorldPath(LevelResource.ROOT).resolve("stats").resolve(player.getGameProfile().id() + ".json");
        try {
            if (save) {
                player.getStats().save(file);
            } else {
                player.getStats().load(file);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * As the game does, a command error goes back to whoever typed the command.
     */
    private void runCommand(CommandSourceStack source, String command) {
        try {
            getCommands().getDispatcher().execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
        } catch (RuntimeException error) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + error.getMessage()));
        }
    }

    private static <T> T lookup(net.minecraft.core.Registry<T> registry, String id, String kind) {
        Identifier key = Identifier.tryParse(id);
        if (key == null || !registry.containsKey(key)) {
            throw new IllegalArgumentException("Unknown " + kind + ": " + id);
        }
        return registry.getValue(key);
    }

    private static LivingEntity mob(String id, String... commandTags) {
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, id, "entity");
        LivingEntity mob = new LivingEntity(type);
        for (String tag : commandTags) {
            mob.addTag(tag);
        }
        return mob;
    }

    /**
     * The cause is the damage's message id; its name tells whether it burns, flies or explodes.
     */
    private static DamageSource cause(String cause) {
        // The game's damage tags come from data rather than this name test, so hot_floor, for
        // example, is tagged is_fire there but gets no tag here.
        TagKey<DamageType> tag = cause.contains("fire") || cause.equals("lava") ? DamageTypeTags.IS_FIRE
                : cause.contains("explosion") ? DamageTypeTags.IS_EXPLOSION
                : cause.equals("arrow") || cause.equals("trident") || cause.contains("projectile") ? DamageTypeTags.IS_PROJECTILE
                : null;
        return new DamageSource(cause, tag == null ? Set.of() : Set.of(tag), null, null);
    }
}
