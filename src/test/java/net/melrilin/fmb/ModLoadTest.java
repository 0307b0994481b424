/*
 * Builds the mod as NeoForge would, on a fresh mod bus with its own container, and checks its
 * setup before any server exists. It then checks the server config, the quest book payload
 * registration (version "4", optional), and that four permission nodes are gathered. Finally it
 * registers the commands on a bare server that writes console output to a buffer. It runs "firebot
 * whitelist add Steve" there and checks that the printed code matches the one saved in the
 * player-codes file.
 */
package net.melrilin.fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import net.melrilin.fmb.bridge.FirebotMinecraftBridge;
import net.melrilin.fmb.quests.QuestBookUpdatePayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L1: the mod as NeoForge loads it, before any server has started.
 */
class ModLoadTest {
    @Test
    void loadsAndAnswersWhitelistAddFromTheConsole(@TempDir Path world) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(FirebotMinecraftBridge.MODID);
        new FirebotMinecraftBridge(modBus, container);
        // Posting this event runs the mod's payload listener, so the registration read back below
        // exists.
        modBus.post(new RegisterPayloadHandlersEvent());

        assertNotNull(container.getConfig(ModConfig.Type.SERVER));
        PayloadRegistrar.Registration payload = PayloadRegistrar.registration(QuestBookUpdatePayload.TYPE.id());
        assertEquals("4", payload.version());
        assertTrue(payload.optional());
        // Permission nodes are collected on the global NeoForge bus, not the mod bus.
        assertEquals(4, NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes().size());

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        MinecraftServer server = new MinecraftServer(world, new PrintStream(console, true, StandardCharsets.UTF_8));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        Path codes = FMLPaths.CONFIGDIR.get().resolve("firebotminecraftbridge-player-codes.json");
        // Removes any earlier codes file so the code read back comes from this run.
        Files.deleteIfExists(codes);

        // The dispatcher returns 1 for the one successful command run.
        assertEquals(1, server.getCommands().getDispatcher().execute("firebot whitelist add Steve", server.createCommandSourceStack()));

        String feedback = console.toString(StandardCharsets.UTF_8).trim();
        // Two groups of five characters, drawn from an alphabet that excludes I, O, 0 and 1.
        assertTrue(feedback.matches("Haven Minecraft code for Steve: HM-[A-HJ-NP-Z2-9]{5}-[A-HJ-NP-Z2-9]{5}"), feedback);
        String saved = JsonParser.parseString(Files.readString(codes)).getAsJsonObject().get("Steve").getAsString();
        // The file maps the player name to the same code the console printed.
        assertEquals(feedback.substring(feedback.indexOf("HM-")), saved);
    }
}
