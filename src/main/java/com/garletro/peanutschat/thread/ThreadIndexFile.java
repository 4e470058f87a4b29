package com.garletro.peanutschat.thread;

import com.garletro.peanutschat.crypto.Hkdf;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.ThreadKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-owner persistent thread index. One file per identity at
 * {@code <dir>/index-<ownerUuid>.dat}. Holds the (thread→key)
 * mapping for every thread the owner is in, encrypted at rest with a KEK
 * derived from the identity's X25519 private key.
 *
 * <p>File format (v5):
 * <pre>
 *   "PCIX" (4) | version u8 = 5 | varInt entryCount
 *   repeat entryCount:
 *     UUID threadId (16)
 *     u8  type
 *     varInt epoch
 *     varInt memberCount
 *     UUID × memberCount
 *     nonce (12)
 *     varInt encKeyLen
 *     encKey bytes
 *     varInt noteLen      // v2+
 *     noteBytes           // UTF-8 label, may be empty
 *     u8  archived        // v3+
 *     u8  pinned          // v4+
 *     i64 nextSeq         // v5+
 * </pre>
 * Older versions are still readable; missing fields get defaults.
 */
public final class ThreadIndexFile {

    /**
     * Files that do not start with these four bytes are rejected on load.
     */
    private static final byte[] MAGIC = "PCIX".getBytes(StandardCharsets.US_ASCII);
    /**
     * Bump this whenever a field is appended; loadAll reads every version from 1 up to this value.
     */
    private static final byte VERSION = 5;
    private static final byte[] HKDF_INFO = "peanutschat-storage-v1".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_LEN = 12;
    private static final SecureRandom RNG = new SecureRandom();

    /** A single record as it lives on disk. v3+ adds {@code archived}; v4+ adds
     *  {@code pinned}; v5+ adds {@code nextSeq}. */
    public record Record(Thread thread, ThreadKey key, String note, boolean archived,
                         boolean pinned, long nextSeq) {
        /** 2-arg constructor (no note, not archived, not pinned, counter 0). */
        public Record(Thread thread, ThreadKey key) {
            this(thread, key, "", false, false, 0L);
        }
        /** 3-arg constructor (not archived, not pinned, counter 0). */
        public Record(Thread thread, ThreadKey key, String note) {
            this(thread, key, note, false, false, 0L);
        }
        /** 4-arg constructor (not pinned, counter 0). */
        public Record(Thread thread, ThreadKey key, String note, boolean archived) {
            this(thread, key, note, archived, false, 0L);
        }
        /** 5-arg constructor (defaults the counter to 0). */
        public Record(Thread thread, ThreadKey key, String note, boolean archived, boolean pinned) {
            this(thread, key, note, archived, pinned, 0L);
        }
    }

    private ThreadIndexFile() {}

    public static Path pathFor(Path dir, UUID owner) {
        return dir.resolve("index-" + owner + ".dat");
    }

