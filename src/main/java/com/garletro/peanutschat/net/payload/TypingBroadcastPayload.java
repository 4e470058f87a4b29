/*
 * Carries a thread id and the UUID of the player who is typing, as one custom payload with no
 * other state. The codec writes the two UUIDs and reads them back in the same order. Both have the
 * same wire shape, so only their position separates thread from sender.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TypingBroadcastPayload(UUID threadId, UUID sender) implements CustomPacketPayload {

    public static final Type<TypingBroadcastPayload> TYPE =
            new Type<>(PeanutsChatMod.id("typing_broadcast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TypingBroadcastPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeUUID(p.sender);
                    },
                    buf -> new TypingBroadcastPayload(buf.readUUID(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
