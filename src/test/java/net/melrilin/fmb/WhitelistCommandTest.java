/*
 * Drives the /firebot whitelist and code commands through TestServer's console, where an "as Name"
 * line runs a command for a joined player and prints the reply prefixed with [Name]. The tests pin
 * the exact reply texts. They check that names match regardless of case and that only the console
 * and operators may manage the list. They also check that codes live in a per-world JSON file,
 * which outlives a restart and is set aside when it cannot be parsed.
 */
package net.melrilin.fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C1 to C5: the /firebot whitelist and code commands, typed in the console or by a joined player.
 */
class WhitelistCommandTest {
    private static final String CODE = "HM-[A-HJ-NP-Z2-9]{5}-[A-HJ-NP-Z2-9]{5}";

    @Test
    void addGivesACodeAndKeepsItInTheWorld(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            String added = test.run("firebot whitelist add Steve").trim();
            assertTrue(added.matches("Haven Minecraft code for Steve: " + CODE), added);
            String code = added.substring(added.indexOf("HM-"));
            // Adding "steve" again returns the same code and echoes the name as typed, so a name
            // already listed in another case gets no new code.
            assertEquals("Haven Minecraft code for steve: " + code, test.run("firebot whitelist add steve").trim());
            // The saved file keeps the name in the case it was first added.
            assertTrue(Files.readString(world.resolve("serverconfig").resolve("firebotminecraftbridge-player-codes.json")).contains("\"Steve\":\"" + code + "\""));
        }
    }

    @Test
    void listNamesThePlayersOrSaysNone(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            assertEquals("No players are whitelisted for Haven Minecraft.", test.run("firebot whitelist list").trim());
            test.run("firebot whitelist add Steve");
            test.run("firebot whitelist add Alex");
            assertEquals("Haven Minecraft whitelisted players: Steve, Alex", test.run("firebot whitelist list").trim());
        }
    }

    @Test
    void removeFreesTheNameAndRefusesOneNotListed(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            String code = test.join("Steve", false);
            // Removal matches case-insensitively and echoes the typed name; the lines below show
            // it also cuts off the code for the code command and for player_info, which answers
            // 401.
            assertEquals("Removed STEVE from Haven Minecraft whitelist.", test.run("firebot whitelist remove STEVE").trim());
            assertEquals("error: Bob is not whitelisted for Haven Minecraft.", test.run("firebot whitelist remove Bob").trim());
            assertEquals("No players are whitelisted for Haven Minecraft.", test.run("firebot whitelist list").trim());
            assertEquals("[Steve] error: You are not whitelisted for Haven Minecraft.", test.run("as Steve firebot code").trim());
            assertEquals(401, test.post("player_info", code, "{}").status());
        }
    }

    @Test
    void onlyTheConsoleAndOperatorsManageTheWhitelist(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            test.join("Steve", false);
            test.join("Alex", true);
            for (String command : new String[] {"list", "add Bob", "remove Bob"}) {
                // For a non-operator the whitelist branches are unusable, so parsing stops at
                // "whitelist" with no argument error recorded, and the dispatcher reports an
                // incorrect argument instead of a permission message.
                assertTrue(test.run("as Steve firebot whitelist " + command).startsWith("[Steve] error: Incorrect argument for command"), command);
            }
            assertEquals("[Alex] Haven Minecraft whitelisted players: Steve, Alex", test.run("as Alex firebot whitelist list").trim());
            assertTrue(test.run("as Alex firebot whitelist add Bob").startsWith("[Alex] Haven Minecraft code for Bob: HM-"));
            assertTrue(test.run("as Alex firebot whitelist remove Bob").startsWith("[Alex] Removed Bob"));
        }
    }

    @Test
    void codeAnswersOnlyAWhitelistedPlayer(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            String code = test.join("Steve", false);
            test.run("join Alex");
            assertEquals("[Steve] Your Haven Minecraft code: " + code, test.run("as Steve firebot code").trim());
            assertEquals("[Alex] error: You are not whitelisted for Haven Minecraft.", test.run("as Alex firebot code").trim());
            // From the console the code command has no player and fails with this fixed error.
            assertEquals("error: A player is required to run this command here", test.run("firebot code").trim());
        }
    }

    @Test
    void anUnreadableCodesFileIsKeptBesideTheNewOne(@TempDir Path world) throws Exception {
        Path codes = world.resolve("serverconfig").resolve("firebotminecraftbridge-player-codes.json");
        Files.createDirectories(codes.getParent());
        // The file is cut off mid-object so it cannot be parsed; after the server adds Steve and
        // stops, this exact text must be found in a .broken file beside it.
        Files.writeString(codes, "{\"Alex\":\"HM-AAAAA-BBBBB\",\"Bob\":");
        try (TestServer test = TestServer.start(world)) {
            test.run("firebot whitelist add Steve");
        }
        assertEquals("{\"Alex\":\"HM-AAAAA-BBBBB\",\"Bob\":", Files.readString(codes.resolveSibling("firebotminecraftbridge-player-codes.json.broken")));
    }

    @Test
    void codesArePerWorldAndSurviveARestart(@TempDir Path world, @TempDir Path otherWorld) throws Exception {
        String code;
        try (TestServer test = TestServer.start(world)) {
            test.run("firebot whitelist add Steve");
            code = test.join("Alex", false);
            // Two players in the same world get different codes.
            assertNotEquals(code, test.join("Steve", false));
        }
        try (TestServer test = TestServer.start(otherWorld)) {
            // A second world starts with an empty list, so codes are kept per world folder.
            assertEquals("No players are whitelisted for Haven Minecraft.", test.run("firebot whitelist list").trim());
        }
        try (TestServer test = TestServer.start(world)) {
            test.run("join Alex");
            assertEquals("[Alex] Your Haven Minecraft code: " + code, test.run("as Alex firebot code").trim());
            // player_info takes the code lowercased with a trailing space, so the bridge ignores
            // case and surrounding whitespace when looking it up.
            assertEquals("Alex", test.post("player_info", code.toLowerCase() + " ", "{}").data().get("playerName").getAsString());
        }
    }
}
