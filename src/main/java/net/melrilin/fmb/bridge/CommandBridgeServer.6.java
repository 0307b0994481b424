/*
 * Turns a viewer quest into what a player sees: a quest book entry sent to that player, task and
 * target text built from registry names, and bossbar and scoreboard displays driven by server
 * commands. questbookEntry gathers the task text from questTask, the target lists and the clamped
 * progress, and sendQuestbookQuest delivers it only when the named player is online. The
 * bossbarCreated and scoreboardCreated flags on each quest decide whether a display is built
 * before its value is set. The normalizer methods map free text onto fixed option sets and fall
 * back to a default. limitsReply reports configured maxima as JSON.
 */
package net.melrilin.fmb.bridge;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.melrilin.fmb.config.BridgeConfig;
import net.melrilin.fmb.quests.QuestBookEntry;
import net.melrilin.fmb.quests.QuestBookNetwork;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class CommandBridgeServer {
    /**
     * Server used to look up players by name and to resolve the online player for objective
     * progress.
     */
    private final MinecraftServer minecraftServer;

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
            default -> forceStatus ? "Progress" : "Progress";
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
            runCommand("bossbar set " + id + " color " + quest.bossbarColor().toLowerCase(java.util.Locale.ROOT));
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
        return "firebotminecraftbridge:quest_" + quest.questId().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    }

    private String questScoreboardId(ViewerQuest quest) {
        // Truncated to 16 characters, leaving 12 for the quest id: "dragon_hunter_quest" becomes
        // "hmq_dragon_hunte". Different quest ids that share those 12 characters map to the same
        // objective.
        String id = "hmq_" + quest.questId().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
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
        String id = source.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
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
}
