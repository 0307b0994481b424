/*
 * Holds one quest's display data for the client questbook and converts it to and from the network
 * buffer. The buffer constructor must read fields in exactly the order encode writes them, with
 * the same kind and the same length limit for each. Any field added or moved has to change in both
 * places, or every later field is misread.
 */
package net.melrilin.fmb.quests;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record QuestBookEntry(
        String id,
        String name,
        String task,
        String viewerName,
        String status,
        String questType,
        String targetIds,
        String targetNames,
        String rewardText,
        String rewardItems,
        String rewardVisibility,
        boolean randomReward,
        boolean rewardClaimed,
        int selectedRewardIndex,
        String playerName,
        String dimensionName,
        String position,
        int progress,
        int target
) {
    /**
     * Pairs encode with the buffer constructor so the payload codec can write and read entries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestBookEntry> STREAM_CODEC = StreamCodec.ofMember(QuestBookEntry::encode, QuestBookEntry::new);

    /**
     * Reads in record component order. Each readUtf limit matches the writeUtf limit in encode; a
     * longer string makes the read fail instead of being cut short.
     */
    public QuestBookEntry(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUtf(160),
                buffer.readUtf(160),
                buffer.readUtf(1000),
                buffer.readUtf(160),
                buffer.readUtf(32),
                buffer.readUtf(80),
                buffer.readUtf(1024),
                buffer.readUtf(1024),
                buffer.readUtf(640),
                buffer.readUtf(1000),
                buffer.readUtf(64),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readUtf(160),
                buffer.readUtf(160),
                buffer.readUtf(80),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    /**
     * writeUtf rejects a string longer than its limit with an exception rather than truncating it,
     * so callers must keep every text field within the limits listed here.
     */
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(id, 160);
        buffer.writeUtf(name, 160);
        buffer.writeUtf(task, 1000);
        buffer.writeUtf(viewerName, 160);
        buffer.writeUtf(status, 32);
        buffer.writeUtf(questType, 80);
        buffer.writeUtf(targetIds, 1024);
        buffer.writeUtf(targetNames, 1024);
        buffer.writeUtf(rewardText, 640);
        buffer.writeUtf(rewardItems, 1000);
        buffer.writeUtf(rewardVisibility, 64);
        buffer.writeBoolean(randomReward);
        buffer.writeBoolean(rewardClaimed);
        buffer.writeVarInt(selectedRewardIndex);
        buffer.writeUtf(playerName, 160);
        buffer.writeUtf(dimensionName, 160);
        buffer.writeUtf(position, 80);
        buffer.writeVarInt(progress);
        buffer.writeVarInt(target);
    }
}
