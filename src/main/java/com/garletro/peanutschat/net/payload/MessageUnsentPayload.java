/*
 * Identifies one message by thread id, sender UUID and sequence number, as one custom payload. The
 * codec writes two UUIDs and then a long, and reads them in that order. Both UUIDs have the same
 * wire shape, so swapping the two UUID writes would silently swap thread and sender when decoding.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MessageUnsentPayload(UUID threadId, UUID sender, long seq)
        implements CustomPacketPayload {

    public static final Type<MessageUnsentPayload> TYPE =
            new Type<>(PeanutsChatMod.id("message_unsent"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MessageUnsentPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeUUID(p.sender);
                        buf.writeLong(p.seq);
                    },
                    buf -> new MessageUnsentPayload(buf.readUUID(), buf.readUUID(), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
