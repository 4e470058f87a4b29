/*
 * Payload naming a thread, a member to add and that member's wrapped thread key. Its codec writes
 * threadId, then newMember, then the key as a length-prefixed byte array, and reads them back in
 * the same order.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AddMemberPayload(UUID threadId, UUID newMember, byte[] wrappedKeyForNew) implements CustomPacketPayload {
    /**
     * The id "add_member" is what both sides match to route this payload to its codec.
     */
    public static final Type<AddMemberPayload> TYPE = new Type<>(PeanutsChatMod.id("add_member"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AddMemberPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.threadId);
                buf.writeUUID(p.newMember);
                // BYTE_ARRAY writes a VarInt length before the bytes, so the decoder knows where
                // the key ends.
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.wrappedKeyForNew);
            },
            buf -> new AddMemberPayload(buf.readUUID(), buf.readUUID(), ByteBufCodecs.BYTE_ARRAY.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
