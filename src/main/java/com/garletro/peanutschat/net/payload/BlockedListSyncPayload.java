/*
 * Payload carrying a list of blocked UUIDs, which ServerJoinFlush fills from the BLOCKED_USERS
 * attachment on join. The list is sent as a VarInt count followed by that many 16-byte UUIDs, and
 * is decoded the same way.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S2C: full list of blocked UUIDs (sent on join). */
public record BlockedListSyncPayload(List<UUID> blocked) implements CustomPacketPayload {
    public static final Type<BlockedListSyncPayload> TYPE = new Type<>(PeanutsChatMod.id("blocked_list_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockedListSyncPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.blocked.size());
                for (UUID u : p.blocked) buf.writeUUID(u);
            },
            buf -> {
                int n = buf.readVarInt();
                // The initial capacity is capped by how many 16-byte UUIDs the remaining bytes
                // could hold, so a large count from the wire does not preallocate a huge list. For
                // example, n = 1,000,000 with 48 bytes left reserves room for 3. Math.max keeps a
                // negative n away from the constructor.
                java.util.ArrayList<UUID> list = new java.util.ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / 16)));
                // The loop still runs n times, and the list grows past its initial capacity when
                // needed.
                for (int i = 0; i < n; i++) list.add(buf.readUUID());
                return new BlockedListSyncPayload(list);
            }
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
