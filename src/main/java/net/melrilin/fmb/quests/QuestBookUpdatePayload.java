/*
 * Carries a batch of quest entries plus a replaceActive flag to the client. The wire format is a
 * varint count, that many entries, and then the boolean. Both the encode and decode sides cap the
 * count at 64 entries.
 */
package net.melrilin.fmb.quests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record QuestBookUpdatePayload(List<QuestBookEntry> quests, boolean replaceActive) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<QuestBookUpdatePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("firebotminecraftbridge", "questbook_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestBookUpdatePayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.encode(buffer),
            QuestBookUpdatePayload::new
    );

    public QuestBookUpdatePayload(List<QuestBookEntry> quests) {
        // Defaults replaceActive to false.
        this(quests, false);
    }

    public QuestBookUpdatePayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the entries are read before the trailing
        // boolean, matching the order encode writes them.
        this(readQuests(buffer), buffer.readBoolean());
    }

    private static List<QuestBookEntry> readQuests(RegistryFriendlyByteBuf buffer) {
        // Clamps the count to the range 0 to 64: a read of 100 gives 64 and a negative value gives
        // 0.
        int count = Math.max(0, Math.min(64, buffer.readVarInt()));
        List<QuestBookEntry> quests = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            quests.add(new QuestBookEntry(buffer));
        }
        return quests;
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        // A list of 70 quests writes a count of 64, and entries 64 to 69 are silently left out.
        int count = Math.max(0, Math.min(64, quests.size()));
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            quests.get(i).encode(buffer);
        }
        buffer.writeBoolean(replaceActive);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // The registrar matches this type when routing the payload to its handler.
        return TYPE;
    }
}
