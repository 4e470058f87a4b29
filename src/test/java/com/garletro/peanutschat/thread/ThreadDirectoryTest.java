/*
 * Checks ThreadDirectory's bookkeeping on a three-member group: replay protection through
 * per-sender sequence cursors, and how adding or removing members changes the member list, key
 * epoch, creator and cursors.
 */
package com.garletro.peanutschat.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ThreadDirectoryTest {
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
    private final UUID tid = UUID.randomUUID();

    /**
     * A group of a, b and c in that order, at key epoch 0, created by a.
     */
    private ThreadDirectory withGroup() {
        ThreadDirectory d = new ThreadDirectory();
        d.create(new Thread(tid, Thread.Type.GROUP, new LinkedHashSet<>(List.of(a, b, c)), 0, a));
        return d;
    }

    @Test
    void seqMustRiseStrictlyPerSenderAndMember() {
        ThreadDirectory d = withGroup();
        // A second thread with an id that already exists is refused, even when its type differs.
        assertThrows(IllegalStateException.class,
                () -> d.create(new Thread(tid, Thread.Type.DM, new LinkedHashSet<>(List.of(a, b)), 0)));
        assertTrue(d.acceptSeq(tid, a, 1));
        assertFalse(d.acceptSeq(tid, a, 1), "replay");
        assertTrue(d.acceptSeq(tid, b, 1), "cursors are per sender");
        assertEquals(1, d.lastSeq(tid, a));
        // Seqs from non-members, or for unknown threads, are refused whatever their value.
        assertFalse(d.acceptSeq(tid, UUID.randomUUID(), 9), "non-member");
        assertFalse(d.acceptSeq(UUID.randomUUID(), a, 9), "no such thread");
    }

    @Test
    void membershipChangesRotateEpochAndCreator() {
        ThreadDirectory d = withGroup();
        // The cursor of a is pushed to 7 so that a later check can show it was dropped when a was
        // removed.
        d.acceptSeq(tid, a, 7);
        UUID z = UUID.randomUUID();
        Thread added = d.addMember(tid, z);
        assertEquals(List.of(a, b, c, z), List.copyOf(added.members()));
        assertEquals(0, added.keyEpoch(), "adding keeps the key");
        assertSame(added, d.addMember(tid, z), "adding twice is a no-op");
        assertEquals(1, d.threadCountFor(z));

        // Removing a moves the epoch from 0 to 1 and passes creator to b, the next member in
        // insertion order; removing c later leaves b as creator.
        Thread removed = d.removeMember(tid, a);
        assertEquals(1, removed.keyEpoch());
        assertEquals(b, removed.creator(), "creator passes to the next member");
        assertNull(d.removeMember(tid, a));
        // An unknown member or thread gives null rather than an exception.
        assertNull(d.addMember(UUID.randomUUID(), a));
        d.addMember(tid, a);
        assertTrue(d.acceptSeq(tid, a, 1), "a re-added member starts with a fresh cursor");
        assertEquals(b, d.removeMember(tid, c).creator());
    }
}
