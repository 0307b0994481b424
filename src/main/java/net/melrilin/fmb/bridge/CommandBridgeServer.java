package net.melrilin.fmb.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.melrilin.fmb.config.BridgeConfig;
import net.melrilin.fmb.quests.QuestBookEntry;
import net.melrilin.fmb.quests.QuestBookNetwork;
import net.melrilin.fmb.quests.QuestBookUpdatePayload;
import net.melrilin.fmb.util.PlayerCodeStore;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;

public class CommandBridgeServer {
    /**
     * A command text with its remaining ticks. tickDelayedCommands runs the command once this
     * would reach zero.
     */
    private record DelayedCommand(String command, int ticksLeft) {
    }

    /**
     * One spawn specification, with amount already clamped and entity data already passed through
     * rawData.
     */
    private record MobEntry(String mobId, int amount, double offsetX, double offsetY, double offsetZ, String entityData) {
    }
    /**
     * Allows 1 to 16 letters, digits or underscores, anchored at both ends. targetPlayer trims the
     * value before matching.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    /**
     * A namespace and a path joined by one colon, lowercase only, so resourceId lowercases first.
     * The path may hold slashes; the namespace may not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");
    /**
     * Allows 1 to 64 letters, digits, underscores, dots, plus signs, hyphens or spaces. Spaces
     * pass here but not the unquoted selector check in taggedEntitySelector, so a tag with a space
     * falls back to the nbt form of the selector.
     */
    private static final Pattern ENTITY_TAG = Pattern.compile("^[A-Za-z0-9_.+\\- ]{1,64}$");
    /**
     * One shared Gson instance with default settings, used both to parse and to write the quest
     * file.
     */
    private static final Gson GSON = new Gson();

    /**
     * Server used to look up players by name and to resolve the online player for objective
     * progress.
     */
    private final MinecraftServer minecraftServer;
    private final List<JsonObject> pendingEvents = new LinkedList<>();
    /**
     * Queued commands with their remaining ticks; because DelayedCommand is an immutable record,
     * the countdown replaces an entry rather than changing it.
     */
    private final List<DelayedCommand> delayedCommands = new LinkedList<>();
    /**
     * Running totals reported as they stand by statsReply; saveActiveQuests never writes them, so
     * they are not part of the quest file.
     */
    private long mobsSpawnedByChat;
    private long spawnMobRequests;
    private long spawnRandomMobRequests;
    /**
     * Running total of item amounts handed out by successful item rewards in giveQuestReward;
     * command rewards never add to it.
     */
    private long itemsGivenByChat;
    private long giveItemRequests;
    private long itemsRemovedByChat;
    private long removeItemRequests;
    private long itemsDroppedByChat;
    private long lightningSpawnedByChat;
    private long anvilsDroppedByChat;
    private long damageDealtByChat;
    private long healingGivenByChat;
    private long foodGivenByChat;
    private long teleportsByChat;
    /**
     * Running totals of chat-triggered actions. Each is raised exactly where its action succeeds
     * below.
     */
    private long weatherChangesByChat;
    private long timeChangesByChat;
    private long questsStartedByChat;
    private long questsCompletedByChat;
    private long questsAbandonedByChat;
    private long questProgressUpdates;
    /**
     * Quests still in progress, or finished but with a reward not yet claimed. Keys are quest ids
     * lower-cased with Locale.ROOT, so lookups must lower-case the same way. LinkedHashMap keeps
     * iteration in insertion order.
     */
    private final Map<String, ViewerQuest> activeQuests = new LinkedHashMap<>();
    /**
     * Finished quests, kept until the owner clears them.
     */
    private final Map<String, ViewerQuest> completedQuests = new LinkedHashMap<>();
    /**
     * Quests abandoned by chat or by their owner, kept until cleared.
     */
    private final Map<String, ViewerQuest> abandonedQuests = new LinkedHashMap<>();
    /**
     * While this is null, loading only clears the maps and saving does nothing.
     */
    private Path questFile;
    /**
     * Ticks counted since progress events were last allowed; only advanced while at least one
     * quest is active.
     */
    private int questTickCounter;
    private int questSyncTickCounter;
    private HttpServer httpServer;
    private ExecutorService executorService;

    public CommandBridgeServer(MinecraftServer minecraftServer) {
        this.minecraftServer = minecraftServer;
    }

    public void start() {
        try {
            questFile = minecraftServer.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig")
                    .resolve("firebotminecraftbridge-active-quests.json");
            loadActiveQuests();
            String bindAddress = BridgeConfig.BIND_ADDRESS.get().trim();
            int port = BridgeConfig.PORT.get();

            httpServer = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
            httpServer.createContext("/firebot", this::handleFirebot);
            httpServer.createContext("/events", this::handleEvents);
            httpServer.createContext("/stats", this::handleStats);
            httpServer.createContext("/quests", this::handleQuests);
            httpServer.createContext("/health", this::handleHealth);
            executorService = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "Willowbrook Minecraft Bridge");
                thread.setDaemon(true);
                return thread;
            });

            httpServer.setExecutor(executorService);
            httpServer.start();
            FirebotMinecraftBridge.LOGGER.info("Willowbrook Minecraft bridge listening on {}:{}", bindAddress, port);
        } catch (IOException error) {
            FirebotMinecraftBridge.LOGGER.error("Failed to start Willowbrook Minecraft bridge", error);
        }
    }

    public void stop() {
        saveActiveQuests();

        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        FirebotMinecraftBridge.LOGGER.info("Willowbrook Minecraft bridge stopped");
    }

    private void handleHealth(HttpExchange exchange) throws IOException {
        writeJson(exchange, 200, BridgeReply.ok("Willowbrook Minecraft bridge is running."));
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            writeJson(exchange, 405, BridgeReply.fail("GET required."));
            return;
        }

        JsonArray events = new JsonArray();
        synchronized (pendingEvents) {
            for (JsonObject event : pendingEvents) {
                events.add(event);
            }
            pendingEvents.clear();
        }

        JsonObject data = new JsonObject();
        data.add("events", events);
        writeJson(exchange, 200, BridgeReply.ok("Events fetched.", data));
    }

    private void handleStats(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            writeJson(exchange, 405, BridgeReply.fail("GET required."));
            return;
        }

        writeJson(exchange, 200, statsReply());
    }

    private void handleQuests(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            writeJson(exchange, 405, BridgeReply.fail("GET required."));
            return;
        }

        JsonArray quests = new JsonArray();
        CountDownLatch latch = new CountDownLatch(1);
        minecraftServer.execute(() -> {
            try {
                for (ViewerQuest quest : activeQuests.values()) {
                    quests.add(questEvent("quest_progress", quest, questProgress(quest), false));
                }
            } finally {
                latch.countDown();
            }
        });

        // Wait for the server thread to collect the quests before replying.
        boolean finished = false;
        try {
            finished = latch.await(BridgeConfig.REQUEST_TIMEOUT_MS.get(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        if (!finished) {
            writeJson(exchange, 400, BridgeReply.fail("Minecraft did not finish the request in time."));
            return;
        }

        JsonObject data = new JsonObject();
        data.add("quests", quests);
        writeJson(exchange, 200, BridgeReply.ok("Quests fetched.", data));
    }

    public void queuePlayerDeath(ServerPlayer player, DamageSource source) {
        JsonObject event = new JsonObject();
        String dimensionId = player.level().dimension().identifier().toString();
        String dimensionDisplayName = dimensionDisplayName(dimensionId);
        String position = "X: " + player.blockPosition().getX()
                + ", Y: " + player.blockPosition().getY()
                + ", Z: " + player.blockPosition().getZ();
        event.addProperty("type", "player_died");
        event.addProperty("level", "Info");
        event.addProperty("playerName", player.getGameProfile().name());
        event.addProperty("playerDisplayName", player.getDisplayName().getString());
        event.addProperty("message", player.getCombatTracker().getDeathMessage().getString());
        event.addProperty("deathMessage", player.getCombatTracker().getDeathMessage().getString());
        event.addProperty("deathCause", source == null ? "" : source.getMsgId());
        event.addProperty("dimension", dimensionId);
        event.addProperty("dimensionId", dimensionId);
        event.addProperty("dimensionDisplayName", dimensionDisplayName);
        event.addProperty("position", position);
        event.addProperty("x", player.blockPosition().getX());
        event.addProperty("y", player.blockPosition().getY());
        event.addProperty("z", player.blockPosition().getZ());

        Entity attacker = source == null ? null : source.getEntity();
        Entity directEntity = source == null ? null : source.getDirectEntity();
        String attackerTypeId = attacker == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).toString();
        String directTypeId = directEntity == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(directEntity.getType()).toString();
        event.addProperty("attackerName", attacker == null ? "" : attacker.getName().getString());
        event.addProperty("attackerType", attackerTypeId);
        event.addProperty("attackerTypeId", attackerTypeId);
        event.addProperty("attackerTypeDisplayName", entityTypeDisplayName(attackerTypeId));
        event.addProperty("directEntityName", directEntity == null ? "" : directEntity.getName().getString());
        event.addProperty("directEntityType", directTypeId);
        event.addProperty("directEntityTypeId", directTypeId);
        event.addProperty("directEntityTypeDisplayName", entityTypeDisplayName(directTypeId));
        queueEvent(event);
    }

    private void queueBridgeMessage(String level, String message) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "bridge_message");
        event.addProperty("level", level);
        event.addProperty("message", message);
        queueEvent(event);
    }

    private String itemDisplayName(String itemId) {
        try {
            return new ItemStack(item(itemId)).getHoverName().getString();
        } catch (Exception error) {
            return readableId(itemId);
        }
    }

    private String escapeGiveItemDataValue(String value) {
        return (value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'");
    }

    private String resolveGiveItemData(String itemData, String itemId, String giverName) {
        String value = itemData == null ? "" : itemData;
        if (value.contains("$minecraftItemName")) {
            value = value.replace("$minecraftItemName", escapeGiveItemDataValue(itemDisplayName(itemId)));
        }
        if (value.contains("$minecraftItemGiverName")) {
            value = value.replace("$minecraftItemGiverName", escapeGiveItemDataValue(giverName));
        }
        return value;
    }

    private void queueItemGiven(String playerName, String requestedItemId, String itemId, int amount, String itemData, String giverName) {
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(playerName);
        String playerDisplayName = player == null ? playerName : player.getDisplayName().getString();
        String itemDisplayName = itemDisplayName(itemId);

        JsonObject event = new JsonObject();
        event.addProperty("type", "item_given");
        event.addProperty("level", "Info");
        event.addProperty("message", "Gave " + amount + "x " + itemDisplayName + " to " + playerDisplayName + ".");
        event.addProperty("playerName", playerName);
        event.addProperty("playerDisplayName", playerDisplayName);
        event.addProperty("giverName", giverName == null ? "" : giverName);
        event.addProperty("requestedItemId", requestedItemId);
        event.addProperty("itemId", itemId);
        event.addProperty("itemDisplayName", itemDisplayName);
        event.addProperty("amount", amount);
        event.addProperty("itemData", itemData == null ? "" : itemData);
        queueEvent(event);
    }

    private void queueEvent(JsonObject event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
            while (pendingEvents.size() > 100) {
                pendingEvents.remove(0);
            }
        }
    }

    private void handleFirebot(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            writeJson(exchange, 405, BridgeReply.fail("POST required."));
            return;
        }

        try {
            JsonObject body = readJson(exchange);
            String action = text(body, "action", "");
            JsonObject data = object(body, "data");
            if ("ping".equals(action)) {
                writeJson(exchange, 200, BridgeReply.ok("Willowbrook Minecraft bridge is connected."));
                return;
            }

            if ("limits".equals(action)) {
                writeJson(exchange, 200, limitsReply());
                return;
            }

            if ("stats".equals(action)) {
                writeJson(exchange, 200, statsReply());
                return;
            }

            String playerCode = text(body, "playerCode", "").trim();
            if (playerCode.isBlank()) {
                queueBridgeMessage("Error", "No linked Minecraft player code is set in Firebot.");
                writeJson(exchange, 401, BridgeReply.fail("No linked Minecraft player code is set in Firebot."));
                return;
            }

            String playerName = PlayerCodeStore.playerNameForCode(playerCode);
            if (playerName == null) {
                queueBridgeMessage("Error", "Invalid Minecraft player code. Link the player again in Minecraft.");
                writeJson(exchange, 401, BridgeReply.fail("Invalid Minecraft player code. Link the player again in Minecraft."));
                return;
            }

            data.addProperty("targetPlayer", playerName);
            BridgeReply reply = runOnServerThread(action, data);
            writeJson(exchange, reply.ok() ? 200 : 400, reply);
        } catch (Exception error) {
            FirebotMinecraftBridge.LOGGER.error("Willowbrook Minecraft bridge request failed", error);
            String message = error.getMessage() == null || error.getMessage().isBlank()
                    ? "Willowbrook Minecraft bridge request failed."
                    : error.getMessage();
            queueBridgeMessage("Error", message);
            writeJson(exchange, 500, BridgeReply.fail(message));
        }
    }

    private BridgeReply runOnServerThread(String action, JsonObject data) throws InterruptedException {
        AtomicReference<BridgeReply> reply = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        minecraftServer.execute(() -> {
            try {
                reply.set(runAction(action, data));
            } catch (Exception error) {
                FirebotMinecraftBridge.LOGGER.error("Willowbrook Minecraft action failed", error);
                String message = error.getMessage() == null || error.getMessage().isBlank()
                        ? "Minecraft action failed."
                        : error.getMessage();
                queueBridgeMessage("Error", message);
                reply.set(BridgeReply.fail(message));
            } finally {
                latch.countDown();
            }
        });

        boolean finished = latch.await(BridgeConfig.REQUEST_TIMEOUT_MS.get(), TimeUnit.MILLISECONDS);
        if (!finished) {
            return BridgeReply.fail("Minecraft did not finish the request in time.");
        }

        return reply.get() == null ? BridgeReply.fail("Minecraft did not return a result.") : reply.get();
    }

    private BridgeReply runAction(String action, JsonObject data) throws CommandSyntaxException {
        return switch (action) {
            case "spawn_mob" -> spawnMob(data);
            case "spawn_random_mob" -> spawnRandomMob(data);
            case "spawn_anvil_above_player" -> spawnAnvilAbovePlayer(data);
            case "spawn_lightning" -> spawnLightning(data);
            case "player_info" -> playerInfo(data);
            case "send_server_command" -> sendServerCommand(data);
            case "give_item" -> giveItem(data);
            case "take_item" -> takeItem(data);
            case "take_held_item" -> takeHeldItem(data);
            case "drop_held_item" -> dropHeldItem(data);
            case "shuffle_inventory" -> shuffleInventory(data);
            case "damage_player" -> damagePlayer(data);
            case "heal_player" -> healPlayer(data);
            case "feed_player" -> feedPlayer(data);
            case "set_player_on_fire" -> setPlayerOnFire(data);
            case "add_potion_effect" -> addPotionEffect(data);
            case "remove_potion_effect" -> removePotionEffect(data);
            case "clear_bad_effects" -> clearBadEffects(data);
            case "teleport_player" -> teleportPlayer(data);
            case "random_teleport" -> randomTeleport(data);
            case "flip_player_direction" -> flipPlayerDirection(data);
            case "swap_main_hand_and_offhand" -> swapMainHandAndOffhand(data);
            case "bring_tagged_mobs" -> bringTaggedMobs(data);
            case "change_time" -> changeTime(data);
            case "change_weather" -> changeWeather(data);
            case "send_player_message" -> sendPlayerMessage(data);
            case "send_player_chat_message" -> sendPlayerChatMessage(data);
            case "send_player_hotbar_message" -> sendPlayerHotbarMessage(data);
            case "send_player_toast_message" -> sendPlayerToastMessage(data);
            case "set_player_bossbar" -> setPlayerBossbar(data);
            case "remove_player_bossbar" -> removePlayerBossbar(data);
            case "start_quest" -> startQuest(data);
            case "abandon_quest" -> abandonQuest(data);
            case "claim_quest_reward" -> claimQuestReward(data);
            case "clear_quest" -> clearFinishedQuest(data);
            case "set_time_day" -> setTime(data, "day");
            case "set_time_night" -> setTime(data, "night");
            case "set_weather_rain" -> setWeather(data, "rain");
            case "set_weather_thunder" -> setWeather(data, "thunder");
            default -> BridgeReply.fail("Unknown action: " + action);
        };
    }

    private BridgeReply spawnMob(JsonObject data) throws CommandSyntaxException {
        String targetPlayer = targetPlayer(data);
        String mobId = resourceId(text(data, "mobId", "minecraft:zombie"), "Mob ID");
        int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
        String offset = relative(data, "offsetX") + " " + relative(data, "offsetY") + " " + relative(data, "offsetZ");
        String entityTag = resolveEntityTag(text(data, "entityTag", ""), targetPlayer, true);
        String entityData = resolveEntityDataPlaceholders(rawData(text(data, "entityData", "")), targetPlayer);
        entityData = entityDataWithTag(entityData, entityTag);

        for (int index = 0; index < amount; index++) {
            runCommand(
                    "execute at " + targetPlayer
                            + " run summon " + mobId + " " + offset + suffix(entityData)
            );
        }

        mobsSpawnedByChat += amount;
        spawnMobRequests += 1;
        return BridgeReply.ok("Spawned mob.");
    }

    private BridgeReply spawnRandomMob(JsonObject data) throws CommandSyntaxException {
        String targetPlayer = targetPlayer(data);
        List<MobEntry> entries = mobEntries(data);
        if (entries.isEmpty()) {
            return BridgeReply.fail("No random mobs were sent.");
        }
        String entityTag = resolveEntityTag(text(data, "entityTag", ""), targetPlayer, true);
        String commonData = resolveEntityDataPlaceholders(rawData(text(data, "entityData", "")), targetPlayer);

        MobEntry picked = entries.get(ThreadLocalRandom.current().nextInt(entries.size()));
        int amount = clampInt(picked.amount(), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
        String offset = relative(picked.offsetX()) + " " + relative(picked.offsetY()) + " " + relative(picked.offsetZ());
        String pickedData = resolveEntityDataPlaceholders(picked.entityData(), targetPlayer);
        String entityData = mergeEntityData(commonData, pickedData);
        entityData = entityDataWithTag(entityData, entityTag);

        for (int index = 0; index < amount; index++) {
            runCommand(
                    "execute at " + targetPlayer
                            + " run summon " + picked.mobId() + " " + offset + suffix(entityData)
            );
        }

        mobsSpawnedByChat += amount;
        spawnRandomMobRequests += 1;
        return BridgeReply.ok("Spawned random mob.");
    }

	/** Drops an anvil above the selected player. */
	private BridgeReply spawnAnvilAbovePlayer(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
		// X and Z come from the offsets; Y is the drop height above the player.
		String x = relative(data, "offsetX");
		String y = relative(number(data, "height", 8));
		String z = relative(data, "offsetZ");
		boolean delay = bool(data, "addDelayBetweenAmounts", false);
		int delayTicks = clampInt(number(data, "delayTicks", 20), 1, 1200);
		String command = "execute at " + playerName + " run summon minecraft:falling_block " + x + " " + y + " " + z + " {BlockState:{Name:\"minecraft:anvil\"},Time:1,HurtEntities:1b,FallHurtAmount:10.0f,FallHurtMax:100}";
		for (int index = 0; index < amount; index++) {
			// Delay lets anvils fall one after another instead of landing on the same tick.
			runCommandOrDelay(command, delay ? index * delayTicks : 0);
		}
		anvilsDroppedByChat += amount;
		return BridgeReply.ok("Dropped anvil.");
	}

	/** Spawns lightning above the selected player. */
	private BridgeReply spawnLightning(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
		// This keeps X/Y/Z from the offsets together in one summon position argument.
		String offsets = relative(data, "offsetX") + " " + relative(data, "offsetY") + " " + relative(data, "offsetZ");
		boolean delay = bool(data, "addDelayBetweenAmounts", false);
		int delayTicks = clampInt(number(data, "delayTicks", 20), 1, 1200);
		String command = "execute at " + playerName + " run summon minecraft:lightning_bolt " + offsets;
		for (int index = 0; index < amount; index++) {
			runCommandOrDelay(command, delay ? index * delayTicks : 0);
		}
		lightningSpawnedByChat += amount;
		return BridgeReply.ok("Spawned lightning.");
	}

	/** Returns the selected player's online state and display name. */
	private BridgeReply playerInfo(JsonObject data) {
		String playerName = targetPlayer(data);
		ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(playerName);
		// An offline player falls back to the username as display name.
		JsonObject result = new JsonObject();
		result.addProperty("playerName", playerName);
		result.addProperty("playerDisplayName", player == null ? playerName : player.getDisplayName().getString());
		result.addProperty("online", player != null);
		return BridgeReply.ok("Linked player fetched.", result);
	}

	/** Runs a server command with the selected player's name filled in. */
	private BridgeReply sendServerCommand(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String command = text(data, "command", "").trim();
		// Players often copy commands with leading slashes, so strip them.
		while (command.startsWith("/")) {
			command = command.substring(1).trim();
		}
		if (command.isBlank()) {
			return BridgeReply.fail("Server command is empty.");
		}

		ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(playerName);
		String displayName = player == null ? playerName : player.getDisplayName().getString();
		// Replace the common player-name placeholders before running the command.
		command = command.replace("$minecraftPlayerDisplayName", displayName)
				.replace("$minecraftPlayerName", playerName)
				.replace("$player", playerName);
		int result = runCommand(command);
		JsonObject replyData = new JsonObject();
		replyData.addProperty("playerName", playerName);
		replyData.addProperty("playerDisplayName", displayName);
		replyData.addProperty("result", result);
		return BridgeReply.ok("Ran server command.", replyData);
	}

	/** Gives an item to a selected player with optional blacklist and item data. */
	private BridgeReply giveItem(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String itemId = text(data, "itemId", "minecraft:bread").trim();
		// Optional per-event blacklist.
		boolean useBlacklist = bool(data, "useBlacklist", false);
		String blacklist = text(data, "blacklistedItems", "");
		int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_ITEM_AMOUNT.get());
		String itemData = text(data, "itemData", "").trim();
		String giverName = text(data, "giverName", "").trim();
		if (isTagTarget(itemId)) {
			// Tag events give a random allowed candidate and use the next one if Minecraft rejects the
			// selected item.
			List<String> candidates = new ArrayList<>(allowedItemsFromTag(itemId, useBlacklist ? blacklist : ""));
			if (candidates.isEmpty()) {
				FirebotMinecraftBridge.LOGGER.warn("Give Item tag resolved to no allowed items: {}", itemId);
				return BridgeReply.fail("Item or block tag has no allowed items: " + itemId);
			}
			Collections.shuffle(candidates);
			for (String candidate : candidates) {
				String candidateData = resolveGiveItemData(itemData, candidate, giverName);
				String command = "give " + playerName + " " + candidate + rawData(candidateData) + " " + amount;
				try {
					int result = runCommand(command);
					if (result <= 0) {
						FirebotMinecraftBridge.LOGGER.warn("Give Item candidate returned no result: {} from {}", candidate, itemId);
						continue;
					}
					itemsGivenByChat += amount;
					giveItemRequests++;
					queueItemGiven(playerName, itemId, candidate, amount, candidateData, giverName);
					return BridgeReply.ok("Gave item: " + candidate);
				} catch (CommandSyntaxException error) {
					FirebotMinecraftBridge.LOGGER.warn("Give Item candidate failed: {} from {}", candidate, itemId, error);
				}
			}
			FirebotMinecraftBridge.LOGGER.warn("Give Item exhausted every candidate for tag: {}", itemId);
			return BridgeReply.fail("No item from tag could be given: " + itemId);
		}
		String requestedItem = itemId;
		itemId = resourceId(itemId, "Item ID");
		// Server config blacklist is checked first, then the event's own list when enabled.
		if (isServerBlacklistedItem(itemId) || useBlacklist && isBlacklistedItem(item(itemId), itemId, blacklist)) {
			return BridgeReply.fail("Item is blacklisted: " + itemId);
		}
		String candidateData = resolveGiveItemData(itemData, itemId, giverName);
		int result = runCommand("give " + playerName + " " + itemId + rawData(candidateData) + " " + amount);
		if (result <= 0) {
			return BridgeReply.fail("Minecraft did not give item: " + itemId);
		}
		itemsGivenByChat += amount;
		giveItemRequests++;
		queueItemGiven(playerName, requestedItem, itemId, amount, candidateData, giverName);
		return BridgeReply.ok("Gave item: " + itemId);
	}

	/** Removes a requested item from the player's inventory. */
	private BridgeReply takeItem(JsonObject data) {
		ServerPlayer player = player(data);
		int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_ITEM_AMOUNT.get());
		String location = text(data, "itemLocation", "Any");
		boolean anyItem = bool(data, "useRandomItem", false);
		Item item = anyItem ? null : item(text(data, "itemId", "minecraft:diamond"));
		// anyItem ignores itemId and takes whatever matches the location setting.
		int removed = removeItems(player, item, amount, location, anyItem);
		itemsRemovedByChat += removed;
		removeItemRequests++;
		return removed > 0 ? BridgeReply.ok("Removed item.") : BridgeReply.fail("No matching item found.");
	}

	/** Clears the selected held hand. */
	private BridgeReply takeHeldItem(JsonObject data) {
		ServerPlayer player = player(data);
		EquipmentSlot slot = handSlot(data);
		// Count the held stack before clearing the hand.
		if (!player.getItemBySlot(slot).isEmpty()) {
			itemsRemovedByChat += player.getItemBySlot(slot).getCount();
		}
		player.setItemSlot(slot, ItemStack.EMPTY);
		return BridgeReply.ok("Removed held item.");
	}

	/** Drops the selected held hand. */
	private BridgeReply dropHeldItem(JsonObject data) {
		ServerPlayer player = player(data);
		EquipmentSlot slot = handSlot(data);
		ItemStack stack = player.getItemBySlot(slot);
		if (stack.isEmpty()) {
			return BridgeReply.fail("Selected hand is empty.");
		}
		// Drop a copy of the stack, then clear the hand.
		player.drop(stack.copy(), true, false);
		player.setItemSlot(slot, ItemStack.EMPTY);
		itemsDroppedByChat += stack.getCount();
		return BridgeReply.ok("Dropped held item.");
	}

	/** Shuffles or sorts an inventory area. */
	private BridgeReply shuffleInventory(JsonObject data) {
		ServerPlayer player = player(data);
		// Copy only the selected inventory area, shuffle that list, then put the items back into the same slots.
		List<Integer> slots = inventorySlots(text(data, "area", "All"));
		List<ItemStack> values = new ArrayList<>();
		for (int slot : slots) {
			values.add(player.getInventory().getItem(slot).copy()); // Empty slots are copied too, so air can move around.
		}
		if (bool(data, "sortInsteadOfShuffle", false)) {
			// Sort copies the same possible values that shuffle uses, then writes them back in that area's slot order.
			String sortBy = text(data, "sortBy", "Alphabetically");
			values.sort(stackComparator(sortBy));
		} else {
			Collections.shuffle(values);
		}
		for (int index = 0; index < slots.size(); index++) {
			player.getInventory().setItem(slots.get(index), values.get(index));
		}
		player.getInventory().setChanged();
		return BridgeReply.ok("Updated inventory.");
	}

	/** Damages the selected player with the requested damage type. */
	private BridgeReply damagePlayer(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		// The damage command accepts decimals; the tally counts damage rounded to whole points.
		double amount = clampDouble(decimal(data, "amount", 1), 0, BridgeConfig.MAX_DAMAGE.get());
		String damageType = resourceId(text(data, "damageType", "minecraft:generic"), "Damage Type");
		runCommand("damage " + playerName + " " + numberText(amount) + " " + damageType);
		damageDealtByChat += Math.round(amount);
		return BridgeReply.ok("Damaged player.");
	}

	/** Heals the selected player. */
	private BridgeReply healPlayer(JsonObject data) {
		ServerPlayer player = player(data);
		float amount = (float) clampDouble(decimal(data, "amount", 4), 0, 1000);
		player.heal(amount);
		healingGivenByChat += Math.round(amount);
		return BridgeReply.ok("Healed player.");
	}

	/** Feeds the selected player. */
	private BridgeReply feedPlayer(JsonObject data) {
		ServerPlayer player = player(data);
		int amount = clampInt(number(data, "amount", 10), 0, 20);
		// Gives up to 20 food points (10 food shanks).
		player.getFoodData().eat(amount, 1.0F);
		foodGivenByChat += amount;
		return BridgeReply.ok("Fed player.");
	}

	/** Sets a player on fire. */
	private BridgeReply setPlayerOnFire(JsonObject data) {
		ServerPlayer player = player(data);
		int seconds = clampInt(number(data, "seconds", 5), 1, BridgeConfig.MAX_FIRE_SECONDS.get());
		player.setRemainingFireTicks(seconds * 20);
		return BridgeReply.ok("Set player on fire.");
	}

	/** Adds a potion effect to a selected player. */
	private BridgeReply addPotionEffect(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String effect = resourceId(text(data, "effectId", "minecraft:slowness"), "Effect ID");
		int seconds = clampInt(number(data, "seconds", 10), 1, BridgeConfig.MAX_POTION_SECONDS.get());
		int amplifier = clampInt(number(data, "amplifier", 0), 0, 255);
		boolean hideParticles = bool(data, "hideParticles", false);
		runCommand("effect give " + playerName + " " + effect + " " + seconds + " " + amplifier + " " + hideParticles);
		return BridgeReply.ok("Added potion effect.");
	}

	/** Removes a selected potion effect. */
	private BridgeReply removePotionEffect(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String effect = resourceId(text(data, "effectId", "minecraft:slowness"), "Effect ID");
		runCommand("effect clear " + playerName + " " + effect);
		return BridgeReply.ok("Removed potion effect.");
	}

	/** Clears the selected list of potion effects from a player. */
	private BridgeReply clearBadEffects(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		JsonElement effects = data.get("effects");
		if (effects == null || !effects.isJsonArray()) {
			return BridgeReply.fail("No effects were sent.");
		}
		for (JsonElement element : effects.getAsJsonArray()) {
			String effect = resourceId(element.getAsString(), "Effect ID");
			runCommand("effect clear " + playerName + " " + effect);
		}
		return BridgeReply.ok("Cleared bad effects.");
	}

	/** Teleports the selected player by coordinates or a random range offset. */
	private BridgeReply teleportPlayer(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		boolean random = bool(data, "useRandomRange", false);
		if (!random) {
			// Fixed teleport uses the X/Y/Z offsets around the player.
			String x = relative(data, "offsetX");
			String y = relative(data, "offsetY");
			String z = relative(data, "offsetZ");
			runCommand("execute as " + playerName + " at @s run tp @s " + x + " " + y + " " + z);
			teleportsByChat++;
			return BridgeReply.ok("Teleported player.");
		}
		boolean randomX = bool(data, "randomOffsetX", false);
		boolean randomY = bool(data, "randomOffsetY", false);
		boolean randomZ = bool(data, "randomOffsetZ", false);
		if (randomX || randomY || randomZ) {
			// Range mode only randomizes the chosen axes and leaves the others unchanged.
			double x = randomX ? randomOffset(decimal(data, "xRange", 10)) : 0;
			double y = randomY ? randomOffset(decimal(data, "yRange", 0)) : 0;
			double z = randomZ ? randomOffset(decimal(data, "zRange", 10)) : 0;
			runCommand("execute as " + playerName + " at @s run tp @s " + relative(x) + " " + relative(y) + " " + relative(z));
			teleportsByChat++;
			return BridgeReply.ok("Randomly teleported player.");
		}
		// Radius mode picks a point in a horizontal circle and keeps Y.
		int maxRadius = clampInt(number(data, "maxRadius", 100), 1, BridgeConfig.MAX_TELEPORT_RADIUS.get());
		double[] point = randomCircleOffset(maxRadius);
		runCommand("execute as " + playerName + " at @s run tp @s " + relative(point[0]) + " ~ " + relative(point[1]));
		teleportsByChat++;
		return BridgeReply.ok("Randomly teleported player.");
	}

	/** Teleports the selected player to a random spot in the Radius mode. */
	private BridgeReply randomTeleport(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		// Always uses radius mode, keeping Y unchanged.
		int maxRadius = clampInt(number(data, "maxRadius", 100), 1, BridgeConfig.MAX_TELEPORT_RADIUS.get());
		double[] point = randomCircleOffset(maxRadius);
		runCommand("execute as " + playerName + " at @s run tp @s " + relative(point[0]) + " ~ " + relative(point[1]));
		teleportsByChat++;
		return BridgeReply.ok("Randomly teleported player.");
	}

	/** Turns the player by the given yaw and pitch, 180 degrees of yaw by default. */
	private BridgeReply flipPlayerDirection(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		double yaw = decimal(data, "yaw", 180);
		double pitch = decimal(data, "pitch", 0);
		runCommand("execute as " + playerName + " at @s run tp @s ~ ~ ~ ~" + numberText(yaw) + " ~" + numberText(pitch));
		return BridgeReply.ok("Changed player direction.");
	}

	/** Swaps both hands. */
	private BridgeReply swapMainHandAndOffhand(JsonObject data) {
		ServerPlayer player = player(data);
		ItemStack main = player.getMainHandItem().copy();
		ItemStack off = player.getOffhandItem().copy();
		player.setItemSlot(EquipmentSlot.MAINHAND, off);
		player.setItemSlot(EquipmentSlot.OFFHAND, main);
		return BridgeReply.ok("Swapped held items.");
	}

	/** Teleports tagged entities around the selected player. */
	private BridgeReply bringTaggedMobs(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String tag = resolveEntityTag(text(data, "entityTag", "Viewer Spawn"), playerName, false);
		// The max teleport radius bounds how far away tagged entities are searched for.
		int maxDistance = BridgeConfig.MAX_TELEPORT_RADIUS.get();
		runCommand("execute at " + playerName + " run tp " + taggedEntitySelector(tag, maxDistance) + " " + playerName);
		return BridgeReply.ok("Brought tagged mobs.");
	}

	/** Changes world time using a Firebot time value. */
	private BridgeReply changeTime(JsonObject data) throws CommandSyntaxException {
		return setTime(data, timeValue(text(data, "time", "Day")));
	}

	/** Changes world weather using a Firebot weather value. */
	private BridgeReply changeWeather(JsonObject data) throws CommandSyntaxException {
		return setWeather(data, weatherValue(text(data, "weather", "Rain")));
	}

	/** Sends a chat, hotbar, or toast message to the selected player. */
	private BridgeReply sendPlayerMessage(JsonObject data) throws CommandSyntaxException {
		String messageType = text(data, "messageType", "Chat").trim().toLowerCase(Locale.ROOT);
		if ("hotbar".equals(messageType) || "actionbar".equals(messageType) || "action bar".equals(messageType)) {
			return sendPlayerHotbarMessage(data);
		}
		if ("toast".equals(messageType) || "notification".equals(messageType)) {
			return sendPlayerToastMessage(data);
		}
		return sendPlayerChatMessage(data);
	}

	/** Sends a raw tellraw chat message. */
	private BridgeReply sendPlayerChatMessage(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String message = text(data, "message", "").trim();
		if (message.isBlank()) {
			return BridgeReply.fail("Message is empty.");
		}
		// tellraw sends the chat message only to that player.
		String component = playerMessageJson(
				text(data, "senderName", ""),
				text(data, "senderColor", ""),
				text(data, "separator", ": "),
				message,
				text(data, "messageColor", "")
		);
		runCommand("tellraw " + playerName + " " + component);
		return BridgeReply.ok("Sent player chat message.");
	}

	/** Sends a message on the action bar above the hotbar. */
	private BridgeReply sendPlayerHotbarMessage(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String message = text(data, "message", "").trim();
		if (message.isBlank()) {
			return BridgeReply.fail("Message is empty.");
		}
		// The title command's actionbar mode shows text above the hotbar.
		runCommand("title " + playerName + " actionbar " + simpleTextJson(message, text(data, "messageColor", "")));
		return BridgeReply.ok("Sent player hotbar message.");
	}

	/** Sends a short center-screen title/subtitle. */
	private BridgeReply sendPlayerToastMessage(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String title = text(data, "title", "").trim();
		String message = text(data, "message", "").trim();
		if (title.isBlank() && message.isBlank()) {
			return BridgeReply.fail("Toast title or message is required.");
		}
		// Title commands draw a large center-screen message that behaves like a small toast popup.
		runCommand("title " + playerName + " times 10 70 20");
		if (!message.isBlank()) {
			// The message goes in the subtitle.
			runCommand("title " + playerName + " subtitle " + simpleTextJson(message, text(data, "messageColor", "")));
		}
		if (!title.isBlank()) {
			runCommand("title " + playerName + " title " + simpleTextJson(title, text(data, "titleColor", "")));
		} else {
			runCommand("title " + playerName + " title " + simpleTextJson(message, text(data, "messageColor", "")));
		}
		return BridgeReply.ok("Sent player toast message.");
	}

