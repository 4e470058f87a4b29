/*
 * Carries a thread id and the highest sequence number read in it, as one custom payload. It is
 * ReadReceiptBroadcastPayload without the reader field. The codec writes a UUID and then a long,
 * and reads them back in that order.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ReadReceiptPayload(UUID threadId, long lastSeqRead) implements CustomPacketPayload {

    public static final Type<ReadReceiptPayload> TYPE =
            new Type<>(PeanutsChatMod.id("read_receipt"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ReadReceiptPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeLong(p.lastSeqRead);
                    },
                    buf -> new ReadReceiptPayload(buf.readUUID(), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
