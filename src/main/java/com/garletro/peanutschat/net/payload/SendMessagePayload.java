/*
 * Carries one encrypted message as one custom payload: a thread id, a sequence number, and three
 * byte arrays named ciphertext, nonce and sig. The codec writes the UUID and the long, then each
 * array length-prefixed through BYTE_ARRAY, and reads them in the same order.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SendMessagePayload(
        UUID threadId,
        long seq,
        byte[] ciphertext,
        byte[] nonce,
        byte[] sig)
        implements CustomPacketPayload {

    public static final Type<SendMessagePayload> TYPE =
            new Type<>(PeanutsChatMod.id("send_message"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SendMessagePayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeLong(p.seq);
                        // The three arrays share one wire shape, so only their position tells them
                        // apart. Reordering these writes without changing the matching reads would
                        // put the nonce where the ciphertext belongs, and no error would be
                        // raised.
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.ciphertext);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.nonce);
                        ByteBufCodecs.BYTE_ARRAY.encode(buf, p.sig);
                    },
                    buf -> new SendMessagePayload(
                            buf.readUUID(),
                            buf.readLong(),
                            ByteBufCodecs.BYTE_ARRAY.decode(buf),
                            ByteBufCodecs.BYTE_ARRAY.decode(buf),
                            ByteBufCodecs.BYTE_ARRAY.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