/*
 * Runs viewer-driven actions on a Minecraft server: boss bars, time and weather changes, and
 * "viewer quests" bound to one player. Bridge requests arrive as JSON objects and become console
 * commands through runCommand, each returning a BridgeReply. A quest moves from activeQuests to
 * either abandonedQuests or completedQuests. All three maps are keyed by the lower-cased quest id,
 * and saveActiveQuests is called after each change. tickQuests polls progress for display updates
 * and completion, while the record* hooks add progress from gameplay events. Progress and
 * lifecycle events are queued with queueEvent and mirrored to the player's questbook.
 */
    /**
     * One parsed reward row. Item rows use itemId, amount and itemData, while command rows use
     * displayName and command, with amount 1 and empty item fields. Weight, visibility and
     * showPercent apply to both kinds.
     */
    private record RewardEntry(String rewardType, String itemId, int amount, String itemData, String displayName, String command, int weight, String rewardVisibility, boolean showPercent) {
        private boolean isCommand() {
            // The type comparison ignores case, so "Command" and "COMMAND" also count as command
            // rewards.
            return "command".equalsIgnoreCase(rewardType);
        }
    }

    /**
     * Every failing path returns before any bossbar command runs, so an empty title leaves
     * existing bars untouched.
     */
    private BridgeReply setPlayerBossbar(JsonObject data) throws CommandSyntaxException {
        String targetPlayer = targetPlayer(data);
        String id = firebotBossbarId(text(data, "bossbarId", ""));
        String title = text(data, "title", "").trim();
        if (title.isBlank()) {
            return BridgeReply.fail("Bossbar title is empty.");
        }

        // Progress is clamped before use, so 150 becomes 100 and -5 becomes 0. With max set to 100
        // below, the value reads as a percentage.
        int percent = clampInt(number(data, "progressPercent", 100), 0, 100);
        String titleJson = simpleTextJson(title, text(data, "titleColor", ""));
        // The add is followed by a name set, so a bar that already exists under this id still gets
        // the new title.
        runCommand("bossbar add " + id + " " + titleJson);
        runCommand("bossbar set " + id + " name " + titleJson);
        runCommand("bossbar set " + id + " max 100");
        runCommand("bossbar set " + id + " value " + percent);
        runCommand("bossbar set " + id + " color " + bossbarColor(text(data, "bossbarColor", "Purple")).toLowerCase(Locale.ROOT));
        runCommand("bossbar set " + id + " style " + bossbarStyle(text(data, "bossbarStyle", "Progress")));
        // Runs last so the bar is only shown once its name, value, colour and style are already
        // applied.
        runCommand("bossbar set " + id + " players " + targetPlayer);
        return BridgeReply.ok("Set player bossbar.");
    }

    private BridgeReply removePlayerBossbar(JsonObject data) throws CommandSyntaxException {
        runCommand("bossbar remove " + firebotBossbarId(text(data, "bossbarId", "")));
        return BridgeReply.ok("Removed player bossbar.");
    }

    /**
     * Only the exact text "All Worlds" takes the plain branch. Any other value, including the
     * default, runs the command positioned at the target player.
     */
    private BridgeReply setTime(JsonObject data, String time) throws CommandSyntaxException {
        String world = text(data, "world", "Player World");
        if ("All Worlds".equals(world)) {
            runCommand("time set " + time);
        } else {
            runCommand("execute at " + targetPlayer(data) + " run time set " + time);
        }
        timeChangesByChat += 1L;
        return BridgeReply.ok("Set time.");
    }

    private BridgeReply setWeather(JsonObject data, String weather) throws CommandSyntaxException {
        // Duration is clamped to 1..86400 seconds, so a request of 0 becomes 1 and 100000 becomes
        // 86400.
        int seconds = clampInt(number(data, "seconds", 60), 1, 86400);
        runCommand("weather " + weather + " " + seconds);
        weatherChangesByChat += 1L;
        return BridgeReply.ok("Set weather.");
    }

    /**
     * Builds one objective per JSON object in the "objectives" array and skips non-object
     * elements. Each objective falls back to a target amount of 10.
     */
    private List<QuestObjective> questObjectives(
            JsonObject data,
            String playerName,
            String playerDisplayName,
            String questName,
            String questId,
            String viewerName,
            ServerPlayer player
    ) {
        List<QuestObjective> objectives = new ArrayList<>();
        JsonElement objectivesElement = data.get("objectives");
        if (objectivesElement != null && objectivesElement.isJsonArray()) {
            JsonArray array = objectivesElement.getAsJsonArray();
            for (JsonElement element : array) {
                if (element != null && element.isJsonObject()) {
                    objectives.add(questObjective(
                            element.getAsJsonObject(),
                            playerName,
                            playerDisplayName,
                            questName,
                            questId,
                            viewerName,
                            player,
                            10
                    ));
                }
            }
        }

        // Without an objectives array the quest data itself describes a single objective
        if (objectives.isEmpty()) {
            // This also covers an array whose elements were all skipped, so the returned list is
            // never empty.
            objectives.add(questObjective(data, playerName, playerDisplayName, questName, questId, viewerName, player, 10));
        }

        return objectives;
    }

    /**
     * Target ids are resolved only for quest types that use targets; other types get "". Every
     * call samples the player's current counters, so objectives built at different moments hold
     * different readings.
     */
    private QuestObjective questObjective(
            JsonObject data,
            String playerName,
            String playerDisplayName,
            String questName,
            String questId,
            String viewerName,
            ServerPlayer player,
            int fallbackAmount
    ) {
        String questType = questType(text(data, "questType", "Jump Count"));
        String targetIds = questUsesTargets(questType)
                ? resolveQuestPlaceholders(
                text(data, "targetIds", ""),
                playerName,
                playerDisplayName,
                questName,
                questId,
                viewerName
        )
                : "";
        String damageFilter = damageFilter(text(data, "damageFilter", "Any"));
        // An amount of 0 or less becomes 1 and anything above 100000000 is capped. When
        // "targetAmount" is absent, fallbackAmount is used before the clamp.
        int targetAmount = clampInt(number(data, "targetAmount", fallbackAmount), 1, 100000000);
        return new QuestObjective(
                questType,
                targetIds,
                damageFilter,
                targetAmount,
                walkBlocks(player),
                sprintBlocks(player),
                swimBlocks(player),
                jumpCount(player),
                craftedCount(player, targetIds),
                pickedUpCount(player, targetIds),
                minedCount(player, targetIds),
                killedCount(player, targetIds),
                0
        );
    }

    /**
     * Null-safe head of the list; questObjectives never returns an empty list, so this yields null
     * only for other callers.
     */
    private QuestObjective firstObjective(List<QuestObjective> objectives) {
        return objectives == null || objectives.isEmpty() ? null : objectives.get(0);
    }

    /**
     * Gathers and checks all input before touching any map, so a failed validation leaves an
     * existing quest with the same id as it was.
     */
    private BridgeReply startQuest(JsonObject data) throws CommandSyntaxException {
        ServerPlayer player = player(data);
        String playerName = player.getGameProfile().name();
        String questName = safeText(text(data, "questName", "Viewer Quest"), 64);
        // The id is derived from the requested id, the player's profile name and the quest name.
        // It becomes the map key after lower-casing.
        String questId = questId(text(data, "questId", ""), playerName, questName);
        String viewerName = safeText(text(data, "viewerName", "Viewer"), 64);
        boolean hasReward = bool(data, "hasReward", false);
        // Reward text comes from "rewardItems", falling back to "rewardText". Placeholders are
        // resolved before the length limit of 1000 is applied.
        String rewardItems = safeText(
                resolveQuestPlaceholders(
                        text(data, "rewardItems", text(data, "rewardText", "")),
                        playerName,
                        player.getDisplayName().getString(),
                        questName,
                        questId,
                        viewerName
                ),
                1000
        );
        boolean randomReward = bool(data, "randomReward", false);
        String rewardVisibility = rewardVisibility(text(data, "rewardVisibility", "Show Rewards"));
        List<QuestObjective> objectives = questObjectives(
                data,
                playerName,
                player.getDisplayName().getString(),
                questName,
                questId,
                viewerName,
                player
        );
        // Quest-level type, targets, filter and amount mirror the first objective. The literal
        // defaults apply only when there is no objective at all.
        QuestObjective firstObjective = firstObjective(objectives);
        String questType = firstObjective == null ? "Jump Count" : firstObjective.questType();
        String targetIds = firstObjective == null ? "" : firstObjective.targetIds();
        String damageFilter = firstObjective == null ? "Any" : firstObjective.damageFilter();
        int targetAmount = firstObjective == null ? 10 : firstObjective.targetAmount();
        String displayMode = displayMode(text(data, "displayMode", "None"));
        String bossbarColor = bossbarColor(text(data, "bossbarColor", "Purple"));
        String scoreboardSlot = scoreboardSlot(text(data, "scoreboardSlot", "Sidebar"));

        String validationError = validateQuestStart(
                questName,
                viewerName,
                hasReward,
                rewardItems,
                randomReward,
                objectives
        );
        if (!validationError.isBlank()) {
            return failWithBridgeMessage(validationError);
        }
        String rewardText = rewardDisplayText(rewardItems);

        // Starting a quest under an id already in use replaces it. Stale completed or abandoned
        // copies are dropped, and a running one has its display cleared first so its boss bar or
        // scoreboard does not linger.
        completedQuests.remove(questId.toLowerCase(Locale.ROOT));
        abandonedQuests.remove(questId.toLowerCase(Locale.ROOT));
        ViewerQuest previous = activeQuests.remove(questId.toLowerCase(Locale.ROOT));
        if (previous != null) {
            clearQuestDisplay(previous);
        }
        // The player's counter readings are taken again here, with the quest-level target ids,
        // next to the per-objective readings taken earlier.
        ViewerQuest quest = new ViewerQuest(
                playerName,
                player.getDisplayName().getString(),
                questName,
                questId,
                viewerName,
                rewardItems,
                rewardText,
                rewardVisibility,
                randomReward,
                false,
                -1,
                questType,
                targetIds,
                damageFilter,
                targetAmount,
                walkBlocks(player),
                sprintBlocks(player),
                swimBlocks(player),
                jumpCount(player),
                craftedCount(player, targetIds),
                pickedUpCount(player, targetIds),
                minedCount(player, targetIds),
                killedCount(player, targetIds),
                objectives,
                displayMode,
                bossbarColor,
                scoreboardSlot,
                0,
                -1,
                -1
        );
        // Stored before the display and events run, so they see the quest already registered.
        activeQuests.put(questId.toLowerCase(Locale.ROOT), quest);
        saveActiveQuests();
        questsStartedByChat += 1L;
        updateQuestDisplay(quest, 0);
        JsonObject event = questEvent("quest_started", quest, 0, true);
        queueEvent(event);
        sendQuestbookQuest(quest, 0, "active");
        return BridgeReply.ok("Started viewer quest.", event);
    }

    /**
     * With a quest id, only that quest is removed, whoever owns it. With a blank id, every active
     * quest whose owner matches the target name, ignoring case, is removed.
     */
    private BridgeReply abandonQuest(JsonObject data) throws CommandSyntaxException {
        String targetPlayer = targetPlayer(data);
        String questId = text(data, "questId", "").trim();
        List<ViewerQuest> removed = new ArrayList<>();
        if (!questId.isEmpty()) {
            ViewerQuest quest = activeQuests.remove(questId.toLowerCase(Locale.ROOT));
            if (quest != null) {
                removed.add(quest);
            }
        } else {
            // No quest id given: abandon every active quest of the target player
            String playerKey = targetPlayer.toLowerCase(Locale.ROOT);
            // Iterates a copy because entries are removed from activeQuests inside the loop.
            for (ViewerQuest quest : new ArrayList<>(activeQuests.values())) {
                if (quest.playerName().equalsIgnoreCase(playerKey) || quest.playerName().equalsIgnoreCase(targetPlayer)) {
                    activeQuests.remove(quest.questId().toLowerCase(Locale.ROOT));
                    removed.add(quest);
                }
            }
        }

        if (removed.isEmpty()) {
            return BridgeReply.fail("No active viewer quest was found.");
        }

        // Counts every removed quest. Abandoning three quests in one request adds 3.
        questsAbandonedByChat += removed.size();
        JsonObject lastEvent = null;
        for (ViewerQuest quest : removed) {
            int progress = questProgress(quest);
            clearQuestDisplay(quest);
            abandonedQuests.put(quest.questId().toLowerCase(Locale.ROOT), quest);
            lastEvent = questEvent("quest_abandoned", quest, progress, true);
            queueEvent(lastEvent);
            sendQuestbookQuest(quest, progress, "abandoned");
        }
        saveActiveQuests();
        // The reply carries only the event of the last quest processed, though each one was
        // queued.
        return BridgeReply.ok("Abandoned viewer quest.", lastEvent == null ? new JsonObject() : lastEvent);
    }

    /**
     * Player-initiated abandon: succeeds only when the quest is active and owned by this player
     * (profile name, ignoring case). It does not return a reply, only a boolean.
     */
    public boolean abandonQuestFromPlayer(ServerPlayer player, String questId) {
        if (player == null || questId == null || questId.isBlank()) {
            return false;
        }

        ViewerQuest quest = activeQuests.get(questId.toLowerCase(Locale.ROOT));
        if (quest == null || !quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
            return false;
        }

        activeQuests.remove(quest.questId().toLowerCase(Locale.ROOT));
        questsAbandonedByChat += 1L;
        int progress = questProgress(quest);
        clearQuestDisplay(quest);
        abandonedQuests.put(quest.questId().toLowerCase(Locale.ROOT), quest);

        JsonObject event = questEvent("quest_abandoned", quest, progress, true);
        queueEvent(event);
        sendQuestbookQuest(quest, progress, "abandoned");
        saveActiveQuests();
        return true;
    }

    /**
     * Rewards can only be claimed for a player who is online, found by exact name in the server's
     * player list.
     */
    private BridgeReply claimQuestReward(JsonObject data) {
        String targetPlayer = targetPlayer(data);
        String questId = text(data, "questId", "").trim();
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(targetPlayer);
        if (player == null) {
            return BridgeReply.fail("Player is not online.");
        }

        return claimQuestRewardForPlayer(player, questId);
    }

    /**
     * Same online-player lookup as the claim path, then delegates to clearFinishedQuestForPlayer.
     */
    private BridgeReply clearFinishedQuest(JsonObject data) {
        String targetPlayer = targetPlayer(data);
        String questId = text(data, "questId", "").trim();
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(targetPlayer);
        if (player == null) {
            return BridgeReply.fail("Player is not online.");
        }

        return clearFinishedQuestForPlayer(player, questId);
    }

    /**
     * Looks in activeQuests first, then completedQuests. fromActive records which map held the
     * quest, so it can be moved to completed after a successful claim.
     */
    public BridgeReply claimQuestRewardForPlayer(ServerPlayer player, String questId) {
        if (player == null || questId == null || questId.isBlank()) {
            return BridgeReply.fail("That completed quest was not found.");
        }

        String key = questId.toLowerCase(Locale.ROOT);
        ViewerQuest quest = activeQuests.get(key);
        boolean fromActive = quest != null;
        if (quest == null) {
            quest = completedQuests.get(key);
        }

        // An unknown or foreign id also sends a removal notice to the player, so a stale questbook
        // entry on their side is dropped.
        if (quest == null || !quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
            sendRemovedQuest(player, questId);
            return BridgeReply.fail("That completed quest was not found.");
        }

        // The completion check applies only to active quests. Anything found in completedQuests is
        // treated as finished.
        if (!questComplete(quest) && fromActive) {
            return BridgeReply.fail("That quest is not completed yet.");
        }

        if (quest.rewardClaimed()) {
            return BridgeReply.fail("That quest reward is already claimed.");
        }

        List<RewardEntry> rewards = rewardEntries(quest.rewardItems());
        if (rewards.isEmpty()) {
            // A quest with no reward entries is simply marked claimed. Index -1 records that no
            // single reward was picked.
            quest.setRewardClaimed(true);
            quest.setSelectedRewardIndex(-1);
        } else {
            // Random rewards give a single weighted pick, otherwise every reward is given
            int selectedIndex = quest.randomReward() ? weightedRewardIndex(rewards) : -1;
            List<RewardEntry> rewardsToGive = selectedIndex >= 0
                    ? List.of(rewards.get(selectedIndex))
                    : rewards;

            // All selected rewards are checked before any is given, so a bad command blocks the
            // whole claim. If giving a reward then fails, the claim returns without marking the
            // quest claimed.
            String rewardError = validateRewardCommands(quest, rewardsToGive);
            if (!rewardError.isBlank()) {
                return BridgeReply.fail(rewardError);
            }

            for (RewardEntry reward : rewardsToGive) {
                if (!giveQuestReward(quest, reward)) {
                    return BridgeReply.fail("A quest reward failed to run. The reward was not marked as claimed.");
                }
            }

            // Index -1 means every reward was given; a non-negative index names the one weighted
            // pick.
            quest.setSelectedRewardIndex(selectedIndex);
            quest.setRewardClaimed(true);
        }

        if (fromActive) {
            activeQuests.remove(key);
            completedQuests.put(key, quest);
        }

        saveActiveQuests();
        sendQuestbookQuest(quest, questProgress(quest), "completed");
        sendActiveQuestSyncTo(player);
        return BridgeReply.ok("Claimed quest reward.");
    }

    /**
     * Completed quests are checked before abandoned ones. A completed quest with unclaimed rewards
     * cannot be cleared, while one without rewards can be cleared at any time.
     */
    public BridgeReply clearFinishedQuestForPlayer(ServerPlayer player, String questId) {
        if (player == null || questId == null || questId.isBlank()) {
            return BridgeReply.fail("That quest was not found.");
        }

        String key = questId.toLowerCase(Locale.ROOT);
        ViewerQuest quest = completedQuests.get(key);
        if (quest != null && quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
            if (!quest.rewardClaimed() && !rewardEntries(quest.rewardItems()).isEmpty()) {
                return BridgeReply.fail("Claim the reward before clearing this quest.");
            }
            completedQuests.remove(key);
            saveActiveQuests();
            sendRemovedQuest(player, quest.questId());
            return BridgeReply.ok("Cleared completed quest.");
        }

        quest = abandonedQuests.get(key);
        if (quest != null && quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
            abandonedQuests.remove(key);
            saveActiveQuests();
            sendRemovedQuest(player, quest.questId());
            return BridgeReply.ok("Cleared abandoned quest.");
        }

        // Reached when the id is unknown or owned by someone else. The player still gets a removal
        // notice for the requested id.
        sendRemovedQuest(player, questId);
        return BridgeReply.fail("That quest was not found.");
    }

    /**
     * Called repeatedly by the server loop. Returns at once while no quest is active, so the tick
     * counter only runs during active quests.
     */
    public void tickQuests() {
        if (activeQuests.isEmpty()) {
            return;
        }

        questTickCounter++;
        // Progress events are rate-limited by the configured interval. With an interval of 20, the
        // counter climbs to 20, sends are allowed on that tick, and it resets to 0.
        boolean shouldSend = questTickCounter >= BridgeConfig.QUEST_UPDATE_INTERVAL_TICKS.get();
        if (shouldSend) {
            questTickCounter = 0;
        }

        // Completed quests are collected and handled after the loop, because removing from
        // activeQuests while iterating its values would throw ConcurrentModificationException.
        List<ViewerQuest> completed = new ArrayList<>();
        for (ViewerQuest quest : activeQuests.values()) {
            int progress = questProgress(quest);
            // An announced quest stays completed while its player is offline and only event
            // progress can be read.
            if (questComplete(quest) || quest.completionAnnounced()) {
                completed.add(quest);
                continue;
            }

            // Display, questbook and save follow every change in progress on every tick,
            // independent of the send interval.
            if (progress != quest.lastDisplayProgress()) {
                quest.setLastDisplayProgress(progress);
                try {
                    updateQuestDisplay(quest, progress);
                } catch (CommandSyntaxException error) {
                    FirebotMinecraftBridge.LOGGER.warn("Failed to update Haven Minecraft quest display", error);
                }
                sendQuestbookQuest(quest, progress, "active");
                saveActiveQuests();
            }

            // Event progress is tracked separately in lastSentProgress, so a change seen between
            // send ticks is still reported on the next allowed tick.
            if (shouldSend && progress != quest.lastSentProgress()) {
                quest.setLastSentProgress(progress);
                questProgressUpdates += 1L;
                queueEvent(questEvent("quest_progress", quest, progress, false));
            }
        }

        for (ViewerQuest quest : completed) {
            int progress = questProgress(quest);
            String key = quest.questId().toLowerCase(Locale.ROOT);
            // The completion announcement, display cleanup and completion counter happen once per
            // quest. A quest with unclaimed rewards stays active and returns here on later ticks
            // without repeating them.
            boolean firstCompletion = !quest.completionAnnounced();
            if (firstCompletion) {
                clearQuestDisplay(quest);
                questsCompletedByChat += 1L;
                quest.setCompletionAnnounced(true);
                quest.setSelectedRewardIndex(-1);
                queueEvent(questEvent("quest_completed", quest, progress, true));
            }

            // Quests without rewards move straight to the completed list
            if (rewardEntries(quest.rewardItems()).isEmpty()) {
                // Rewardless quests are claimed automatically and moved to completed. Quests with
                // rewards stay active until claimRewardForPlayer moves them.
                quest.setRewardClaimed(true);
                activeQuests.remove(key);
                completedQuests.put(key, quest);
                sendQuestbookQuest(quest, progress, "completed");
                saveActiveQuests();
            } else if (firstCompletion) {
                sendQuestbookQuest(quest, progress, "active");
                saveActiveQuests();
            }
        }
    }

    /**
     * Java's && binds tighter than ||, so "Kill Any Mob" counts every kill, while "Kill Specific
     * Mob" counts only kills matching its target ids. One kill adds 1 to each matching objective
     * across all of the player's quests.
     */
    public void recordQuestMobKill(ServerPlayer player, Entity killedEntity) {
        boolean changed = false;
        String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(killedEntity.getType()).toString();
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                if ("Kill Any Mob".equals(objective.questType())
                        || "Kill Specific Mob".equals(objective.questType())
                        && matchesAnyMobTarget(entityTypeId, killedEntity, objective.targetIds())) {
                    objective.addEventProgress(1);
                    changed = true;
                }
            }
        }
        // Saving and syncing happen once per event, and only if some objective actually changed.
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

    /**
     * Same precedence rule as for kills: "Mine Any Block" counts every block and "Mine Specific
     * Block" only listed ones, 1 per block.
     */
    public void recordQuestBlockMined(ServerPlayer player, String blockId) {
        boolean changed = false;
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                if ("Mine Any Block".equals(objective.questType())
                        || "Mine Specific Block".equals(objective.questType())
                        && matchesAnyBlockTarget(blockId, objective.targetIds())) {
                    objective.addEventProgress(1);
                    changed = true;
                }
            }
        }
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

    public void recordQuestItemCrafted(ServerPlayer player, ItemStack stack, int amount) {
        boolean changed = false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The amount is at least 1, so a reported amount of 0 still counts as one item.
        int count = Math.max(1, amount);
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                // "X Times" objectives count craft actions, "Amount" objectives count crafted items
                if ("Craft Any Item X Times".equals(objective.questType())
                        || "Craft Specific Item X Times".equals(objective.questType())
                        && matchesAnyItemTarget(itemId, stack, objective.targetIds())) {
                    objective.addEventProgress(1);
                    changed = true;
                }
                // Both checks run for each objective, but one objective has only one type, so it
                // matches at most one branch. Crafting 4 sticks at once adds 1 to a "X Times"
                // objective and 4 to an "Amount" objective.
                if ("Craft Any Item Amount".equals(objective.questType())
                        || "Craft Specific Item Amount".equals(objective.questType())
                        && matchesAnyItemTarget(itemId, stack, objective.targetIds())) {
                    objective.addEventProgress(count);
                    changed = true;
                }
            }
        }
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

    /**
     * Pick-ups add the stack amount, at least 1, to any-item objectives and to specific-item
     * objectives whose targets match. Picking up 16 matching items adds 16.
     */
    public void recordQuestItemPickedUp(ServerPlayer player, ItemStack stack, int amount) {
        boolean changed = false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        int count = Math.max(1, amount);
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                if ("Pick Up Any Item".equals(objective.questType())
                        || "Pick Up Specific Item".equals(objective.questType())
                        && matchesAnyItemTarget(itemId, stack, objective.targetIds())) {
                    objective.addEventProgress(count);
                    changed = true;
                }
            }
        }
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

