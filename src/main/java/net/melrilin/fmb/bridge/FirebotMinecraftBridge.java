/*
 * Wires the mod into the server: it registers a server config and a network payload hook, puts the
 * permission checks and this object on the game event bus, and builds a command tree for whitelist
 * codes and quests. Game events for deaths, damage, mined blocks, crafting, pickups, ticks and
 * logins are forwarded to a CommandBridgeServer, which exists only between server start and server
 * stop. Each forwarding handler and each quest command first checks that the bridge is present, so
 * events outside that window are ignored and the commands report that the bridge is not running.
 * Whitelist and code commands go to PlayerCodeStore instead, which is bound to the world when the
 * server starts.
 */
package net.melrilin.fmb.bridge;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.melrilin.fmb.config.BridgeConfig;
import net.melrilin.fmb.permissions.BridgePermissions;
import net.melrilin.fmb.quests.QuestBookNetwork;
import net.melrilin.fmb.util.PlayerCodeStore;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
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

import org.slf4j.Logger;

@Mod(FirebotMinecraftBridge.MODID)
public class FirebotMinecraftBridge {
    public static final String MODID = "firebotminecraftbridge";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Live bridge, or null before ServerStartedEvent and after ServerStoppingEvent; the handlers
     * and commands below read it only after a null check.
     */
    private CommandBridgeServer commandBridgeServer;

