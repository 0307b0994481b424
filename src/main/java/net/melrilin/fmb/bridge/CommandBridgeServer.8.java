/*
 * Provides the helper logic behind a command bridge that runs actions for online players. It
 * builds allowed item lists from item and block tags and checks them against the configured and
 * per-request blacklists using glob and tag matching. It merges entity data text and validates
 * entity tags used to build selectors. It removes items through stack and write-back pairs, sorts
 * stacks, computes random teleport offsets and maps request labels to command words. The only
 * instance state is the server, which is used to look up players by name.
 */
package net.melrilin.fmb.bridge;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.melrilin.fmb.config.BridgeConfig;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CommandBridgeServer {
    /**
     * Allows 1 to 64 letters, digits, underscores, dots, plus signs, hyphens or spaces. Spaces
     * pass here but not the unquoted selector check in taggedEntitySelector, so a tag with a space
     * falls back to the nbt form of the selector.
     */
    private static final Pattern ENTITY_TAG = Pattern.compile("^[A-Za-z0-9_.+\\- ]{1,64}$");

    /**
     * Within these methods it is read only by player() to find an online player by name.
     */
    private final MinecraftServer minecraftServer;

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
    private List<String> allowedItemsFromTag(String tag, String serverBlacklist) {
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
        TagKey<net.minecraft.world.level.block.Block> blockTag = TagKey.create(Registries.BLOCK, tagLocation);
        List<String> ids = new ArrayList<>();
        // A throwaway stack is built for every registered item only to test tag membership.
        for (var item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            if (stack.is(itemTag) && !isServerBlacklistedItem(id) && !isBlacklistedItem(item, id, serverBlacklist)) {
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
                    && !isBlacklistedItem(item, id, serverBlacklist)) {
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
     * not resolve are ignored. serverBlacklist must be non-null.
     */
    private boolean isBlacklistedItem(net.minecraft.world.item.Item item, String itemId, String serverBlacklist) {
        String normalizedItemId = itemId.toLowerCase(Locale.ROOT);
        for (String line : serverBlacklist.split("\r?\n|,")) {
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
                    TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, tagLocation);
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
     * If either side lacks the list, existing is returned unchanged. Otherwise the shorter list is
     * padded with "{}", and each incoming slot wins unless it is an empty compound. For example,
     * existing [{id:a},{id:b}] and incoming [{},{id:c},{id:d}] give [{id:a},{id:c},{id:d}]. The
     * merged list is appended after the other entries of existing.
     */
    private String mergeListTag(String existing, String incoming, String tagName) {
        String existingContent = stripOuterBraces(existing);
        String incomingContent = stripOuterBraces(incoming);
        String existingList = extractTopLevelTag(existingContent, tagName);
        String incomingList = extractTopLevelTag(incomingContent, tagName);
        if (existingList.isBlank() || incomingList.isBlank()) {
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
    private int removeItems(ServerPlayer player, net.minecraft.world.item.Item item, int amount, String fromLocation, boolean removeRandomItem) {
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
    private java.util.Comparator<ItemStack> stackComparator(String sortBy) {
        java.util.Comparator<ItemStack> byEmpty = java.util.Comparator.comparing(ItemStack::isEmpty);
        java.util.Comparator<ItemStack> byName = java.util.Comparator.comparing(stack -> stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        java.util.Comparator<ItemStack> byAmount = java.util.Comparator.comparingInt(ItemStack::getCount).reversed();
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
    private net.minecraft.world.entity.EquipmentSlot handSlot(JsonObject data) {
        return "Offhand".equals(text(data, "hand", "Main Hand"))
                ? net.minecraft.world.entity.EquipmentSlot.OFFHAND
                : net.minecraft.world.entity.EquipmentSlot.MAINHAND;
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
            String defaultName,
            String displayName,
            String questName,
            String questId,
            String viewerName
    ) {
        if (line == null || line.isBlank()) {
            return "";
        }
        return line
                .replace("$minecraftQuestPlayerName", defaultName)
                .replace("$minecraftQuestPlayerDisplayName", displayName)
                .replace("$minecraftQuestViewerName", viewerName)
                .replace("$minecraftQuestName", questName)
                .replace("$minecraftQuestId", questId)
                .replace("$questPlayer", defaultName)
                .replace("$player", defaultName);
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
            return trimmed.substring(0, trimmed.length() - 1) + "," + tagData + "}";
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

}
