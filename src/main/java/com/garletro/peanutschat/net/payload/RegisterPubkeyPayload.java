/*
 * Bundles two raw public keys, a byte array named selfSig, and an optional ProfilePublicKey.Data
 * with its own signature array, as one custom payload. The three byte arrays are always written
 * first, each length-prefixed by BYTE_ARRAY. A boolean then says whether the profile key and
 * mojangSig follow, and the decoder reads that same sequence.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.ProfilePublicKey;

public record RegisterPubkeyPayload(
        byte[] x25519Pub,
        byte[] ed25519Pub,
        byte[] selfSig,
        Optional<ProfilePublicKey.Data> mojangKey,
        byte[] mojangSig)
        implements CustomPacketPayload {

    public static final Type<RegisterPubkeyPayload> TYPE =
            new Type<>(PeanutsChatMod.id("register_pubkey"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RegisterPubkeyPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.x25519Pub);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.ed25519Pub);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.selfSig);
                        // The presence flag must come before the optional part so the decoder
                        // knows whether to read it. mojangSig travels only with the key, so a
                        // record built with an empty key and a non-empty mojangSig loses mojangSig
                        // in transit.
                        buf.writeBoolean(p.mojangKey.isPresent());
                        if (p.mojangKey.isPresent()) {
                            p.mojangKey.get().write(buf);
                            ByteBufCodecs.BYTE_ARRAY.encode(buf, p.mojangSig);
                        }
                    },
                    buf -> {
                        final byte[] x = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        final byte[] ed = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        final byte[] sig = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        Optional<ProfilePublicKey.Data> key = Optional.empty();
                        // With no key on the wire, mojangSig decodes as a zero-length array, never
                        // null, so its length can be read without a null check.
                        byte[] mojangSig = new byte[0];
                        if (buf.readBoolean()) {
                            key = Optional.of(new ProfilePublicKey.Data(buf));
                            mojangSig = ByteBufCodecs.BYTE_ARRAY.decode(buf);
                        }
                        return new RegisterPubkeyPayload(x, ed, sig, key, mojangSig);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
