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
package net.melrilin.fmb.bridge;
import com.google.gson.JsonObject;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.melrilin.fmb.config.BridgeConfig;
import net.melrilin.fmb.quests.QuestBookEntry;
import net.melrilin.fmb.quests.QuestBookNetwork;
import net.melrilin.fmb.quests.QuestBookUpdatePayload;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public class CommandBridgeServer {
    private final MinecraftServer minecraftServer;
    /**
     * Quests are kept in one map per state, and each map keeps insertion order, so a player's sync
     * payload lists quests in the order they were added within each state.
     */
    private final Map<String, ViewerQuest> activeQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> completedQuests = new LinkedHashMap<>();
    private final Map<String, ViewerQuest> abandonedQuests = new LinkedHashMap<>();
    /**
     * Running total of item amounts handed out by successful item rewards in giveQuestReward;
     * command rewards never add to it.
     */
    private long itemsGivenByChat;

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
        int depthBracket = cleaned.indexOf('|');
        if (depthBracket >= 0) {
            cleaned = cleaned.substring(0, depthBracket).trim();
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
    private String validateQuestStart(String questName, String viewerName, boolean trackQuest, String rewardItems, boolean randomReward, List<QuestObjective> fields) {
        if (questName.isBlank()) {
            return "Quest Name is required.";
        }
        if (viewerName.isBlank()) {
            return "Viewer Name is required.";
        }
        if (fields == null || fields.isEmpty()) {
            return "At least one quest objective is required.";
        }

        for (int i = 0; i < fields.size(); i++) {
            QuestObjective quest = fields.get(i);
            if (quest.targetAmount() < 1) {
                return "Objective " + (i + 1) + " target amount must be at least 1.";
            }

            String targetError = validateQuestTargets(quest.questType(), quest.targetIds());
            if (!targetError.isBlank()) {
                return "Objective " + (i + 1) + ": " + targetError;
            }
        }

        String rewardError = validateQuestRewards(trackQuest, rewardItems, randomReward);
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
     * is accepted unless the quest is tracked or uses a random reward.
     */
    private String validateQuestRewards(boolean trackQuest, String rewardItems, boolean randomReward) {
        List<RewardEntry> rewards;
        try {
            rewards = rewardEntries(rewardItems);
        } catch (Exception ex) {
            return ex.getMessage() == null || ex.getMessage().isBlank() ? "Quest reward is invalid." : ex.getMessage();
        }

        if (trackQuest && rewards.isEmpty()) {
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

        int depthBracket = cleaned.indexOf('|');
        String itemPart = depthBracket >= 0 ? cleaned.substring(0, depthBracket).trim() : cleaned;
        String dataPart = depthBracket >= 0 ? cleaned.substring(depthBracket + 1).trim() : "";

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
            int depth = dataPart.indexOf('|');
            if (depth >= 0) {
                displayName = dataPart.substring(0, depth).trim();
                command = dataPart.substring(depth + 1).trim();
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

    /**
     * One parsed reward row. Item rows use itemId, amount and itemData, while command rows use
     * displayName and command, with amount 1 and empty item fields. Weight, visibility and
     * showPercent apply to both kinds.
     */
    private record RewardEntry(
            String rewardType,
            String itemId,
            int amount,
            String itemData,
            String displayName,
            String command,
            int weight,
            String rewardVisibility,
            boolean showPercent
    ) {
        /**
         * The type check ignores case; any type other than "command" is treated as an item reward.
         */
        private boolean isCommand() {
            return "command".equalsIgnoreCase(rewardType);
        }
    }
}
