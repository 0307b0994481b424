/*
 * Helpers that turn an HTTP request's JSON body into checked Minecraft values and send back a JSON
 * reply, along with the records and mutable quest holders the bridge keeps between calls. Request
 * data goes through readJson, then through typed getters that fall back when a key is missing or
 * JSON null, then through validators that throw IllegalArgumentException on bad input. Chat text
 * is built as JSON text components, with colors normalised by minecraftColor. ViewerQuest owns a
 * list of QuestObjective and takes its reported type, targets and progress from that list rather
 * than from its stored fields.
 */
package net.melrilin.fmb.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CommandBridgeServer {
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
     * One shared instance does both parsing in readJson and serialising for replies and text
     * components.
     */
    private static final Gson GSON = new Gson();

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
     * A command string paired with the number of ticks still to wait.
     */
    private record DelayedCommand(String command, int ticksLeft) {
    }

    /**
     * One mob spawn entry: the mob ID, a count, x, y and z offsets, and extra entity data text.
     */
    private record MobEntry(String mobId, int amount, double offsetX, double offsetY, double offsetZ,
            String entityData) {
    }

    /**
     * One reward option: an item or a command, a weight, and display settings. isCommand compares
     * the type with case ignored.
     */
    private record RewardEntry(String rewardType, String itemId, int amount, String itemData, String displayName,
            String command, int weight, String rewardVisibility, boolean showPercent) {
        private boolean isCommand() {
            return "command".equalsIgnoreCase(rewardType);
        }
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

    /**
     * Pairs an item stack with a Runnable held alongside it.
     */
    private record ItemTarget(ItemStack stack, Runnable apply) {
    }
}
