/*
 * Pairs a recipient UUID with the wrapped key bytes for that recipient and serializes the pair for
 * the network. Encode writes the UUID and then a length-prefixed byte array, and decode reads them
 * back in that same order.
 */
package com.garletro.peanutschat.net.payload;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A single (recipient, wrappedThreadKey) pair: a thread key wrapped for one
 * recipient.
 */
public record WrappedKeyEntry(UUID recipient, byte[] wrappedKey) {

    public static final StreamCodec<RegistryFriendlyByteBuf, WrappedKeyEntry> CODEC =
            StreamCodec.of(WrappedKeyEntry::encode, WrappedKeyEntry::decode);

    private static WrappedKeyEntry decode(RegistryFriendlyByteBuf buf) {
        UUID recipient = buf.readUUID();
        // The length prefix lets key bytes of any size follow the UUID.
        byte[] wrapped = ByteBufCodecs.BYTE_ARRAY.decode(buf);
        return new WrappedKeyEntry(recipient, wrapped);
    }

    private static void encode(RegistryFriendlyByteBuf buf, WrappedKeyEntry e) {
        buf.writeUUID(e.recipient);
        ByteBufCodecs.BYTE_ARRAY.encode(buf, e.wrappedKey);
    }
}
