/*
 * Runs viewer-driven actions on a Minecraft server: boss bars, time and weather changes, and
 * "viewer quests" bound to one player. Bridge requests arrive as JSON objects and become console
 * commands through runCommand, each returning a BridgeReply. A quest moves from activeQuests to
 * either abandonedQuests or completedQuests. All three maps are keyed by the lower-cased quest id,
 * and saveActiveQuests is called after each change. tickQuests polls progress for display updates
 * and completion, while the record* hooks add progress from gameplay events. Progress and
 * lifecycle events are queued with queueEvent and mirrored to the player's questbook.
 */
package net.melrilin.fmb.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.melrilin.fmb.config.BridgeConfig;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class CommandBridgeServer {
    /**
     * One reward parsed from a quest's reward text; weight feeds the random pick in
     * claimQuestRewardForPlayer.
     */
    private record RewardEntry(String rewardType, String itemId, int amount, String itemData, String displayName, String command, int weight, String rewardVisibility, boolean showPercent) {
        private boolean isCommand() {
            // The type comparison ignores case, so "Command" and "COMMAND" also count as command
            // rewards.
            return "command".equalsIgnoreCase(rewardType);
        }
    }

    private final MinecraftServer minecraftServer;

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
     * Ticks counted since progress events were last allowed; only advanced while at least one
     * quest is active.
     */
    private int questTickCounter;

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
            if (questComplete(quest)) {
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
}
