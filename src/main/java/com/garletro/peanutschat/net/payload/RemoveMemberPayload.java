/*
 * Names a thread and the member removed from it, plus a list of WrappedKeyEntry records, as one
 * custom payload. The codec writes the two UUIDs, a VarInt count, and then each entry through
 * WrappedKeyEntry.CODEC. Decoding reverses this and reads exactly count entries after the UUIDs.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RemoveMemberPayload(
        UUID threadId, UUID removedMember, List<WrappedKeyEntry> newWrappedKeys)
        implements CustomPacketPayload {

    public static final Type<RemoveMemberPayload> TYPE =
            new Type<>(PeanutsChatMod.id("remove_member"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveMemberPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeUUID(p.removedMember);
                        // The count comes before the entries so the decoder knows where the list
                        // ends. An empty list encodes as just a zero count.
                        buf.writeVarInt(p.newWrappedKeys.size());
                        for (WrappedKeyEntry entry : p.newWrappedKeys) {
                            WrappedKeyEntry.CODEC.encode(buf, entry);
                        }
                    },
                    buf -> {
                        final UUID threadId = buf.readUUID();
                        final UUID removedMember = buf.readUUID();
                        final int count = buf.readVarInt();
                        final List<WrappedKeyEntry> entries =
                                new ArrayList<>(Math.min(count, buf.readableBytes()));
                        for (int i = 0; i < count; i++) {
                            entries.add(WrappedKeyEntry.CODEC.decode(buf));
                        }
                        return new RemoveMemberPayload(threadId, removedMember, entries);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
