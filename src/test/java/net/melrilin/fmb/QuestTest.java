/*
 * Drives viewer quests from start to finish. A quest starts with start_quest over HTTP under
 * Steve's code, and console lines such as kill, mine, craft, walk and jump stand in for play. A
 * couple of ticks then let the quests apply the progress. State is read back from /quests, from
 * drained /events, and from the quest book payload lines printed for Steve. Each test calls start
 * itself with optional config lines, so a test can close the server and start it again on the same
 * world directory. Tests that do this rely on the quest file under serverconfig outliving the
 * restart.
 */
package net.melrilin.fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Q1 to Q8 and C6: viewer quests started over HTTP, advanced by play, claimed, abandoned and cleared.
 */
class QuestTest {
    /**
     * Shared by both starts within a test, so a restart sees the files the first server wrote.
     */
    @TempDir
    Path world;
    private TestServer test;
    private String code;

    /**
     * Can run twice in one test for a restart; each run joins Steve again and drains the join
     * output.
     */
    private void start(String... config) throws Exception {
        test = TestServer.start(world, config);
        code = test.join("Steve", false);
        test.printed();
    }

    @AfterEach
    void stop() {
        // start runs inside each test, so a test that fails before it leaves test null.
        if (test != null) {
            test.close();
        }
    }

    private TestServer.Reply quest(String data) throws Exception {
        return test.post("start_quest", code, data);
    }

    /**
     * Runs the console lines, then lets the quests tick.
     */
    private void play(String... lines) throws Exception {
        for (String line : lines) {
            test.run(line);
        }
        // Two ticks let quests take in the progress the console lines caused.
        test.ticks(2);
    }

    private JsonObject active(String questId) throws Exception {
        for (JsonElement quest : test.get("/quests").data().getAsJsonArray("quests")) {
            if (quest.getAsJsonObject().get("questId").getAsString().equals(questId)) {
                return quest.getAsJsonObject();
            }
        }
        // null means the quest is no longer listed, as for a rewardless quest once complete or a
        // rewarded one once claimed.
        return null;
    }

    private int progress(String questId) throws Exception {
        return active(questId).get("progress").getAsInt();
    }

    private List<String> eventTypes() throws Exception {
        List<String> types = new ArrayList<>();
        test.get("/events").data().getAsJsonArray("events").forEach(event -> types.add(event.getAsJsonObject().get("type").getAsString()));
        return types;
    }

    private String claim(String questId) throws Exception {
        return test.post("claim_quest_reward", code, "{\"questId\":\"" + questId + "\"}").message();
    }

    private ItemStack item(int slot) {
        return test.player("Steve").getInventory().getItem(slot);
    }

    @Test
    void startQuestRegistersItAndSendsTheQuestBook() throws Exception {
        start();
        // "Q1" is stored as q1. Targets split on commas and may include a tag. Each reward line
        // becomes a reward text line: an item row shows "Diamond x3", and a command row shows its
        // label, "Bonus".
        TestServer.Reply reply = quest("{\"questName\":\"Miner\",\"questId\":\"Q1\",\"viewerName\":\"Vee\",\"questType\":\"Mine Specific Block\","
                + "\"targetIds\":\"minecraft:stone, #minecraft:logs\",\"targetAmount\":3,\"hasReward\":true,"
                + "\"rewardItems\":\"minecraft:diamond x3\\ncommand | Bonus | give $player minecraft:apple 1\"}");
        assertTrue(reply.ok());
        assertEquals("quest_started", reply.data().get("type").getAsString());
        assertEquals("q1", reply.data().get("questId").getAsString());
        assertEquals("Diamond x3\nBonus", reply.data().get("rewardText").getAsString());
        assertEquals("Stone\nLogs", reply.data().get("targetNames").getAsString());
        // Several targets collapse into "Mine Blocks ++", while targetNames lists each one,
        // "Stone" and "Logs".
        assertEquals("Mine Blocks ++", reply.data().get("objectives").getAsString());
        // Starting a quest sends the quest book payload to Steve, and the server prints it as
        // sent.
        assertTrue(test.printed().contains("Steve <- firebotminecraftbridge:questbook_update QuestBookUpdatePayload[quests=[QuestBookEntry[id=q1, name=Miner, task=Mine Blocks ++, viewerName=Vee, status=active"));
        assertEquals("Miner: 0 / 3", active("q1").get("message").getAsString());

        // An objectives array makes the quest "Multiple Objectives", and its target is the sum 2 +
        // 1 = 3.
        TestServer.Reply multi = quest("{\"questName\":\"Two\",\"questId\":\"q2\",\"objectives\":[{\"questType\":\"Jump Count\",\"targetAmount\":2},{\"questType\":\"Kill Any Mob\",\"targetAmount\":1}]}");
        assertEquals("Multiple Objectives", multi.data().get("questType").getAsString());
        assertEquals("1. Jump - 0 / 2\n2. Kill Mob - 0 / 1", multi.data().get("objectives").getAsString());
        assertEquals(3, multi.data().get("target").getAsInt());
    }

