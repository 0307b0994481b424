package net.melrilin.fmb.bridge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.melrilin.fmb.config.BridgeConfig;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CommandBridgeServer {
	private final MinecraftServer minecraftServer;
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

	//** Drops an anvil above the selected player. */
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

	//** Spawns lightning above the selected player. */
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

	//** Returns the selected player's online state and display name. */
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

	//** Runs a server command with the selected player's name filled in. */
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
		JsonObject data2 = new JsonObject();
		data2.addProperty("playerName", playerName);
		data2.addProperty("playerDisplayName", displayName);
		data2.addProperty("result", result);
		return BridgeReply.ok("Ran server command.", data2);
	}

	//** Gives an item to a selected player with optional blacklist and item data. */
	private BridgeReply giveItem(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String itemId = text(data, "itemId", "minecraft:bread").trim();
		// Optional per-event blacklist.
		boolean useBlacklist = bool(data, "useBlacklist", false);
		String blacklist = text(data, "blacklistedItems", "");
		int amount = clampInt(number(data, "amount", 1), 1, BridgeConfig.MAX_ITEM_AMOUNT.get());
		String itemData = text(data, "itemData", "").trim();
		String requestedFrom = text(data, "giverName", "").trim();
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
				String candidateData = resolveGiveItemData(itemData, candidate, requestedFrom);
				String command = "give " + playerName + " " + candidate + rawData(candidateData) + " " + amount;
				try {
					int result = runCommand(command);
					if (result <= 0) {
						FirebotMinecraftBridge.LOGGER.warn("Give Item candidate returned no result: {} from {}", candidate, itemId);
						continue;
					}
					itemsGivenByChat += amount;
					giveItemRequests++;
					queueItemGiven(playerName, itemId, candidate, amount, candidateData, requestedFrom);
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
		String candidateData = resolveGiveItemData(itemData, itemId, requestedFrom);
		int result = runCommand("give " + playerName + " " + itemId + rawData(candidateData) + " " + amount);
		if (result <= 0) {
			return BridgeReply.fail("Minecraft did not give item: " + itemId);
		}
		itemsGivenByChat += amount;
		giveItemRequests++;
		queueItemGiven(playerName, requestedItem, itemId, amount, candidateData, requestedFrom);
		return BridgeReply.ok("Gave item: " + itemId);
	}

	//** Removes a requested item from the player's inventory. */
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

	//** Clears the selected held hand. */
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

	//** Drops the selected held hand. */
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

	//** Shuffles or sorts an inventory area. */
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

	//** Damages the selected player with the requested damage type. */
	private BridgeReply damagePlayer(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		// The damage command accepts decimals; the tally counts damage rounded to whole points.
		double amount = clampDouble(decimal(data, "amount", 1), 0, BridgeConfig.MAX_DAMAGE.get());
		String damageType = resourceId(text(data, "damageType", "minecraft:generic"), "Damage Type");
		runCommand("damage " + playerName + " " + numberText(amount) + " " + damageType);
		damageDealtByChat += Math.round(amount);
		return BridgeReply.ok("Damaged player.");
	}

	//** Heals the selected player. */
	private BridgeReply healPlayer(JsonObject data) {
		ServerPlayer player = player(data);
		float amount = (float) clampDouble(decimal(data, "amount", 4), 0, 1000);
		player.heal(amount);
		healingGivenByChat += Math.round(amount);
		return BridgeReply.ok("Healed player.");
	}

	//** Feeds the selected player. */
	private BridgeReply feedPlayer(JsonObject data) {
		ServerPlayer player = player(data);
		int amount = clampInt(number(data, "amount", 10), 0, 20);
		// Gives up to 20 food points (10 food shanks).
		player.getFoodData().eat(amount, 1.0F);
		foodGivenByChat += amount;
		return BridgeReply.ok("Fed player.");
	}

	//** Sets a player on fire. */
	private BridgeReply setPlayerOnFire(JsonObject data) {
		ServerPlayer player = player(data);
		int seconds = clampInt(number(data, "seconds", 5), 1, BridgeConfig.MAX_FIRE_SECONDS.get());
		player.setRemainingFireTicks(seconds * 20);
		return BridgeReply.ok("Set player on fire.");
	}

	//** Adds a potion effect to a selected player. */
	private BridgeReply addPotionEffect(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String effect = resourceId(text(data, "effectId", "minecraft:slowness"), "Effect ID");
		int seconds = clampInt(number(data, "seconds", 10), 1, BridgeConfig.MAX_POTION_SECONDS.get());
		int amplifier = clampInt(number(data, "amplifier", 0), 0, 255);
		boolean hideParticles = bool(data, "hideParticles", false);
		runCommand("effect give " + playerName + " " + effect + " " + seconds + " " + amplifier + " " + hideParticles);
		return BridgeReply.ok("Added potion effect.");
	}

	//** Removes a selected potion effect. */
	private BridgeReply removePotionEffect(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String effect = resourceId(text(data, "effectId", "minecraft:slowness"), "Effect ID");
		runCommand("effect clear " + playerName + " " + effect);
		return BridgeReply.ok("Removed potion effect.");
	}

	//** Clears the selected list of potion effects from a player. */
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

	//** Teleports the selected player by coordinates or a random range offset. */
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

	//** Teleports the selected player to a random spot in the Radius mode. */
	private BridgeReply randomTeleport(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		// Always uses radius mode, keeping Y unchanged.
		int maxRadius = clampInt(number(data, "maxRadius", 100), 1, BridgeConfig.MAX_TELEPORT_RADIUS.get());
		double[] point = randomCircleOffset(maxRadius);
		runCommand("execute as " + playerName + " at @s run tp @s " + relative(point[0]) + " ~ " + relative(point[1]));
		teleportsByChat++;
		return BridgeReply.ok("Randomly teleported player.");
	}

	//** Turns the player by the given yaw and pitch, 180 degrees of yaw by default. */
	private BridgeReply flipPlayerDirection(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		double yaw = decimal(data, "yaw", 180);
		double pitch = decimal(data, "pitch", 0);
		runCommand("execute as " + playerName + " at @s run tp @s ~ ~ ~ ~" + numberText(yaw) + " ~" + numberText(pitch));
		return BridgeReply.ok("Changed player direction.");
	}

	//** Swaps both hands. */
	private BridgeReply swapMainHandAndOffhand(JsonObject data) {
		ServerPlayer player = player(data);
		ItemStack main = player.getMainHandItem().copy();
		ItemStack off = player.getOffhandItem().copy();
		player.setItemSlot(EquipmentSlot.MAINHAND, off);
		player.setItemSlot(EquipmentSlot.OFFHAND, main);
		return BridgeReply.ok("Swapped held items.");
	}

	//** Teleports tagged entities around the selected player. */
	private BridgeReply bringTaggedMobs(JsonObject data) throws CommandSyntaxException {
		String playerName = targetPlayer(data);
		String tag = resolveEntityTag(text(data, "entityTag", "Viewer Spawn"), playerName, false);
		// The max teleport radius bounds how far away tagged entities are searched for.
		int maxDistance = BridgeConfig.MAX_TELEPORT_RADIUS.get();
		runCommand("execute at " + playerName + " run tp " + taggedEntitySelector(tag, maxDistance) + " " + playerName);
		return BridgeReply.ok("Brought tagged mobs.");
	}

	//** Changes world time using a Firebot time value. */
	private BridgeReply changeTime(JsonObject data) throws CommandSyntaxException {
		return setTime(data, timeValue(text(data, "time", "Day")));
	}

	//** Changes world weather using a Firebot weather value. */
	private BridgeReply changeWeather(JsonObject data) throws CommandSyntaxException {
		return setWeather(data, weatherValue(text(data, "weather", "Rain")));
	}

	//** Sends a chat, hotbar, or toast message to the selected player. */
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

	//** Sends a raw tellraw chat message. */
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

	//** Sends a message on the action bar above the hotbar. */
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

	//** Sends a short center-screen title/subtitle. */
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
}
