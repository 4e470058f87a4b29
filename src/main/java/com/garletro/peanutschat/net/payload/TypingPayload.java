/*
 * Defines a network payload that carries one thread UUID as a typing signal. CODEC routes through
 * encode and decode, which write and read that UUID as the whole body, and type() returns the
 * shared TYPE so the payload matches its registration.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Typing indicator for a thread. Carries only the thread id.
 */
public record TypingPayload(UUID threadId) implements CustomPacketPayload {

    public static final Type<TypingPayload> TYPE =
            new Type<>(PeanutsChatMod.id("typing"));

    /**
     * Both directions use the same single-UUID layout, so encode and decode must stay symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TypingPayload> CODEC =
            StreamCodec.of(TypingPayload::encode, TypingPayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static TypingPayload decode(RegistryFriendlyByteBuf buf) {
        return new TypingPayload(buf.readUUID());
    }

    private static void encode(RegistryFriendlyByteBuf buf, TypingPayload p) {
        buf.writeUUID(p.threadId);
    }
}
