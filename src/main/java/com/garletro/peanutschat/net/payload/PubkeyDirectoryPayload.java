/*
 * Wraps a list of directory records as one custom payload. It writes a VarInt count and then each
 * record through PubkeyDirectoryEntry.CODEC, so the record layout is defined in one place.
 * Decoding reads the count and then exactly that many records in sequence, and an empty list is
 * just a count of zero.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PubkeyDirectoryPayload(List<PubkeyDirectoryEntry> entries)
        implements CustomPacketPayload {

    public static final Type<PubkeyDirectoryPayload> TYPE =
            new Type<>(PeanutsChatMod.id("pubkey_directory"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PubkeyDirectoryPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entries.size());
                        for (PubkeyDirectoryEntry e : p.entries) {
                            PubkeyDirectoryEntry.CODEC.encode(buf, e);
                        }
                    },
                    buf -> {
                        final int count = buf.readVarInt();
                        final List<PubkeyDirectoryEntry> entries =
                                new ArrayList<>(Math.min(count, buf.readableBytes()));
                        for (int i = 0; i < count; i++) {
                            entries.add(PubkeyDirectoryEntry.CODEC.decode(buf));
                        }
                        return new PubkeyDirectoryPayload(entries);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