    @Test
    void invalidQuestStartsFailWithABridgeMessage() throws Exception {
        start();
        // Each bad request pairs with its exact message. Errors inside an objective are prefixed
        // with its 1-based number.
        String[][] cases = {
                {"{\"questName\":\" \"}", "Quest Name is required."},
                {"{\"questName\":\"Q\",\"questType\":\"Kill Specific Mob\",\"targetIds\":\"minecraft:dragonx\"}", "Objective 1: Unknown mob target: minecraft:dragonx"},
                {"{\"questName\":\"Q\",\"questType\":\"Mine Specific Block\"}", "Objective 1: Mine Specific Block needs at least one target ID."},
                {"{\"questName\":\"Q\",\"questType\":\"Kill Specific Mob\",\"targetIds\":\"minecraft:zombie|Tags:[\\\"a\\\"]\"}", "Objective 1: Mob target data must be wrapped in { }."},
                {"{\"questName\":\"Q\",\"questType\":\"Pick Up Specific Item\",\"targetIds\":\"minecraft:stick|{a:[1}\"}", "Objective 1: Item target data has unbalanced brackets or quotes."},
                {"{\"questName\":\"Q\",\"rewardItems\":\"minecraft:diamond xx\"}", "Reward amount must be a number: xx"},
                {"{\"questName\":\"Q\",\"rewardItems\":\"minecraft:diamond weight=a\"}", "Reward weight must be a number: weight=a"},
                {"{\"questName\":\"Q\",\"rewardItems\":\"minecraft:bedrock\"}", "Quest reward is blacklisted: minecraft:bedrock"},
                {"{\"questName\":\"Q\",\"rewardItems\":\"minecraft:gold\"}", "Unknown item: minecraft:gold"},
                {"{\"questName\":\"Q\",\"hasReward\":true}", "Rewards need at least one reward row."},
                {"{\"questName\":\"Q\",\"rewardItems\":\"command | Empty | \"}", "Command Reward needs a command."},
        };
        for (String[] bad : cases) {
            TestServer.Reply reply = quest(bad[0]);
            assertEquals(400, reply.status(), bad[0]);
            assertEquals(bad[1], reply.message());
        }
        List<String> types = eventTypes();
        // Each rejected start queued one bridge_message and registered no quest.
        assertEquals(cases.length, types.size());
        assertTrue(types.stream().allMatch("bridge_message"::equals));
        assertEquals(0, test.get("/quests").data().getAsJsonArray("quests").size());
    }

