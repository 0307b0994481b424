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
package net.melrilin.fmb.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.melrilin.fmb.config.BridgeConfig;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public class CommandBridgeServer {
    /**
     * One shared Gson instance with default settings, used both to parse and to write the quest
     * file.
     */
    private static final Gson GSON = new Gson();

    private final MinecraftServer minecraftServer;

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

    /**
     * Keyed by the lower-cased questId, so lookups ignore case. LinkedHashMap keeps insertion
     * order, and that order is the order written back to the file. If two quests share an id apart
     * from case, the later one replaces the earlier but keeps its position.
     */
    private final Map<String, ViewerQuest> activeQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> completedQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> abandonedQuests = new LinkedHashMap<>();

    /**
     * While this is null, loading only clears the maps and saving does nothing.
     */
    private Path questFile;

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
        // offsets.
        return new MobEntry(resourceId(mobId, "Mob ID"), amount, fallbackOffsetX, fallbackOffsetY, fallbackOffsetZ, entityData);
    }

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
    private record MobEntry(String mobId, int amount, double offsetX, double offsetY, double offsetZ,
                            String entityData) {
    }
}
