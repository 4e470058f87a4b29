/*
 * Carries a report on one message: the reported player's UUID, the thread id, the sequence number,
 * a text snippet and a reason string. The codec writes these in a fixed order, caps the snippet at
 * 1024 and the reason at 128, and decodes with the same caps.
 */
package com.garletro.peanutschat.net.payload;

import com.garletro.peanutschat.PeanutsChatMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ReportMessagePayload(
        UUID reportedUuid, UUID threadId, long seq, String snippet, String reason)
        implements CustomPacketPayload {

    public static final Type<ReportMessagePayload> TYPE =
            new Type<>(PeanutsChatMod.id("report_message"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ReportMessagePayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUUID(p.reportedUuid);
                        buf.writeUUID(p.threadId);
                        buf.writeLong(p.seq);
                        // An over-length snippet or reason makes encoding fail rather than being
                        // truncated, so text must be shortened before the payload is built.
                        buf.writeUtf(p.snippet, 1024);
                        buf.writeUtf(p.reason, 128);
                    },
                    buf -> new ReportMessagePayload(
                            buf.readUUID(),
                            buf.readUUID(),
                            buf.readLong(),
                            buf.readUtf(1024),
                            buf.readUtf(128)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
