/*
 * Tracks progress on viewer-assigned quest objectives for online players and decides when each
 * quest is done. Damage events add rounded amounts straight to an objective's event progress.
 * Movement, crafting, pickup, mining and kill objectives read the player's vanilla statistics and
 * subtract a baseline stored on the objective. Targets are registry ids or '#'-prefixed tags, each
 * with an optional '|' suffix holding loose NBT-like data that is parsed by hand. Any change from
 * a damage event is saved first and then synced to that player.
 */
package net.melrilin.fmb.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class CommandBridgeServer {

    private final MinecraftServer minecraftServer;
    /**
     * Holds every running quest for all players; the LinkedHashMap keeps insertion order, so
     * per-player lookups return quests in the order they were added.
     */
    private final Map<String, ViewerQuest> activeQuests = new LinkedHashMap<>();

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

}