    @Test
    void playAdvancesEachKindOfObjective() throws Exception {
        start();
        // Ten objectives, one of each kind. The play lines below meet every target exactly, so the
        // quest completes.
        quest("{\"questName\":\"All\",\"questId\":\"all\",\"objectives\":["
                + "{\"questType\":\"Kill Any Mob\",\"targetAmount\":1},{\"questType\":\"Mine Specific Block\",\"targetIds\":\"minecraft:stone\",\"targetAmount\":1},"
                + "{\"questType\":\"Craft Specific Item Amount\",\"targetIds\":\"minecraft:stick\",\"targetAmount\":4},{\"questType\":\"Pick Up Any Item\",\"targetAmount\":3},"
                + "{\"questType\":\"Deal Damage\",\"targetAmount\":5},{\"questType\":\"Take Damage\",\"targetAmount\":2},{\"questType\":\"Walk Distance\",\"targetAmount\":6},"
                + "{\"questType\":\"Sprint Distance\",\"targetAmount\":7},{\"questType\":\"Swim Distance\",\"targetAmount\":8},{\"questType\":\"Jump Count\",\"targetAmount\":9}]}");
        play("kill Steve cow", "mine Steve stone", "craft Steve stick 4", "pickup Steve bone 3", "attack Steve pig 5", "hurt Steve 2 generic",
                "walk Steve 6", "sprint Steve 7", "swim Steve 8", "jump Steve 9");
        // The completion event lists each objective by number with its final count.
        assertEquals("1. Kill Mob - 1 / 1\n2. Mine Stone - 1 / 1\n3. Craft Stick - 4 / 4\n4. Pick up Items - 3 / 3\n5. Deal Damage - 5 / 5\n"
                + "6. Take Damage - 2 / 2\n7. Walk Distance - 6 / 6\n8. Sprint Distance - 7 / 7\n9. Swim Distance - 8 / 8\n10. Jump - 9 / 9",
                test.get("/events").data().getAsJsonArray("events").asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(event -> event.get("type").getAsString().equals("quest_completed")).findFirst().orElseThrow().get("objectives").getAsString());
    }

    @Test
    void statisticsCountFromTheQuestsStartAndEventsFillTheRest() throws Exception {
        start();
        // The walking and mining here happen before either quest starts, so they must not count.
        play("walk Steve 5", "mine Steve stone", "mine Steve stone");
        quest("{\"questName\":\"W\",\"questId\":\"w\",\"questType\":\"Walk Distance\",\"targetAmount\":10}");
        quest("{\"questName\":\"M\",\"questId\":\"m\",\"questType\":\"Mine Specific Block\",\"targetIds\":\"#minecraft:mineable/pickaxe\",\"targetAmount\":10}");
        // Only the 3 blocks walked after the start count, giving 3. The pickaxe tag takes stone
        // and coal ore but not dirt, giving 2.
        play("walk Steve 3", "mine Steve stone", "mine Steve coal_ore", "mine Steve dirt");
        assertEquals(3, progress("w"));
        assertEquals(2, progress("m"));
        // Without a statistic behind it, mining advances by its event alone.
        test.player("Steve").getStats().increment(net.minecraft.stats.Stats.BLOCK_MINED.get(BuiltInRegistries.BLOCK.getValue(Identifier.parse("stone"))), -5);
        assertEquals(2, progress("m"));
    }

    @Test
    void killTargetsMatchTagsAndCommandTags() throws Exception {
        start();
        // Targets are the skeletons tag, or a zombie carrying both tags boss and viewer.
        quest("{\"questName\":\"K\",\"questId\":\"k\",\"questType\":\"Kill Specific Mob\",\"targetIds\":\"#minecraft:skeletons\\nminecraft:zombie|{Tags:[\\\"boss\\\",\\\"viewer\\\"]}\",\"targetAmount\":10}");
        // A tagless zombie, a zombie with only boss, and a creeper all miss, so progress stays 0.
        play("kill Steve zombie", "kill Steve zombie boss", "kill Steve creeper");
        assertEquals(0, progress("k"));
        // The zombie has both tags in another order, and both skeleton kinds are in the tag,
        // making 3.
        play("kill Steve zombie viewer boss", "kill Steve wither_skeleton", "kill Steve skeleton");
        assertEquals(3, progress("k"));
        assertEquals("Kill Mobs ++", active("k").get("objectives").getAsString());
        // A target with data is marked with "*", while a tag shows its readable name.
        assertEquals("Skeletons\nZombie*", active("k").get("targetNames").getAsString());
    }

