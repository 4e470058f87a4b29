/*
 * Payload for one encrypted thread message: thread id, sender, sequence number, server timestamp,
 * and three byte arrays for the ciphertext, nonce and signature. ServerJoinFlush builds one per
 * queued message when a player joins. The fixed-size fields go first as two UUIDs and two longs,
 * 48 bytes, followed by each array with a VarInt length prefix.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record IncomingMessagePayload(UUID threadId, UUID sender, long seq,
                                     long serverTimestampMs,
                                     byte[] ciphertext, byte[] nonce, byte[] sig)
        implements CustomPacketPayload {
    /**
     * The id incoming_message is what both sides match to route this payload.
     */
    public static final Type<IncomingMessagePayload> TYPE = new Type<>(PeanutsChatMod.id("incoming_message"));
    public static final StreamCodec<RegistryFriendlyByteBuf, IncomingMessagePayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.threadId);
                buf.writeUUID(p.sender);
                buf.writeLong(p.seq);
                buf.writeLong(p.serverTimestampMs);
                // The three arrays are read back by position, so ciphertext, nonce and sig must
                // stay in this order in both the encoder and the decoder.
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.ciphertext);
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.nonce);
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.sig);
            },
            buf -> new IncomingMessagePayload(
                    buf.readUUID(), buf.readUUID(), buf.readLong(), buf.readLong(),
                    ByteBufCodecs.BYTE_ARRAY.decode(buf),
                    ByteBufCodecs.BYTE_ARRAY.decode(buf),
                    ByteBufCodecs.BYTE_ARRAY.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
