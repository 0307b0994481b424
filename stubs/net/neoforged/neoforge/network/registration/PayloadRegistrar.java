// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec, handler, version and whether it is optional.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration(String version, boolean optional, StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<Identifier, Registration> REGISTERED = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        StreamCodec<RegistryFriendlyByteBuf, T> typed = (StreamCodec<RegistryFriendlyByteBuf, T>) codec;
        // A repeated id replaces the earlier registration here, whereas NeoForge throws on
        // duplicate payload ids.
        REGISTERED.put(type.id(), new Registration(version, optional, typed, handler));
        return this;
    }

    public static Registration registration(Identifier type) {
        return REGISTERED.get(type);
    }
}
