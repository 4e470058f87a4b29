/*
 * Holds one directory record: a UUID, two raw public-key byte arrays, an online flag, a name and
 * an alias list. Its codec writes and reads these fields in one fixed order, with the alias list
 * prefixed by its VarInt count.
 */
package com.garletro.peanutschat.net.payload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record PubkeyDirectoryEntry(
        UUID uuid,
        byte[] x25519Pub,
        byte[] ed25519Pub,
        boolean online,
        String name,
        List<String> aliases) {

    public static final StreamCodec<RegistryFriendlyByteBuf, PubkeyDirectoryEntry> CODEC =
            StreamCodec.of(
                    (buf, e) -> {
                        buf.writeUUID(e.uuid);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, e.x25519Pub);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, e.ed25519Pub);
                        buf.writeBoolean(e.online);
                        // A null name is written as "", so it decodes as "" and not as null.
                        buf.writeUtf(e.name == null ? "" : e.name, 64);
                        buf.writeVarInt(e.aliases.size());
                        for (String a : e.aliases) buf.writeUtf(a, 64);
                    },
                    buf -> {
                        final UUID u = buf.readUUID();
                        final byte[] x = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        final byte[] ed = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        final boolean online = buf.readBoolean();
                        final String name = buf.readUtf(64);
                        final int count = buf.readVarInt();
                        // Capacity is capped by the bytes left. A claimed count of 1,000,000 with
                        // 40 readable bytes reserves 40 slots, and the loop still runs count
                        // times.
                        final List<String> aliases = new ArrayList<>(Math.min(count, buf.readableBytes()));
                        for (int i = 0; i < count; i++) aliases.add(buf.readUtf(64));
                        return new PubkeyDirectoryEntry(u, x, ed, online, name, aliases);
                    });
}