    @Test
    void damageFiltersChooseWhichHitsCount() throws Exception {
        start();
        quest("{\"questName\":\"F\",\"questId\":\"fire\",\"questType\":\"Take Damage\",\"damageFilter\":\"Fire\",\"targetAmount\":50}");
        quest("{\"questName\":\"P\",\"questId\":\"arrow\",\"questType\":\"Take Damage\",\"damageFilter\":\"Projectile\",\"targetAmount\":50}");
        quest("{\"questName\":\"S\",\"questId\":\"sword\",\"questType\":\"Deal Damage\",\"damageFilter\":\"Holding Sword\",\"targetAmount\":50}");
        quest("{\"questName\":\"U\",\"questId\":\"undead\",\"questType\":\"Deal Damage to Specific Mob\",\"targetIds\":\"#minecraft:undead\",\"targetAmount\":50}");
        // Fire counts on_fire 2.4 and lava 0.2, which add to 2.6 and show as 3. Projectile counts
        // the arrow's 4. With nothing held, the sword quest gets 0, and the undead quest counts
        // the zombie's 6.
        play("hurt Steve 3 fall", "hurt Steve 2.4 on_fire", "hurt Steve 0.2 lava", "hurt Steve 4 arrow", "attack Steve zombie 6");
        assertEquals(3, progress("fire"));
        assertEquals(4, progress("arrow"));
        assertEquals(0, progress("sword"));
        assertEquals(6, progress("undead"));
        // The sword lands in slot 0, the main hand, so Holding Sword applies from here on.
        test.post("give_item", code, "{\"itemId\":\"minecraft:iron_sword\"}");
        play("attack Steve cow 2.6", "attack Steve skeleton 1");
        // The cow's 2.6 and the skeleton's 1 add to 3.6 and show as 4. Only the skeleton is
        // undead, so 6 + 1 = 7.
        assertEquals(4, progress("sword"));
        assertEquals(7, progress("undead"));
    }

    @Test
    void craftXTimesCountsCraftsAndAmountCountsItems() throws Exception {
        start();
        // Two crafts of 4 sticks each give 2 crafts, 8 sticks and 8 items. The 4 planks make 12
        // items, which shows as 10.
        quest("{\"questName\":\"C\",\"questId\":\"c\",\"objectives\":[{\"questType\":\"Craft Specific Item X Times\",\"targetIds\":\"minecraft:stick\",\"targetAmount\":10},"
                + "{\"questType\":\"Craft Specific Item Amount\",\"targetIds\":\"minecraft:stick\",\"targetAmount\":10},{\"questType\":\"Craft Any Item\",\"targetAmount\":10}]}");
        play("craft Steve stick 4", "craft Steve stick 4", "craft Steve oak_planks 4");
        assertEquals("1. Craft Stick - 2 / 10\n2. Craft Stick - 8 / 10\n3. Craft Items - 10 / 10", active("c").get("objectives").getAsString());
        // Quest progress is the sum of the objectives: 2 + 8 + 10 = 20.
        assertEquals(20, progress("c"));
    }

    @Test
    void pickUpCountsOnlyWhatFitsInTheInventory() throws Exception {
        start();
        quest("{\"questName\":\"P\",\"questId\":\"p\",\"questType\":\"Pick Up Any Item\",\"targetAmount\":64}");
        // 35 slots hold full dirt stacks and the last holds 60 bones, leaving room for only 4 of
        // the 10 bones picked up.
        for (int slot = 0; slot < 36; slot++) {
            test.run(slot < 35 ? "give Steve minecraft:dirt 64" : "give Steve minecraft:bone 60");
        }
        play("pickup Steve bone 10");
        assertEquals(4, progress("p"));
    }

