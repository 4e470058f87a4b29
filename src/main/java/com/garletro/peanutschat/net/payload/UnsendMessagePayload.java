/*
 * Carries a request to unsend one message, named by its thread UUID and sequence number, plus
 * signature bytes. CODEC routes through encode and decode, which must handle the fields in the
 * same order: UUID, long, then a length-prefixed byte array.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Request to unsend the message identified by its {@code (threadId, seq)}
 * coordinate. {@code sig} is the signature accompanying the request.
 */
public record UnsendMessagePayload(UUID threadId, long seq, byte[] sig)
        implements CustomPacketPayload {

    public static final Type<UnsendMessagePayload> TYPE =
            new Type<>(PeanutsChatMod.id("unsend_message"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UnsendMessagePayload> CODEC =
            StreamCodec.of(UnsendMessagePayload::encode, UnsendMessagePayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reads the fields in exactly the order encode writes them; swapping any two would misparse
     * every byte after them.
     */
    private static UnsendMessagePayload decode(RegistryFriendlyByteBuf buf) {
        UUID threadId = buf.readUUID();
        long seq = buf.readLong();
        // BYTE_ARRAY reads a varint length and then that many bytes, so the signature's size
        // travels on the wire rather than being fixed.
        byte[] sig = ByteBufCodecs.BYTE_ARRAY.decode(buf);
        return new UnsendMessagePayload(threadId, seq, sig);
    }

    private static void encode(RegistryFriendlyByteBuf buf, UnsendMessagePayload p) {
        buf.writeUUID(p.threadId);
        buf.writeLong(p.seq);
        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.sig);
    }
}
