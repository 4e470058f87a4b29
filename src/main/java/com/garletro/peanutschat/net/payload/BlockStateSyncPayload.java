/*
 * Payload carrying a single blockIncoming flag, written as one boolean. ServerJoinFlush sends it
 * on join, reading the flag from the player's BLOCK_INCOMING attachment and treating a missing
 * value as false.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S2C: the player's own "are you blocking" state, sent on join. */
public record BlockStateSyncPayload(boolean blockIncoming) implements CustomPacketPayload {
    /**
     * The registered id block_state_sync is what lets both sides pair this type with its one-byte
     * codec.
     */
    public static final Type<BlockStateSyncPayload> TYPE = new Type<>(PeanutsChatMod.id("block_state_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockStateSyncPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.blockIncoming),
            buf -> new BlockStateSyncPayload(buf.readBoolean())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
