package net.melrilin.fmb.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.melrilin.fmb.config.BridgeConfig;
import net.melrilin.fmb.util.PlayerCodeStore;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public class CommandBridgeServer {
    private record DelayedCommand(String command, int ticksLeft) {
    }

    private record MobEntry(String mobId, int amount, double offsetX, double offsetY, double offsetZ, String entityData) {
    }
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final Pattern RESOURCE_ID = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");
    private static final Pattern ENTITY_TAG = Pattern.compile("^[A-Za-z0-9_.+\\- ]{1,64}$");
    private static final Gson GSON = new Gson();

    private final MinecraftServer minecraftServer;
    private final List<JsonObject> pendingEvents = new LinkedList<>();
    private final List<DelayedCommand> delayedCommands = new LinkedList<>();
    private long mobsSpawnedByChat;
    private long spawnMobRequests;
    private long spawnRandomMobRequests;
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
    private long weatherChangesByChat;
    private long timeChangesByChat;
    private long questsStartedByChat;
    private long questsCompletedByChat;
    private long questsAbandonedByChat;
    private long questProgressUpdates;
    private final Map<String, ViewerQuest> activeQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> completedQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> abandonedQuests = new LinkedHashMap<>();
    private Path questFile;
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
        try {
            latch.await(BridgeConfig.REQUEST_TIMEOUT_MS.get(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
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

}
