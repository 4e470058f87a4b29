/*
 * Receipt payload holding a thread id, the UUID the message was delivered to, and the message seq.
 * It is encoded as two UUIDs and a long, 16 + 16 + 8 = 40 bytes, and decoded in the same order.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Acknowledges delivery of the message with this {@code seq} in a thread to {@code deliveredTo}. */
public record DeliveryReceiptPayload(UUID threadId, UUID deliveredTo, long seq) implements CustomPacketPayload {
    /**
     * The id delivery_receipt pairs this type with its codec on both sides.
     */
    public static final Type<DeliveryReceiptPayload> TYPE = new Type<>(PeanutsChatMod.id("delivery_receipt"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeliveryReceiptPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.threadId); buf.writeUUID(p.deliveredTo); buf.writeLong(p.seq); },
            buf -> new DeliveryReceiptPayload(buf.readUUID(), buf.readUUID(), buf.readLong())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
