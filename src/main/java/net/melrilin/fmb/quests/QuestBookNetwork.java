/*
 * Registers the questbook update payload for server-to-client delivery and sends it to players. On
 * the client, it hands each arriving payload to a receiver that client code installs. The receiver
 * is shared static state. Updates that arrive before setClientReceiver is called are dropped.
 */
package net.melrilin.fmb.quests;

import java.util.List;
import java.util.function.Consumer;

import net.melrilin.fmb.bridge.FirebotMinecraftBridge;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class QuestBookNetwork {
    /**
     * Stays null until setClientReceiver is called.
     */
    private static Consumer<QuestBookUpdatePayload> clientReceiver;

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string "4" must match on both sides; optional() lets a connection go ahead
        // even when the other side lacks this channel.
        PayloadRegistrar registrar = event.registrar("4").optional();
        registrar.playToClient(
                QuestBookUpdatePayload.TYPE,
                QuestBookUpdatePayload.STREAM_CODEC,
                QuestBookNetwork::receiveQuestUpdate
        );
    }

    public static void setClientReceiver(Consumer<QuestBookUpdatePayload> receiver) {
        clientReceiver = receiver;
    }

    public static void sendToPlayer(ServerPlayer player, QuestBookEntry quest) {
        // Wraps one quest in a payload whose replaceActive flag is false.
        sendToPlayer(player, new QuestBookUpdatePayload(List.of(quest)));
    }

    public static void sendToPlayer(ServerPlayer player, QuestBookUpdatePayload payload) {
        try {
            // Send failures are caught and logged at debug level, so they never reach the caller.
            PacketDistributor.sendToPlayer(player, payload);
        } catch (Exception error) {
            FirebotMinecraftBridge.LOGGER.debug("Haven Minecraft questbook update was not sent to {}", player.getGameProfile().name(), error);
        }
    }

    private static void receiveQuestUpdate(QuestBookUpdatePayload payload, IPayloadContext context) {
        // Read once into a local so the null check and the later call use the same receiver even
        // if it is replaced in between.
        Consumer<QuestBookUpdatePayload> receiver = clientReceiver;
        if (receiver == null) {
            return;
        }

        // enqueueWork runs the receiver on the main game thread; an exception there is logged and
        // does not escape.
        context.enqueueWork(() -> receiver.accept(payload)).exceptionally(error -> {
            FirebotMinecraftBridge.LOGGER.error("Failed to read Haven Minecraft questbook update", error);
            return null;
        });
    }
}