    @Test
    void progressEventsWaitForTheIntervalAndCompletionIsAnnouncedOnce() throws Exception {
        // A 20-tick interval for progress events. After 5 ticks only quest_started is queued;
        // after 30 more the progress event appears.
        start("questUpdateIntervalTicks = 20");
        quest("{\"questName\":\"J\",\"questId\":\"j\",\"targetAmount\":3,\"rewardItems\":\"minecraft:diamond\"}");
        test.run("jump Steve");
        test.ticks(5);
        assertEquals(List.of("quest_started"), eventTypes());
        test.ticks(30);
        assertEquals(List.of("quest_progress"), eventTypes());
        // Six jumps against a target of 3 complete the quest. The message stays at 3 / 3, and the
        // quest stays listed because its reward is unclaimed.
        play("jump Steve 5");
        test.ticks(30);
        assertEquals(List.of("quest_completed"), eventTypes());
        assertEquals(1, test.post("stats", null, "{}").data().get("questsCompletedByChat").getAsInt());
        assertEquals("J: 3 / 3", active("j").get("message").getAsString());
    }

    @Test
    void aCompletedQuestIsNotAnnouncedAgainAfterARestartWithItsPlayerAway() throws Exception {
        start("questUpdateIntervalTicks = 20");
        quest("{\"questName\":\"J\",\"questId\":\"j\",\"targetAmount\":1,\"rewardItems\":\"minecraft:diamond\"}");
        play("jump Steve");
        assertTrue(eventTypes().contains("quest_completed"));
        test.close();
        // Same world, so the completed quest reloads. Neither ticking nor Steve joining again
        // queues another quest_completed, and the claim still works.
        test = TestServer.start(world, "questUpdateIntervalTicks = 20");
        test.ticks(25);
        test.run("join Steve");
        test.ticks(25);
        assertEquals(List.of(), eventTypes());
        assertEquals("Claimed quest reward.", claim("j"));
    }

    @Test
    void rewardlessQuestsCompleteByThemselvesAndRewardedOnesWaitForTheClaim() throws Exception {
        start();
        quest("{\"questName\":\"Free\",\"questId\":\"free\",\"targetAmount\":1}");
        quest("{\"questName\":\"Paid\",\"questId\":\"paid\",\"targetAmount\":1,\"rewardItems\":\"minecraft:diamond x3\\ncommand | Apple | give $player minecraft:apple 2\"}");
        // A rewarded quest cannot be claimed before it completes.
        assertEquals("That quest is not completed yet.", claim("paid"));
        play("jump Steve");
        assertEquals(null, active("free"));
        assertTrue(active("paid") != null);
        test.printed();
        // Claiming from the console as Steve puts the 3 diamonds in slot 0 and the command's 2
        // apples in slot 1, then removes the quest.
        assertFalse(test.run("as Steve firebot quest claim paid").contains("error"));
        assertEquals("3 minecraft:diamond", item(0).toString());
        assertEquals("2 minecraft:apple", item(1).toString());
        assertEquals(null, active("paid"));
        assertEquals("That quest reward is already claimed.", claim("paid"));
        // Only the last line of output is compared.
        assertEquals("[Steve] error: That quest reward is already claimed.", test.run("as Steve firebot quest claim paid").trim().lines().reduce((a, b) -> b).orElse(""));
        assertEquals("That completed quest was not found.", claim("nothing"));
    }

    @Test
    void randomRewardGivesOneRowByWeight() throws Exception {
        start();
        // Weights 1 and 100000 make the emerald row, index 1 in zero-based order, the one drawn
        // here. Only that row is given, so slot 1 stays empty.
        quest("{\"questName\":\"R\",\"questId\":\"r\",\"targetAmount\":1,\"randomReward\":true,\"rewardItems\":\"minecraft:diamond weight=1\\nminecraft:emerald x2 weight=100000\"}");
        play("jump Steve");
        assertEquals("Claimed quest reward.", claim("r"));
        assertEquals("2 minecraft:emerald", item(0).toString());
        assertTrue(item(1).isEmpty());
        assertTrue(test.run("as Steve firebot quest sync").contains("randomReward=true, rewardClaimed=true, selectedRewardIndex=1"));
    }

