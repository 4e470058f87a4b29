/*
 * Payload telling a client that newMember joined a thread, with a forYou flag, the inviter's UUID
 * and a wrapped key. It is encoded as threadId, newMember, forYou, inviter, then the
 * length-prefixed key. The decoder reads the same sequence, so fields cannot be reordered on one
 * side only.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Announces that {@code newMember} was added to a thread by {@code inviter}.
 */
public record MemberJoinedPayload(UUID threadId, UUID newMember, boolean forYou,
                                  UUID inviter,
                                  byte[] wrappedKeyForYou)
        implements CustomPacketPayload {
    public static final Type<MemberJoinedPayload> TYPE = new Type<>(PeanutsChatMod.id("member_joined"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MemberJoinedPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.threadId);
                buf.writeUUID(p.newMember);
                // forYou sits between two UUIDs, so moving it in only one lambda would shift every
                // later field.
                buf.writeBoolean(p.forYou);
                buf.writeUUID(p.inviter);
                // The key array is written whatever forYou holds, so the decoder can always expect
                // a length-prefixed array at the end.
                ByteBufCodecs.BYTE_ARRAY.encode(buf, p.wrappedKeyForYou);
            },
            buf -> new MemberJoinedPayload(buf.readUUID(), buf.readUUID(), buf.readBoolean(),
                    buf.readUUID(), ByteBufCodecs.BYTE_ARRAY.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