/*
 * Tracks progress on viewer-assigned quest objectives for online players and decides when each
 * quest is done. Damage events add rounded amounts straight to an objective's event progress.
 * Movement, crafting, pickup, mining and kill objectives read the player's vanilla statistics and
 * subtract a baseline stored on the objective. Targets are registry ids or '#'-prefixed tags, each
 * with an optional '|' suffix holding loose NBT-like data that is parsed by hand. Any change from
 * a damage event is saved first and then synced to that player.
 */

    /**
     * The fractional damage is rounded and then raised to at least 1, so 0.3 damage counts as 1
     * and 2.5 counts as 3. A null target gives an empty type id, and the specific-mob branch then
     * never matches.
     */
    public void recordQuestDamageDealt(ServerPlayer player, float amount, DamageSource source, Entity targetEntity) {
        boolean changed = false;
        int rounded = Math.max(1, Math.round(amount));
        String targetEntityTypeId = targetEntity == null
                ? ""
                : BuiltInRegistries.ENTITY_TYPE.getKey(targetEntity.getType()).toString();
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                if ("Deal Damage".equals(objective.questType()) && matchesDamageFilter(player, source, objective.damageFilter())) {
                    objective.addEventProgress(rounded);
                    changed = true;
                }
                // A target entity is needed here because the mob check may inspect its command
                // tags or custom name, not just its type.
                if ("Deal Damage to Specific Mob".equals(objective.questType())
                        && matchesDamageFilter(player, source, objective.damageFilter())
                        && targetEntity != null
                        && matchesAnyMobTarget(targetEntityTypeId, targetEntity, objective.targetIds())) {
                    objective.addEventProgress(rounded);
                    changed = true;
                }
            }
        }
        // Saving and syncing happen only when at least one objective moved, so hits that match
        // nothing cost no write or packet.
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

    /**
     * Same rounding as for damage dealt; only the damage filter applies, since there is no target
     * entity.
     */
    public void recordQuestDamageTaken(ServerPlayer player, float amount, DamageSource source) {
        boolean changed = false;
        int rounded = Math.max(1, Math.round(amount));
        for (ViewerQuest quest : questsFor(player)) {
            for (QuestObjective objective : quest.objectives()) {
                if ("Take Damage".equals(objective.questType()) && matchesDamageFilter(player, source, objective.damageFilter())) {
                    objective.addEventProgress(rounded);
                    changed = true;
                }
            }
        }
        if (changed) {
            saveActiveQuests();
            sendActiveQuestSyncTo(player);
        }
    }

    /**
     * Matches on the profile name ignoring case, so one player can own several quests and all of
     * them are returned.
     */
    private List<ViewerQuest> questsFor(ServerPlayer player) {
        List<ViewerQuest> quests = new ArrayList<>();
        String playerName = player.getGameProfile().name();
        for (ViewerQuest quest : activeQuests.values()) {
            if (quest.playerName().equalsIgnoreCase(playerName)) {
                quests.add(quest);
            }
        }
        return quests;
    }

    /**
     * Each objective is capped at its own target before summing, so extra progress on one cannot
     * cover another. Targets 10 and 5 with progress 14 and 2 give 10 + 2 = 12.
     */
    private int questProgress(ViewerQuest quest) {
        // The lookup yields null when the player is offline, and objectiveProgress then falls back
        // to stored event progress.
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(quest.playerName());
        int total = 0;
        for (QuestObjective objective : quest.objectives()) {
            total += Math.min(objectiveProgress(objective, player), objective.targetAmount());
        }
        return total;
    }

    /**
     * Every objective must reach its target; a quest with no objectives counts as complete.
     */
    private boolean questComplete(ViewerQuest quest) {
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(quest.playerName());
        for (QuestObjective objective : quest.objectives()) {
            if (objectiveProgress(objective, player) < objective.targetAmount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Movement types report the statistic minus the baseline, floored at 0. Item, block and mob
     * types take the larger of event progress and the statistic delta, so either source can
     * advance them. Example: mined stat 130, baseline 100, event progress 5 gives 30. Unknown
     * types use event progress only.
     */
    private int objectiveProgress(QuestObjective objective, ServerPlayer player) {
        if (player == null) {
            return objective.eventProgress();
        }
        return switch (objective.questType()) {
            // Each objective has its own baseline field per statistic, and the subtraction happens
            // here rather than at storage time.
            case "Walk Distance" -> Math.max(0, walkBlocks(player) - objective.startWalkBlocks());
            case "Sprint Distance" -> Math.max(0, sprintBlocks(player) - objective.startSprintBlocks());
            case "Swim Distance" -> Math.max(0, swimBlocks(player) - objective.startSwimBlocks());
            case "Jump Count" -> Math.max(0, jumpCount(player) - objective.startJumpCount());
            case "Craft Specific Item Amount" -> Math.max(objective.eventProgress(), craftedCount(player, objective.targetIds()) - objective.startCraftedCount());
            case "Pick Up Specific Item" -> Math.max(objective.eventProgress(), pickedUpCount(player, objective.targetIds()) - objective.startPickedUpCount());
            case "Mine Specific Block" -> Math.max(objective.eventProgress(), minedCount(player, objective.targetIds()) - objective.startMinedCount());
            case "Kill Specific Mob" -> Math.max(objective.eventProgress(), killedCount(player, objective.targetIds()) - objective.startKilledCount());
            default -> objective.eventProgress();
        };
    }

    /**
     * The statistic is in centimetres, and integer division truncates, so 250 cm counts as 2
     * blocks. The baseline must be stored in blocks as well.
     */
    private int walkBlocks(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM)) / 100;
    }

    private int sprintBlocks(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM)) / 100;
    }

    private int swimBlocks(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.SWIM_ONE_CM)) / 100;
    }

    private int jumpCount(ServerPlayer player) {
        // Jumps are a plain count, so no unit conversion is needed.
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP));
    }

    /**
     * A tag target walks the whole item registry and adds the crafted stat of every member. A
     * plain target resolves one item. An item matched by two listed targets is counted twice. For
     * tag targets the data suffix is checked against a fresh default stack, not against what the
     * player crafted.
     */
    private int craftedCount(ServerPlayer player, String ids) {
        int count = 0;
        for (String target : idList(ids)) {
            if (isTagTarget(target)) {
                for (Item item : BuiltInRegistries.ITEM) {
                    String itemId = BuiltInRegistries.ITEM.getKey(item).toString();
                    if (matchesItemTarget(itemId, new ItemStack(item), target)) {
                        count += player.getStats().getValue(Stats.ITEM_CRAFTED.get(item));
                    }
                }
                // Skips the single-id lookup so a tag is never also resolved as an item id.
                continue;
            }
            // Targets that do not resolve to an identifier are skipped and add nothing.
            Identifier location = targetLocation(target);
            if (location != null) {
                Item item = BuiltInRegistries.ITEM.getValue(location);
                if (item != null) {
                    count += player.getStats().getValue(Stats.ITEM_CRAFTED.get(item));
                }
            }
        }
        return count;
    }

    /**
     * Works like craftedCount but reads the picked-up statistic; overlapping targets are also
     * counted more than once.
     */
    private int pickedUpCount(ServerPlayer player, String ids) {
        int count = 0;
        for (String target : idList(ids)) {
            if (isTagTarget(target)) {
                for (Item item : BuiltInRegistries.ITEM) {
                    String itemId = BuiltInRegistries.ITEM.getKey(item).toString();
                    if (matchesItemTarget(itemId, new ItemStack(item), target)) {
                        count += player.getStats().getValue(Stats.ITEM_PICKED_UP.get(item));
                    }
                }
                continue;
            }
            Identifier location = targetLocation(target);
            if (location != null) {
                Item item = BuiltInRegistries.ITEM.getValue(location);
                if (item != null) {
                    count += player.getStats().getValue(Stats.ITEM_PICKED_UP.get(item));
                }
            }
        }
        return count;
    }

    /**
     * Works like craftedCount over the block registry with the mined statistic. Block matching
     * never looks at the data suffix.
     */
    private int minedCount(ServerPlayer player, String ids) {
        int count = 0;
        for (String target : idList(ids)) {
            if (isTagTarget(target)) {
                for (Block block : BuiltInRegistries.BLOCK) {
                    String blockId = BuiltInRegistries.BLOCK.getKey(block).toString();
                    if (matchesBlockTarget(blockId, target)) {
                        count += player.getStats().getValue(Stats.BLOCK_MINED.get(block));
                    }
                }
                continue;
            }
            Identifier location = targetLocation(target);
            if (location != null) {
                Block block = BuiltInRegistries.BLOCK.getValue(location);
                if (block != null) {
                    count += player.getStats().getValue(Stats.BLOCK_MINED.get(block));
                }
            }
        }
        return count;
    }

    /**
     * Kill statistics are keyed only by entity type, so a target carrying a data suffix is skipped
     * here. Such targets can only advance through event progress.
     */
    private int killedCount(ServerPlayer player, String ids) {
        int count = 0;
        for (String target : idList(ids)) {
            if (!targetData(target).isBlank()) {
                continue;
            }
            if (isTagTarget(target)) {
                for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
                    String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
                    if (matchesMobTarget(entityTypeId, target)) {
                        count += player.getStats().getValue(Stats.ENTITY_KILLED.get(entityType));
                    }
                }
                continue;
            }
            Identifier location = targetLocation(target);
            if (location != null) {
                EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(location);
                if (entityType != null) {
                    count += player.getStats().getValue(Stats.ENTITY_KILLED.get(entityType));
                }
            }
        }
        return count;
    }

    /**
     * Returns true on the first target that matches; an empty target list gives false.
     */
    private boolean matchesAnyItemTarget(String itemId, ItemStack stack, String ids) {
        for (String target : idList(ids)) {
            if (matchesItemTarget(itemId, stack, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-match rule as the item version, over block ids.
     */
    private boolean matchesAnyBlockTarget(String blockId, String ids) {
        for (String target : idList(ids)) {
            if (matchesBlockTarget(blockId, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-match rule, using the overload that can check entity data.
     */
    private boolean matchesAnyMobTarget(String entityTypeId, Entity entity, String ids) {
        for (String target : idList(ids)) {
            if (matchesMobTarget(entityTypeId, entity, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A direct id match wins. Otherwise the stack is tested for membership in the tag. The data
     * filter must also pass in both cases.
     */
    private boolean matchesItemTarget(String itemId, ItemStack stack, String target) {
        boolean idMatches = sameTargetId(itemId, target);
        if (!idMatches) {
            Identifier tagLocation = tagLocation(target);
            idMatches = tagLocation != null && stack.is(TagKey.create(Registries.ITEM, tagLocation));
        }
        return idMatches && itemDataMatches(stack, targetData(target));
    }

    /**
     * A tag match resolves the block's registry holder. An unknown block id yields an empty
     * Optional and therefore false.
     */
    private boolean matchesBlockTarget(String blockId, String target) {
        if (sameTargetId(blockId, target)) {
            return true;
        }
        Identifier blockLocation = targetLocation(blockId);
        Identifier tagLocation = tagLocation(target);
        return tagLocation != null
                && blockLocation != null
                && BuiltInRegistries.BLOCK.get(ResourceKey.create(Registries.BLOCK, blockLocation))
                .map(holder -> holder.is(TagKey.create(Registries.BLOCK, tagLocation)))
                .orElse(false);
    }

    /**
     * Without an entity, data conditions cannot be checked, so any target carrying data is
     * rejected outright instead of being treated as a match.
     */
    private boolean matchesMobTarget(String entityTypeId, String target) {
        if (!targetData(target).isBlank()) {
            return false;
        }
        if (sameTargetId(entityTypeId, target)) {
            return true;
        }
        Identifier entityLocation = targetLocation(entityTypeId);
        Identifier tagLocation = tagLocation(target);
        return tagLocation != null
                && entityLocation != null
                && BuiltInRegistries.ENTITY_TYPE.get(ResourceKey.create(Registries.ENTITY_TYPE, entityLocation))
                .map(holder -> holder.is(TagKey.create(Registries.ENTITY_TYPE, tagLocation)))
                .orElse(false);
    }

    /**
     * Same id-or-tag test as the entity-less overload, but data targets are accepted and then
     * checked against the live entity.
     */
    private boolean matchesMobTarget(String entityTypeId, Entity entity, String target) {
        boolean idMatches = sameTargetId(entityTypeId, target);
        if (!idMatches) {
            Identifier entityLocation = targetLocation(entityTypeId);
            Identifier tagLocation = tagLocation(target);
            idMatches = tagLocation != null
                    && entityLocation != null
                    && BuiltInRegistries.ENTITY_TYPE.get(ResourceKey.create(Registries.ENTITY_TYPE, entityLocation))
                    .map(holder -> holder.is(TagKey.create(Registries.ENTITY_TYPE, tagLocation)))
                    .orElse(false);
        }
        return idMatches && entityDataMatches(entity, targetData(target));
    }

    // Returns the data part after the '|' separator of a target, or an empty string.
    private String targetData(String target) {
        if (target == null) {
            return "";
        }
        int pipeIndex = target.indexOf('|');
        if (pipeIndex < 0 || pipeIndex >= target.length() - 1) {
            return "";
        }
        return target.substring(pipeIndex + 1).trim();
    }

    /**
     * Only the presence of a name or custom-data component is checked, never its value. Data
     * containing neither keyword always passes.
     */
    private boolean itemDataMatches(ItemStack stack, String data) {
        if (data == null || data.isBlank()) {
            return true;
        }
        String lower = data.toLowerCase(Locale.ROOT);
        if (lower.contains("custom_name") || lower.contains("display")) {
            return stack.has(DataComponents.CUSTOM_NAME) || stack.has(DataComponents.ITEM_NAME);
        }
        if (lower.contains("custom_data") || lower.contains("mekdata")) {
            return stack.has(DataComponents.CUSTOM_DATA);
        }
        return true;
    }

    /**
     * Keywords are found by lowercase substring. Every quoted value under Tags must be a command
     * tag on the entity. A custom-name condition then returns at once: a blank expected name only
     * needs some custom name to be present, otherwise the visible name must equal it exactly.
     */
    private boolean entityDataMatches(Entity entity, String data) {
        if (data == null || data.isBlank()) {
            return true;
        }
        String lower = data.toLowerCase(Locale.ROOT);
        if (lower.contains("tags")) {
            for (String tag : quotedValues(dataValue(data, "Tags"))) {
                if (!entityHasCommandTag(entity, tag)) {
                    return false;
                }
            }
        }
        if (lower.contains("customname") || lower.contains("custom_name")) {
            if (!entity.hasCustomName()) {
                return false;
            }
            String expectedName = customNameText(data);
            return expectedName.isBlank() || entity.getCustomName().getString().equals(expectedName);
        }
        return true;
    }

    // Reads the entity's private command tag set via reflection.
    private boolean entityHasCommandTag(Entity entity, String tag) {
        try {
            Field field = Entity.class.getDeclaredField("tags");
            field.setAccessible(true);
            Object value = field.get(entity);
            return value instanceof Set<?> tags && tags.contains(tag);
        } catch (ReflectiveOperationException error) {
            FirebotMinecraftBridge.LOGGER.warn("Failed to read entity command tags", error);
            return false;
        }
    }

    /**
     * CustomName:'{"text":"Bob"}' unquotes to {"text":"Bob"}, and jsonField then gives Bob.
     * CustomName:"Bob" is already unquoted by dataValue, finds no text field, and comes back as
     * Bob. The lowercase custom_name key is tried only when the first lookup is blank.
     */
    private String customNameText(String data) {
        String value = dataValue(data, "CustomName").replace("\\\"", "\"").trim();
        if (value.isBlank()) {
            value = dataValue(data, "custom_name").replace("\\\"", "\"").trim();
        }
        if (value.startsWith("'") && value.endsWith("'") && value.length() > 1) {
            value = value.substring(1, value.length() - 1);
        }
        // A value starting with {" is left as JSON so the text field can be pulled out below.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 && !value.startsWith("{\"")) {
            return value.substring(1, value.length() - 1);
        }
        String text = jsonField(value, "text");
        return text.isBlank() ? value : text;
    }

    /**
     * The key is found case-insensitively as its first occurrence anywhere, even inside a longer
     * word. The nearer of ':' or '=' after it is used as the separator. The value is a balanced
     * [..] or {..} block, a quoted string with escapes removed, or bare text up to ',' or '}'.
     * Example: Tags:["a","b"],x:1 with key Tags gives ["a","b"].
     */
    private String dataValue(String data, String key) {
        if (data == null || data.isBlank()) {
            return "";
        }
        String value = data.trim();
        int index = value.toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT));
        if (index < 0) {
            return "";
        }
        int separator = value.indexOf(':', index);
        int equals = value.indexOf('=', index);
        // '=' is used when no ':' follows the key, or when '=' comes first.
        if (separator < 0 || (equals >= 0 && equals < separator)) {
            separator = equals;
        }
        if (separator < 0 || separator + 1 >= value.length()) {
            return "";
        }
        int start = separator + 1;
        while (start < value.length() && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        if (start >= value.length()) {
            return "";
        }
        char first = value.charAt(start);
        if (first == '[') {
            return balancedValue(value, start, '[', ']');
        }
        if (first == '{') {
            return balancedValue(value, start, '{', '}');
        }
        if (first == '\'' || first == '"') {
            StringBuilder result = new StringBuilder();
            for (int i = start + 1; i < value.length(); i++) {
                char c = value.charAt(i);
                // At the first step i - 1 is the opening quote, so the lookback never leaves the
                // string. A missing closing quote returns everything after the opening one.
                if (c == first && value.charAt(i - 1) != '\\') {
                    return result.toString().replace("\\'", "'").replace("\\\"", "\"");
                }
                result.append(c);
            }
            return result.toString();
        }
        StringBuilder result = new StringBuilder();
        for (int i = start; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ',' || c == '}') {
                break;
            }
            result.append(c);
        }
        return result.toString().trim();
    }

    /**
     * The returned text includes the outer delimiters. Brackets inside quoted text are ignored for
     * depth. With no matching close, the rest of the string is returned. Example: ["a]","b"] comes
     * back whole even though a ']' appears inside a quote.
     */
    private String balancedValue(String value, int start, char open, char close) {
        int depth = 0;
        char quote = 0;
        StringBuilder result = new StringBuilder();
        for (int i = start; i < value.length(); i++) {
            char c = value.charAt(i);
            result.append(c);
            if (quote != 0) {
                if (c == quote && value.charAt(i - 1) != '\\') {
                    quote = 0;
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
                continue;
            }
            if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth <= 0) {
                    return result.toString();
                }
            }
        }
        return result.toString();
    }

    /**
     * This is a plain text scan, not a JSON parser. It takes the first occurrence of the quoted
     * key and only reads string values, so a number or object value gives "".
     */
    private String jsonField(String json, String field) {
        if (json == null || json.isBlank()) {
            return "";
        }
        String key = "\"" + field + "\"";
        int index = json.indexOf(key);
        if (index < 0) {
            return "";
        }
        int colon = json.indexOf(':', index + key.length());
        if (colon < 0) {
            return "";
        }
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        if (start >= json.length() || json.charAt(start) != '"') {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"' && json.charAt(i - 1) != '\\') {
                return result.toString().replace("\\\"", "\"");
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Collects the text between each matching pair of single or double quotes. Unquoted text is
     * ignored, and a final unclosed quote is dropped. ["a",'b'] gives a and b.
     */
    private List<String> quotedValues(String text) {
        List<String> values = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (quote != 0) {
                if (character == quote && (index == 0 || text.charAt(index - 1) != '\\')) {
                    values.add(current.toString());
                    current = null;
                    quote = 0;
                } else if (current != null) {
                    current.append(character);
                }
            } else if (character == '\'' || character == '"') {
                quote = character;
                current = new StringBuilder();
            }
        }
        return values;
    }

    /**
     * The filter is first normalized by damageFilter. "Any" and any unrecognized value always
     * pass. Held-item checks are substring tests on namespaced ids, so "bow" is also found in
     * crossbow ids and "axe" in pickaxe ids. Either hand counts.
     */
    private boolean matchesDamageFilter(ServerPlayer player, DamageSource source, String filter) {
        String value = damageFilter(filter);
        if ("Any".equals(value)) {
            return true;
        }
        String mainHandId = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
        String offHandId = BuiltInRegistries.ITEM.getKey(player.getOffhandItem().getItem()).toString();
        String directType = source.getDirectEntity() == null
                ? ""
                : BuiltInRegistries.ENTITY_TYPE.getKey(source.getDirectEntity().getType()).toString();
        return switch (value) {
            case "Projectile" -> source.is(DamageTypeTags.IS_PROJECTILE);
            case "Bow / Arrow" -> source.is(DamageTypeTags.IS_PROJECTILE)
                    && (directType.contains("arrow") || mainHandId.contains("bow") || offHandId.contains("bow"));
            case "Trident" -> directType.contains("trident") || mainHandId.endsWith(":trident") || offHandId.endsWith(":trident");
            case "Holding Sword" -> mainHandId.contains("sword") || offHandId.contains("sword");
            case "Holding Axe" -> mainHandId.contains("axe") || offHandId.contains("axe");
            case "Holding Bow" -> mainHandId.contains("bow") || offHandId.contains("bow");
            case "Holding Crossbow" -> mainHandId.contains("crossbow") || offHandId.contains("crossbow");
            case "Fire" -> source.is(DamageTypeTags.IS_FIRE);
            case "Explosion" -> source.is(DamageTypeTags.IS_EXPLOSION);
            // Fall and magic are detected from the source's message id text, not from damage-type
            // tags.
            case "Fall" -> source.getMsgId().toLowerCase(Locale.ROOT).contains("fall");
            case "Magic" -> source.getMsgId().toLowerCase(Locale.ROOT).contains("magic")
                    || source.getMsgId().toLowerCase(Locale.ROOT).contains("indirect_magic");
            default -> true;
        };
    }

    /**
     * Tag targets never count as an id match. Ids are compared as parsed identifiers, and an id
     * that does not parse never matches.
     */
    private boolean sameTargetId(String id, String target) {
        if (isTagTarget(target)) {
            return false;
        }
        Identifier idLocation = targetLocation(id);
        Identifier targetLocation = targetLocation(target);
        return idLocation != null && idLocation.equals(targetLocation);
    }

    private boolean isTagTarget(String value) {
        // Leading whitespace is allowed before the '#'.
        return value != null && value.trim().startsWith("#");
    }

    /**
     * Drops the '#' and parses the rest, so "#minecraft:logs" becomes minecraft:logs; returns null
     * for any non-tag value.
     */
    private Identifier tagLocation(String value) {
        if (!isTagTarget(value)) {
            return null;
        }
        return targetLocation(value.trim().substring(1));
    }

/*
 * Checks, parses and pays out quest rewards on a Minecraft server, and sends quest-book snapshots
 * to players. Quest start input goes through validateQuestStart, which resolves each objective's
 * target ids against the built-in registries and parses reward rows into RewardEntry records.
 * Reward commands are parsed by the server's Brigadier dispatcher without being run, so they can
 * be checked before any payout. A payout builds either a give command or a custom command with
 * placeholders filled in, runs it and counts the items handed out. Three insertion-ordered maps of
 * active, completed and abandoned quests are the shared state read when building per-player sync
 * payloads and JSON quest events.
 */

    /**
     * Reduces a raw target string to a registry id: it cuts everything from the first '|', then
     * everything after the first space, drops a leading '#', adds the minecraft namespace when
     * none is given, and lowercases. Example: " #Logs | {x}" becomes "#Logs", then "Logs", then
     * "minecraft:logs". Returns null for null or blank input and whenever Identifier.tryParse
     * rejects the result.
     */
    private Identifier targetLocation(String targetId) {
        if (targetId == null) {
            return null;
        }

        String cleaned = targetId.trim();
        int pipeIndex = cleaned.indexOf('|');
        if (pipeIndex >= 0) {
            cleaned = cleaned.substring(0, pipeIndex).trim();
        }
        int space = cleaned.indexOf(' ');
        if (space >= 0) {
            cleaned = cleaned.substring(0, space).trim();
        }
        // The '#' is stripped so tag targets and plain ids go through the same parse.
        if (cleaned.startsWith("#")) {
            cleaned = cleaned.substring(1).trim();
        }
        if (cleaned.isBlank()) {
            return null;
        }
        if (!cleaned.contains(":")) {
            cleaned = "minecraft:" + cleaned;
        }
        return Identifier.tryParse(cleaned.toLowerCase(Locale.ROOT));
    }

    /**
     * Splits a target list into entries and returns an empty list for null or blank input. On a
     * single line, a comma splits only when it is outside quotes and outside brackets, so
     * "minecraft:stone, minecraft:sword|{a:1,b:2}" yields two entries rather than three.
     */
    private List<String> idList(String value) {
        List<String> ids = new ArrayList<>();
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isEmpty()) {
            return ids;
        }

        // Any line break switches to one-entry-per-line mode, and commas inside a line are then
        // never split.
        if (cleaned.contains("\n") || cleaned.contains("\r")) {
            for (String targetId : cleaned.split("[\r\n]+")) {
                String trimmed = targetId.trim();
                if (!trimmed.isEmpty()) {
                    ids.add(trimmed);
                }
            }
            return ids;
        }

        // Single line: split on commas that are outside quotes and brackets
        StringBuilder current = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            if (quote != 0) {
                current.append(ch);
                // Only the same quote character ends the quoted run, and not when a backslash
                // comes right before it.
                if (ch == quote && (i == 0 || cleaned.charAt(i - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }

            if (ch == '"' || ch == '\'') {
                quote = ch;
                current.append(ch);
                continue;
            }

            if (ch == '[' || ch == '{' || ch == '(') {
                depth++;
            } else if (ch == ']' || ch == '}' || ch == ')') {
                // Depth is clamped at zero so a stray closing bracket does not stop every later
                // comma from splitting.
                depth = Math.max(0, depth - 1);
            }

            // The separating comma is dropped, and empty pieces such as the middle of "a,,b" are
            // skipped.
            if (ch == ',' && depth == 0) {
                String part = current.toString().trim();
                if (!part.isEmpty()) {
                    ids.add(part);
                }
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        // Flushes the text after the last comma.
        String part = current.toString().trim();
        if (!part.isEmpty()) {
            ids.add(part);
        }
        return ids;
    }

    /**
     * Builds the exact command each reward would run and parses it without running it. Returns the
     * first error found, or "" when every reward parses. Item rewards are also checked against the
     * server blacklist before parsing. The command text is built the same way as in
     * giveQuestReward, so both must change together.
     */
    private String validateRewardCommands(ViewerQuest quest, List<RewardEntry> rewards) {
        for (RewardEntry reward : rewards) {
            if (!reward.isCommand() && isServerBlacklistedItem(reward.itemId())) {
                return "Quest reward is blacklisted: " + reward.itemId();
            }

            // Item rewards become "give <player> <id><data> <amount>", with the data text appended
            // right after the id.
            String rewardCommand = reward.isCommand()
                    ? rewardCommand(quest, reward.command())
                    : "give " + quest.playerName() + " " + reward.itemId() + rawData(reward.itemData()) + " " + reward.amount();
            String error = commandSyntaxError(rewardCommand);
            if (!error.isBlank()) {
                return reward.isCommand()
                        ? "Invalid command quest reward: " + error
                        : "Invalid quest reward " + reward.itemId() + ": " + error;
            }
        }

        return "";
    }

    /**
     * Parses as an admin source with output suppressed, so the result reflects syntax rather than
     * the caller's permission level. Returns the first parse exception's message, a cursor message
     * if input is left over, or "" when the whole command parses.
     */
    private String commandSyntaxError(String command) {
        CommandSourceStack source = minecraftServer.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.ADMIN)
                .withSuppressedOutput();
        ParseResults<CommandSourceStack> parsed = minecraftServer.getCommands().getDispatcher().parse(command, source);
        if (!parsed.getExceptions().isEmpty()) {
            CommandSyntaxException error = parsed.getExceptions().values().iterator().next();
            return error.getMessage();
        }

        // A parse can succeed on a prefix of the command; leftover readable text means trailing
        // arguments were not consumed.
        if (parsed.getReader().canRead()) {
            return "Unexpected text at position " + parsed.getReader().getCursor();
        }

        return "";
    }

    /**
     * Runs the reward command. A result of zero or less, or a syntax exception, queues an error
     * bridge message and returns false. Only a successful item reward adds its amount to
     * itemsGivenByChat.
     */
    private boolean giveQuestReward(ViewerQuest quest, RewardEntry reward) {
        String rewardCommand = reward.isCommand()
                ? rewardCommand(quest, reward.command())
                : "give " + quest.playerName() + " " + reward.itemId() + rawData(reward.itemData()) + " " + reward.amount();

        try {
            int result = runCommand(rewardCommand);
            if (result <= 0) {
                queueBridgeMessage("Error", reward.isCommand() ? "Failed command quest reward." : "Failed quest reward: " + reward.itemId());
                return false;
            }
            if (!reward.isCommand()) {
                itemsGivenByChat += reward.amount();
            }
            return true;
        } catch (CommandSyntaxException error) {
            queueBridgeMessage("Error", reward.isCommand() ? "Failed command quest reward." : "Failed quest reward: " + reward.itemId());
            FirebotMinecraftBridge.LOGGER.warn("Failed to run Haven Minecraft quest reward", error);
            return false;
        }
    }

    /**
     * Removes one leading slash, because the dispatcher parses commands without it, then fills in
     * the quest placeholders. The replacements are literal and case-sensitive, and "$player" also
     * matches the start of any longer token, so "$playerX" becomes the player name followed by
     * "X".
     */
    private String rewardCommand(ViewerQuest quest, String command) {
        String output = command == null ? "" : command.trim();
        if (output.startsWith("/")) {
            output = output.substring(1);
        }
        return output
                .replace("$minecraftQuestPlayerName", quest.playerName())
                .replace("$minecraftQuestPlayerDisplayName", quest.playerDisplayName())
                .replace("$minecraftQuestViewerName", quest.viewerName())
                .replace("$questPlayer", quest.playerName())
                .replace("$player", quest.playerName());
    }

    /**
     * Picks an index with probability proportional to weight, treating every weight below 1 as 1.
     * Example: weights 3, 0, 1 count as 3, 1, 1 for a total of 5. A roll of 3 leaves 0 after the
     * first entry and -1 after the second, so index 1 is chosen. An empty list still returns 0, so
     * callers must ensure at least one reward exists.
     */
    private int weightedRewardIndex(List<RewardEntry> rewards) {
        int totalWeight = 0;
        for (RewardEntry reward : rewards) {
            totalWeight += Math.max(1, reward.weight());
        }

        int roll = ThreadLocalRandom.current().nextInt(Math.max(1, totalWeight));
        for (int i = 0; i < rewards.size(); i++) {
            roll -= Math.max(1, rewards.get(i).weight());
            if (roll < 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Sends the same error text both to the bridge message queue and in the failed reply.
     */
    private BridgeReply failWithBridgeMessage(String error) {
        queueBridgeMessage("Error", error);
        return BridgeReply.fail(error);
    }

    /**
     * Runs the checks in a fixed order and returns the first failure message, or "" when all pass.
     * Objectives are numbered from 1 in messages. questName and viewerName must be non-null,
     * because isBlank is called on them directly.
     */
    private String validateQuestStart(String questName, String viewerName, boolean hasReward, String rewardItems, boolean randomReward, List<QuestObjective> objectives) {
        if (questName.isBlank()) {
            return "Quest Name is required.";
        }
        if (viewerName.isBlank()) {
            return "Viewer Name is required.";
        }
        if (objectives == null || objectives.isEmpty()) {
            return "At least one quest objective is required.";
        }

        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective objective = objectives.get(i);
            if (objective.targetAmount() < 1) {
                return "Objective " + (i + 1) + " target amount must be at least 1.";
            }

            String targetError = validateQuestTargets(objective.questType(), objective.targetIds());
            if (!targetError.isBlank()) {
                return "Objective " + (i + 1) + ": " + targetError;
            }
        }

        String rewardError = validateQuestRewards(hasReward, rewardItems, randomReward);
        if (!rewardError.isBlank()) {
            return rewardError;
        }

        return "";
    }

    /**
     * When questUsesTargets reports false for the quest type, no target list is required.
     * Otherwise every id from idList must pass validateQuestTarget.
     */
    private String validateQuestTargets(String questType, String targetIds) {
        if (!questUsesTargets(questType)) {
            return "";
        }

        List<String> targets = idList(targetIds);
        if (targets.isEmpty()) {
            return questType + " needs at least one target ID.";
        }

        for (String target : targets) {
            String error = validateQuestTarget(questType, target);
            if (!error.isBlank()) {
                return error;
            }
        }

        return "";
    }

    /**
     * The quest type prefix picks the registry. "Kill Specific" and "Deal Damage to Specific"
     * check entities and require target data in { }. "Mine Specific" checks blocks only, and its
     * data is not examined. Every other type checks items, and its data may be in { } or [ ].
     */
    private String validateQuestTarget(String questType, String targetId) {
        String data = targetData(targetId);

        if (questType.startsWith("Kill Specific") || questType.startsWith("Deal Damage to Specific")) {
            String targetError = validateEntityTarget(targetId);
            if (!targetError.isBlank()) {
                return targetError;
            }
            return validateDataText(data, "Mob target data", true);
        }

        if (questType.startsWith("Mine Specific")) {
            return validateBlockTarget(targetId);
        }

        String targetError = validateItemTarget(targetId);
        if (!targetError.isBlank()) {
            return targetError;
        }
        return validateDataText(data, "Item target data", false);
    }

    /**
     * A tag target passes once its id parses and is not looked up in the entity registry.
     */
    private String validateEntityTarget(String targetId) {
        Identifier id = targetLocation(targetId);
        if (id == null) {
            return "Mob target ID is invalid: " + targetId;
        }
        if (isTagTarget(targetId)) {
            return "";
        }
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return "Unknown mob target: " + targetId;
        }
        return "";
    }

    /**
     * Same rule as the entity check, against the block registry.
     */
    private String validateBlockTarget(String targetId) {
        Identifier id = targetLocation(targetId);
        if (id == null) {
            return "Block target ID is invalid: " + targetId;
        }
        if (isTagTarget(targetId)) {
            return "";
        }
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            return "Unknown block target: " + targetId;
        }
        return "";
    }

    /**
     * Same rule as the entity check, against the item registry.
     */
    private String validateItemTarget(String targetId) {
        Identifier id = targetLocation(targetId);
        if (id == null) {
            return "Item target ID is invalid: " + targetId;
        }
        if (isTagTarget(targetId)) {
            return "";
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            return "Unknown item target: " + targetId;
        }
        return "";
    }

    /**
     * Errors thrown while parsing rows, such as a bad weight, a bad amount or an unknown item, are
     * returned as the message, with a generic text when the message is blank. An empty reward list
     * is accepted unless the quest has a reward or uses a random reward.
     */
    private String validateQuestRewards(boolean hasReward, String rewardItems, boolean randomReward) {
        List<RewardEntry> rewards;
        try {
            rewards = rewardEntries(rewardItems);
        } catch (Exception ex) {
            return ex.getMessage() == null || ex.getMessage().isBlank() ? "Quest reward is invalid." : ex.getMessage();
        }

        if (hasReward && rewards.isEmpty()) {
            return "Rewards need at least one reward row.";
        }

        if (randomReward && rewards.isEmpty()) {
            return "Random Reward needs at least one reward row.";
        }

        for (RewardEntry reward : rewards) {
            if (reward.isCommand()) {
                if (reward.command().isBlank()) {
                    return "Command Reward needs a command.";
                }
                continue;
            }

            if (isServerBlacklistedItem(reward.itemId())) {
                return "Quest reward is blacklisted: " + reward.itemId();
            }

            String error = validateDataText(reward.itemData(), "Reward item data", false);
            if (!error.isBlank()) {
                return error;
            }
        }

        return "";
    }

    /**
     * Blank data always passes. With requireBraces the text must be wrapped in { } and balanced.
     * Without it, { } or [ ] are both accepted if balanced, so "[a,b]" is valid item data but not
     * valid mob data.
     */
    private String validateDataText(String value, String label, boolean requireBraces) {
        String cleaned = rawData(value);
        if (cleaned.isBlank()) {
            return "";
        }

        if (requireBraces && (!cleaned.startsWith("{") || !cleaned.endsWith("}"))) {
            return label + " must be wrapped in { }.";
        }

        // The two branches here cover every case when requireBraces is false, so the balance check
        // further down is reached only for braced text when braces are required.
        if (!requireBraces && ((cleaned.startsWith("{") && cleaned.endsWith("}"))
                || (cleaned.startsWith("[") && cleaned.endsWith("]")))) {
            if (!isBalancedData(cleaned)) {
                return label + " has unbalanced brackets or quotes.";
            }
            return "";
        }

        if (!requireBraces && !((cleaned.startsWith("{") && cleaned.endsWith("}"))
                || (cleaned.startsWith("[") && cleaned.endsWith("]")))) {
            return label + " must be wrapped in { } or [ ].";
        }

        if (!isBalancedData(cleaned)) {
            return label + " has unbalanced brackets or quotes.";
        }

        return "";
    }

    /**
     * Uses a stack of opening brackets; each closing bracket must match the most recent opener.
     * Text inside quotes is skipped. Example: "{a:[1,2)}" fails at ')' because '[' is on top,
     * while "{a:'}'}" passes because the quoted brace is ignored. An unclosed quote or a leftover
     * opener also fails.
     */
    private boolean isBalancedData(String value) {
        List<Character> stack = new ArrayList<>();
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (quote != 0) {
                // A quote preceded by a backslash does not close the quoted text
                if (ch == quote && (i == 0 || value.charAt(i - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }

            if (ch == '"' || ch == '\'') {
                quote = ch;
                continue;
            }

            if (ch == '{' || ch == '[' || ch == '(') {
                stack.add(ch);
                continue;
            }

            if (ch == '}' || ch == ']' || ch == ')') {
                if (stack.isEmpty()) {
                    return false;
                }

                char open = stack.remove(stack.size() - 1);
                if ((ch == '}' && open != '{')
                        || (ch == ']' && open != '[')
                        || (ch == ')' && open != '(')) {
                    return false;
                }
            }
        }

        return quote == 0 && stack.isEmpty();
    }

    /**
     * Gives one label per reward line: an item's default-stack hover name plus " xN", or the raw
     * id if the lookup throws. Parse errors from rewardEntries are not caught here, so callers
     * should pass reward text that has already been checked.
     */
    private String rewardDisplayText(String rewardItems) {
        List<String> labels = new ArrayList<>();
        for (RewardEntry reward : rewardEntries(rewardItems)) {
            if (reward.isCommand()) {
                labels.add(reward.displayName().isBlank() ? "Command Reward" : reward.displayName());
                continue;
            }

            try {
                String name = item(reward.itemId()).getDefaultInstance().getHoverName().getString();
                labels.add(name + " x" + reward.amount());
            } catch (Exception ignored) {
                labels.add(reward.itemId() + " x" + reward.amount());
            }
        }
        return String.join("\n", labels);
    }

    /**
     * Each non-blank line is one reward; rewardEntry throws IllegalArgumentException for bad
     * weights, amounts or ids, which ends parsing of the whole text.
     */
    private List<RewardEntry> rewardEntries(String rewardItems) {
        List<RewardEntry> rewards = new ArrayList<>();
        if (rewardItems == null || rewardItems.isBlank()) {
            return rewards;
        }

        for (String line : rewardItems.split("[\r\n]+")) {
            RewardEntry reward = rewardEntry(line);
            if (reward != null) {
                rewards.add(reward);
            }
        }
        return rewards;
    }

    /**
     * A line reads as a first token (an item id or the word "command"), then option and amount
     * tokens, then an optional '|' followed by data. Only the first '|' separates the data, so
     * later pipes stay part of the data text.
     */
    private RewardEntry rewardEntry(String line) {
        String cleaned = line == null ? "" : line.trim();
        if (cleaned.isEmpty()) {
            return null;
        }

        int pipeIndex = cleaned.indexOf('|');
        String itemPart = pipeIndex >= 0 ? cleaned.substring(0, pipeIndex).trim() : cleaned;
        String dataPart = pipeIndex >= 0 ? cleaned.substring(pipeIndex + 1).trim() : "";

        String[] tokens = itemPart.split("\\s+");
        if (tokens.length == 0) {
            return null;
        }

        int weight = 1;
        String rewardVisibility = "Show Rewards";
        boolean showPercent = false;
        // Options are read from every token after the first, and later repeats override earlier
        // ones. The weight is floored at 1, so "weight=0" becomes 1, while "weight=abc" throws.
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i].trim().toLowerCase(Locale.ROOT);
            if (token.startsWith("weight=")) {
                try {
                    weight = Math.max(1, Integer.parseInt(token.substring("weight=".length())));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Reward weight must be a number: " + tokens[i]);
                }
            } else if (token.startsWith("visibility=")) {
                rewardVisibility = rewardVisibilityFromKey(token.substring("visibility=".length()));
            } else if (token.startsWith("show_percent=")) {
                showPercent = Boolean.parseBoolean(token.substring("show_percent=".length()));
            }
        }

        // For command rows, the data text is split again at its first '|'. "command | Bonus | give
        // $player diamond 1" gets the display name "Bonus" and the command "give $player diamond
        // 1". Without a second pipe, the name stays "Command Reward" and the whole data text is
        // the command.
        if ("command".equalsIgnoreCase(tokens[0])) {
            String displayName = "Command Reward";
            String command = dataPart;
            int namePipeIndex = dataPart.indexOf('|');
            if (namePipeIndex >= 0) {
                displayName = dataPart.substring(0, namePipeIndex).trim();
                command = dataPart.substring(namePipeIndex + 1).trim();
            }
            return new RewardEntry("command", "", 1, "", displayName, command, weight, rewardVisibility, showPercent);
        }

        String itemId = resourceId(tokens[0], "Reward Item ID");

        int amount = 1;
        // Every token that is not an option is read as an amount, with an optional leading "x",
        // and the last one wins. The amount is clamped to 1 through MAX_ITEM_AMOUNT, so "x5" gives
        // 5 and "x0" gives 1. Any non-numeric token throws.
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i].trim().toLowerCase(Locale.ROOT);
            if (token.startsWith("weight=") || token.startsWith("visibility=") || token.startsWith("show_percent=")) {
                continue;
            }
            if (token.startsWith("x")) {
                token = token.substring(1);
            }
            try {
                amount = clampInt(Integer.parseInt(token), 1, BridgeConfig.MAX_ITEM_AMOUNT.get());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Reward amount must be a number: " + tokens[i]);
            }
        }

        // Resolves the item so an unknown item id fails here
        item(itemId);
        return new RewardEntry("item", itemId, amount, rawData(dataPart), "", "", weight, rewardVisibility, showPercent);
    }

    /**
     * Null or unknown keys fall back to "Show Rewards"; both the short and the long form of each
     * hidden mode are accepted.
     */
    private String rewardVisibilityFromKey(String key) {
        return switch ((key == null ? "" : key).trim().toLowerCase(Locale.ROOT)) {
            case "completed", "hide until completed" -> "Hide Until Completed";
            case "claimed", "hide until claimed" -> "Hide Until Claimed";
            default -> "Show Rewards";
        };
    }

    /**
     * Progress is capped at the target before it is reported. With a target of 10, a progress of
     * 13 shows 10, remaining 0 and 100 percent, while a progress of 3 shows 30 percent. A target
     * of zero or less reports 100 percent. If the player is not found by name, position and
     * dimension are empty and the stored display name is used.
     */
    private JsonObject questEvent(String type, ViewerQuest quest, int progress, boolean keepTracking) {
        int shown = Math.min(progress, quest.targetAmount());
        int remaining = Math.max(0, quest.targetAmount() - shown);
        int percent = quest.targetAmount() <= 0 ? 100 : clampInt((int) Math.round((shown * 100.0) / quest.targetAmount()), 0, 100);
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(quest.playerName());
        String dimensionId = player == null ? "" : player.level().dimension().identifier().toString();
        String position = player == null
                ? ""
                : "X: " + player.blockPosition().getX()
                + ", Y: " + player.blockPosition().getY()
                + ", Z: " + player.blockPosition().getZ();

        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("level", "Info");
        data.addProperty("message", quest.questName() + ": " + shown + " / " + quest.targetAmount());
        data.addProperty("questStatus", questStatus(type, keepTracking));
        data.addProperty("questName", quest.questName());
        data.addProperty("questId", quest.questId());
        data.addProperty("viewerName", quest.viewerName());
        data.addProperty("rewardText", quest.rewardText());
        data.addProperty("rewardItems", quest.rewardItems());
        data.addProperty("randomReward", quest.randomReward());
        data.addProperty("rewardVisibility", quest.rewardVisibility());
        data.addProperty("questType", quest.questType());
        // Quests with several objectives get their task text from multiObjectiveTask instead of
        // questTask.
        data.addProperty("objectives", quest.hasMultipleObjectives() ? multiObjectiveTask(quest) : questTask(quest));
        data.addProperty("targetIds", quest.targetIds());
        data.addProperty("targetNames", targetDisplayNames(quest));
        data.addProperty("damageFilter", quest.damageFilter());
        data.addProperty("displayMode", quest.displayMode());
        data.addProperty("progress", shown);
        data.addProperty("target", quest.targetAmount());
        data.addProperty("remaining", remaining);
        data.addProperty("percent", percent);
        data.addProperty("playerName", quest.playerName());
        data.addProperty("playerDisplayName", player == null ? quest.playerDisplayName() : player.getDisplayName().getString());
        data.addProperty("position", position);
        data.addProperty("dimensionId", dimensionId);
        data.addProperty("dimensionDisplayName", dimensionDisplayName(dimensionId));
        return data;
    }

    /**
     * Public entry point for one player; it sends the same full snapshot that is built for
     * online-player syncs.
     */
    public void sendActiveQuestsTo(ServerPlayer player) {
        sendActiveQuestSyncTo(player);
    }

    private void sendActiveQuestSyncToOnlinePlayers() {
        for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
            sendActiveQuestSyncTo(player);
        }
    }

    /**
     * Player names are compared case-insensitively. Entries go active first, then completed, then
     * abandoned, each in map insertion order, and all of them are sent in one payload.
     */
    private void sendActiveQuestSyncTo(ServerPlayer player) {
        List<QuestBookEntry> entries = new ArrayList<>();
        for (ViewerQuest quest : activeQuests.values()) {
            if (quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
                entries.add(questbookEntry(quest, questProgress(quest), "active"));
            }
        }
        for (ViewerQuest quest : completedQuests.values()) {
            if (quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
                entries.add(questbookEntry(quest, questProgress(quest), "completed"));
            }
        }
        for (ViewerQuest quest : abandonedQuests.values()) {
            if (quest.playerName().equalsIgnoreCase(player.getGameProfile().name())) {
                entries.add(questbookEntry(quest, questProgress(quest), "abandoned"));
            }
        }
        QuestBookNetwork.sendToPlayer(player, new QuestBookUpdatePayload(entries, true));
    }

    /**
     * Sends one entry with status "removed" that carries only the quest id, the player name and
     * fixed defaults.
     */
    private void sendRemovedQuest(ServerPlayer player, String questId) {
        QuestBookNetwork.sendToPlayer(player, new QuestBookUpdatePayload(List.of(new QuestBookEntry(
                questId, "", "", "", "removed", "", "", "", "", "", "Show Rewards", false, true, -1, player.getGameProfile().name(), "", "", 0, 0
        ))));
    }

/*
 * Turns a viewer quest into what a player sees: a quest book entry sent to that player, task and
 * target text built from registry names, and bossbar and scoreboard displays driven by server
 * commands. questbookEntry gathers the task text from questTask, the target lists and the clamped
 * progress, and sendQuestbookQuest delivers it only when the named player is online. The
 * bossbarCreated and scoreboardCreated flags on each quest decide whether a display is built
 * before its value is set. The normalizer methods map free text onto fixed option sets and fall
 * back to a default. limitsReply reports configured maxima as JSON.
 */

    /**
     * Does nothing when the named player is not online, so updates for offline players are dropped
     * rather than queued.
     */
    private void sendQuestbookQuest(ViewerQuest quest, int progress, String status) {
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(quest.playerName());
        if (player == null) {
            return;
        }

        QuestBookNetwork.sendToPlayer(player, questbookEntry(quest, progress, status));
    }

    private QuestBookEntry questbookEntry(ViewerQuest quest, int progress, String status) {
        // Keeps progress within 0 and the target: with a target of 10, a progress of -3 becomes 0
        // and 15 becomes 10.
        int clampedProgress = Math.min(Math.max(0, progress), quest.targetAmount());

        return new QuestBookEntry(
                quest.questId(),
                quest.questName(),
                questTask(quest),
                quest.viewerName(),
                status,
                quest.questType(),
                questbookTargetIds(quest),
                questbookTargetDisplayNames(quest),
                quest.rewardText(),
                quest.rewardItems(),
                quest.rewardVisibility(),
                quest.randomReward(),
                quest.rewardClaimed(),
                quest.selectedRewardIndex(),
                quest.playerName(),
                "",
                "",
                clampedProgress,
                quest.targetAmount()
        );
    }

    /**
     * Single-objective quests pass their raw targetIds through unchanged; only multi-objective
     * quests get the numbered line format.
     */
    private String questbookTargetIds(ViewerQuest quest) {
        if (!quest.hasMultipleObjectives()) {
            return quest.targetIds();
        }

        // One line per target: objective number, quest type and target id, separated by "||"
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < quest.objectives().size(); index++) {
            QuestObjective objective = quest.objectives().get(index);
            if (!questUsesTargets(objective.questType())) {
                continue;
            }

            for (String target : idList(objective.targetIds())) {
                // The number is the objective's 1-based position in the full list, so objectives
                // without targets are skipped but still use up a number, matching the numbering in
                // multiObjectiveTask. The second objective mining "minecraft:stone" gives "2||Mine
                // Specific Block||minecraft:stone".
                lines.add((index + 1) + "||" + objective.questType() + "||" + target);
            }
        }

        return String.join("\n", lines);
    }

    /**
     * For multi-objective quests the nth name lines up with the nth line of questbookTargetIds,
     * because both skip the same objectives and add one entry per id in idList order.
     */
    private String questbookTargetDisplayNames(ViewerQuest quest) {
        if (!quest.hasMultipleObjectives()) {
            return targetDisplayNames(quest);
        }

        List<String> lines = new ArrayList<>();
        for (QuestObjective objective : quest.objectives()) {
            if (!questUsesTargets(objective.questType())) {
                continue;
            }

            lines.addAll(targetDisplayNameList(objective.questType(), objective.targetIds()));
        }

        return String.join("\n", lines);
    }

    private String questTask(ViewerQuest quest) {
        if (quest.hasMultipleObjectives()) {
            return multiObjectiveTask(quest);
        }

        // Computed before the type is known, even for types that never show a target name.
        String target = firstTargetText(quest);

        return switch (quest.questType()) {
            case "Walk Distance" -> "Walk Distance";
            case "Sprint Distance" -> "Sprint Distance";
            case "Swim Distance" -> "Swim Distance";
            case "Jump Count" -> "Jump";
            // Singular or plural wording depends only on targetAmount being exactly 1.
            case "Kill Any Mob" -> quest.targetAmount() == 1 ? "Kill Mob" : "Kill Mobs";
            // "++" marks more than one target id. Otherwise target is either one name or "target",
            // so the "+N" suffix from firstTargetText never shows up in these labels.
            case "Kill Specific Mob" -> questHasMultipleTargets(quest) ? "Kill Mobs ++" : "Kill " + target;
            case "Mine Any Block" -> quest.targetAmount() == 1 ? "Mine Block" : "Mine Blocks";
            case "Mine Specific Block" -> questHasMultipleTargets(quest) ? "Mine Blocks ++" : "Mine " + target;
            case "Craft Any Item X Times", "Craft Any Item Amount" -> quest.targetAmount() == 1 ? "Craft Item" : "Craft Items";
            case "Craft Specific Item X Times", "Craft Specific Item Amount" -> questHasMultipleTargets(quest) ? "Craft Items ++" : "Craft " + target;
            case "Pick Up Any Item" -> quest.targetAmount() == 1 ? "Pick up Item" : "Pick up Items";
            case "Pick Up Specific Item" -> questHasMultipleTargets(quest) ? "Pick up Items ++" : "Pick up " + target;
            case "Deal Damage" -> "Deal Damage";
            case "Deal Damage to Specific Mob" -> questHasMultipleTargets(quest) ? "Deal Damage to Mobs ++" : "Deal Damage to " + target;
            case "Take Damage" -> "Take Damage";
            // Quest types not listed here fall back to the generic label "Progress".
            default -> "Progress";
        };
    }

    private String multiObjectiveTask(ViewerQuest quest) {
        // player is null when the quest's player is offline; it is passed on to objectiveProgress
        // as is.
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(quest.playerName());
        List<String> lines = new ArrayList<>();

        for (int index = 0; index < quest.objectives().size(); index++) {
            QuestObjective objective = quest.objectives().get(index);
            // Capped at the objective target but, unlike questbookEntry, not raised to zero. A
            // line reads like "1. Mine Stone - 5 / 10".
            int progress = Math.min(objectiveProgress(objective, player), objective.targetAmount());
            lines.add((index + 1) + ". " + objectiveTask(objective) + " - " + progress + " / " + objective.targetAmount());
        }

        return String.join("\n", lines);
    }

    /**
     * Uses the same labels as questTask, applied to a single objective's type, amount and targets.
     */
    private String objectiveTask(QuestObjective objective) {
        String target = firstTargetText(objective);

        return switch (objective.questType()) {
            case "Walk Distance" -> "Walk Distance";
            case "Sprint Distance" -> "Sprint Distance";
            case "Swim Distance" -> "Swim Distance";
            case "Jump Count" -> "Jump";
            case "Kill Any Mob" -> objective.targetAmount() == 1 ? "Kill Mob" : "Kill Mobs";
            case "Kill Specific Mob" -> objectiveHasMultipleTargets(objective) ? "Kill Mobs ++" : "Kill " + target;
            case "Mine Any Block" -> objective.targetAmount() == 1 ? "Mine Block" : "Mine Blocks";
            case "Mine Specific Block" -> objectiveHasMultipleTargets(objective) ? "Mine Blocks ++" : "Mine " + target;
            case "Craft Any Item X Times", "Craft Any Item Amount" -> objective.targetAmount() == 1 ? "Craft Item" : "Craft Items";
            case "Craft Specific Item X Times", "Craft Specific Item Amount" -> objectiveHasMultipleTargets(objective) ? "Craft Items ++" : "Craft " + target;
            case "Pick Up Any Item" -> objective.targetAmount() == 1 ? "Pick up Item" : "Pick up Items";
            case "Pick Up Specific Item" -> objectiveHasMultipleTargets(objective) ? "Pick up Items ++" : "Pick up " + target;
            case "Deal Damage" -> "Deal Damage";
            case "Deal Damage to Specific Mob" -> objectiveHasMultipleTargets(objective) ? "Deal Damage to Mobs ++" : "Deal Damage to " + target;
            case "Take Damage" -> "Take Damage";
            default -> "Progress";
        };
    }

    private boolean questUsesTargets(String questType) {
        // Prefix checks cover both craft variants ("X Times" and "Amount"). "Any" types and
        // untargeted types such as "Deal Damage" return false.
        return questType.startsWith("Kill Specific")
                || questType.startsWith("Mine Specific")
                || questType.startsWith("Craft Specific")
                || questType.startsWith("Pick Up Specific")
                || questType.startsWith("Deal Damage to Specific");
    }

    private boolean questHasMultipleTargets(ViewerQuest quest) {
        return idList(quest.targetIds()).size() > 1;
    }

    private boolean objectiveHasMultipleTargets(QuestObjective objective) {
        return idList(objective.targetIds()).size() > 1;
    }

    /**
     * With no ids the text is the placeholder "target". With two names such as "Zombie" and
     * "Skeleton" it becomes "Zombie +1".
     */
    private String firstTargetText(QuestObjective objective) {
        List<String> names = targetDisplayNameList(objective.questType(), objective.targetIds());
        if (names.isEmpty()) {
            return "target";
        }

        if (names.size() == 1) {
            return names.get(0);
        }

        return names.get(0) + " +" + (names.size() - 1);
    }

    private String firstTargetText(ViewerQuest quest) {
        List<String> names = targetDisplayNameList(quest);
        if (names.isEmpty()) {
            return "target";
        }

        if (names.size() == 1) {
            return names.get(0);
        }

        return names.get(0) + " +" + (names.size() - 1);
    }

    private String targetDisplayNames(ViewerQuest quest) {
        return String.join("\n", targetDisplayNameList(quest));
    }

    private List<String> targetDisplayNameList(ViewerQuest quest) {
        return targetDisplayNameList(quest.questType(), quest.targetIds());
    }

    /**
     * Adds exactly one name per id, in the order idList gives, so list sizes match the id count.
     */
    private List<String> targetDisplayNameList(String questType, String targetIds) {
        List<String> names = new ArrayList<>();
        for (String id : idList(targetIds)) {
            names.add(targetDisplayName(questType, id));
        }

        return names;
    }

    private String targetDisplayName(String questType, String id) {
        // Tag targets and ids that do not resolve to an Identifier skip registry lookup and use
        // the humanized raw id.
        if (isTagTarget(id)) {
            return humanTargetName(id);
        }

        Identifier location = targetLocation(id);
        if (location == null) {
            return humanTargetName(id);
        }

        String data = targetData(id);
        // The "Mob" check runs first, so "Deal Damage to Specific Mob" resolves against entity
        // types rather than items.
        if (questType.contains("Mob")) {
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(location);
            String name = entityType == null ? humanTargetName(id) : entityType.getDescription().getString();
            String customName = customNameText(data);
            if (!customName.isBlank()) {
                // A custom name wins over the plain entity name, for example "Zombie named Bob".
                return name + " named " + customName;
            }

            // A trailing "*" marks a target with extra data but no custom name.
            return data.isBlank() ? name : name + "*";
        }

        // Block targets are named through their item form, so the hover name matches what players
        // see in inventories.
        if (questType.contains("Block") || questType.contains("Mine")) {
            Block block = BuiltInRegistries.BLOCK.getValue(location);
            return block == null ? humanTargetName(id) : new ItemStack(block.asItem()).getHoverName().getString();
        }

        // Every remaining type, such as craft and pick-up quests, is resolved as an item.
        Item item = BuiltInRegistries.ITEM.getValue(location);
        return item == null ? humanTargetName(id) : item.getDefaultInstance().getHoverName().getString();
    }

    private String humanTargetName(String id) {
        // A null id gives the word "target", which the capitalizing below turns into "Target".
        String value = id == null ? "target" : id.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }

        int colon = value.indexOf(':');
        // The namespace is stripped only when at least one character follows the colon, so "foo:"
        // stays as it is.
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }

        // Underscores and slashes become spaces, and each word's first character is upper-cased
        // while the rest keep their case: "#minecraft:logs_that_burn" becomes "Logs That Burn".
        value = value.replace('_', ' ').replace('/', ' ');
        StringBuilder result = new StringBuilder();
        boolean upper = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c)) {
                upper = true;
                result.append(c);
            } else if (upper) {
                result.append(Character.toUpperCase(c));
                upper = false;
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    private String questStatus(String type, boolean forceStatus) {
        // Maps lifecycle event types to status labels; any other type, including progress events,
        // yields "Progress".
        return switch (type) {
            case "quest_started" -> "Started";
            case "quest_completed" -> "Completed";
            case "quest_abandoned" -> "Abandoned";
            default -> "Progress";
        };
    }

    /**
     * Bossbar and scoreboard are updated independently, each only when the quest enables it. A
     * command failure propagates to the caller.
     */
    private void updateQuestDisplay(ViewerQuest quest, int progress) throws CommandSyntaxException {
        if (quest.usesBossbar()) {
            updateQuestBossbar(quest, progress);
        }

        if (quest.usesScoreboard()) {
            updateQuestScoreboard(quest, progress);
        }
    }

    /**
     * Removes both displays whatever the quest enables; each removal swallows its own failure, so
     * clearing never throws.
     */
    private void clearQuestDisplay(ViewerQuest quest) {
        removeQuestBossbar(quest);
        removeQuestScoreboard(quest);
    }

    private void updateQuestBossbar(ViewerQuest quest, int progress) throws CommandSyntaxException {
        String id = questBossbarId(quest);
        // First update only: a leftover bar with the same id is removed (ignoring the error if
        // none exists), then the bar is created and configured. The flag is set only after every
        // command succeeds, so a failure makes the next update retry the whole sequence.
        if (!quest.bossbarCreated()) {
            try {
                runCommand("bossbar remove " + id);
            } catch (CommandSyntaxException ignored) {
            }

            runCommand("bossbar add " + id + " " + questTitleJson(quest));
            runCommand("bossbar set " + id + " max " + quest.targetAmount());
            runCommand("bossbar set " + id + " color " + quest.bossbarColor().toLowerCase(Locale.ROOT));
            runCommand("bossbar set " + id + " players " + quest.playerName());
            quest.setBossbarCreated(true);
        }

        // The value is capped at the bar's max but not raised to zero.
        runCommand("bossbar set " + id + " value " + Math.min(progress, quest.targetAmount()));
    }

    private void removeQuestBossbar(ViewerQuest quest) {
        try {
            runCommand("bossbar remove " + questBossbarId(quest));
        } catch (Exception ignored) {
        }
    }

    private void updateQuestScoreboard(ViewerQuest quest, int progress) throws CommandSyntaxException {
        String objective = questScoreboardId(quest);
        // Same build-once pattern as the bossbar: clear any stale objective, create it, show it in
        // the chosen slot, then set the flag.
        if (!quest.scoreboardCreated()) {
            try {
                runCommand("scoreboard objectives remove " + objective);
            } catch (CommandSyntaxException ignored) {
            }

            // The dummy criterion means only these set commands change the scores.
            runCommand("scoreboard objectives add " + objective + " dummy " + questTitleJson(quest));
            runCommand("scoreboard objectives setdisplay " + scoreboardSlotCommand(quest.scoreboardSlot()) + " " + objective);
            quest.setScoreboardCreated(true);
        }

        // Progress and target are stored as two score holders with quoted, localized names in the
        // quest's objective.
        runCommand("scoreboard players set " + scoreboardLine("scoreboard.firebotminecraftbridge.progress", "Progress") + " " + objective + " " + Math.min(progress, quest.targetAmount()));
        runCommand("scoreboard players set " + scoreboardLine("scoreboard.firebotminecraftbridge.target", "Target") + " " + objective + " " + quest.targetAmount());
    }

    private void removeQuestScoreboard(ViewerQuest quest) {
        try {
            runCommand("scoreboard objectives remove " + questScoreboardId(quest));
        } catch (Exception ignored) {
        }
    }

    private String scoreboardLine(String key, String fallback) {
        // Looks up a localized message with an English fallback and quotes it so names with spaces
        // work as score holders.
        return quoteScoreboardName(FirebotMinecraftBridge.message(key, fallback).getString());
    }

    private String quoteScoreboardName(String value) {
        // Backslashes are escaped before quotes; the other order would double the backslashes
        // added for quotes.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String questTitleJson(ViewerQuest quest) {
        String title = FirebotMinecraftBridge.message("display.firebotminecraftbridge.quest", "Quest: %s", quest.questName()).getString();
        // Builds a minimal JSON text component. jsonText escapes only backslashes and quotes.
        return "{\"text\":\"" + jsonText(title) + "\"}";
    }

    private String questBossbarId(ViewerQuest quest) {
        // Characters outside lowercase letters, digits and "_./-" become "_", so "Quest #1" gives
        // "firebotminecraftbridge:quest_quest__1".
        return "firebotminecraftbridge:quest_" + quest.questId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    }

    private String questScoreboardId(ViewerQuest quest) {
        // Truncated to 16 characters, leaving 12 for the quest id: "dragon_hunter_quest" becomes
        // "hmq_dragon_hunte". Different quest ids that share those 12 characters map to the same
        // objective.
        String id = "hmq_" + quest.questId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return id.length() > 16 ? id.substring(0, 16) : id;
    }

    private String questType(String value) {
        // Legacy labels "Craft Any Item" and "Craft Specific Item" map to their "Amount" forms.
        // Any unknown value becomes "Jump Count".
        return switch (value) {
            case "Walk Distance" -> "Walk Distance";
            case "Sprint Distance" -> "Sprint Distance";
            case "Swim Distance" -> "Swim Distance";
            case "Jump Count" -> "Jump Count";
            case "Kill Any Mob" -> "Kill Any Mob";
            case "Kill Specific Mob" -> "Kill Specific Mob";
            case "Mine Any Block" -> "Mine Any Block";
            case "Mine Specific Block" -> "Mine Specific Block";
            case "Craft Any Item" -> "Craft Any Item Amount";
            case "Craft Any Item X Times" -> "Craft Any Item X Times";
            case "Craft Specific Item" -> "Craft Specific Item Amount";
            case "Craft Specific Item X Times" -> "Craft Specific Item X Times";
            case "Craft Any Item Amount" -> "Craft Any Item Amount";
            case "Craft Specific Item Amount" -> "Craft Specific Item Amount";
            case "Pick Up Any Item" -> "Pick Up Any Item";
            case "Pick Up Specific Item" -> "Pick Up Specific Item";
            case "Deal Damage" -> "Deal Damage";
            case "Deal Damage to Specific Mob" -> "Deal Damage to Specific Mob";
            case "Take Damage" -> "Take Damage";
            default -> "Jump Count";
        };
    }

    private String displayMode(String value) {
        // Only an exact "Client Overlay" match keeps the overlay; everything else disables
        // display.
        return "Client Overlay".equals(value) ? "Client Overlay" : "None";
    }

    private String rewardVisibility(String value) {
        return switch (value) {
            case "Hide Until Completed" -> "Hide Until Completed";
            case "Hide Until Claimed" -> "Hide Until Claimed";
            default -> "Show Rewards";
        };
    }

    private String rewardVisibilityKey(String value) {
        // Accepts short, snake_case and joined spellings of each setting; anything unrecognized
        // shows rewards.
        return switch (value) {
            case "completed", "hide_until_completed", "hideuntilcompleted" -> "completed";
            case "claimed", "hide_until_claimed", "hideuntilclaimed" -> "claimed";
            default -> "show";
        };
    }

    private String damageFilter(String value) {
        // Unknown filters widen to "Any".
        return switch (value) {
            case "Projectile" -> "Projectile";
            case "Bow / Arrow" -> "Bow / Arrow";
            case "Trident" -> "Trident";
            case "Holding Sword" -> "Holding Sword";
            case "Holding Axe" -> "Holding Axe";
            case "Holding Bow" -> "Holding Bow";
            case "Holding Crossbow" -> "Holding Crossbow";
            case "Fire" -> "Fire";
            case "Explosion" -> "Explosion";
            case "Fall" -> "Fall";
            case "Magic" -> "Magic";
            default -> "Any";
        };
    }

    private String bossbarColor(String value) {
        // Unknown colors fall back to "Purple"; updateQuestBossbar lower-cases the result for the
        // bossbar command.
        return switch (value) {
            case "Blue" -> "Blue";
            case "Green" -> "Green";
            case "Yellow" -> "Yellow";
            case "Red" -> "Red";
            case "White" -> "White";
            default -> "Purple";
        };
    }

    private String scoreboardSlot(String value) {
        // Unknown slots fall back to "Sidebar".
        return switch (value) {
            case "Below Name" -> "Below Name";
            case "List" -> "List";
            default -> "Sidebar";
        };
    }

    private String scoreboardSlotCommand(String value) {
        // Converts the display label into the slot name the scoreboard setdisplay command expects.
        return switch (value) {
            case "Below Name" -> "below_name";
            case "List" -> "list";
            default -> "sidebar";
        };
    }

    private String questId(String value, String playerName, String questName) {
        // A blank or null value gets a generated id of player, quest name and the current time in
        // milliseconds.
        String source = value == null || value.trim().isEmpty()
                ? playerName + "_" + questName + "_" + System.currentTimeMillis()
                : value.trim();

        // Lowercased, with disallowed characters replaced rather than removed, so "  My Quest! "
        // becomes "my_quest_".
        String id = source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return id.isEmpty() ? "quest_" + System.currentTimeMillis() : id;
    }

    private String safeText(String value, int maxLength) {
        // Null becomes empty, and trimming happens before the length cut, so surrounding spaces
        // never count toward maxLength.
        String text = value == null ? "" : value.trim();
        if (text.length() > maxLength) {
            return text.substring(0, maxLength);
        }

        return text;
    }

    private String jsonText(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private BridgeReply limitsReply() {
        // Reports the current configured maxima so the caller can check request amounts against
        // them.
        JsonObject limits = new JsonObject();
        limits.addProperty("maxMobAmount", BridgeConfig.MAX_MOB_AMOUNT.get());
        limits.addProperty("maxItemAmount", BridgeConfig.MAX_ITEM_AMOUNT.get());
        limits.addProperty("maxDamage", BridgeConfig.MAX_DAMAGE.get());
        limits.addProperty("maxPotionSeconds", BridgeConfig.MAX_POTION_SECONDS.get());
        limits.addProperty("maxFireSeconds", BridgeConfig.MAX_FIRE_SECONDS.get());
        limits.addProperty("maxTeleportRadius", BridgeConfig.MAX_TELEPORT_RADIUS.get());

        return BridgeReply.ok("Limits fetched.", limits);
    }

/*
 * Holds the server-side state behind chat-driven actions: running counters reported as a JSON
 * statistics reply, three keyed maps of viewer quests persisted to one JSON file, and a queue of
 * commands waiting a number of ticks. loadActiveQuests and saveActiveQuests move all three quest
 * maps to and from questFile, with viewerQuestFromJson and viewerQuestJson as the read and write
 * halves of one key layout. Commands run through runCommand as an admin source with suppressed
 * output, either at once or queued by runCommandOrDelay and counted down by each
 * tickDelayedCommands call. Mob spawn requests become MobEntry records, read from a structured
 * array or from a text override.
 */

    /**
     * Builds a flat JSON object of the counters. activeViewerQuests is the live size of
     * activeQuests, not a stored counter. The completed and abandoned maps are not reported.
     */
    private BridgeReply statsReply() {
        JsonObject stats = new JsonObject();
        stats.addProperty("mobsSpawnedByChat", mobsSpawnedByChat);
        stats.addProperty("spawnMobRequests", spawnMobRequests);
        stats.addProperty("spawnRandomMobRequests", spawnRandomMobRequests);
        stats.addProperty("itemsGivenByChat", itemsGivenByChat);
        stats.addProperty("giveItemRequests", giveItemRequests);
        stats.addProperty("itemsRemovedByChat", itemsRemovedByChat);
        stats.addProperty("removeItemRequests", removeItemRequests);
        stats.addProperty("itemsDroppedByChat", itemsDroppedByChat);
        stats.addProperty("lightningSpawnedByChat", lightningSpawnedByChat);
        stats.addProperty("anvilsDroppedByChat", anvilsDroppedByChat);
        stats.addProperty("damageDealtByChat", damageDealtByChat);
        stats.addProperty("healingGivenByChat", healingGivenByChat);
        stats.addProperty("foodGivenByChat", foodGivenByChat);
        stats.addProperty("teleportsByChat", teleportsByChat);
        stats.addProperty("weatherChangesByChat", weatherChangesByChat);
        stats.addProperty("timeChangesByChat", timeChangesByChat);
        stats.addProperty("questsStartedByChat", questsStartedByChat);
        stats.addProperty("questsCompletedByChat", questsCompletedByChat);
        stats.addProperty("questsAbandonedByChat", questsAbandonedByChat);
        stats.addProperty("questProgressUpdates", questProgressUpdates);
        stats.addProperty("activeViewerQuests", activeQuests.size());
        return BridgeReply.ok("Statistics fetched.", stats);
    }

    private void loadActiveQuests() {
        // Cleared first so a missing or unreadable file leaves all three maps empty rather than
        // holding quests from an earlier load.
        activeQuests.clear();
        completedQuests.clear();
        abandonedQuests.clear();
        if (questFile == null || !Files.exists(questFile)) {
            return;
        }

        try {
            // root can be null, for example for an empty file. Each array check below therefore
            // tests root before reading from it.
            JsonObject root = GSON.fromJson(Files.readString(questFile, StandardCharsets.UTF_8), JsonObject.class);
            // A missing quests key, or a value that is not an array, is treated as an empty list
            // rather than an error.
            JsonArray quests = root != null && root.has("quests") && root.get("quests").isJsonArray()
                    ? root.getAsJsonArray("quests")
                    : new JsonArray();
            for (JsonElement element : quests) {
                // Elements that are not objects are skipped without failing the whole load.
                if (!element.isJsonObject()) {
                    continue;
                }
                ViewerQuest quest = viewerQuestFromJson(element.getAsJsonObject());
                activeQuests.put(quest.questId().toLowerCase(Locale.ROOT), quest);
            }

            JsonArray completed = root != null && root.has("completedQuests")
                    && root.get("completedQuests").isJsonArray()
                    ? root.getAsJsonArray("completedQuests")
                    : new JsonArray();
            for (JsonElement element : completed) {
                if (!element.isJsonObject()) {
                    continue;
                }
                ViewerQuest quest = viewerQuestFromJson(element.getAsJsonObject());
                completedQuests.put(quest.questId().toLowerCase(Locale.ROOT), quest);
            }

            JsonArray abandoned = root != null && root.has("abandonedQuests")
                    && root.get("abandonedQuests").isJsonArray()
                    ? root.getAsJsonArray("abandonedQuests")
                    : new JsonArray();
            for (JsonElement element : abandoned) {
                if (!element.isJsonObject()) {
                    continue;
                }
                ViewerQuest quest = viewerQuestFromJson(element.getAsJsonObject());
                abandonedQuests.put(quest.questId().toLowerCase(Locale.ROOT), quest);
            }
        } catch (Exception error) {
            FirebotMinecraftBridge.LOGGER.warn("Failed to load Haven Minecraft viewer quests", error);
            // The next save rewrites the file from what could be read, so the unreadable file is
            // kept beside it.
            try {
                Files.copy(questFile, questFile.resolveSibling(questFile.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                FirebotMinecraftBridge.LOGGER.warn("Failed to keep the unreadable Haven Minecraft viewer quests", copyError);
            }
        }
    }

    /**
     * Writes all three maps to one file and overwrites it whole. Each map goes out in its
     * iteration order under the same keys loadActiveQuests reads, so a save followed by a load
     * rebuilds the same maps. Failures are logged and the in-memory maps are left unchanged.
     */
    private void saveActiveQuests() {
        if (questFile == null) {
            return;
        }
        try {
            Files.createDirectories(questFile.getParent());
            JsonObject root = new JsonObject();
            JsonArray quests = new JsonArray();
            for (ViewerQuest quest : activeQuests.values()) {
                quests.add(viewerQuestJson(quest));
            }
            JsonArray completed = new JsonArray();
            for (ViewerQuest quest : completedQuests.values()) {
                completed.add(viewerQuestJson(quest));
            }
            root.add("quests", quests);
            root.add("completedQuests", completed);
            JsonArray abandoned = new JsonArray();
            for (ViewerQuest quest : abandonedQuests.values()) {
                abandoned.add(viewerQuestJson(quest));
            }
            root.add("abandonedQuests", abandoned);
            Files.writeString(questFile, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception error) {
            FirebotMinecraftBridge.LOGGER.warn("Failed to save Haven Minecraft viewer quests", error);
        }
    }

    /**
     * The top-level questType, targetIds, damageFilter and targetAmount come from the stored*
     * accessors, and the per-objective data is nested under objectives. Every key here is read
     * back by viewerQuestFromJson.
     */
    private JsonObject viewerQuestJson(ViewerQuest quest) {
        JsonObject object = new JsonObject();
        object.addProperty("playerName", quest.playerName());
        object.addProperty("playerDisplayName", quest.playerDisplayName());
        object.addProperty("questName", quest.questName());
        object.addProperty("questId", quest.questId());
        object.addProperty("viewerName", quest.viewerName());
        object.addProperty("rewardItems", quest.rewardItems());
        object.addProperty("rewardText", quest.rewardText());
        object.addProperty("rewardVisibility", quest.rewardVisibility());
        object.addProperty("randomReward", quest.randomReward());
        object.addProperty("rewardClaimed", quest.rewardClaimed());
        object.addProperty("selectedRewardIndex", quest.selectedRewardIndex());
        object.addProperty("questType", quest.storedQuestType());
        object.addProperty("targetIds", quest.storedTargetIds());
        object.addProperty("damageFilter", quest.storedDamageFilter());
        object.addProperty("targetAmount", quest.storedTargetAmount());
        object.add("objectives", questObjectivesJson(quest));
        object.addProperty("startWalkBlocks", quest.startWalkBlocks());
        object.addProperty("startSprintBlocks", quest.startSprintBlocks());
        object.addProperty("startSwimBlocks", quest.startSwimBlocks());
        object.addProperty("startJumpCount", quest.startJumpCount());
        object.addProperty("startCraftedCount", quest.startCraftedCount());
        object.addProperty("startPickedUpCount", quest.startPickedUpCount());
        object.addProperty("startMinedCount", quest.startMinedCount());
        object.addProperty("startKilledCount", quest.startKilledCount());
        object.addProperty("displayMode", quest.displayMode());
        object.addProperty("bossbarColor", quest.bossbarColor());
        object.addProperty("scoreboardSlot", quest.scoreboardSlot());
        object.addProperty("eventProgress", quest.eventProgress());
        object.addProperty("lastDisplayProgress", quest.lastDisplayProgress());
        object.addProperty("lastSentProgress", quest.lastSentProgress());
        return object;
    }

    /**
     * Uses the same per-objective keys that questObjectivesFromJson reads, and keeps the order of
     * quest.objectives().
     */
    private JsonArray questObjectivesJson(ViewerQuest quest) {
        JsonArray array = new JsonArray();
        for (QuestObjective objective : quest.objectives()) {
            JsonObject object = new JsonObject();
            object.addProperty("questType", objective.questType());
            object.addProperty("targetIds", objective.targetIds());
            object.addProperty("damageFilter", objective.damageFilter());
            object.addProperty("targetAmount", objective.targetAmount());
            object.addProperty("startWalkBlocks", objective.startWalkBlocks());
            object.addProperty("startSprintBlocks", objective.startSprintBlocks());
            object.addProperty("startSwimBlocks", objective.startSwimBlocks());
            object.addProperty("startJumpCount", objective.startJumpCount());
            object.addProperty("startCraftedCount", objective.startCraftedCount());
            object.addProperty("startPickedUpCount", objective.startPickedUpCount());
            object.addProperty("startMinedCount", objective.startMinedCount());
            object.addProperty("startKilledCount", objective.startKilledCount());
            object.addProperty("eventProgress", objective.eventProgress());
            array.add(object);
        }
        return array;
    }

    /**
     * Every missing key falls back to a fixed default. questId falls back to "quest_" plus the
     * current milliseconds, so two id-less quests read in the same millisecond get the same map
     * key and the later replaces the earlier. playerDisplayName defaults to playerName.
     * selectedRewardIndex, lastDisplayProgress and lastSentProgress default to -1.
     */
    private ViewerQuest viewerQuestFromJson(JsonObject object) {
        String playerName = text(object, "playerName", "");
        String questType = questType(text(object, "questType", "Jump Count"));
        String targetIds = resolveEntityDataPlaceholders(text(object, "targetIds", ""), playerName);
        String damageFilter = damageFilter(text(object, "damageFilter", "Any"));
        // targetAmount is forced into 1..100,000,000. For example, a stored 0 becomes 1 and a
        // stored 250,000,000 becomes 100,000,000.
        int targetAmount = clampInt(number(object, "targetAmount", 10), 1, 100_000_000);
        int startWalkBlocks = number(object, "startWalkBlocks", 0);
        int startSprintBlocks = number(object, "startSprintBlocks", 0);
        int startSwimBlocks = number(object, "startSwimBlocks", 0);
        int startJumpCount = number(object, "startJumpCount", 0);
        int startCraftedCount = number(object, "startCraftedCount", 0);
        int startPickedUpCount = number(object, "startPickedUpCount", 0);
        int startMinedCount = number(object, "startMinedCount", 0);
        int startKilledCount = number(object, "startKilledCount", 0);
        int eventProgress = number(object, "eventProgress", 0);
        // The top-level values are passed through only so they can become the single fallback
        // objective when no usable objectives are stored.
        List<QuestObjective> objectives = questObjectivesFromJson(object, playerName, questType, targetIds,
                damageFilter, targetAmount, startWalkBlocks, startSprintBlocks, startSwimBlocks, startJumpCount,
                startCraftedCount, startPickedUpCount, startMinedCount, startKilledCount, eventProgress);
        return new ViewerQuest(
                playerName,
                text(object, "playerDisplayName", playerName),
                text(object, "questName", "Viewer Quest"),
                text(object, "questId", "quest_" + System.currentTimeMillis()),
                text(object, "viewerName", "Viewer"),
                text(object, "rewardItems", ""),
                text(object, "rewardText", ""),
                rewardVisibility(text(object, "rewardVisibility", "Show Rewards")),
                bool(object, "randomReward", false),
                bool(object, "rewardClaimed", false),
                number(object, "selectedRewardIndex", -1),
                questType,
                targetIds,
                damageFilter,
                targetAmount,
                startWalkBlocks,
                startSprintBlocks,
                startSwimBlocks,
                startJumpCount,
                startCraftedCount,
                startPickedUpCount,
                startMinedCount,
                startKilledCount,
                objectives,
                displayMode(text(object, "displayMode", "None")),
                bossbarColor(text(object, "bossbarColor", "Purple")),
                scoreboardSlot(text(object, "scoreboardSlot", "Sidebar")),
                eventProgress,
                number(object, "lastDisplayProgress", -1),
                number(object, "lastSentProgress", -1)
        );
    }

    // Falls back to a single objective built from the quest's top-level fields when none are stored.
    private List<QuestObjective> questObjectivesFromJson(JsonObject object, String playerName, String questType,
            String targetIds, String damageFilter, int targetAmount, int startWalkBlocks, int startSprintBlocks,
            int startSwimBlocks, int startJumpCount, int startCraftedCount, int startPickedUpCount,
            int startMinedCount, int startKilledCount, int eventProgress) {
        List<QuestObjective> objectives = new ArrayList<>();
        JsonElement objectivesElement = object.get("objectives");
        // An objectives value that is missing or not an array is handled the same as an empty
        // array.
        if (objectivesElement != null && objectivesElement.isJsonArray()) {
            for (JsonElement element : objectivesElement.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject objective = element.getAsJsonObject();
                // A field missing from an objective takes the fixed default ("Jump Count", "Any",
                // 10 or 0), not the quest's top-level value. targetIds is resolved against the
                // quest's playerName, just as the top-level targetIds is.
                String objectiveType = questType(text(objective, "questType", "Jump Count"));
                String objectiveTargetIds = resolveEntityDataPlaceholders(text(objective, "targetIds", ""), playerName);
                objectives.add(new QuestObjective(
                        objectiveType,
                        objectiveTargetIds,
                        damageFilter(text(objective, "damageFilter", "Any")),
                        clampInt(number(objective, "targetAmount", 10), 1, 100_000_000),
                        number(objective, "startWalkBlocks", 0),
                        number(objective, "startSprintBlocks", 0),
                        number(objective, "startSwimBlocks", 0),
                        number(objective, "startJumpCount", 0),
                        number(objective, "startCraftedCount", 0),
                        number(objective, "startPickedUpCount", 0),
                        number(objective, "startMinedCount", 0),
                        number(objective, "startKilledCount", 0),
                        number(objective, "eventProgress", 0)
                ));
            }
        }
        // This also covers an array in which every element was skipped, so a quest always ends up
        // with at least one objective.
        if (objectives.isEmpty()) {
            objectives.add(new QuestObjective(questType, targetIds, damageFilter, targetAmount, startWalkBlocks,
                    startSprintBlocks, startSwimBlocks, startJumpCount, startCraftedCount, startPickedUpCount,
                    startMinedCount, startKilledCount, eventProgress));
        }
        return objectives;
    }

    /**
     * Logs the command only when LOG_COMMANDS is on. It then runs the command through the server's
     * dispatcher with admin permission and suppressed output, and returns the dispatcher's result.
     * A syntax error is thrown back to the caller.
     */
    private int runCommand(String command) throws CommandSyntaxException {
        if (BridgeConfig.LOG_COMMANDS.get()) {
            FirebotMinecraftBridge.LOGGER.info("Haven Minecraft command: {}", command);
        }
        CommandSourceStack source = minecraftServer.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.ADMIN)
                .withSuppressedOutput();
        return minecraftServer.getCommands().getDispatcher().execute(command, source);
    }

    /**
     * Only the immediate path can throw. A queued command is not parsed until it runs, so its
     * errors show up later as warnings from tickDelayedCommands. For example, a delay of 3 runs on
     * the third tickDelayedCommands call after queuing: 3 becomes 2, then 1, then 0.
     */
    private void runCommandOrDelay(String command, int delayTicks) throws CommandSyntaxException {
        if (delayTicks <= 0) {
            runCommand(command);
            return;
        }
        delayedCommands.add(new DelayedCommand(command, delayTicks));
    }

    public void tickDelayedCommands() {
        if (delayedCommands.isEmpty()) {
            return;
        }
        // The loop walks backward so remove(index) never shifts entries not yet visited. As a
        // result, several commands due on the same call run newest-first.
        for (int index = delayedCommands.size() - 1; index >= 0; index--) {
            DelayedCommand delayedCommand = delayedCommands.get(index);
            int ticksLeft = delayedCommand.ticksLeft() - 1;
            if (ticksLeft > 0) {
                delayedCommands.set(index, new DelayedCommand(delayedCommand.command(), ticksLeft));
                continue;
            }
            // The entry is removed before it runs, so a command that fails is dropped and never
            // retried.
            delayedCommands.remove(index);
            try {
                runCommand(delayedCommand.command());
            } catch (CommandSyntaxException error) {
                FirebotMinecraftBridge.LOGGER.warn("Failed to run delayed Haven Minecraft command", error);
            }
        }
    }

    /**
     * Request-level amount and offsets serve as defaults for every entry, and the amount is
     * clamped to 1..MAX_MOB_AMOUNT. A mobEntries array takes precedence. The text override is read
     * only when the array is missing or yields no valid entry, and the result can be empty.
     */
    private List<MobEntry> mobEntries(JsonObject data) {
        List<MobEntry> entries = new ArrayList<>();
        int fallbackAmount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
        double fallbackOffsetX = decimal(data, "offsetX", 0.0);
        double fallbackOffsetY = decimal(data, "offsetY", 0.0);
        double fallbackOffsetZ = decimal(data, "offsetZ", 0.0);
        JsonElement element = data.get("mobEntries");
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                MobEntry entry = mobEntry(item, fallbackAmount, fallbackOffsetX, fallbackOffsetY, fallbackOffsetZ);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        if (entries.isEmpty()) {
            String override = text(data, "mobListOverride", "");
            // Splits on newlines (with an optional carriage return) or on commas. For example,
            // "zombie x3,skeleton" yields two entries, and blank pieces are skipped.
            for (String line : override.split("\r?\n|,")) {
                MobEntry entry = mobEntry(line, fallbackAmount, fallbackOffsetX, fallbackOffsetY, fallbackOffsetZ);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Returns null for a JSON null, or for an object whose mobId is blank. Such entries are
     * dropped by the caller.
     */
    private MobEntry mobEntry(JsonElement element, int fallbackAmount, double fallbackOffsetX, double fallbackOffsetY,
            double fallbackOffsetZ) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            String mobId = text(object, "mobId", "").trim();
            if (mobId.isBlank()) {
                return null;
            }
            // The per-entry amount and offsets override the request-level defaults, and the amount
            // is clamped again to 1..MAX_MOB_AMOUNT.
            int amount = clampInt(number(object, "amount", fallbackAmount), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
            double offsetX = decimal(object, "offsetX", fallbackOffsetX);
            double offsetY = decimal(object, "offsetY", fallbackOffsetY);
            double offsetZ = decimal(object, "offsetZ", fallbackOffsetZ);
            String entityData = rawData(text(object, "entityData", ""));
            return new MobEntry(resourceId(mobId, "Mob ID"), amount, offsetX, offsetY, offsetZ, entityData);
        }
        // Any element that is not an object is read as a string and parsed as a text line, so an
        // array can mix objects and lines.
        return mobEntry(element.getAsString(), fallbackAmount, fallbackOffsetX, fallbackOffsetY, fallbackOffsetZ);
    }

    // Parses a line of the form "mobId [xAmount] [| entityData]".
    private MobEntry mobEntry(String line, int fallbackAmount, double fallbackOffsetX, double fallbackOffsetY,
            double fallbackOffsetZ) {
        String value = line == null ? "" : line.trim();
        if (value.isBlank()) {
            return null;
        }
        // Only the first pipe splits the line. Everything after it, including any later pipes, is
        // kept as entity data.
        int pipeIndex = value.indexOf('|');
        String left = pipeIndex >= 0 ? value.substring(0, pipeIndex).trim() : value;
        String entityData = pipeIndex >= 0 ? rawData(value.substring(pipeIndex + 1)) : "";
        String mobId = left;
        int amount = fallbackAmount;
        // The pattern needs whitespace before a case-insensitive x, and the limit of 2 splits only
        // at the first match. For example, "zombie X5" gives mobId "zombie" and amount text "5",
        // while "zombiex5" has no whitespace and stays whole as the id.
        String[] amountParts = left.split("(?i)\\s+x", 2);
        if (amountParts.length == 2) {
            mobId = amountParts[0].trim();
            amount = clampInt(readIntText(amountParts[1], fallbackAmount), 1, BridgeConfig.MAX_MOB_AMOUNT.get());
        }
        // Lines cannot carry their own offsets, so text entries always use the request-level
        // offsets. A bare id such as "zombie" is a minecraft id.
        return new MobEntry(resourceId(mobId.contains(":") ? mobId : "minecraft:" + mobId, "Mob ID"), amount, fallbackOffsetX, fallbackOffsetY, fallbackOffsetZ, entityData);
    }

/*
 * Provides the helper logic behind a command bridge that runs actions for online players. It
 * builds allowed item lists from item and block tags and checks them against the configured and
 * per-request blacklists using glob and tag matching. It merges entity data text and validates
 * entity tags used to build selectors. It removes items through stack and write-back pairs, sorts
 * stacks, computes random teleport offsets and maps request labels to command words. The only
 * instance state is the server, which is used to look up players by name.
 */

    /**
     * Pairs a live stack with a runnable that stores it back. Callers shrink the stack first and
     * then run apply so the slot change reaches the player's inventory.
     */
    private record ItemTarget(ItemStack stack, Runnable apply) {}

    /**
     * Collects ids from the item tag first and then from the block tag, both in registry order,
     * skipping blacklisted items and duplicates. For example, "c:mineable/pickaxe" is redirected
     * to "minecraft:mineable/pickaxe" when that resolves. An invalid tag yields an empty list.
     */
    private List<String> allowedItemsFromTag(String tag, String requestBlacklist) {
        Identifier tagLocation = tagLocation(tag);
        // Common "c:mineable/..." block tags are redirected to their vanilla counterparts.
        if (tagLocation != null && "c".equals(tagLocation.getNamespace())
                && tagLocation.getPath().startsWith("mineable/")) {
            // The tag is replaced only when the vanilla location resolves; otherwise the original
            // "c" location is kept.
            Identifier minecraftTagLocation = targetLocation("minecraft:" + tagLocation.getPath());
            if (minecraftTagLocation != null) {
                FirebotMinecraftBridge.LOGGER.info("Give Item mapped common block tag {} to #{}", tag, minecraftTagLocation);
                tagLocation = minecraftTagLocation;
            }
        }
        if (tagLocation == null) {
            FirebotMinecraftBridge.LOGGER.warn("Give Item received an invalid tag: {}", tag);
            return List.of();
        }

        // The same location is tested as an item tag and as a block tag, so blocks whose item is
        // missing from the item tag are still included through the block pass.
        TagKey<Item> itemTag = TagKey.create(Registries.ITEM, tagLocation);
        TagKey<Block> blockTag = TagKey.create(Registries.BLOCK, tagLocation);
        List<String> ids = new ArrayList<>();
        // A throwaway stack is built for every registered item only to test tag membership.
        for (var item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            if (stack.is(itemTag) && !isServerBlacklistedItem(id) && !isBlacklistedItem(item, id, requestBlacklist)) {
                ids.add(id);
            }
        }
        // Blocks with no item map to "minecraft:air", which is skipped. The contains check keeps
        // ids already added by the item pass from appearing twice.
        for (var block : BuiltInRegistries.BLOCK) {
            if (!block.defaultBlockState().is(blockTag)) {
                continue;
            }
            var item = block.asItem();
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            if (!"minecraft:air".equals(id) && !ids.contains(id)
                    && !isServerBlacklistedItem(id)
                    && !isBlacklistedItem(item, id, requestBlacklist)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Entries in the request blacklist are separated by LF or CRLF newlines or by commas, and any
     * text after '|' is dropped. An entry starting with '#' is matched as an item tag; any other
     * entry is a glob matched against the lowercased id. For example, "minecraft:*_sword | note"
     * becomes "minecraft:*_sword" and matches "minecraft:diamond_sword". Entries whose tag does
     * not resolve are ignored. requestBlacklist must be non-null.
     */
    private boolean isBlacklistedItem(Item item, String itemId, String requestBlacklist) {
        String normalizedItemId = itemId.toLowerCase(Locale.ROOT);
        for (String line : requestBlacklist.split("\r?\n|,")) {
            String entry = line.trim().toLowerCase(Locale.ROOT);
            int separator = entry.indexOf('|');
            if (separator >= 0) {
                entry = entry.substring(0, separator).trim();
            }
            if (entry.isBlank()) {
                continue;
            }
            if (entry.startsWith("#")) {
                Identifier tagLocation = tagLocation(entry);
                if (tagLocation != null) {
                    TagKey<Item> tag = TagKey.create(Registries.ITEM, tagLocation);
                    if (new ItemStack(item).is(tag)) {
                        return true;
                    }
                }
            } else if (wildcardMatches(entry, normalizedItemId)) {
                return true;
            }
        }
        return false;
    }

    // Glob match where '*' matches any run of characters, with backtracking to the last star.
    private boolean wildcardMatches(String pattern, String value) {
        int patternIndex = 0;
        int valueIndex = 0;
        int starIndex = -1;
        int matchIndex = -1;
        // Trace for "a*c" against "abbc": 'a' matches, the star records pattern 1 and value 1, and
        // 'c' fails on 'b' twice, each time moving the star's match one character on, until 'c'
        // matches the last character. Only '*' is special.
        while (valueIndex < value.length()) {
            if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == value.charAt(valueIndex)) {
                patternIndex++;
                valueIndex++;
            } else if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
                starIndex = patternIndex++;
                matchIndex = valueIndex;
            } else if (starIndex >= 0) {
                patternIndex = starIndex + 1;
                valueIndex = ++matchIndex;
            } else {
                return false;
            }
        }
        // Trailing stars can match nothing. For an empty value, the result is true only if the
        // pattern is empty or all stars.
        while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
            patternIndex++;
        }
        return patternIndex == pattern.length();
    }

    /**
     * Works on the text, not on parsed NBT. If one side is blank, the other is returned. If either
     * side is not wrapped in braces, existing is returned unchanged. Otherwise ArmorItems and
     * HandItems are merged slot by slot. The other top-level entries of existing come first, then
     * those of incoming, and the merged lists are placed last.
     */
    private String mergeEntityData(String existing, String incoming) {
        existing = rawData(existing);
        incoming = rawData(incoming);
        if (existing.isBlank()) {
            return incoming;
        }
        if (incoming.isBlank()) {
            return existing;
        }
        if (!existing.startsWith("{") || !existing.endsWith("}") || !incoming.startsWith("{") || !incoming.endsWith("}")) {
            return existing;
        }
        // After these two calls, merged holds the existing entries with any merged lists moved to
        // its end.
        String merged = mergeListTag(existing, incoming, "ArmorItems");
        merged = mergeListTag(merged, incoming, "HandItems");
        // Both lists are removed from each side here so that they are emitted only once, through
        // listTags.
        String existingContent = removeTopLevelTag(stripOuterBraces(merged), "ArmorItems");
        existingContent = removeTopLevelTag(existingContent, "HandItems");
        String incomingContent = removeTopLevelTag(stripOuterBraces(incoming), "ArmorItems");
        incomingContent = removeTopLevelTag(incomingContent, "HandItems");
        String listTags = mergedListTags(merged);
        String content = joinParts(existingContent, incomingContent, listTags);
        if (content.isBlank()) {
            return "";
        }
        return "{" + content + "}";
    }

    /**
     * Rebuilds "ArmorItems:[...],HandItems:[...]" from the merged compound and leaves out
     * whichever list is absent.
     */
    private String mergedListTags(String merged) {
        List<String> parts = new ArrayList<>();
        String armorItems = extractTopLevelTag(stripOuterBraces(merged), "ArmorItems");
        if (!armorItems.isBlank()) {
            parts.add("ArmorItems:" + armorItems);
        }
        String handItems = extractTopLevelTag(stripOuterBraces(merged), "HandItems");
        if (!handItems.isBlank()) {
            parts.add("HandItems:" + handItems);
        }
        return String.join(",", parts);
    }

    /**
     * If incoming lacks the list, existing is returned unchanged; if only existing lacks it, the
     * incoming list is taken. Otherwise the shorter list is padded with "{}", and each incoming
     * slot wins unless it is an empty compound. For example,
     * existing [{id:a},{id:b}] and incoming [{},{id:c},{id:d}] give [{id:a},{id:c},{id:d}]. The
     * merged list is appended after the other entries of existing.
     */
    private String mergeListTag(String existing, String incoming, String tagName) {
        String existingContent = stripOuterBraces(existing);
        String incomingContent = stripOuterBraces(incoming);
        String existingList = extractTopLevelTag(existingContent, tagName);
        String incomingList = extractTopLevelTag(incomingContent, tagName);
        if (incomingList.isBlank()) {
            return existing;
        }

        List<String> existingItems = splitTopLevelList(existingList);
        List<String> incomingItems = splitTopLevelList(incomingList);
        int size = Math.max(existingItems.size(), incomingItems.size());
        List<String> mergedItems = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            String incomingItem = index < incomingItems.size() ? incomingItems.get(index).trim() : "{}";
            String existingItem = index < existingItems.size() ? existingItems.get(index).trim() : "{}";
            mergedItems.add(isEmptyCompound(incomingItem) ? existingItem : incomingItem);
        }

        String mergedList = "[" + String.join(",", mergedItems) + "]";
        String existingWithoutList = removeTopLevelTag(existingContent, tagName);
        String content = joinParts(existingWithoutList, tagName + ":" + mergedList);
        return "{" + content + "}";
    }

    /**
     * Only null, blank or exactly "{}" after trimming counts as empty, so "{ }" is treated as a
     * real item.
     */
    private boolean isEmptyCompound(String value) {
        return value == null || value.trim().isBlank() || "{}".equals(value.trim());
    }

    /**
     * Strips a single layer of braces, and only when the text both starts and ends with one.
     */
    private String stripOuterBraces(String value) {
        value = rawData(value);
        if (value.startsWith("{") && value.endsWith("}")) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * Drops null or blank parts, trims the rest and joins them with commas. If every part is
     * blank, the result is "".
     */
    private String joinParts(String... parts) {
        List<String> values = new ArrayList<>();
        for (String part : parts) {
            if (part == null || part.trim().isBlank()) {
                continue;
            }
            values.add(part.trim());
        }
        return String.join(",", values);
    }

    /**
     * Finds the first "name:" occurrence. The value must begin right after the colon. A bracketed
     * or braced value runs to its matching close, and a plain value runs to the next top-level
     * comma. For example, "Health:20f,HandItems:[{},{}]" gives "[{},{}]" for HandItems. The result
     * is "" when the tag is absent, has no value or is unbalanced.
     */
    private String extractTopLevelTag(String content, String tagName) {
        String needle = tagName + ":";
        int start = content.indexOf(needle);
        if (start < 0) {
            return "";
        }
        int valueStart = start + needle.length();
        if (valueStart >= content.length()) {
            return "";
        }
        char open = content.charAt(valueStart);
        char close = open == '[' ? ']' : (open == '{' ? '}' : '\0');
        if (close == '\0') {
            int end = findTopLevelComma(content, valueStart);
            return content.substring(valueStart, end < 0 ? content.length() : end).trim();
        }
        int end = findMatching(content, valueStart, open, close);
        if (end < 0) {
            return "";
        }
        return content.substring(valueStart, end + 1).trim();
    }

    /**
     * Removes the first "name:value" entry plus one adjacent comma, preferring the trailing comma.
     * For example, removing b from "a:1,b:[x],c:2" gives "a:1,c:2". An unbalanced bracketed value
     * is removed through to the end of the text.
     */
    private String removeTopLevelTag(String content, String tagName) {
        String needle = tagName + ":";
        int start = content.indexOf(needle);
        if (start < 0) {
            return content.trim();
        }
        int valueStart = start + needle.length();
        int valueEnd;
        if (valueStart < content.length() && (content.charAt(valueStart) == '[' || content.charAt(valueStart) == '{')) {
            char open = content.charAt(valueStart);
            char close = open == '[' ? ']' : '}';
            int end = findMatching(content, valueStart, open, close);
            valueEnd = end < 0 ? content.length() : end + 1;
        } else {
            int comma = findTopLevelComma(content, valueStart);
            valueEnd = comma < 0 ? content.length() : comma;
        }

        int removeStart = start;
        int removeEnd = valueEnd;
        if (removeEnd < content.length() && content.charAt(removeEnd) == ',') {
            removeEnd++;
        } else if (removeStart > 0 && content.charAt(removeStart - 1) == ',') {
            removeStart--;
        }
        return (content.substring(0, removeStart) + content.substring(removeEnd)).trim();
    }

    /**
     * Characters inside single or double quotes are skipped, and a quote ends at the same quote
     * character unless a backslash precedes it. Square and curly brackets share one depth counter.
     * Returns -1 when no comma at depth zero follows.
     */
    private int findTopLevelComma(String content, int start) {
        int depth = 0;
        char quote = '\0';
        for (int index = start; index < content.length(); index++) {
            char character = content.charAt(index);
            if (quote != '\0') {
                if (character == quote && (index == 0 || content.charAt(index - 1) != '\\')) {
                    quote = '\0';
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
            } else if (character == '[' || character == '{') {
                depth++;
            } else if (character == ']' || character == '}') {
                depth--;
            } else if (character == ',' && depth == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * start must point at the opening character so that depth reaches 1 before any closing
     * character is counted. Only the given pair is counted, and quoted text is skipped. Returns
     * the index of the closing character, or -1.
     */
    private int findMatching(String content, int start, char open, char close) {
        int depth = 0;
        char quote = '\0';
        for (int index = start; index < content.length(); index++) {
            char character = content.charAt(index);
            if (quote != '\0') {
                if (character == quote && (index == 0 || content.charAt(index - 1) != '\\')) {
                    quote = '\0';
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
            } else if (character == open) {
                depth++;
            } else if (character == close) {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Strips one layer of square brackets and splits on commas at depth zero outside quotes. For
     * example, "[{a:1,b:2},{}]" gives ["{a:1,b:2}", "{}"]. "[]" gives an empty list. A blank final
     * segment is dropped, but an empty segment between two commas is kept as "".
     */
    private List<String> splitTopLevelList(String list) {
        String content = list.trim();
        if (content.startsWith("[") && content.endsWith("]")) {
            content = content.substring(1, content.length() - 1);
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int depth = 0;
        char quote = '\0';
        for (int index = 0; index < content.length(); index++) {
            char character = content.charAt(index);
            if (quote != '\0') {
                if (character == quote && (index == 0 || content.charAt(index - 1) != '\\')) {
                    quote = '\0';
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
            } else if (character == '[' || character == '{') {
                depth++;
            } else if (character == ']' || character == '}') {
                depth--;
            } else if (character == ',' && depth == 0) {
                parts.add(content.substring(start, index).trim());
                start = index + 1;
            }
        }
        String last = content.substring(start).trim();
        if (!last.isBlank()) {
            parts.add(last);
        }
        return parts;
    }

    /**
     * Requires an exact, case-insensitive match against the configured list after dropping text
     * after '|'. Wildcards and '#' tags are not interpreted here, unlike in isBlacklistedItem.
     */
    private boolean isServerBlacklistedItem(String itemId) {
        String normalizedItemId = itemId.toLowerCase(Locale.ROOT);
        for (String entry : BridgeConfig.ITEM_BLACKLIST.get()) {
            String normalizedEntry = String.valueOf(entry).trim().toLowerCase(Locale.ROOT);
            int separator = normalizedEntry.indexOf('|');
            if (separator >= 0) {
                normalizedEntry = normalizedEntry.substring(0, separator).trim();
            }
            if (normalizedItemId.equals(normalizedEntry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of items actually removed, which can be less than amount. For example,
     * with amount 10, 4 in hotbar slot 0 and 16 in slot 3, it removes 4 and then 6 and returns 10.
     * Targets are visited in the order itemTargets builds them.
     */
    private int removeItems(ServerPlayer player, Item item, int amount, String fromLocation, boolean removeRandomItem) {
        List<ItemTarget> targets = itemTargets(player, fromLocation);
        if (removeRandomItem) {
            // Random mode ignores the item argument and picks uniformly among all non-empty
            // targets, taking up to amount from that single stack.
            List<ItemTarget> available = targets.stream().filter(target -> !target.stack().isEmpty()).toList();
            if (available.isEmpty()) {
                return 0;
            }
            ItemTarget target = available.get(ThreadLocalRandom.current().nextInt(available.size()));
            int removed = Math.min(amount, target.stack().getCount());
            target.stack().shrink(removed);
            // Without this write-back, the shrunken stack would not be stored back into its slot
            // or marked changed.
            target.apply();
            return removed;
        }

        int remaining = amount;
        int removed = 0;
        for (ItemTarget target : targets) {
            ItemStack stack = target.stack();
            if (stack.isEmpty() || !stack.is(item)) {
                continue;
            }
            int count = Math.min(remaining, stack.getCount());
            stack.shrink(count);
            target.apply();
            remaining -= count;
            removed += count;
            if (remaining <= 0) {
                break;
            }
        }
        return removed;
    }

    /**
     * Only "Any", "Hotbar", "Inventory" and "Offhand" are recognised, and any other value yields
     * no targets. Slots 0 to 8 are the hotbar and 9 to 35 the main inventory, in that order, with
     * the offhand last.
     */
    private List<ItemTarget> itemTargets(ServerPlayer player, String location) {
        List<ItemTarget> targets = new ArrayList<>();
        boolean includeHotbar = "Any".equals(location) || "Hotbar".equals(location);
        boolean includeInventory = "Any".equals(location) || "Inventory".equals(location);
        boolean includeOffhand = "Any".equals(location) || "Offhand".equals(location);

        if (includeHotbar) {
            for (int slot = 0; slot <= 8; slot++) {
                targets.add(inventoryTarget(player, slot));
            }
        }
        if (includeInventory) {
            for (int slot = 9; slot <= 35; slot++) {
                targets.add(inventoryTarget(player, slot));
            }
        }
        if (includeOffhand) {
            // The write-back reads the current offhand stack and sets it into the offhand
            // equipment slot.
            targets.add(new ItemTarget(player.getOffhandItem(), () -> player.setItemSlot(EquipmentSlot.OFFHAND, player.getOffhandItem())));
        }
        return targets;
    }

    /**
     * Captures the slot's stack once. The runnable sets that same stack object back into the slot
     * and marks the inventory changed.
     */
    private ItemTarget inventoryTarget(ServerPlayer player, int slot) {
        ItemStack stack = player.getInventory().getItem(slot);
        return new ItemTarget(stack, () -> {
            player.getInventory().setItem(slot, stack);
            player.getInventory().setChanged();
        });
    }

    /**
     * Uses "All" where itemTargets uses "Any", and never includes the offhand. An unrecognised
     * area gives an empty list.
     */
    private List<Integer> inventorySlots(String area) {
        List<Integer> slots = new ArrayList<>();
        if ("Hotbar".equals(area) || "All".equals(area)) {
            for (int slot = 0; slot <= 8; slot++) {
                slots.add(slot);
            }
        }
        if ("Inventory".equals(area) || "All".equals(area)) {
            for (int slot = 9; slot <= 35; slot++) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * Empty stacks always sort last because false orders before true. "Amount" sorts larger counts
     * first, then by full namespaced id; "Alphabetically Then Amount" sorts by id, then larger
     * counts first; any other value sorts by id only. For example, 5 stone, 20 dirt and an empty
     * slot sort as dirt, stone, empty under "Amount".
     */
    private Comparator<ItemStack> stackComparator(String sortBy) {
        Comparator<ItemStack> byEmpty = Comparator.comparing(ItemStack::isEmpty);
        Comparator<ItemStack> byName = Comparator.comparing(stack -> stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        Comparator<ItemStack> byAmount = Comparator.comparingInt(ItemStack::getCount).reversed();
        if ("Amount".equals(sortBy)) {
            return byEmpty.thenComparing(byAmount).thenComparing(byName);
        }
        if ("Alphabetically Then Amount".equals(sortBy)) {
            return byEmpty.thenComparing(byName).thenComparing(byAmount);
        }
        return byEmpty.thenComparing(byName);
    }

    /**
     * Only the exact label "Offhand" selects the offhand. The default "Main Hand" and any other
     * text select the main hand.
     */
    private EquipmentSlot handSlot(JsonObject data) {
        return "Offhand".equals(text(data, "hand", "Main Hand"))
                ? EquipmentSlot.OFFHAND
                : EquipmentSlot.MAINHAND;
    }

    /**
     * Throws IllegalArgumentException naming the player when nobody by that name is online, so
     * callers never receive null.
     */
    private ServerPlayer player(JsonObject data) {
        String targetPlayer = targetPlayer(data);
        ServerPlayer player = minecraftServer.getPlayerList().getPlayerByName(targetPlayer);
        if (player == null) {
            throw new IllegalArgumentException("Player is not online: " + targetPlayer);
        }
        return player;
    }

    private double randomOffset(double radius) {
        // The radius is made positive and clamped between 0 and the configured maximum.
        double safeRadius = clampDouble(Math.abs(radius), 0, BridgeConfig.MAX_TELEPORT_RADIUS.get());
        // A zero radius returns early because nextDouble(-0, 0) would throw, since its origin must
        // be below its bound. Other radii give a value in [-r, r).
        if (safeRadius == 0) {
            return 0;
        }
        return ThreadLocalRandom.current().nextDouble(-safeRadius, safeRadius);
    }

    private double[] randomCircleOffset(double radius) {
        // The lower clamp of 1 keeps the disc from collapsing to a point.
        double safeRadius = clampDouble(Math.abs(radius), 1, BridgeConfig.MAX_TELEPORT_RADIUS.get());
        double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        // The square root spreads points evenly over the disc's area instead of bunching them near
        // the centre. For example, r 10 and a uniform draw of 0.25 give distance 5.
        double distance = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * safeRadius;
        return new double[] {Math.cos(angle) * distance, Math.sin(angle) * distance};
    }

    /**
     * Returns "" for null or blank data; otherwise the data is returned as given.
     */
    private String resolveEntityDataPlaceholders(String entityData, String defaultPlayer) {
        if (entityData == null || entityData.isBlank()) {
            return "";
        }
        return entityData;
    }

    /**
     * Returns "" for a null or blank line. Each replacement argument must be non-null, because
     * String.replace throws on a null replacement.
     */
    private String resolveQuestPlaceholders(
            String line,
            String playerName,
            String displayName,
            String questName,
            String questId,
            String viewerName
    ) {
        if (line == null || line.isBlank()) {
            return "";
        }
        return line
                .replace("$minecraftQuestPlayerName", playerName)
                .replace("$minecraftQuestPlayerDisplayName", displayName)
                .replace("$minecraftQuestViewerName", viewerName)
                .replace("$minecraftQuestName", questName)
                .replace("$minecraftQuestId", questId)
                .replace("$questPlayer", playerName)
                .replace("$player", playerName);
    }

    /**
     * Trims the raw tag, treating null as empty, and then applies the same validation as
     * entityTag.
     */
    private String resolveEntityTag(String rawTag, String playerName, boolean allowBlank) {
        String resolved = rawTag == null ? "" : rawTag.trim();
        return entityTag(resolved, allowBlank);
    }

    /**
     * A blank tag is returned as "" only when allowBlank is set; otherwise it fails the pattern
     * and throws. For example, "my mob" passes, but "a,b" throws IllegalArgumentException.
     */
    private String entityTag(String rawTag, boolean allowBlank) {
        String tag = rawTag == null ? "" : rawTag.trim();
        if (tag.isEmpty() && allowBlank) {
            return "";
        }
        if (!ENTITY_TAG.matcher(tag).matches()) {
            throw new IllegalArgumentException("Entity Tag must be 1 to 64 letters, numbers, spaces, _, ., +, or -.");
        }
        return tag;
    }

    /**
     * Simple values are returned unquoted. Anything else, including "", is wrapped in double
     * quotes. Backslashes are escaped before quotes; doing it the other way round would double the
     * backslashes added for the quotes.
     */
    private String selectorValue(String value) {
        String safe = value == null ? "" : value;
        if (safe.matches("^[A-Za-z0-9_.+\\-]+$")) {
            return safe;
        }
        return "\"" + safe.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Simple tags use the tag= filter. Others, such as tags with spaces, match the entity's Tags
     * list through an nbt filter. "..distance" matches entities up to that distance.
     */
    private String taggedEntitySelector(String tag, int distance) {
        if (tag.matches("^[A-Za-z0-9_.+\\-]+$")) {
            return "@e[tag=" + tag + ",distance=.." + distance + "]";
        }
        return "@e[nbt={Tags:[" + selectorValue(tag) + "]},distance=.." + distance + "]";
    }

    /**
     * A blank tag returns baseData unchanged, and a blank base becomes {Tags:["tag"]}. If "Tags:"
     * appears anywhere in the text, the data is returned trimmed without the new tag. A braced
     * compound gets the tag inserted before its closing brace; for example, {Health:20f} with boss
     * becomes {Health:20f,Tags:["boss"]}.
     */
    private String entityDataWithTag(String baseData, String tag) {
        if (tag.isBlank()) {
            return baseData;
        }
        String tagData = "Tags:[\"" + tag + "\"]";
        if (baseData.isBlank()) {
            return "{" + tagData + "}";
        }
        String trimmed = baseData.trim();
        if (trimmed.contains("Tags:")) {
            return trimmed;
        }
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return "{" + joinParts(trimmed.substring(1, trimmed.length() - 1), tagData) + "}";
        }
        return trimmed;
    }

    /**
     * Unknown labels, including "Day", map to "day". A null label throws NullPointerException, as
     * a switch on a String does.
     */
    private String timeValue(String value) {
        return switch (value) {
            case "Noon" -> "noon";
            case "Night" -> "night";
            case "Midnight" -> "midnight";
            default -> "day";
        };
    }

    /**
     * Any label other than "Clear" or "Thunder" maps to "rain".
     */
    private String weatherValue(String value) {
        return switch (value) {
            case "Clear" -> "clear";
            case "Thunder" -> "thunder";
            default -> "rain";
        };
    }

    /**
     * Only the three vanilla dimension ids get fixed names; any other id is passed to readableId.
     */
    private String dimensionDisplayName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end" -> "The End";
            default -> readableId(dimension);
        };
    }

    private String entityTypeDisplayName(String entityType) {
        return readableId(entityType);
    }

/*
 * Helpers that turn an HTTP request's JSON body into checked Minecraft values and send back a JSON
 * reply, along with the records and mutable quest holders the bridge keeps between calls. Request
 * data goes through readJson, then through typed getters that fall back when a key is missing or
 * JSON null, then through validators that throw IllegalArgumentException on bad input. Chat text
 * is built as JSON text components, with colors normalised by minecraftColor. ViewerQuest owns a
 * list of QuestObjective and takes its reported type, targets and progress from that list rather
 * than from its stored fields.
 */

    /**
     * Builds a title-cased label: drops everything up to the first colon, turns underscores and
     * hyphens into spaces, then upper-cases the first character after each whitespace. For
     * example, minecraft:iron_golem becomes Iron Golem. Null or blank input gives an empty string.
     */
    private String readableId(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        // Only the first colon is cut, so a:b:c keeps b:c.
        String value = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        value = value.replace('_', ' ').replace('-', ' ');
        StringBuilder builder = new StringBuilder();
        boolean upperNext = true;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Whitespace is copied as is, so a__b becomes "A  B" with two spaces.
            if (Character.isWhitespace(character)) {
                builder.append(character);
                upperNext = true;
            } else if (upperNext) {
                builder.append(Character.toUpperCase(character));
                upperNext = false;
            } else {
                // The rest of each word keeps its case, so TNT_minecart becomes TNT Minecart.
                builder.append(character);
            }
        }
        return builder.toString();
    }

    /**
     * A missing key defaults to an empty string, which fails the pattern and throws. A numeric
     * value such as 123 is turned into text by getAsString and passes if it matches.
     */
    private String targetPlayer(JsonObject data) {
        String targetPlayer = text(data, "targetPlayer", "").trim();
        if (!PLAYER_NAME.matcher(targetPlayer).matches()) {
            throw new IllegalArgumentException("Player code must belong to a valid Minecraft username.");
        }
        return targetPlayer;
    }

    private Item item(String itemId) {
        // The format check runs first, so Identifier.parse only ever sees trimmed, lowercased text
        // that matches RESOURCE_ID.
        Identifier id = Identifier.parse(resourceId(itemId, "Item ID"));
        // An unknown ID throws with the caller's raw input in the message, not the normalised
        // form.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item: " + itemId);
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }

    /**
     * Null becomes an empty string, which fails the pattern, so the method either returns a
     * normalised ID or throws. For example, " Minecraft:Zombie " returns minecraft:zombie.
     */
    private String resourceId(String value, String label) {
        String text = (value == null ? "" : value.trim()).toLowerCase(Locale.ROOT);
        if (!RESOURCE_ID.matcher(text).matches()) {
            throw new IllegalArgumentException(label + " must look like minecraft:zombie or modid:name.");
        }
        return text;
    }

    private JsonObject readJson(HttpExchange exchange) throws IOException {
        // try-with-resources closes the request body even when parsing throws.
        try (InputStream inputStream = exchange.getRequestBody()) {
            String raw = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body parses to null and is rejected below. Malformed JSON throws Gson's own
            // exception rather than IllegalArgumentException.
            JsonElement element = GSON.fromJson(raw, JsonElement.class);
            // Arrays, primitives and JSON null are all refused; only an object passes.
            if (element == null || !element.isJsonObject()) {
                throw new IllegalArgumentException("Request body must be a JSON object.");
            }
            return element.getAsJsonObject();
        }
    }

    private void writeJson(HttpExchange exchange, int statusCode, BridgeReply reply)
            throws IOException {
        // The body is serialised before the headers go out, so the length passed to
        // sendResponseHeaders is the exact UTF-8 byte count, not the character count.
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders; HttpExchange does not send later
        // changes.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    /**
     * A missing or non-object value yields a fresh empty object, so callers can look up keys in it
     * without null checks. Writes to that object never reach the request.
     */
    private JsonObject object(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Only a missing key or JSON null gives the fallback. A number comes back as its text, while
     * an object value makes Gson's getAsString throw.
     */
    private String text(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    /**
     * For a string value Gson parses it as a boolean, so any text other than true, in any case,
     * reads as false.
     */
    private boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    /**
     * A fractional number is cut to an int by Gson, and a non-numeric string throws
     * NumberFormatException.
     */
    private int number(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private double decimal(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsDouble();
    }

    /**
     * String.valueOf turns null into the text "null", which fails to parse and returns the
     * fallback. For example, " 42 " returns 42.
     */
    private int readIntText(String value, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * A missing key reads as 0 and so gives a bare tilde.
     */
    private String relative(JsonObject object, String key) {
        return relative(decimal(object, key, 0d));
    }

    /**
     * Writes a relative coordinate: 0 gives "~", 2.0 gives "~2" and -1.5 gives "~-1.5", with whole
     * numbers printed by numberText.
     */
    private String relative(double number) {
        if (number == 0d) {
            return "~";
        }
        return "~" + numberText(number);
    }

    /**
     * Builds a JSON text component array: an optional coloured name part, an optional separator
     * part, and always the message part. For example, Steve, gold, ": ", hi and no message color
     * give [{"text":"Steve","color":"gold"},{"text":": "},{"text":"hi"}].
     */
    private String playerMessageJson(String senderName, String senderColor, String separator, String message,
            String messageColor) {
        JsonArray parts = new JsonArray();

        String nameText = minecraftText(senderName).trim();
        // A blank name, or one containing '$', drops both the name and its separator and leaves
        // only the message.
        if (!nameText.isBlank() && !nameText.contains("$")) {
            JsonObject name = new JsonObject();
            name.addProperty("text", nameText);
            String safeSenderColor = minecraftColor(senderColor, "");
            if (!safeSenderColor.isBlank()) {
                name.addProperty("color", safeSenderColor);
            }
            parts.add(name);

            // The separator is not trimmed, so its spacing is kept. An empty separator still adds
            // an empty text part.
            String separatorText = minecraftText(separator);
            if (!separatorText.contains("$")) {
                JsonObject separatorPart = new JsonObject();
                separatorPart.addProperty("text", separatorText);
                parts.add(separatorPart);
            }
        }

        JsonObject text = new JsonObject();
        // The message part is always added, even when empty, so the array never comes out empty.
        text.addProperty("text", minecraftText(message));
        String safeMessageColor = minecraftColor(messageColor, "");
        if (!safeMessageColor.isBlank()) {
            text.addProperty("color", safeMessageColor);
        }
        parts.add(text);

        return GSON.toJson(parts);
    }

    /**
     * Single-object form of playerMessageJson, with no sender. The color key is left out when
     * minecraftColor rejects the color.
     */
    private String simpleTextJson(String message, String color) {
        JsonObject text = new JsonObject();
        text.addProperty("text", minecraftText(message));
        String safeColor = minecraftColor(color, "");
        if (!safeColor.isBlank()) {
            text.addProperty("color", safeColor);
        }
        return GSON.toJson(text);
    }

    private String minecraftText(String value) {
        // '&' becomes the section sign that Minecraft reads as a legacy formatting code, and line
        // breaks become spaces so the text stays on one line.
        return value == null ? "" : value.replace('&', '\u00A7').replace("\r", " ").replace("\n", " ");
    }

    /**
     * A bare name gets the firebotminecraftbridge namespace after each character outside the path
     * set becomes an underscore, so "My Bar!" becomes firebotminecraftbridge:my_bar_. A name that
     * contains a colon must pass resourceId as it is, or it throws.
     */
    private String firebotBossbarId(String value) {
        String text = (value == null ? "" : value.trim()).toLowerCase(Locale.ROOT);
        if (text.isBlank()) {
            throw new IllegalArgumentException("Bossbar ID is empty.");
        }
        if (text.contains(":")) {
            return resourceId(text, "Bossbar ID");
        }
        String safe = text.replaceAll("[^a-z0-9_./-]", "_");
        if (safe.isBlank()) {
            throw new IllegalArgumentException("Bossbar ID is invalid.");
        }
        return "firebotminecraftbridge:" + safe;
    }

    /**
     * Accepts the full style name, the same name with a space, or just the segment count. For
     * example, "NOTCHED 10" or "10" gives notched_10. Anything else, null included, gives
     * progress.
     */
    private String bossbarStyle(String value) {
        String style = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (style) {
            case "notched_6", "notched 6", "6" -> "notched_6";
            case "notched_10", "notched 10", "10" -> "notched_10";
            case "notched_12", "notched 12", "12" -> "notched_12";
            case "notched_20", "notched 20", "20" -> "notched_20";
            default -> "progress";
        };
    }

    /**
     * Returns a color accepted by text components: a lowercase #rrggbb hex value, a name mapped
     * from a legacy code after '&' or the section sign, or one of the sixteen plain names. Blank
     * input, input containing '$', or an unknown name returns the fallback.
     */
    private String minecraftColor(String value, String fallback) {
        String color = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (color.isBlank() || color.contains("$")) {
            return fallback;
        }
        // Input is lowercased first, so #FF8800 comes back as #ff8800. Three-digit hex forms do
        // not match.
        if (color.matches("#[0-9a-f]{6}")) {
            return color;
        }
        if (color.startsWith("&") || color.startsWith("\u00A7")) {
            // Only the second character is read, so "&cxyz" gives red. A lone "&" is read as 'f',
            // and codes outside 0-9 and a-e, such as k or r, give white.
            char code = color.length() > 1 ? color.charAt(1) : 'f';
            return switch (code) {
                case '0' -> "black";
                case '1' -> "dark_blue";
                case '2' -> "dark_green";
                case '3' -> "dark_aqua";
                case '4' -> "dark_red";
                case '5' -> "dark_purple";
                case '6' -> "gold";
                case '7' -> "gray";
                case '8' -> "dark_gray";
                case '9' -> "blue";
                case 'a' -> "green";
                case 'b' -> "aqua";
                case 'c' -> "red";
                case 'd' -> "light_purple";
                case 'e' -> "yellow";
                default -> "white";
            };
        }
        // A plain name must match exactly after lowercasing, so "Dark Red" with a space falls to
        // the fallback.
        return switch (color) {
            case "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
                    "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white" -> color;
            default -> fallback;
        };
    }

    private String rawData(String value) {
        // Trims and flattens line breaks like minecraftText does, but keeps '&' unchanged.
        return value == null ? "" : value.trim().replace("\r", " ").replace("\n", " ");
    }

    private String suffix(String value) {
        // A blank value adds nothing, so there is no trailing space. The value must not be null.
        return value.isBlank() ? "" : " " + value;
    }

    private int clampInt(int value, int min, int max) {
        // If min is greater than max, the outer Math.max wins and min is returned.
        return Math.max(min, Math.min(max, value));
    }

    private double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private String numberText(double value) {
        // Whole values print without ".0": 3.0 gives "3" and 2.5 gives "2.5". NaN fails the
        // equality test and prints as NaN.
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Progress for one goal. The type, targets and start values are fixed at construction; only
     * eventProgress changes, through addEventProgress.
     */
    private static final class QuestObjective {
        private final String questType;
        private final String targetIds;
        private final String damageFilter;
        private final int targetAmount;
        private final int startWalkBlocks;
        private final int startSprintBlocks;
        private final int startSwimBlocks;
        private final int startJumpCount;
        private final int startCraftedCount;
        private final int startPickedUpCount;
        private final int startMinedCount;
        private final int startKilledCount;
        private int eventProgress;

        private QuestObjective(String questType, String targetIds, String damageFilter, int targetAmount,
                int startWalkBlocks, int startSprintBlocks, int startSwimBlocks, int startJumpCount,
                int startCraftedCount, int startPickedUpCount, int startMinedCount, int startKilledCount,
                int eventProgress) {
            this.questType = questType;
            this.targetIds = targetIds;
            this.damageFilter = damageFilter;
            this.targetAmount = targetAmount;
            this.startWalkBlocks = startWalkBlocks;
            this.startSprintBlocks = startSprintBlocks;
            this.startSwimBlocks = startSwimBlocks;
            this.startJumpCount = startJumpCount;
            this.startCraftedCount = startCraftedCount;
            this.startPickedUpCount = startPickedUpCount;
            this.startMinedCount = startMinedCount;
            this.startKilledCount = startKilledCount;
            this.eventProgress = eventProgress;
        }

        private String questType() { return questType; }

        private String targetIds() { return targetIds; }

        private String damageFilter() { return damageFilter; }

        private int targetAmount() { return targetAmount; }

        private int startWalkBlocks() { return startWalkBlocks; }

        private int startSprintBlocks() { return startSprintBlocks; }

        private int startSwimBlocks() { return startSwimBlocks; }

        private int startJumpCount() { return startJumpCount; }

        private int startCraftedCount() { return startCraftedCount; }

        private int startPickedUpCount() { return startPickedUpCount; }

        private int startMinedCount() { return startMinedCount; }

        private int startKilledCount() { return startKilledCount; }

        private int eventProgress() { return eventProgress; }

        /**
         * No bound is applied, so a negative amount lowers the progress.
         */
        private void addEventProgress(int amount) { eventProgress += amount; }
    }

    /**
     * Quest state for one player. Some accessors return the stored constructor values (the stored*
     * ones and the start counters), while questType, targetIds, damageFilter, targetAmount and
     * eventProgress are worked out from the objectives list.
     */
    private static final class ViewerQuest {
        private final String playerName;
        private final String playerDisplayName;
        private final String questName;
        private final String questId;
        private final String viewerName;
        private final String rewardItems;
        private final String rewardText;
        private final String rewardVisibility;
        private final boolean randomReward;
        private boolean rewardClaimed;
        private int selectedRewardIndex;
        private final String questType;
        private final String targetIds;
        private final String damageFilter;
        private final int targetAmount;
        private final int startWalkBlocks;
        private final int startSprintBlocks;
        private final int startSwimBlocks;
        private final int startJumpCount;
        private final int startCraftedCount;
        private final int startPickedUpCount;
        private final int startMinedCount;
        private final int startKilledCount;
        private final List<QuestObjective> objectives;
        private final String displayMode;
        private final String bossbarColor;
        private final String scoreboardSlot;
        private int eventProgress;
        private int lastDisplayProgress;
        private int lastSentProgress;
        private boolean bossbarCreated;
        private boolean scoreboardCreated;

        private ViewerQuest(String playerName, String playerDisplayName, String questName, String questId,
                String viewerName, String rewardItems, String rewardText, String rewardVisibility,
                boolean randomReward, boolean rewardClaimed, int selectedRewardIndex,
                String questType, String targetIds, String damageFilter, int targetAmount, int startWalkBlocks,
                int startSprintBlocks, int startSwimBlocks, int startJumpCount, int startCraftedCount,
                int startPickedUpCount, int startMinedCount, int startKilledCount,
                List<QuestObjective> objectives,
                String displayMode, String bossbarColor, String scoreboardSlot, int eventProgress, int lastDisplayProgress,
                int lastSentProgress) {
            this.playerName = playerName;
            this.playerDisplayName = playerDisplayName;
            this.questName = questName;
            this.questId = questId;
            this.viewerName = viewerName;
            this.rewardItems = rewardItems;
            this.rewardText = rewardText;
            // A null or blank visibility is stored as Show Rewards.
            this.rewardVisibility = rewardVisibility == null || rewardVisibility.isBlank() ? "Show Rewards" : rewardVisibility;
            this.randomReward = randomReward;
            this.rewardClaimed = rewardClaimed;
            this.selectedRewardIndex = selectedRewardIndex;
            this.questType = questType;
            this.targetIds = targetIds;
            this.damageFilter = damageFilter;
            this.targetAmount = targetAmount;
            this.startWalkBlocks = startWalkBlocks;
            this.startSprintBlocks = startSprintBlocks;
            this.startSwimBlocks = startSwimBlocks;
            this.startJumpCount = startJumpCount;
            this.startCraftedCount = startCraftedCount;
            this.startPickedUpCount = startPickedUpCount;
            this.startMinedCount = startMinedCount;
            this.startKilledCount = startKilledCount;
            // The list is copied, so later changes to the caller's list do not reach this quest.
            this.objectives = objectives == null || objectives.isEmpty()
                    ? new ArrayList<>()
                    : new ArrayList<>(objectives);
            // Without explicit objectives the quest's own fields form its single objective.
            if (this.objectives.isEmpty()) {
                this.objectives.add(new QuestObjective(questType, targetIds, damageFilter, targetAmount, startWalkBlocks,
                        startSprintBlocks, startSwimBlocks, startJumpCount, startCraftedCount, startPickedUpCount,
                        startMinedCount, startKilledCount, eventProgress));
            }
            this.displayMode = displayMode;
            this.bossbarColor = bossbarColor;
            this.scoreboardSlot = scoreboardSlot;
            this.eventProgress = eventProgress;
            this.lastDisplayProgress = lastDisplayProgress;
            this.lastSentProgress = lastSentProgress;
        }

        private String playerName() { return playerName; }

        private String playerDisplayName() { return playerDisplayName; }

        private String questName() { return questName; }

        private String questId() { return questId; }

        private String viewerName() { return viewerName; }

        private String rewardItems() { return rewardItems; }

        private String rewardText() { return rewardText; }

        private String rewardVisibility() { return rewardVisibility; }

        private boolean randomReward() { return randomReward; }

        private boolean rewardClaimed() { return rewardClaimed; }

        private void setRewardClaimed(boolean rewardClaimed) { this.rewardClaimed = rewardClaimed; }

        private int selectedRewardIndex() { return selectedRewardIndex; }

        private void setSelectedRewardIndex(int selectedRewardIndex) { this.selectedRewardIndex = selectedRewardIndex; }

        private boolean hasMultipleObjectives() { return objectives.size() > 1; }

        private List<QuestObjective> objectives() { return objectives; }

        /**
         * With more than one objective this returns a fixed label. storedQuestType still returns
         * the constructor value.
         */
        private String questType() {
            return hasMultipleObjectives() ? "Multiple Objectives" : objectives.get(0).questType();
        }

        private String storedQuestType() { return questType; }

        private String targetIds() {
            return hasMultipleObjectives() ? "" : objectives.get(0).targetIds();
        }

        private String storedTargetIds() { return targetIds; }

        private String damageFilter() {
            // With more than one objective this returns "Any" whatever each objective's filter is.
            return hasMultipleObjectives() ? "Any" : objectives.get(0).damageFilter();
        }

        private String storedDamageFilter() { return damageFilter; }

        /**
         * Sums every objective's target and never returns less than 1. For example, targets 5 and
         * 3 give 8, and a single target of 0 gives 1.
         */
        private int targetAmount() {
            int total = 0;
            for (QuestObjective objective : objectives) {
                total += objective.targetAmount();
            }
            return Math.max(1, total);
        }

        private int storedTargetAmount() { return targetAmount; }

        private int startWalkBlocks() { return startWalkBlocks; }

        private int startSprintBlocks() { return startSprintBlocks; }

        private int startSwimBlocks() { return startSwimBlocks; }

        private int startJumpCount() { return startJumpCount; }

        private int startCraftedCount() { return startCraftedCount; }

        private int startPickedUpCount() { return startPickedUpCount; }

        private int startMinedCount() { return startMinedCount; }

        private int startKilledCount() { return startKilledCount; }

        private String displayMode() { return displayMode; }

        private String bossbarColor() { return bossbarColor; }

        private String scoreboardSlot() { return scoreboardSlot; }

        private boolean usesBossbar() {
            return false;
        }

        private boolean usesScoreboard() {
            return false;
        }

        /**
         * A single objective gives its own progress; several give the sum. The quest's own
         * eventProgress field is not read here.
         */
        private int eventProgress() {
            if (!hasMultipleObjectives()) {
                return objectives.get(0).eventProgress();
            }
            int total = 0;
            for (QuestObjective objective : objectives) {
                total += objective.eventProgress();
            }
            return total;
        }

        /**
         * Only the first objective is credited, so with several objectives the summed progress
         * still rises by the full amount. The quest's own counter is raised as well.
         */
        private void addEventProgress(int amount) {
            objectives.get(0).addEventProgress(amount);
            eventProgress += amount;
        }

        private int lastDisplayProgress() { return lastDisplayProgress; }

        private void setLastDisplayProgress(int lastDisplayProgress) { this.lastDisplayProgress = lastDisplayProgress; }

        private int lastSentProgress() { return lastSentProgress; }

        private void setLastSentProgress(int lastSentProgress) { this.lastSentProgress = lastSentProgress; }

        // Integer.MIN_VALUE in lastSentProgress marks the completion as announced.
        private boolean completionAnnounced() {
            return lastSentProgress == Integer.MIN_VALUE;
        }

        /**
         * Setting the flag overwrites lastSentProgress with the marker value. Clearing it resets
         * to -1 only when the marker is present; otherwise the stored progress stays as it is.
         */
        private void setCompletionAnnounced(boolean completionAnnounced) {
            if (completionAnnounced) {
                lastSentProgress = Integer.MIN_VALUE;
            } else if (lastSentProgress == Integer.MIN_VALUE) {
                lastSentProgress = -1;
            }
        }

        private boolean bossbarCreated() { return bossbarCreated; }

        private void setBossbarCreated(boolean bossbarCreated) { this.bossbarCreated = bossbarCreated; }

        private boolean scoreboardCreated() { return scoreboardCreated; }

        private void setScoreboardCreated(boolean scoreboardCreated) { this.scoreboardCreated = scoreboardCreated; }
    }

}
