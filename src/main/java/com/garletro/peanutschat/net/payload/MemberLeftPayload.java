/*
 * Payload reporting that removedMember left a thread, together with the new key epoch and a
 * rewrapped thread key. It is written as two UUIDs, the epoch as a VarInt, then the key as a
 * length-prefixed byte array, and is read back in that order.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Announces that {@code removedMember} left a thread, carrying the new key epoch
 * and the rewrapped thread key ({@code newWrappedKeyForYou}).
 */
public record MemberLeftPayload(UUID threadId, UUID removedMember,
                                int newKeyEpoch,
                                byte[] newWrappedKeyForYou) implements CustomPacketPayload {
    public static final Type<MemberLeftPayload> TYPE = new Type<>(PeanutsChatMod.id("member_left"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MemberLeftPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.threadId);
                buf.writeUUID(p.removedMember);
                // As a VarInt, the epoch takes 1 byte for values 0 to 127 and 2 bytes up to 16383.
                // A negative epoch takes the full 5 bytes.
                buf.writeVarInt(p.newKeyEpoch);
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.newWrappedKeyForYou);
            },
            buf -> new MemberLeftPayload(buf.readUUID(), buf.readUUID(),
                    buf.readVarInt(), ByteBufCodecs.BYTE_ARRAY.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
