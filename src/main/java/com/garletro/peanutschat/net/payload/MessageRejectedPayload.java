/*
 * Carries a rejection notice for one message, named by thread id and sequence number, with a
 * one-byte reason code and a second sequence number called serverLastSeq. The codec writes UUID,
 * long, byte and long, and reads them back in that same order, so a new field must be added to
 * both lambdas at the same position.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MessageRejectedPayload(UUID threadId, long seq, byte reason, long serverLastSeq) implements CustomPacketPayload {

    /**
     * These are the reason codes for the reason byte. Decoding keeps whatever byte arrives, so
     * values outside 1 to 5 pass through unchecked.
     */
    public static final byte REASON_BAD_SIG = 1;
    public static final byte REASON_NOT_A_MEMBER = 2;
    public static final byte REASON_REPLAY = 3;
    public static final byte REASON_NO_THREAD = 4;
    public static final byte REASON_RATE_LIMITED = 5;

    public static final Type<MessageRejectedPayload> TYPE =
            new Type<>(PeanutsChatMod.id("message_rejected"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MessageRejectedPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.threadId);
                        buf.writeLong(p.seq);
                        buf.writeByte(p.reason);
                        buf.writeLong(p.serverLastSeq);
                    },
                    buf -> new MessageRejectedPayload(
                            buf.readUUID(), buf.readLong(), buf.readByte(), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