    @Test
    void anInvalidRewardCommandBlocksTheClaim() throws Exception {
        start();
        // The command row does not parse, so the claim fails every time. The diamond row is not
        // given either, and the quest stays listed.
        quest("{\"questName\":\"B\",\"questId\":\"b\",\"targetAmount\":1,\"rewardItems\":\"minecraft:diamond\\ncommand | Oops | summonx zombie\"}");
        play("jump Steve");
        assertEquals("Invalid command quest reward: Unexpected text at position 0", claim("b"));
        assertEquals("Invalid command quest reward: Unexpected text at position 0", claim("b"));
        assertTrue(item(0).isEmpty());
        assertTrue(active("b") != null);
    }

    @Test
    void abandonByIdOrEveryQuestOfThePlayer() throws Exception {
        start();
        // Alex is linked and online but owns none of Steve's quests, so he cannot abandon a1.
        test.run("firebot whitelist add Alex");
        test.run("join Alex");
        quest("{\"questName\":\"A\",\"questId\":\"a1\"}");
        quest("{\"questName\":\"A\",\"questId\":\"a2\"}");
        quest("{\"questName\":\"A\",\"questId\":\"a3\"}");
        test.printed();
        assertEquals("[Alex] error: That active quest was not found.", test.run("as Alex firebot quest abandon a1").trim());
        assertTrue(test.run("as Steve firebot quest abandon a1").contains("status=abandoned"));
        // An empty questId abandons each remaining active quest of Steve's, here a2 and a3; the
        // reply names a3.
        TestServer.Reply all = test.post("abandon_quest", code, "{\"questId\":\"\"}");
        assertEquals("quest_abandoned", all.data().get("type").getAsString());
        assertEquals("a3", all.data().get("questId").getAsString());
        assertEquals(0, test.get("/quests").data().getAsJsonArray("quests").size());
        // The console abandon of a1 and the two abandons here make three quest_abandoned events.
        assertEquals(List.of("quest_started", "quest_started", "quest_started", "quest_abandoned", "quest_abandoned", "quest_abandoned"), eventTypes());
        assertEquals("No active viewer quest was found.", test.post("abandon_quest", code, "{}").message());
    }

    @Test
    void clearTakesOnlyFinishedQuestsAway() throws Exception {
        start();
        // p completes with an unclaimed reward and a is abandoned; clear_quest refuses p while its
        // reward waits.
        quest("{\"questName\":\"P\",\"questId\":\"p\",\"targetAmount\":1,\"rewardItems\":\"minecraft:stick\"}");
        quest("{\"questName\":\"A\",\"questId\":\"a\",\"targetAmount\":5}");
        play("jump Steve");
        test.post("abandon_quest", code, "{\"questId\":\"a\"}");
        assertEquals("That quest was not found.", test.post("clear_quest", code, "{\"questId\":\"p\"}").message());
        claim("p");
        test.printed();
        // After the claim, clearing p sends an entry with blank fields and status removed.
        assertTrue(test.run("as Steve firebot quest clear p").contains("id=p, name=, task=, viewerName=, status=removed"));
        // "A" finds the quest stored as a; once cleared, a second clear fails and sync no longer
        // lists it.
        assertEquals("Cleared abandoned quest.", test.post("clear_quest", code, "{\"questId\":\"A\"}").message());
        assertEquals("[Steve] error: That quest was not found.", test.run("as Steve firebot quest clear a").lines().reduce((x, y) -> y).orElse(""));
        assertFalse(test.run("as Steve firebot quest sync").contains("id=a,"));
    }

