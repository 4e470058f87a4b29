/*
 * Payload describing a new thread: its id, a kind byte, the member UUIDs and a list of
 * WrappedKeyEntry records. The encoder writes the id and the kind, then each list as a VarInt
 * count followed by its elements. Members are written as raw UUIDs and keys go through
 * WrappedKeyEntry.CODEC. The decoder reads the same order, so the member list must be fully
 * consumed before keyCount is read.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CreateThreadPayload(UUID threadId, byte kind, List<UUID> members,
                                  List<WrappedKeyEntry> wrappedKeys) implements CustomPacketPayload {
    /**
     * These are the defined kind values, but the codec writes and reads whatever byte it is given,
     * so any other value passes through unchanged.
     */
    public static final byte KIND_DM = 0;
    public static final byte KIND_GROUP = 1;

    public static final Type<CreateThreadPayload> TYPE = new Type<>(PeanutsChatMod.id("create_thread"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateThreadPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.threadId);
                buf.writeByte(p.kind);
                buf.writeVarInt(p.members.size());
                for (UUID m : p.members) buf.writeUUID(m);
                buf.writeVarInt(p.wrappedKeys.size());
                for (WrappedKeyEntry e : p.wrappedKeys) WrappedKeyEntry.CODEC.encode(buf, e);
            },
            buf -> {
                UUID threadId = buf.readUUID();
                byte kind = buf.readByte();
                int memberCount = buf.readVarInt();
                // Capacity is capped at remaining bytes / 16, the most UUIDs that could fit. For
                // example, memberCount 10 with 64 bytes left reserves 4.
                List<UUID> members = new ArrayList<>(Math.max(0, Math.min(memberCount, buf.readableBytes() / 16)));
                for (int i = 0; i < memberCount; i++) members.add(buf.readUUID());
                int keyCount = buf.readVarInt();
                // WrappedKeyEntry has no fixed size here, so the cap is one entry per remaining
                // byte. Math.max guards against a negative count.
                List<WrappedKeyEntry> keys = new ArrayList<>(Math.max(0, Math.min(keyCount, buf.readableBytes())));
                for (int i = 0; i < keyCount; i++) keys.add(WrappedKeyEntry.CODEC.decode(buf));
                return new CreateThreadPayload(threadId, kind, members, keys);
            }
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
