// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with the var-int, boolean and length-limited UTF-8 string encodings of the game's network protocol.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes and reads use separate storage here, so written bytes can be read back only through
 * toByteArray and wrap, unlike a Netty ByteBuf, which shares one buffer.
 */
public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable = new byte[0];
    private int readIndex;

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    public static RegistryFriendlyByteBuf wrap(byte[] bytes) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.readable = bytes;
        return buffer;
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || readIndex + length > readable.length) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        String value = new String(readable, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private byte readByte() {
        if (readIndex >= readable.length) {
            // Netty throws IndexOutOfBoundsException here, and the game uses EncoderException or
            // DecoderException for bad strings.
            throw new IllegalStateException("Not enough bytes to read");
        }
        return readable[readIndex++];
    }
}