    /**
     * Called by the mod loader with the mod event bus; everything registered here is set up once,
     * at load, before any server exists.
     */
    public FirebotMinecraftBridge(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, BridgeConfig.SPEC);
        // Payload registration is a mod-bus event, so it is added to modEventBus rather than to
        // the game bus.
        modEventBus.addListener(QuestBookNetwork::registerPayloads);
        // Registering the class object rather than an instance subscribes only its static
        // @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(BridgePermissions.class);
        // Registering this instance subscribes the non-static handlers below, which all share the
        // commandBridgeServer field.
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Builds one root literal with whitelist, code and quest branches. The whitelist branches are
     * gated by BridgePermissions predicates; code and quest carry no requires, but they need a
     * player source, since getPlayerOrException throws a command error for the console or a
     * command block. Each executor returns 1 on success and 0 on failure as the Brigadier result.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("firebot")
                .then(Commands.literal("whitelist")
                        .then(Commands.literal("list")
                                .requires(BridgePermissions::canListWhitelist)
                                .executes(context -> {
                                    // An empty list gets its own message rather than a blank
                                    // joined string.
                                    List<String> players = PlayerCodeStore.whitelistedPlayers();
                                    if (players.isEmpty()) {
                                        // sendSuccess takes a supplier, so the component is built
                                        // only if the feedback is actually delivered; false keeps
                                        // it from being broadcast to other operators.
                                        context.getSource().sendSuccess(() -> message("command.firebotminecraftbridge.whitelist.list.empty", "No players are whitelisted for Haven Minecraft."), false);
                                    } else {
                                        context.getSource().sendSuccess(() -> message("command.firebotminecraftbridge.whitelist.list", "Haven Minecraft whitelisted players: %s", String.join(", ", players)), false);
                                    }
                                    return 1;
                                }))
                        .then(Commands.literal("add")
                                .requires(BridgePermissions::canAddWhitelist)
                                .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> {
                                    // word() accepts a single unquoted token, so a name containing
                                    // spaces cannot be passed.
                                    String playerName = StringArgumentType.getString(context, "player");
                                    // whitelist returns the code to show, and the sender sees it
                                    // here in the success message.
                                    String code = PlayerCodeStore.whitelist(playerName);
                                    context.getSource().sendSuccess(() -> message("command.firebotminecraftbridge.whitelist.add", "Haven Minecraft code for %s: %s", playerName, code), false);
                                    return 1;
                                })))
                        .then(Commands.literal("remove")
                                .requires(BridgePermissions::canRemoveWhitelist)
                                .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> {
                                    String playerName = StringArgumentType.getString(context, "player");
                                    // remove reports whether the name was present; a name never
                                    // added takes the failure branch and the command returns 0.
                                    boolean removed = PlayerCodeStore.remove(playerName);
                                    if (removed) {
                                        context.getSource().sendSuccess(() -> message("command.firebotminecraftbridge.whitelist.remove", "Removed %s from Haven Minecraft whitelist.", playerName), false);
                                    } else {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.whitelist.remove.missing", "%s is not whitelisted for Haven Minecraft.", playerName));
                                    }
                                    return removed ? 1 : 0;
                                }))))
                .then(Commands.literal("code")
                        .executes(context -> {
                            // Throws for a non-player source, which Brigadier reports as an error
                            // before anything below runs.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // Looks the player up by profile name, the same kind of key the add
                            // and remove branches take; null means no code exists for them.
                            String code = PlayerCodeStore.codeForPlayer(player.getGameProfile().name());
                            if (code == null) {
                                context.getSource().sendFailure(message("command.firebotminecraftbridge.code.missing", "You are not whitelisted for Haven Minecraft."));
                                return 0;
                            }
                            context.getSource().sendSuccess(() -> message("command.firebotminecraftbridge.code", "Your Haven Minecraft code: %s", code), false);
                            return 1;
                        }))
                        .then(Commands.literal("quest")
                                .then(Commands.literal("abandon")
                                .then(Commands.argument("questId", StringArgumentType.string())
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    // The bridge is null outside a running server, so each quest
                                    // branch checks it before any use.
                                    if (commandBridgeServer == null) {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.quest.unavailable", "Haven Minecraft quest bridge is not running."));
                                        return 0;
                                    }
                                    // string() accepts a quoted value, so a quest id containing
                                    // spaces can be given in quotes.
                                    String questId = StringArgumentType.getString(context, "questId");
                                    // Only a false result produces feedback here; a successful
                                    // abandon sends nothing from this command.
                                    boolean abandoned = commandBridgeServer.abandonQuestFromPlayer(player, questId);
                                    if (!abandoned) {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.quest.abandon.missing", "That active quest was not found."));
                                    }
                                    return abandoned ? 1 : 0;
                                })))
                                .then(Commands.literal("claim")
                                .then(Commands.argument("questId", StringArgumentType.string())
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (commandBridgeServer == null) {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.quest.unavailable", "Haven Minecraft quest bridge is not running."));
                                        return 0;
                                    }
                                    // claim and clear return a BridgeReply whose message is shown
                                    // only on failure, as a literal, untranslated component.
                                    BridgeReply reply = commandBridgeServer.claimQuestRewardForPlayer(player, StringArgumentType.getString(context, "questId"));
                                    if (!reply.ok()) {
                                        context.getSource().sendFailure(Component.literal(reply.message()));
                                    }
                                    return reply.ok() ? 1 : 0;
                                })))
                                .then(Commands.literal("clear")
                                .then(Commands.argument("questId", StringArgumentType.string())
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (commandBridgeServer == null) {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.quest.unavailable", "Haven Minecraft quest bridge is not running."));
                                        return 0;
                                    }
                                    BridgeReply reply = commandBridgeServer.clearFinishedQuestForPlayer(player, StringArgumentType.getString(context, "questId"));
                                    if (!reply.ok()) {
                                        context.getSource().sendFailure(Component.literal(reply.message()));
                                    }
                                    return reply.ok() ? 1 : 0;
                                })))
                                .then(Commands.literal("sync")
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (commandBridgeServer == null) {
                                        context.getSource().sendFailure(message("command.firebotminecraftbridge.quest.unavailable", "Haven Minecraft quest bridge is not running."));
                                        return 0;
                                    }
                                    // Resends the player's active quests, the same call made when
                                    // they log in.
                                    commandBridgeServer.sendActiveQuestsTo(player);
                                    return 1;
                                }))));
    }

    /**
     * Two independent checks: a player's death is queued, and a player killer gets a mob kill
     * recorded. When one player kills another, both calls run for the same event.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (commandBridgeServer != null && event.getEntity() instanceof ServerPlayer victim) {
            commandBridgeServer.queuePlayerDeath(victim, event.getSource());
        }
        // getEntity on the damage source is the responsible entity, so for an arrow it is the
        // shooter, not the projectile.
        if (commandBridgeServer != null && event.getSource().getEntity() instanceof ServerPlayer attacker) {
            commandBridgeServer.recordQuestMobKill(attacker, event.getEntity());
        }
    }

    /**
     * The Post event fires after damage is applied, and getHealthDamage is the amount actually
     * taken from health after reductions. As with deaths, player-versus-player damage is recorded
     * on both the victim and the attacker side.
     */
    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent.Post event) {
        if (commandBridgeServer == null) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer victim) {
            commandBridgeServer.recordQuestDamageTaken(victim, event.getHealthDamage(), event.getSource());
        }

        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            commandBridgeServer.recordQuestDamageDealt(attacker, event.getHealthDamage(), event.getSource(), event.getEntity());
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BreakBlockEvent event) {
        // A canceled break leaves the block in place, so it is not counted toward quests.
        if (event.isCanceled() || commandBridgeServer == null) {
            return;
        }

        if (event.getPlayer() instanceof ServerPlayer player) {
            // The registry key as text, such as minecraft:stone, is the block id passed to quest
            // tracking.
            String blockId = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString();
            commandBridgeServer.recordQuestBlockMined(player, blockId);
        }
    }

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (commandBridgeServer == null) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            // The crafted stack's count is passed as the amount, so a recipe that yields four
            // items counts as four.
            commandBridgeServer.recordQuestItemCrafted(player, event.getCrafting(), event.getCrafting().getCount());
        }
    }

    @SubscribeEvent
    public void onItemPickedUp(ItemEntityPickupEvent.Post event) {
        if (commandBridgeServer == null) {
            return;
        }

        // For example, a ground stack of 16 with 4 left after pickup records 12 items taken.
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The count is what was taken: the stack as it was before pickup, less what is left on
            // the ground afterwards.
            commandBridgeServer.recordQuestItemPickedUp(player, event.getOriginalStack(), event.getOriginalStack().getCount() - event.getCurrentStack().getCount());
        }
    }

    /**
     * Runs at the end of every server tick; delayed commands are processed before quest ticking
     * within the same tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (commandBridgeServer != null) {
            commandBridgeServer.tickDelayedCommands();
            commandBridgeServer.tickQuests();
        }
    }

    /**
     * Sends a joining player their active quests, but only if the bridge is up at that moment.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (commandBridgeServer != null && event.getEntity() instanceof ServerPlayer player) {
            commandBridgeServer.sendActiveQuestsTo(player);
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The code store is bound to this server's world before the bridge is created and started.
        PlayerCodeStore.useWorld(event.getServer());
        // A new bridge is built on each server start, so a stop followed by a start yields a fresh
        // instance.
        commandBridgeServer = new CommandBridgeServer(event.getServer());
        commandBridgeServer.start();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (commandBridgeServer != null) {
            commandBridgeServer.stop();
            // Nulling the field after stop makes every forwarding handler a no-op, and the quest
            // commands report the bridge is not running until the next start.
            commandBridgeServer = null;
        }
    }

    /**
     * Builds a translatable component: clients that know the key use their translation, others see
     * the fallback, and %s placeholders in either are filled from args in order.
     */
    public static Component message(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args);
    }
}
