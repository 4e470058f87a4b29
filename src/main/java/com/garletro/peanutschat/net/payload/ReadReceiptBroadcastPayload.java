/*
 * Carries a thread id, a reader's UUID and the highest sequence number read, as one custom
 * payload. It is the ReadReceiptPayload shape with a reader field added. The codec writes UUID,
 * UUID and long and reads them in the same order, so the two UUIDs are told apart only by their
 * position.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ReadReceiptBroadcastPayload(UUID threadId, UUID reader, long lastSeqRead)
        implements CustomPacketPayload {

    public static final Type<ReadReceiptBroadcastPayload> TYPE =
            new Type<>(PeanutsChatMod.id("read_receipt_bcast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ReadReceiptBroadcastPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeUUID(p.reader);
                        buf.writeLong(p.lastSeqRead);
                    },
                    buf -> new ReadReceiptBroadcastPayload(
                            buf.readUUID(), buf.readUUID(), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
