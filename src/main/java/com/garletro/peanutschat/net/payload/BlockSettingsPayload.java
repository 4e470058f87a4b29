/*
 * Carries two flags, blockIncoming and blockGroupInvites, written as two booleans in that fixed
 * order. The decoder reads them back positionally, so reordering only one side would swap the two
 * settings.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C2S: set the sender's own block settings.
 * (Per-user blocking is handled by {@link BlockUserPayload}.)
 */
public record BlockSettingsPayload(boolean blockIncoming, boolean blockGroupInvites) implements CustomPacketPayload {
    public static final Type<BlockSettingsPayload> TYPE = new Type<>(PeanutsChatMod.id("block_settings"));
    /**
     * Each flag takes a single byte, so the whole payload body is 2 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockSettingsPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.blockIncoming); buf.writeBoolean(p.blockGroupInvites); },
            buf -> new BlockSettingsPayload(buf.readBoolean(), buf.readBoolean())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
