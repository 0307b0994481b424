/*
 * Exercises each HTTP action of the bridge against a fresh TestServer whose config caps mobs at 3
 * and items at 64, posting as the linked player Steve with the code returned by his join. A test
 * posts actions, then checks one of four things: the vanilla commands the server echoed, Steve's
 * inventory or state, the queued events from /events, or the counters from stats. Both printed
 * output and events come back only once per read. Each check therefore sees only what happened
 * since the previous read, and the setup drains the join output first so commands() starts empty.
 */
package net.melrilin.fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * H1 to H13: the bridge's actions, posted as the streaming bot does for a linked, joined player.
 */
class BridgeHttpTest {
    /**
     * A new server per test, started in start() and closed in stop(), so no event queue, counter
     * or inventory carries over between tests.
     */
    private TestServer test;
    /**
     * The player code from Steve's join; post() sends it, and tests that need a missing, blank or
     * foreign code call test.post directly instead.
     */
    private String code;

    @BeforeEach
    void start(@TempDir Path world) throws Exception {
        // These caps explain later numbers: a spawn_mob amount of 10 yields three summons, and a
        // give_item amount of 100 yields 64 items.
        test = TestServer.start(world, "maxMobAmount = 3", "maxItemAmount = 64");
        code = test.join("Steve", false);
        // Discards the join output so the first commands() call holds only what the first action
        // ran.
        test.printed();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    private TestServer.Reply post(String action, String data) throws Exception {
        return test.post(action, code, data);
    }

    /**
     * The vanilla commands the action ran, in order.
     */
    private List<String> commands() {
        // Keeps only the echoed command lines and cuts the 9-character "command: " prefix; since
        // printed() drains, two calls in a row return two separate batches.
        return test.printed().lines().filter(line -> line.startsWith("command: ")).map(line -> line.substring(9)).toList();
    }

    private JsonArray events() throws Exception {
        // Reading /events empties the queue, so a second call straight after returns an empty
        // array.
        return test.get("/events").data().getAsJsonArray("events");
    }

    private ServerPlayer steve() {
        return test.player("Steve");
    }

    private String itemIn(int slot) {
        ItemStack stack = steve().getInventory().getItem(slot);
        // Formats a slot as count and registry id, for example "16 minecraft:stone", so one string
        // comparison checks both.
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    @Test
    void pingLimitsAndStatsNeedNoCode() throws Exception {
        // ping, limits and stats are sent with a null code and still answer.
        assertEquals("Willowbrook Minecraft bridge is connected.", test.post("ping", null, "{}").message());
        JsonObject limits = test.post("limits", null, "{}").data();
        assertEquals(3, limits.get("maxMobAmount").getAsInt());
        // maxDamage is not among the config lines, so 100 is its default; the same cap later turns
        // damage_player 500 into "damage Steve 100".
        assertEquals(100.0, limits.get("maxDamage").getAsDouble());
        post("spawn_lightning", "{\"amount\":2}");
        JsonObject stats = test.post("stats", null, "{}").data();
        assertEquals(2, stats.get("lightningSpawnedByChat").getAsInt());
        // POST stats and GET /stats return the same counters object.
        assertEquals(stats, test.get("/stats").data());
    }

    @Test
    void playerCodeGateRunsActionsOnlyForALinkedPlayer() throws Exception {
        // Three rejections in turn: no code, a blank code, then a well-formed but unknown code;
        // all answer 401, with two different messages.
        TestServer.Reply missing = test.post("player_info", null, "{}");
        assertEquals(401, missing.status());
        assertEquals("No linked Minecraft player code is set in Firebot.", missing.message());
        assertEquals(401, test.post("player_info", "  ", "{}").status());
        TestServer.Reply unknown = test.post("player_info", "HM-AAAAA-AAAAA", "{}");
        assertEquals(401, unknown.status());
        assertEquals("Invalid Minecraft player code. Link the player again in Minecraft.", unknown.message());
        JsonArray events = events();
        // Each of the three rejected requests queued one bridge_message event.
        assertEquals(3, events.size());
        assertEquals("bridge_message", events.get(0).getAsJsonObject().get("type").getAsString());

        // targetPlayer names Alex, but the reply is about Steve: the code alone picks the player.
        TestServer.Reply info = post("player_info", "{\"targetPlayer\":\"Alex\"}");
        assertEquals("Steve", info.data().get("playerName").getAsString());
        assertTrue(info.data().get("online").getAsBoolean());
        TestServer.Reply nope = post("fly_away", "{}");
        assertEquals(400, nope.status());
        assertEquals("Unknown action: fly_away", nope.message());
        // A JSON array body sent straight to /firebot fails with 500, not the 400 used for an
        // unknown action.
        TestServer.Reply array = test.send("POST", "/firebot", "[1]");
        assertEquals(500, array.status());
        assertEquals("Request body must be a JSON object.", array.message());
    }

    @Test
    void eventsAreReturnedOnceAndOnlyTheLastHundredKept() throws Exception {
        // Each unknown item queues one event, 105 in all. Only the newest 100 stay, so unknown_0
        // to unknown_4 are dropped and unknown_5 comes first.
        for (int index = 0; index < 105; index++) {
            test.post("give_item", code, "{\"itemId\":\"minecraft:unknown_" + index + "\"}");
        }
        JsonArray events = events();
        assertEquals(100, events.size());
        assertEquals("Unknown item 'minecraft:unknown_5'", events.get(0).getAsJsonObject().get("message").getAsString());
        // The first read took every event, so nothing is left.
        assertEquals(0, events().size());
    }

    @Test
    void spawnMobClampsAmountAndBuildsTheSummonCommand() throws Exception {
        // amount 10 is cut to maxMobAmount 3. The offsets become ~2, ~-1.5 and a bare ~ for the
        // missing Z. The tag is added as a Tags list after the given data.
        assertTrue(post("spawn_mob", "{\"mobId\":\"minecraft:zombie\",\"amount\":10,\"offsetX\":2,\"offsetY\":-1.5,\"entityTag\":\"Viewer Spawn\",\"entityData\":\"{Health:5f}\"}").ok());
        assertEquals(List.of(
                "execute at Steve run summon minecraft:zombie ~2 ~-1.5 ~ {Health:5f,Tags:[\"Viewer Spawn\"]}",
                "execute at Steve run summon minecraft:zombie ~2 ~-1.5 ~ {Health:5f,Tags:[\"Viewer Spawn\"]}",
                "execute at Steve run summon minecraft:zombie ~2 ~-1.5 ~ {Health:5f,Tags:[\"Viewer Spawn\"]}"), commands());

        // The list names zombie twice as "zombie x2" and skeleton once. One entry is drawn, so the
        // batch is either two zombie summons or one skeleton summon.
        post("spawn_random_mob", "{\"mobListOverride\":\"zombie x2,skeleton\",\"entityTag\":\"boss\"}");
        List<String> spawned = commands();
        assertTrue(spawned.equals(List.of("execute at Steve run summon minecraft:zombie ~ ~ ~ {Tags:[\"boss\"]}", "execute at Steve run summon minecraft:zombie ~ ~ ~ {Tags:[\"boss\"]}"))
                || spawned.equals(List.of("execute at Steve run summon minecraft:skeleton ~ ~ ~ {Tags:[\"boss\"]}")), spawned.toString());
        // A list holding only spaces and a comma yields no entries, so nothing is summoned.
        TestServer.Reply none = post("spawn_random_mob", "{\"mobListOverride\":\" , \"}");
        assertEquals("No random mobs were sent.", none.message());

        // A tag containing a space is matched through an nbt Tags selector, while a plain tag uses
        // tag=; both search within 500 blocks of Steve.
        post("bring_tagged_mobs", "{\"entityTag\":\"Viewer Spawn\"}");
        post("bring_tagged_mobs", "{\"entityTag\":\"boss\"}");
        assertEquals(List.of("execute at Steve run tp @e[nbt={Tags:[\"Viewer Spawn\"]},distance=..500] Steve",
                "execute at Steve run tp @e[tag=boss,distance=..500] Steve"), commands());
        // A comma inside entityTag is refused with 400.
        assertEquals(400, post("spawn_mob", "{\"entityTag\":\"a,b\"}").status());
    }

    @Test
    void randomMobEntriesMergeTheirDataWithTheCommonData() throws Exception {
        // The common data and the entry data merge key by key, and ArmorItems lists merge slot by
        // slot. Common [boots] and entry [{},{},{},helmet] become [boots,{},{},helmet]. Amount 9
        // is capped to 3 and offsetZ 1 gives ~1.
        post("spawn_random_mob", "{\"entityData\":\"{ArmorItems:[{id:\\\"minecraft:iron_boots\\\"}],Health:5f}\",\"entityTag\":\"t\","
                + "\"mobEntries\":[{\"mobId\":\"minecraft:creeper\",\"amount\":9,\"offsetZ\":1,\"entityData\":\"{ArmorItems:[{},{},{},{id:\\\"minecraft:iron_helmet\\\"}],NoAI:1b}\"}]}");
        List<String> spawned = commands();
        assertEquals(3, spawned.size());
        assertEquals("execute at Steve run summon minecraft:creeper ~ ~ ~1 {Health:5f,NoAI:1b,ArmorItems:[{id:\"minecraft:iron_boots\"},{},{},{id:\"minecraft:iron_helmet\"}],Tags:[\"t\"]}", spawned.get(0));
        // The given data already has its own Tags, so entityTag "t" is not added. Without a mobId
        // the summon uses minecraft:zombie.
        post("spawn_mob", "{\"entityTag\":\"t\",\"entityData\":\"{Tags:[\\\"own\\\"]}\"}");
        assertEquals(List.of("execute at Steve run summon minecraft:zombie ~ ~ ~ {Tags:[\"own\"]}"), commands());
        // Without an entityTag no Tags key is written; the entry's HandItems follow the common
        // Health.
        post("spawn_random_mob", "{\"entityData\":\"{Health:5f}\",\"mobEntries\":[{\"mobId\":\"minecraft:skeleton\",\"entityData\":\"{HandItems:[{id:\\\"minecraft:bow\\\"},{}]}\"}]}");
        assertEquals(List.of("execute at Steve run summon minecraft:skeleton ~ ~ ~ {Health:5f,HandItems:[{id:\"minecraft:bow\"},{}]}"), commands());
        // Empty "{}" data plus a tag gives just the Tags compound.
        post("spawn_mob", "{\"entityTag\":\"t\",\"entityData\":\"{}\"}");
        assertEquals(List.of("execute at Steve run summon minecraft:zombie ~ ~ ~ {Tags:[\"t\"]}"), commands());
    }

    @Test
    void delayedAnvilsAndLightningRunOnLaterTicks() throws Exception {
        // The first of three anvils runs at once, 5 blocks above Steve, with the fall damage
        // fields fixed at 10 per block up to 100.
        post("spawn_anvil_above_player", "{\"amount\":3,\"height\":5,\"addDelayBetweenAmounts\":true,\"delayTicks\":20}");
        assertEquals(List.of("execute at Steve run summon minecraft:falling_block ~ ~5 ~ {BlockState:{Name:\"minecraft:anvil\"},Time:1,HurtEntities:1b,FallHurtAmount:10.0f,FallHurtMax:100}"), commands());
        // With delayTicks 20, none of the remaining anvils has run 5 ticks later. Both have run
        // within the following 60 ticks.
        test.ticks(5);
        assertEquals(0, commands().size());
        test.ticks(60);
        assertEquals(2, commands().size());
        // Lightning with no delay requested runs both bolts in the same request.
        post("spawn_lightning", "{\"amount\":2,\"offsetX\":1}");
        assertEquals(List.of("execute at Steve run summon minecraft:lightning_bolt ~1 ~ ~", "execute at Steve run summon minecraft:lightning_bolt ~1 ~ ~"), commands());
    }

    @Test
    void giveItemHandsTheStackAndQueuesItemGiven() throws Exception {
        // amount 100 is capped at 64. In itemData, $minecraftItemName becomes "Diamond" and
        // $minecraftItemGiverName becomes "Vee".
        TestServer.Reply given = post("give_item", "{\"itemId\":\"minecraft:diamond\",\"amount\":100,\"giverName\":\"Vee\",\"itemData\":\"[custom_name='$minecraftItemName from $minecraftItemGiverName']\"}");
        assertEquals("Gave item: minecraft:diamond", given.message());
        assertEquals(List.of("give Steve minecraft:diamond[custom_name='Diamond from Vee'] 64"), commands());
        assertEquals("64 minecraft:diamond", itemIn(0));
        assertEquals("Diamond from Vee", steve().getInventory().getItem(0).getHoverName().getString());
        JsonObject event = events().get(0).getAsJsonObject();
        assertEquals("item_given", event.get("type").getAsString());
        // The event reports the capped 64 and the item's display name, not the requested 100.
        assertEquals("Gave 64x Diamond to Steve.", event.get("message").getAsString());
        assertEquals("Vee", event.get("giverName").getAsString());

        // The id is lowercased before lookup, and bedrock is refused even though this request
        // carries no blacklist of its own.
        assertEquals("Item is blacklisted: minecraft:bedrock", post("give_item", "{\"itemId\":\"Minecraft:Bedrock\"}").message());
        assertEquals("Unknown item 'minecraft:nothing'", post("give_item", "{\"itemId\":\"minecraft:nothing\"}").message());
    }

    @Test
    void requestBlacklistTakesGlobsAndTags() throws Exception {
        // One entry per line. "minecraft:*_sword" is a glob, the text after " | " is a note, and
        // "#minecraft:axes" blocks a whole item tag.
        String swords = "\"useBlacklist\":true,\"blacklistedItems\":\"minecraft:*_sword | no swords\\n#minecraft:axes\"";
        assertEquals("Item is blacklisted: minecraft:diamond_sword", post("give_item", "{\"itemId\":\"minecraft:diamond_sword\"," + swords + "}").message());
        assertEquals("Item is blacklisted: minecraft:iron_axe", post("give_item", "{\"itemId\":\"minecraft:iron_axe\"," + swords + "}").message());
        // A pickaxe matches neither the sword glob nor the axes tag.
        assertTrue(post("give_item", "{\"itemId\":\"minecraft:diamond_pickaxe\"," + swords + "}").ok());
        // With useBlacklist false, the blacklistedItems text is ignored.
        assertTrue(post("give_item", "{\"itemId\":\"minecraft:iron_axe\",\"useBlacklist\":false,\"blacklistedItems\":\"#minecraft:axes\"}").ok());
        // Asking for a tag fails when every member of the tag is blacklisted.
        assertEquals("Item or block tag has no allowed items: #minecraft:swords", post("give_item", "{\"itemId\":\"#minecraft:swords\"," + swords + "}").message());
    }

    @Test
    void tagGivesOneAllowedMember() throws Exception {
        // With oak and birch excluded, this tag request yields two spruce logs in slot 0.
        TestServer.Reply reply = post("give_item", "{\"itemId\":\"#minecraft:logs\",\"amount\":2,\"useBlacklist\":true,\"blacklistedItems\":\"minecraft:oak_log,minecraft:birch_log\"}");
        assertEquals("Gave item: minecraft:spruce_log", reply.message());
        assertEquals("2 minecraft:spruce_log", itemIn(0));
        // The event keeps the tag as asked, alongside the item actually given.
        assertEquals("#minecraft:logs", events().get(0).getAsJsonObject().get("requestedItemId").getAsString());
        // A common block tag is read as its vanilla one; blocks come through their item form.
        String mined = post("give_item", "{\"itemId\":\"#c:mineable/shovel\"}").message();
        // substring(11) strips the 11-character "Gave item: " prefix; the remainder must be one of
        // the shovel-mineable blocks listed.
        assertTrue(List.of("minecraft:dirt", "minecraft:grass_block", "minecraft:sand", "minecraft:gravel").contains(mined.substring(11)), mined);
        // The fire block tag has no member with an item form, so nothing can be given.
        assertEquals("Item or block tag has no allowed items: #minecraft:fire", post("give_item", "{\"itemId\":\"#minecraft:fire\"}").message());
    }

    @Test
    void takeDropShuffleAndSwapChangeTheInventory() throws Exception {
        // Dirt lands in slot 0 and stone in slot 1.
        post("give_item", "{\"itemId\":\"minecraft:dirt\",\"amount\":5}");
        post("give_item", "{\"itemId\":\"minecraft:stone\",\"amount\":20}");
        // Sorting the hotbar by amount puts the larger stone stack (20) ahead of dirt (5).
        post("shuffle_inventory", "{\"area\":\"Hotbar\",\"sortInsteadOfShuffle\":true,\"sortBy\":\"Amount\"}");
        assertEquals(List.of("20 minecraft:stone", "5 minecraft:dirt"), List.of(itemIn(0), itemIn(1)));
        // With no sortBy, the order becomes dirt then stone.
        post("shuffle_inventory", "{\"sortInsteadOfShuffle\":true}");
        assertEquals(List.of("5 minecraft:dirt", "20 minecraft:stone"), List.of(itemIn(0), itemIn(1)));
        // A plain shuffle keeps both stacks among the 36 main slots. The sort after it puts dirt
        // back in slot 0 and stone in slot 1 for the checks below.
        post("shuffle_inventory", "{}");
        assertEquals(2, java.util.stream.IntStream.range(0, 36).filter(slot -> !steve().getInventory().getItem(slot).isEmpty()).count());
        post("shuffle_inventory", "{\"sortInsteadOfShuffle\":true}");

        // Taking 4 from the 20 stone leaves 16.
        assertTrue(post("take_item", "{\"itemId\":\"minecraft:stone\",\"amount\":4,\"itemLocation\":\"Hotbar\"}").ok());
        assertEquals("16 minecraft:stone", itemIn(1));
        // The offhand is still empty, so nothing matches there.
        assertEquals("No matching item found.", post("take_item", "{\"itemId\":\"minecraft:stone\",\"itemLocation\":\"Offhand\"}").message());
        post("swap_main_hand_and_offhand", "{}");
        // Slot 0 was the main hand, so the swap leaves the dirt in the offhand and the main hand
        // empty.
        assertEquals("5 minecraft:dirt", steve().getOffhandItem().toString());
        assertTrue(steve().getMainHandItem().isEmpty());
        assertEquals("Selected hand is empty.", post("drop_held_item", "{}").message());
        assertTrue(post("drop_held_item", "{\"hand\":\"Offhand\"}").ok());
        assertTrue(test.printed().contains("Steve dropped 5 minecraft:dirt"));
        // Asking for 64 from the one remaining stack of 16 removes it entirely; a second random
        // take then finds nothing.
        assertTrue(post("take_item", "{\"useRandomItem\":true,\"amount\":64}").ok());
        assertTrue(steve().getInventory().getItem(1).isEmpty());
        assertEquals("No matching item found.", post("take_item", "{\"useRandomItem\":true}").message());
        // Slot 0 is the main hand, so take_held_item removes these 3 apples.
        steve().getInventory().setItem(0, new ItemStack(BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse("apple")), 3));
        post("take_held_item", "{}");
        assertTrue(steve().getMainHandItem().isEmpty());
        // Removed counts add up as 4 stone, then 16 stone, then 3 apples, giving 23; the dropped
        // dirt is not among them.
        assertEquals(4 + 16 + 3, test.post("stats", null, "{}").data().get("itemsRemovedByChat").getAsInt());
    }

    @Test
    void playerStateActionsChangeHealthFoodFireAndEffects() throws Exception {
        // From 20 health, 10 damage leaves 10 and healing 3 gives 13.
        test.run("hurt Steve 10 generic");
        post("heal_player", "{\"amount\":3}");
        assertEquals(13.0F, steve().getHealth());
        steve().getFoodData().setFoodLevel(5);
        // Food 5 plus 4 gives 9.
        post("feed_player", "{\"amount\":4}");
        assertEquals(9, steve().getFoodData().getFoodLevel());
        post("set_player_on_fire", "{\"seconds\":999}");
        // 999 seconds is capped at 60 seconds, which is 1200 ticks.
        assertEquals(60 * 20, steve().getRemainingFireTicks());
        // Drains the earlier output so commands() below sees only these five actions.
        test.printed();
        // Damage 500 is capped at 100. The effect's 9999 seconds becomes 300 and amplifier 300
        // becomes 255, with hideParticles passed as true.
        post("damage_player", "{\"amount\":500,\"damageType\":\"minecraft:fall\"}");
        post("add_potion_effect", "{\"effectId\":\"minecraft:speed\",\"seconds\":9999,\"amplifier\":300,\"hideParticles\":true}");
        post("remove_potion_effect", "{\"effectId\":\"minecraft:speed\"}");
        post("clear_bad_effects", "{\"effects\":[\"minecraft:poison\",\"minecraft:wither\"]}");
        assertEquals(List.of("damage Steve 100 minecraft:fall", "effect give Steve minecraft:speed 300 255 true", "effect clear Steve minecraft:speed",
                "effect clear Steve minecraft:poison", "effect clear Steve minecraft:wither"), commands());
        // Without an effects list there is nothing to clear.
        assertEquals("No effects were sent.", post("clear_bad_effects", "{}").message());
    }

    @Test
    void teleportsMoveByOffsetsRandomAxesOrRadius() throws Exception {
        // Offsets become a relative tp, ~5 ~2.5 ~. The flip turns the player 180 degrees of yaw
        // and sets pitch offset ~0.
        post("teleport_player", "{\"offsetX\":5,\"offsetY\":2.5}");
        post("flip_player_direction", "{}");
        assertEquals(List.of("execute as Steve at @s run tp @s ~5 ~2.5 ~", "execute as Steve at @s run tp @s ~ ~ ~ ~180 ~0"), commands());
        // Only Y is randomised. The regex accepts a bare ~, for zero, or a number, and the check
        // bounds that number by yRange 4.
        post("teleport_player", "{\"useRandomRange\":true,\"randomOffsetY\":true,\"yRange\":4}");
        Matcher axis = Pattern.compile("execute as Steve at @s run tp @s ~ ~(-?[0-9.E-]+)? ~").matcher(commands().get(0));
        assertTrue(axis.matches());
        assertTrue(axis.group(1) == null || Math.abs(Double.parseDouble(axis.group(1))) <= 4);
        // Even with maxRadius 99999, the horizontal distance stays within 500. An empty number
        // after ~ is read as 0.
        post("random_teleport", "{\"maxRadius\":99999}");
        Matcher radius = Pattern.compile("execute as Steve at @s run tp @s ~(\\S*) ~ ~(\\S*)").matcher(commands().get(0));
        assertTrue(radius.matches());
        double x = radius.group(1).isEmpty() ? 0 : Double.parseDouble(radius.group(1));
        double z = radius.group(2).isEmpty() ? 0 : Double.parseDouble(radius.group(2));
        assertTrue(Math.hypot(x, z) <= 500);
        // After the four teleport-style posts in this test, the counter reads 3.
        assertEquals(3, test.post("stats", null, "{}").data().get("teleportsByChat").getAsInt());
    }

    @Test
    void timeAndWeatherRunForTheWorldOrAtThePlayer() throws Exception {
        // "All Worlds" runs time set plainly, while the default runs it at Steve. The named time
        // is lowercased, as in "midnight".
        post("change_time", "{\"time\":\"Midnight\",\"world\":\"All Worlds\"}");
        post("set_time_day", "{}");
        post("set_time_night", "{\"world\":\"All Worlds\"}");
        // Weather duration 0 is raised to 1, 999999 is capped at 86400, and a missing value gives
        // 60.
        post("change_weather", "{\"weather\":\"Clear\",\"seconds\":0}");
        post("set_weather_rain", "{\"seconds\":999999}");
        post("set_weather_thunder", "{}");
        assertEquals(List.of("time set midnight", "execute at Steve run time set day", "time set night", "weather clear 1", "weather rain 86400", "weather thunder 60"), commands());
    }

    @Test
    void messagesGoToChatHotbarOrToast() throws Exception {
        // "&6" maps to gold, "&c" inside the text becomes a section-sign code, and hex colours are
        // lowercased. The separator is its own uncoloured component.
        post("send_player_message", "{\"message\":\"hi &cthere\",\"senderName\":\"Bob\",\"senderColor\":\"&6\",\"separator\":\" - \",\"messageColor\":\"#FF8800\"}");
        post("send_player_message", "{\"messageType\":\"Hotbar\",\"message\":\"bar\",\"messageColor\":\"Dark Red\"}");
        // A toast is three title commands: times 10 70 20, then the message as subtitle, then the
        // title in its colour ("RED" becomes red).
        post("send_player_message", "{\"messageType\":\"Toast\",\"title\":\"T\",\"message\":\"M\",\"titleColor\":\"RED\"}");
        // With only a message, the same text fills both subtitle and title.
        post("send_player_toast_message", "{\"message\":\"Only\"}");
        // Sender "$user" produces no sender component, and the message is sent with color white.
        post("send_player_chat_message", "{\"message\":\"x\",\"senderName\":\"$user\",\"messageColor\":\"&k\"}");
        assertEquals(List.of(
                "tellraw Steve [{\"text\":\"Bob\",\"color\":\"gold\"},{\"text\":\" - \"},{\"text\":\"hi \u00A7cthere\",\"color\":\"#ff8800\"}]",
                "title Steve actionbar {\"text\":\"bar\"}",
                "title Steve times 10 70 20", "title Steve subtitle {\"text\":\"M\"}", "title Steve title {\"text\":\"T\",\"color\":\"red\"}",
                "title Steve times 10 70 20", "title Steve subtitle {\"text\":\"Only\"}", "title Steve title {\"text\":\"Only\"}",
                "tellraw Steve [{\"text\":\"x\",\"color\":\"white\"}]"), commands());
        assertEquals("Message is empty.", post("send_player_chat_message", "{\"message\":\"  \"}").message());
        assertEquals("Message is empty.", post("send_player_hotbar_message", "{}").message());
        // A toast fails only when both title and message are blank.
        assertEquals("Toast title or message is required.", post("send_player_toast_message", "{\"title\":\" \"}").message());
    }

    @Test
    void bossbarIdPercentColourAndStyle() throws Exception {
        // "My Bar!" gets the mod's namespace, is lowercased, and has its space and "!" turned to
        // "_". Progress 150 is capped at max 100. "Notched 10" becomes notched_10.
        post("set_player_bossbar", "{\"bossbarId\":\"My Bar!\",\"title\":\"Hello\",\"titleColor\":\"aqua\",\"progressPercent\":150,\"bossbarColor\":\"Red\",\"bossbarStyle\":\"Notched 10\"}");
        assertEquals(List.of(
                "bossbar add firebotminecraftbridge:my_bar_ {\"text\":\"Hello\",\"color\":\"aqua\"}",
                "bossbar set firebotminecraftbridge:my_bar_ name {\"text\":\"Hello\",\"color\":\"aqua\"}",
                "bossbar set firebotminecraftbridge:my_bar_ max 100",
                "bossbar set firebotminecraftbridge:my_bar_ value 100",
                "bossbar set firebotminecraftbridge:my_bar_ color red",
                "bossbar set firebotminecraftbridge:my_bar_ style notched_10",
                "bossbar set firebotminecraftbridge:my_bar_ players Steve"), commands());
        // An id with its own namespace keeps it, lowercased. Progress -5 becomes 0, "Pink" maps to
        // purple and the unknown style "7" falls back to progress; subList(3, 6) picks the value,
        // color and style lines.
        post("set_player_bossbar", "{\"bossbarId\":\"Other:Bar\",\"title\":\"x\",\"progressPercent\":-5,\"bossbarColor\":\"Pink\",\"bossbarStyle\":\"7\"}");
        List<String> other = commands();
        assertEquals(List.of("bossbar set other:bar value 0", "bossbar set other:bar color purple", "bossbar set other:bar style progress"), other.subList(3, 6));
        assertEquals("Bossbar title is empty.", post("set_player_bossbar", "{\"bossbarId\":\"x\",\"title\":\"\"}").message());
        // An empty bossbar id is refused with 400.
        assertEquals(400, post("remove_player_bossbar", "{\"bossbarId\":\"\"}").status());
        // Removing uses the same id mapping as creation, so "My Bar!" again becomes
        // firebotminecraftbridge:my_bar_.
        post("remove_player_bossbar", "{\"bossbarId\":\"My Bar!\"}");
        assertEquals(List.of("bossbar remove firebotminecraftbridge:my_bar_"), commands());
    }

    @Test
    void serverCommandFillsPlaceholdersAndPlayerInfoTellsOnline() throws Exception {
        // Leading slashes are stripped, and both placeholders become Steve; result 1 is the
        // command's own return value.
        TestServer.Reply ran = post("send_server_command", "{\"command\":\"//say hi $player ($minecraftPlayerDisplayName)\"}");
        assertEquals(1, ran.data().get("result").getAsInt());
        assertEquals(List.of("say hi Steve (Steve)"), commands());
        // " / " is empty once the slash and spaces are stripped.
        assertEquals("Server command is empty.", post("send_server_command", "{\"command\":\" / \"}").message());
        // Text that does not parse as a command is refused with 400.
        assertEquals(400, post("send_server_command", "{\"command\":\"nonsense here\"}").status());

        String added = test.run("firebot whitelist add Alex");
        // The console reply contains Alex's new code starting at "HM-"; Alex is linked but never
        // joins.
        String alex = added.substring(added.indexOf("HM-")).trim();
        TestServer.Reply info = test.post("player_info", alex, "{}");
        assertEquals("Alex", info.data().get("playerDisplayName").getAsString());
        assertFalse(info.data().get("online").getAsBoolean());
        // player_info answers for an offline player, but an action that needs the player in the
        // world fails.
        assertEquals("Player is not online: Alex", test.post("feed_player", alex, "{}").message());
    }

    @Test
    void playerDeathQueuesPlayerDied() throws Exception {
        // Killing Steve with a zombie queues player_died with the attacker's id and name. Position
        // is whole-block coordinates of where he stood.
        test.run("die Steve zombie");
        JsonObject died = events().get(0).getAsJsonObject();
        assertEquals("player_died", died.get("type").getAsString());
        assertEquals("Steve was slain by Zombie", died.get("deathMessage").getAsString());
        assertEquals("mob", died.get("deathCause").getAsString());
        assertEquals("minecraft:zombie", died.get("attackerTypeId").getAsString());
        assertEquals("Zombie", died.get("attackerName").getAsString());
        assertEquals("Overworld", died.get("dimensionDisplayName").getAsString());
        assertEquals("X: 0, Y: 64, Z: 0", died.get("position").getAsString());
        test.run("die Steve lava");
        JsonObject burnt = events().get(0).getAsJsonObject();
        assertEquals("lava", burnt.get("deathCause").getAsString());
        // Death in lava has no attacker, so attackerTypeId is an empty string.
        assertEquals("", burnt.get("attackerTypeId").getAsString());
    }
}
