/*
 * Exercises three storage layers of a thread: the encrypted per-owner index file of thread records
 * and keys, the per-thread message log file, and the in-memory ThreadStore. The index tests write
 * with one Identity and show that only that identity reads the file back, including a hand-built
 * version-1 file that must still load. The log tests check append, reopening, tombstones, and that
 * a file opens only under its own thread id and key. The store test checks duplicate handling by
 * sender and seq.
 */
package com.garletro.peanutschat.thread;

import static org.junit.jupiter.api.Assertions.*;

import com.garletro.peanutschat.crypto.Hkdf;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.ThreadKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadStorageTest {
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

    private static Set<UUID> set(UUID... ids) { return new LinkedHashSet<>(List.of(ids)); }

    @Test
    void indexRoundTripsEveryFieldAndNeedsTheOwnersKeys(@TempDir Path dir) throws IOException {
        Identity me = Identity.generate();
        UUID owner = UUID.randomUUID();
        // With no index file written yet, loading gives an empty list.
        assertEquals(List.of(), ThreadIndexFile.loadAll(dir, owner, me));
        var dm = new ThreadIndexFile.Record(new Thread(UUID.randomUUID(), Thread.Type.DM, set(a, b), 0),
                ThreadKey.generate());
        // The group record fills every optional field: epoch 3, a non-ASCII note, archived, pinned
        // and nextSeq 42.
        var group = new ThreadIndexFile.Record(new Thread(UUID.randomUUID(), Thread.Type.GROUP, set(c, a, b), 3),
                ThreadKey.generate(), "tâche ✓", true, true, 42L);
        ThreadIndexFile.saveAll(dir, owner, me, List.of(dm, group));

        List<ThreadIndexFile.Record> back = ThreadIndexFile.loadAll(dir, owner, me);
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            var want = List.of(dm, group).get(i);
            var got = back.get(i);
            assertEquals(want.thread(), got.thread());
            // A Set compares equal in any order, so members are also compared as lists to show
            // that their order round-trips.
            assertEquals(List.copyOf(want.thread().members()), List.copyOf(got.thread().members()));
            assertArrayEquals(want.key().bytes(), got.key().bytes());
            assertEquals(List.of(want.note(), want.archived(), want.pinned(), want.nextSeq()),
                    List.of(got.note(), got.archived(), got.pinned(), got.nextSeq()));
        }
        // Another identity's keys cannot open the index, and the loader reports this as an
        // IOException.
        assertThrows(IOException.class, () -> ThreadIndexFile.loadAll(dir, owner, Identity.generate()));
    }

    @Test
    void indexReadsVersionOneAndRefusesNewer(@TempDir Path dir) throws Exception {
        Identity me = Identity.generate();
        UUID owner = UUID.randomUUID(), tid = UUID.randomUUID();
        ThreadKey key = ThreadKey.generate();
        // Derives a 32-byte AES-256 key with HKDF from the owner's X25519 private key and the
        // storage label, so the hand-built file can be read with the owner's identity.
        byte[] kek = Hkdf.derive(null, IdentityCodec.x25519PrivateBytes(me.x25519Private()),
                "peanutschat-storage-v1".getBytes(StandardCharsets.US_ASCII), 32);
        byte[] nonce = new byte[12];
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, nonce));
        // The 16-byte big-endian thread id is the GCM associated data, so the wrapped key
        // authenticates only under that thread.
        gcm.updateAAD(ByteBuffer.allocate(16).putLong(tid.getMostSignificantBits())
                .putLong(tid.getLeastSignificantBits()).array());
        byte[] ct = gcm.doFinal(key.bytes());
        // Version-1 layout: the magic "PCIX", the version byte at offset 4, another byte 1, the
        // thread id, three single bytes that the assertion below reads back as a group at epoch 2
        // with two members, the members b then a, the nonce, a one-byte ciphertext length, and the
        // ciphertext, which carries its 128-bit tag.
        ByteBuffer v1 = ByteBuffer.allocate(200).put("PCIX".getBytes(StandardCharsets.US_ASCII)).put((byte) 1)
                .put((byte) 1).putLong(tid.getMostSignificantBits()).putLong(tid.getLeastSignificantBits())
                .put((byte) 1).put((byte) 2).put((byte) 2)
                .putLong(b.getMostSignificantBits()).putLong(b.getLeastSignificantBits())
                .putLong(a.getMostSignificantBits()).putLong(a.getLeastSignificantBits())
                .put(nonce).put((byte) ct.length).put(ct);
        // position() is the number of bytes written, so flipping and reading that many copies just
        // the file and not the 200-byte buffer.
        byte[] file = new byte[v1.position()];
        v1.flip().get(file);
        Files.write(ThreadIndexFile.pathFor(dir, owner), file);

        var r = ThreadIndexFile.loadAll(dir, owner, me).get(0);
        // The expected thread names b as creator; version 1 has no creator field, and b is the
        // first member listed.
        assertEquals(new Thread(tid, Thread.Type.GROUP, set(b, a), 2, b), r.thread());
        assertArrayEquals(key.bytes(), r.key().bytes());
        // Fields missing from version 1 come back as an empty note, false, false and 0.
        assertEquals(List.of("", false, false, 0L), List.of(r.note(), r.archived(), r.pinned(), r.nextSeq()));

        // Setting the version byte to 6 makes the file newer than the reader, so loading fails.
        file[4] = 6;
        Files.write(ThreadIndexFile.pathFor(dir, owner), file);
        assertThrows(IOException.class, () -> ThreadIndexFile.loadAll(dir, owner, me));
    }

    @Test
    void logAppendsReadsBackAndHonoursTombstones(@TempDir Path dir) throws IOException {
        UUID tid = UUID.randomUUID();
        ThreadKey key = ThreadKey.generate();
        ThreadLogFile log = new ThreadLogFile(dir, tid, key);
        var e1 = new ThreadStore.Entry(a, 1, 1000, "first");
        var e2 = new ThreadStore.Entry(b, 1, 1001, "ünïcode ✓✓");
        var e3 = new ThreadStore.Entry(a, 2, 1002, "");
        // The third entry has an empty plaintext, so an empty message must also survive encryption
        // and framing.
        for (var e : List.of(e1, e2, e3)) log.append(e);
        // A fresh ThreadLogFile reads from disk, so this shows the entries were written and not
        // just cached.
        assertEquals(List.of(e1, e2, e3), new ThreadLogFile(dir, tid, key).readAll());

        // Entries are removed by sender and seq; the tombstone must still hold in a new instance.
        assertTrue(log.removeEntry(a, 1));
        assertEquals(List.of(e2, e3), log.readAll());
        assertEquals(List.of(e2, e3), new ThreadLogFile(dir, tid, key).readAll(), "tombstone survives reopening");
    }

    @Test
    void logRefusesAnotherThreadsRecordOrKey(@TempDir Path dir) throws IOException {
        UUID t1 = UUID.randomUUID(), t2 = UUID.randomUUID();
        ThreadKey key = ThreadKey.generate();
        new ThreadLogFile(dir, t1, key).append(new ThreadStore.Entry(a, 1, 1, "secret"));
        // The log file is named by thread id; a record copied under another thread's name fails to
        // read, and so does the right file under a new key.
        Files.copy(dir.resolve(t1 + ".dat"), dir.resolve(t2 + ".dat"));
        assertThrows(IOException.class, () -> new ThreadLogFile(dir, t2, key).readAll());
        assertThrows(IOException.class, () -> new ThreadLogFile(dir, t1, ThreadKey.generate()).readAll());
    }

    @Test
    void storeDropsDuplicatesBySenderAndSeq() {
        ThreadStore store = new ThreadStore();
        Thread t = new Thread(UUID.randomUUID(), Thread.Type.DM, set(a, b), 0);
        var first = new ThreadStore.Entry(a, 1, 10, "one");
        // Appending to a thread the store has never been given is refused.
        assertFalse(store.append(t.id(), first), "unknown thread takes nothing");
        store.upsert(t, ThreadKey.generate());
        assertTrue(store.append(t.id(), first));
        // Same sender and seq is a duplicate even with other text or time; the same seq from b is
        // not.
        assertFalse(store.append(t.id(), new ThreadStore.Entry(a, 1, 11, "replayed")));
        assertTrue(store.append(t.id(), new ThreadStore.Entry(b, 1, 12, "same seq, other sender")));
        // Upserting the thread again with a new key leaves its two entries in place.
        store.upsert(t, ThreadKey.generate());
        assertEquals(2, store.history(t.id()).size(), "re-upsert keeps history");
        assertTrue(store.removeEntry(t.id(), a, 1));
        // After removal, the pair a/1 is taken again and goes to the end: history is in append
        // order, so "one" now follows b's entry despite its earlier timestamp.
        assertTrue(store.append(t.id(), first), "a removed entry can come again");
        assertEquals(List.of("same seq, other sender", "one"),
                store.history(t.id()).stream().map(ThreadStore.Entry::plaintext).toList());
    }
}
