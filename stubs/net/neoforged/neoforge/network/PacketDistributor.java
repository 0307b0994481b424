// Stand-in for NeoForge's PacketDistributor: encodes a payload with its registered codec, decodes it as the player's connection would, and prints what the player received.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Version and optional flag are ignored here, whereas NeoForge sends only payloads the
        // player's connection negotiated.
        PayloadRegistrar.Registration registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " was not registered");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        CustomPacketPayload received = codec.decode(RegistryFriendlyByteBuf.wrap(buffer.toByteArray()));
        player.getServer().print(player.getGameProfile().name() + " <- " + payload.type().id() + " " + received);
    }
}
