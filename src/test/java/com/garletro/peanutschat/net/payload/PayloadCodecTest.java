/*
 * Checks that every network payload record survives an encode and decode through its own static
 * CODEC, and that each payload type carries a distinct id. samples() gives one instance per
 * payload with varied field values. The round-trip test reads CODEC and TYPE by reflection, and
 * assertDeepEquals compares the decoded copy field by field.
 */
package com.garletro.peanutschat.net.payload;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    private static UUID u() { return UUID.randomUUID(); }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Fills n bytes with a pattern seeded by n, so arrays of different lengths also differ in
        // content and a swapped field would show after decode.
        for (int i = 0; i < n; i++) b[i] = (byte) (n * 31 + i * 7);
        return b;
    }

    private static List<CustomPacketPayload> samples() {
        // One entry with names and a true flag and one with an empty string, empty list and false,
        // so both filled and empty values are covered.
        var entry = new PubkeyDirectoryEntry(u(), bytes(32), bytes(31), true, "Alice", List.of("Alice", "al_1"));
        var offline = new PubkeyDirectoryEntry(u(), bytes(30), bytes(29), false, "", List.of());
        var wraps = List.of(new WrappedKeyEntry(u(), bytes(60)), new WrappedKeyEntry(u(), bytes(61)));
        // Array lengths from 29 to 100, a long needing more than 32 bits (1L << 40), non-ASCII
        // text, an empty Optional and an empty array test lengths, widths and text encoding.
        return List.of(
                new AddMemberPayload(u(), u(), bytes(60)),
                new BlockSettingsPayload(true, false),
                new BlockStateSyncPayload(true),
                new BlockUserPayload(u(), true),
                new BlockedListSyncPayload(List.of(u(), u())),
                new CreateThreadPayload(u(), CreateThreadPayload.KIND_GROUP, List.of(u(), u(), u()), wraps),
                new DeliveryReceiptPayload(u(), u(), 1L << 40),
                new IncomingMessagePayload(u(), u(), 7, 1_700_000_000_000L, bytes(100), bytes(12), bytes(64)),
                new MemberJoinedPayload(u(), u(), true, u(), bytes(60)),
                new MemberLeftPayload(u(), u(), 300, bytes(59)),
                new MessageRejectedPayload(u(), 9, MessageRejectedPayload.REASON_REPLAY, 8),
                new MessageUnsentPayload(u(), u(), 11),
                new PubkeyDirectoryPayload(List.of(entry, offline)),
                new ReadReceiptBroadcastPayload(u(), u(), 12),
                new ReadReceiptPayload(u(), 13),
                new RegisterPubkeyPayload(bytes(32), bytes(33), bytes(64), Optional.empty(), new byte[0]),
                new RemoveMemberPayload(u(), u(), wraps),
                new ReportMessagePayload(u(), u(), 14, "snippet ✓ with ünïcode", "spam"),
                new SendMessagePayload(u(), 15, bytes(90), bytes(12), bytes(64)),
                new ThreadCreatedPayload(u(), CreateThreadPayload.KIND_DM, u(), List.of(u(), u()), bytes(60)),
                new TypingBroadcastPayload(u(), u()),
                new TypingPayload(u()),
                new UnsendMessagePayload(u(), 16, bytes(64)));
    }

    /** Field-by-field equality that compares arrays by content and recurses into records. */
    private static void assertDeepEquals(Object want, Object got, String where) {
        // byte[] equality is by identity, so arrays are compared by content.
        if (want instanceof byte[] w) {
            assertArrayEquals(w, (byte[]) got, where);
        } else if (want instanceof List<?> w) {
            List<?> g = (List<?>) got;
            assertEquals(w.size(), g.size(), where);
            for (int i = 0; i < w.size(); i++) assertDeepEquals(w.get(i), g.get(i), where + "[" + i + "]");
        } else if (want != null && want.getClass().isRecord()) {
            // The accessors come from want's class, so got must have the same class before they
            // are invoked on it.
            assertEquals(want.getClass(), got.getClass(), where);
            for (var c : want.getClass().getRecordComponents()) {
                try {
                    assertDeepEquals(c.getAccessor().invoke(want), c.getAccessor().invoke(got), where + "." + c.getName());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        } else {
            // UUIDs, strings, Optionals and boxed numbers fall back to plain equals.
            assertEquals(want, got, where);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyPayloadRoundTripsThroughItsCodec() throws Exception {
        // Collects each type id, so a second payload using the same id fails the add.
        Set<Object> ids = new HashSet<>();
        for (CustomPacketPayload p : samples()) {
            String name = p.getClass().getSimpleName();
            // Each payload class must expose public static CODEC and TYPE fields. getField throws
            // if one is missing, which fails the test.
            var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) p.getClass().getField("CODEC").get(null);
            // type() must return the very TYPE object, not merely an equal one.
            assertSame(p.getClass().getField("TYPE").get(null), p.type(), name);
            assertTrue(ids.add(p.type().id()), name + " shares its id");

            // The codecs take a RegistryFriendlyByteBuf. The registry view attached here is empty.
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            codec.encode(buf, p);
            CustomPacketPayload back = codec.decode(buf);
            // Leftover bytes mean decode read less than encode wrote, which the field checks alone
            // could miss.
            assertEquals(0, buf.readableBytes(), name + " left bytes unread");
            assertDeepEquals(p, back, name);
        }
    }
}
