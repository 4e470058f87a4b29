/*
 * Announces a thread as one custom payload: its id, a one-byte kind, the initiator's UUID, the
 * list of member UUIDs, and one byte array named wrappedKeyForYou. The codec writes the fixed
 * fields, then a VarInt member count and that many UUIDs, then the length-prefixed byte array, and
 * decoding follows the same path. A wrong member count shifts every read that follows it.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ThreadCreatedPayload(
        UUID threadId,
        byte kind,
        UUID initiator,
        List<UUID> members,
        byte[] wrappedKeyForYou)
        implements CustomPacketPayload {

    public static final Type<ThreadCreatedPayload> TYPE =
            new Type<>(PeanutsChatMod.id("thread_created"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ThreadCreatedPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeByte(p.kind);
                        buf.writeUUID(p.initiator);
                        // The count tells the decoder where the member list stops and the byte
                        // array starts. For example, three members take a one-byte VarInt followed
                        // by 48 bytes of UUIDs.
                        buf.writeVarInt(p.members.size());
                        for (UUID m : p.members) {
                            buf.writeUUID(m);
                        }
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.wrappedKeyForYou);
                    },
                    buf -> {
                        final UUID threadId = buf.readUUID();
                        final byte kind = buf.readByte();
                        final UUID initiator = buf.readUUID();
                        final int memberCount = buf.readVarInt();
                        final List<UUID> members =
                                new ArrayList<>(Math.min(memberCount, buf.readableBytes()));
                        for (int i = 0; i < memberCount; i++) {
                            members.add(buf.readUUID());
                        }
                        final byte[] wrapped = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        return new ThreadCreatedPayload(threadId, kind, initiator, members, wrapped);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
