/*
 * Starts a DedicatedServer through TestServer on a JUnit temporary world and checks the HTTP
 * bridge from outside. The checks cover the health reply while the server runs, that nothing
 * listens after stop, the method each endpoint requires, and that values from the world's server
 * config reach the bridge. Each test gets its own world folder, and TestServer.start picks a free
 * port, so tests share neither a listener nor files.
 */
package net.melrilin.fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L2, L3 and H1: the bridge listens from the world's config while the server runs.
 */
class ServerLifecycleTest {
    @Test
    void bridgeAnswersHealthWhileRunningAndClosesOnStop(@TempDir Path world) throws Exception {
        TestServer test = TestServer.start(world);
        TestServer.Reply health = test.get("/health");
        assertEquals(200, health.status());
        assertEquals("{\"ok\":true,\"message\":\"Willowbrook Minecraft bridge is running.\"}", health.body().toString());

        // close runs the console stop command, so the active-quests file is checked after stop,
        // and the next GET must fail to connect because the port is no longer listening.
        test.close();
        assertTrue(Files.exists(world.resolve("serverconfig").resolve("firebotminecraftbridge-active-quests.json")));
        assertThrows(ConnectException.class, () -> test.get("/health"));
    }

    @Test
    void eachEndpointRefusesTheWrongMethod(@TempDir Path world) throws Exception {
        try (TestServer test = TestServer.start(world)) {
            for (String path : new String[] {"/events", "/stats", "/quests"}) {
                TestServer.Reply reply = test.send("POST", path, "{}");
                assertEquals(405, reply.status(), path);
                // Every endpoint in the loop answers 405 with a JSON body whose message names the
                // required method; /firebot is the reverse and takes only POST.
                assertEquals("GET required.", reply.message());
            }
            TestServer.Reply reply = test.get("/firebot");
            assertEquals(405, reply.status());
            assertEquals("POST required.", reply.message());
        }
    }

    @Test
    void theWorldsConfigSetsLimitsAndTheServerBlacklist(@TempDir Path world) throws Exception {
        // Extra lines are written after the port line of the server TOML, so limits reports 7 and
        // give_item refuses only the listed item while another id still succeeds.
        try (TestServer test = TestServer.start(world, "maxItemAmount = 7", "itemBlacklist = [\"minecraft:diamond\"]")) {
            assertEquals(7, test.post("limits", null, "{}").data().get("maxItemAmount").getAsInt());
            String code = test.join("Steve", false);
            assertEquals("Item is blacklisted: minecraft:diamond", test.post("give_item", code, "{\"itemId\":\"minecraft:diamond\"}").message());
            assertTrue(test.post("give_item", code, "{\"itemId\":\"minecraft:bedrock\"}").ok());
        }
    }
}
