/*
 * Unit checks for three server-side stores, run without a server: a per-recipient pending message
 * queue, a per-player list of past names, and a per-player pinned key pair. Each test drives one
 * store through its public calls and then reads back the state those calls leave.
 */
package com.garletro.peanutschat.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServerDataTest {
    /**
     * Two random ids. Only alice is ever written to, so bob covers the empty case.
     */
    private final UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();

    /**
     * Builds a queued message whose seq also sets the timestamp (1000 + seq) and the first body
     * byte, so messages differ and their order can be read from seq.
     */
    private static PendingQueueData.QueuedMessage msg(UUID sender, long seq) {
        return new PendingQueueData.QueuedMessage(UUID.randomUUID(), sender, seq, 1000 + seq,
                new byte[] {(byte) seq, 1, 2}, new byte[12], new byte[64]);
    }

    @Test
    void pendingQueueKeepsOrderAndDropsOldestPastCap() {
        PendingQueueData q = new PendingQueueData();
        // Enqueues messages numbered from 1 up to MAX_PER_RECIPIENT + 2, two past the cap, so the
        // queue must evict twice.
        for (int i = 1; i <= PendingQueueData.MAX_PER_RECIPIENT + 2; i++) q.enqueue(alice, msg(bob, i));
        assertTrue(q.isDirty());

        List<PendingQueueData.QueuedMessage> drained = q.drain(alice);
        assertEquals(PendingQueueData.MAX_PER_RECIPIENT, drained.size());
        // With seq 1 and 2 evicted, the oldest kept is seq 3 and the newest is MAX_PER_RECIPIENT +
        // 2.
        assertEquals(3, drained.get(0).seq(), "the two oldest were dropped");
        assertEquals(PendingQueueData.MAX_PER_RECIPIENT + 2, drained.get(drained.size() - 1).seq());
        // Consecutive seqs prove that eviction took from the front and kept insertion order.
        for (int i = 1; i < drained.size(); i++) assertEquals(drained.get(i - 1).seq() + 1, drained.get(i).seq());
        assertEquals(List.of(), q.drain(alice), "drain empties the queue");
    }

    @Test
    void aliasesKeepNewestFirstDistinctAndCapped() {
        PlayerAliasData d = new PlayerAliasData();
        // A repeated name moves to the front instead of being added again, so a, b, c, a, a reads
        // a, c, b. Empty and null names are not recorded.
        for (String n : List.of("a", "b", "c", "a", "a")) d.record(alice, n);
        d.record(alice, "");
        d.record(alice, null);
        assertEquals(List.of("a", "c", "b"), d.aliasesFor(alice));
        // Adding d through g pushes the list past five. The oldest entries, b and then c, fall
        // off, leaving g, f, e, d, a, so the cap is five.
        for (String n : List.of("d", "e", "f", "g")) d.record(alice, n);
        assertEquals(List.of("g", "f", "e", "d", "a"), d.aliasesFor(alice));
        assertEquals(List.of(), d.aliasesFor(bob));

        // Records into the decoded copy to check that a loaded list still reorders: e moves from
        // second place to the front.
        PlayerAliasData loaded = PlayerAliasData.CODEC.decodeJava(PlayerAliasData.CODEC.encodeJava(d));
        loaded.record(alice, "e");
        assertEquals(List.of("e", "g", "f", "d", "a"), loaded.aliasesFor(alice), "a loaded list takes new names");
    }

    @Test
    void pubkeyPinsOnceMatchesAndReportsMismatch() {
        PlayerPubkeyData d = new PlayerPubkeyData();
        // The keys differ only in their first byte, which is enough for the store to tell pairs
        // apart.
        byte[] x = new byte[32], e = new byte[32];
        x[0] = 1;
        e[0] = 2;
        assertEquals(PlayerPubkeyData.PinResult.PINNED_NEW, d.pinOrMatch(alice, x, e, 100));
        assertTrue(d.isDirty());
        // The caller's array is changed after pinning, yet the stored x25519 byte below is still
        // 1, so the pin does not follow the caller's array.
        x[0] = 9;
        assertEquals(PlayerPubkeyData.PinResult.MISMATCH, d.pinOrMatch(alice, x, e, 200));
        assertEquals(1, d.get(alice).x25519()[0], "a mismatch leaves the pin alone");
        assertEquals(100, d.get(alice).pinnedAtMs());
        x[0] = 1;
        assertEquals(PlayerPubkeyData.PinResult.MATCHED, d.pinOrMatch(alice, x, e, 300));

        // repin replaces the pair, here with the two keys swapped, and a later match must then use
        // the new order.
        d.repin(alice, e, x, 400);
        assertEquals(PlayerPubkeyData.PinResult.MATCHED, d.pinOrMatch(alice, e, x, 500));
        // clearPin reports whether a pin existed: true once, then false. After that the next
        // contact pins anew.
        assertTrue(d.clearPin(alice));
        assertFalse(d.clearPin(alice));
        assertEquals(PlayerPubkeyData.PinResult.PINNED_NEW, d.pinOrMatch(alice, e, e, 600));
    }
}