    @Test
    void syncSendsEveryQuestOfThePlayerInOnePayload() throws Exception {
        start();
        // Leaves one quest in each state: done completed, gone abandoned, open active. Without a
        // questType the task is Jump, and without a viewerName it is Viewer.
        quest("{\"questName\":\"Done\",\"questId\":\"done\",\"targetAmount\":1}");
        play("jump Steve");
        quest("{\"questName\":\"Gone\",\"questId\":\"gone\"}");
        test.post("abandon_quest", code, "{\"questId\":\"gone\"}");
        quest("{\"questName\":\"Open\",\"questId\":\"open\",\"questType\":\"Swim Distance\"}");
        play();
        test.printed();
        String sync = test.run("as Steve firebot quest sync");
        // One payload only, listing active before completed before abandoned and ending with
        // replaceActive=true.
        assertEquals(1, sync.split("Steve <- ").length - 1);
        assertTrue(sync.indexOf("id=open, name=Open, task=Swim Distance, viewerName=Viewer, status=active") < sync.indexOf("id=done, name=Done, task=Jump, viewerName=Viewer, status=completed"));
        assertTrue(sync.indexOf("id=done,") < sync.indexOf("id=gone, name=Gone, task=Jump, viewerName=Viewer, status=abandoned"));
        assertTrue(sync.trim().endsWith("replaceActive=true]"));
        // Joining sends the same payload as the sync command.
        assertEquals(sync, test.run("join Steve").substring("Steve joined the game\n".length()));
        assertEquals("error: A player is required to run this command here", test.run("firebot quest sync").trim());
    }

    @Test
    void questsAndTheirBaselinesSurviveARestart() throws Exception {
        start();
        // 40 blocks walked before the walk quest starts become its saved baseline, startWalkBlocks
        // 40.
        test.run("walk Steve 40");
        quest("{\"questName\":\"Walk\",\"questId\":\"walk\",\"questType\":\"Walk Distance\",\"targetAmount\":10,\"rewardItems\":\"minecraft:stick\"}");
        quest("{\"questName\":\"Kills\",\"questId\":\"kills\",\"objectives\":[{\"questType\":\"Kill Any Mob\",\"targetAmount\":3},{\"questType\":\"Jump Count\",\"targetAmount\":2}]}");
        quest("{\"questName\":\"Gone\",\"questId\":\"gone\"}");
        test.post("abandon_quest", code, "{\"questId\":\"gone\"}");
        play("walk Steve 4", "kill Steve cow");
        JsonObject walk = active("walk");
        JsonObject kills = active("kills");
        test.printed();
        String before = test.run("as Steve firebot quest sync");
        test.close();
        assertTrue(Files.readString(world.resolve("serverconfig").resolve("firebotminecraftbridge-active-quests.json")).contains("\"startWalkBlocks\":40"));

        start();
        play();
        test.printed();
        assertEquals(before, test.run("as Steve firebot quest sync"));
        assertEquals(walk.get("message"), active("walk").get("message"));
        assertEquals(kills.get("objectives"), active("kills").get("objectives"));
        // Against the reloaded baselines, walk reaches 4 + 2 = 6 and kills reaches 1 + 1 = 2.
        play("walk Steve 2", "kill Steve cow");
        assertEquals(6, progress("walk"));
        assertEquals("1. Kill Mobs - 2 / 3\n2. Jump - 0 / 2", active("kills").get("objectives").getAsString());
    }

    @Test
    void anUnreadableQuestFileIsKeptBesideTheNewOne() throws Exception {
        Path quests = world.resolve("serverconfig").resolve("firebotminecraftbridge-active-quests.json");
        Files.createDirectories(quests.getParent());
        // A truncated quest file; after start and close, its exact text sits in a ".broken" file
        // beside the new one.
        Files.writeString(quests, "{\"quests\":[{\"questId\":\"old\"");
        start();
        test.close();
        assertEquals("{\"quests\":[{\"questId\":\"old\"", Files.readString(quests.resolveSibling("firebotminecraftbridge-active-quests.json.broken")));
    }
}