    /** Load every index entry for {@code owner}. Returns empty if no file. */
    public static List<Record> loadAll(Path dir, UUID owner, Identity identity) throws IOException {
        Path file = pathFor(dir, owner);
        if (!Files.exists(file)) return List.of();
        byte[] raw = Files.readAllBytes(file);
        ByteBuffer buf = ByteBuffer.wrap(raw);
        // The minimum is magic plus version byte; a truncated body later surfaces as a
        // BufferUnderflowException, not an IOException.
        if (raw.length < MAGIC.length + 1) throw new IOException("index too short");
        byte[] magic = new byte[MAGIC.length];
        buf.get(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new IOException("bad magic");
        byte ver = buf.get();
        // Anything newer than VERSION is refused rather than misread.
        if (ver < 1 || ver > VERSION) throw new IOException("unsupported version " + ver);
        // v2+ tolerates the per-record note; v1 records get an empty note.
        boolean hasNotes   = ver >= 2;
        // v3+ tolerates the per-record archived flag; v1/v2 are never archived.
        boolean hasArchive = ver >= 3;
        // v4+ tolerates the per-record pinned flag; v1-v3 are never pinned.
        boolean hasPinned  = ver >= 4;
        // v5+ tolerates the per-record send counter; v1-v4 default to 0.
        boolean hasNextSeq = ver >= 5;

        int n = readVarInt(buf);
        List<Record> out = new ArrayList<>(n);
        // The KEK is derived once per load and reused for every entry.
        byte[] kek = deriveKek(identity);
        for (int i = 0; i < n; i++) {
            UUID tid = new UUID(buf.getLong(), buf.getLong());
            byte type = buf.get();
            int epoch = readVarInt(buf);
            int memberCount = readVarInt(buf);
            Set<UUID> members = new LinkedHashSet<>();
            // LinkedHashSet keeps on-disk member order, so the default creator is the first member
            // written.
            for (int j = 0; j < memberCount; j++) members.add(new UUID(buf.getLong(), buf.getLong()));
            byte[] nonce = new byte[NONCE_LEN];
            buf.get(nonce);
            int ctLen = readVarInt(buf);
            byte[] ct = new byte[ctLen];
            buf.get(ct);
            byte[] pt;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(kek, "AES"),
                        new GCMParameterSpec(128, nonce));
                // The thread id is bound as AAD, so a ciphertext moved to another entry fails
                // authentication.
                c.updateAAD(threadIdBytes(tid));
                pt = c.doFinal(ct);
            } catch (GeneralSecurityException e) {
                // One failing entry aborts the whole load, and no partial list is returned.
                throw new IOException("index entry decrypt failed for thread " + tid, e);
            }
            ThreadKey key = ThreadKey.ofRaw(pt);
            Thread.Type t = type == 1 ? Thread.Type.GROUP : Thread.Type.DM;
            String note = "";
            if (hasNotes) {
                int noteLen = readVarInt(buf);
                // A zero length leaves the note as an empty string, with no bytes consumed.
                if (noteLen > 0) {
                    byte[] noteBytes = new byte[noteLen];
                    buf.get(noteBytes);
                    note = new String(noteBytes, StandardCharsets.UTF_8);
                }
            }
            boolean archived = false;
            if (hasArchive) {
                archived = buf.get() != 0;
            }
            boolean pinned = false;
            if (hasPinned) {
                pinned = buf.get() != 0;
            }
            long nextSeq = 0L;
            if (hasNextSeq) {
                nextSeq = buf.getLong();
            }
            // The creator is not stored in this file; it is rebuilt as the first member.
            out.add(new Record(new Thread(tid, t, members, epoch), key, note, archived, pinned, nextSeq));
        }
        return out;
    }

    /** Atomically rewrite the index for {@code owner} with the given entries. */
    public static void saveAll(Path dir, UUID owner, Identity identity, List<Record> records)
            throws IOException {
        Files.createDirectories(dir);
        byte[] kek = deriveKek(identity);
        // The buffer is sized from estimate, so each per-entry bound there must cover every field
        // written below.
        ByteBuffer out = ByteBuffer.allocate(estimate(records));
        out.put(MAGIC);
        out.put(VERSION);
        writeVarInt(out, records.size());
        for (Record r : records) {
            Thread t = r.thread();
            out.putLong(t.id().getMostSignificantBits());
            out.putLong(t.id().getLeastSignificantBits());
            out.put((byte) (t.type() == Thread.Type.GROUP ? 1 : 0));
            writeVarInt(out, t.keyEpoch());
            writeVarInt(out, t.members().size());
            for (UUID m : t.members()) {
                out.putLong(m.getMostSignificantBits());
                out.putLong(m.getLeastSignificantBits());
            }
            // A fresh random nonce is used for every entry on every save, so the same KEK never
            // repeats a nonce for a given write.
            byte[] nonce = new byte[NONCE_LEN];
            RNG.nextBytes(nonce);
            out.put(nonce);
            byte[] ct;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(kek, "AES"),
                        new GCMParameterSpec(128, nonce));
                c.updateAAD(threadIdBytes(t.id()));
                ct = c.doFinal(r.key().bytes());
            } catch (GeneralSecurityException e) {
                throw new IOException("index entry encrypt failed for thread " + t.id(), e);
            }
            writeVarInt(out, ct.length);
            out.put(ct);
            // A null note is written as empty, so loading returns "" and never null.
            byte[] noteBytes = (r.note() == null ? "" : r.note()).getBytes(StandardCharsets.UTF_8);
            writeVarInt(out, noteBytes.length);
            out.put(noteBytes);
            out.put((byte) (r.archived() ? 1 : 0));
            out.put((byte) (r.pinned() ? 1 : 0));
            // Always writes the current version's full field set, whatever version was read.
            out.putLong(r.nextSeq());
        }
        Path file = pathFor(dir, owner);
        // Writing to a temp file and then moving it atomically means a crash leaves either the old
        // index or the new one, never a partial file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        byte[] arr = new byte[out.position()];
        out.flip();
        out.get(arr);
        Files.write(tmp, arr, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static int estimate(List<Record> records) {
        // Magic + version + outer varInt budget, plus per-entry roomy bound.
        int size = MAGIC.length + 1 + 5;
        for (Record r : records) {
            // 27 = 16 id + 1 type + 5 epoch varint + 5 member-count varint.
            size += 27
                    + r.thread().members().size() * 16
                    + 65                                 // nonce + len prefix + encKey + tag
                    + 5 + (r.note() == null ? 0 : r.note().getBytes(StandardCharsets.UTF_8).length)
                    + 1                                  // archived flag
                    + 1                                  // pinned flag
                    + 8;                                 // nextSeq counter
        }
        return size;
    }

    private static byte[] deriveKek(Identity identity) {
        byte[] ikm = IdentityCodec.x25519PrivateBytes(identity.x25519Private());
        // The null salt and fixed info string make the KEK depend only on the X25519 private key;
        // changing either makes existing files unreadable.
        return Hkdf.derive(null, ikm, HKDF_INFO, 32);
    }

    private static byte[] threadIdBytes(UUID id) {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(id.getMostSignificantBits());
        b.putLong(id.getLeastSignificantBits());
        return b.array();
    }

    private static int readVarInt(ByteBuffer buf) {
        int result = 0; int shift = 0;
        while (true) {
            byte b = buf.get();
            // Little-endian groups of 7 bits; example: bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
            result |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            // At most 5 bytes are accepted, which is enough for a 32-bit int.
            if (shift > 35) throw new IllegalStateException("varint too long");
        }
    }

    private static void writeVarInt(ByteBuffer buf, int value) {
        // Uses an unsigned shift, so negative values take 5 bytes instead of looping forever.
        while ((value & ~0x7f) != 0) {
            buf.put((byte) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        buf.put((byte) value);
    }
}
