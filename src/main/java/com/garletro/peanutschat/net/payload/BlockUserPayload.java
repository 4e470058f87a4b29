/*
 * Payload naming a target UUID and whether that user should now be blocked. It is encoded as the
 * 16-byte UUID followed by one boolean.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C2S: add/remove a user from your block list. */
public record BlockUserPayload(UUID target, boolean blocked) implements CustomPacketPayload {
    public static final Type<BlockUserPayload> TYPE = new Type<>(PeanutsChatMod.id("block_user"));
    /**
     * The decoder reads in the encoder's order, UUID then boolean, so both lambdas must change
     * together or the fields misalign.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUserPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.target); buf.writeBoolean(p.blocked); },
            buf -> new BlockUserPayload(buf.readUUID(), buf.readBoolean())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
