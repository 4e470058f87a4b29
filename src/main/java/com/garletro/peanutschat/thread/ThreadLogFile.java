/*
 * Persists one thread's history as a file of length-framed AES-GCM records, plus a companion file
 * of 24-byte (sender, seq) tombstones. append encodes an Entry to bytes, seals it with a fresh
 * random 12-byte nonce and AAD built from a domain string and the thread id, and appends the
 * frame. readAll walks the frames, opens and decodes each, and drops any whose sender:seq key is
 * in the tombstone set loaded at construction. Public methods are synchronized on the instance, so
 * appends, tombstoning, rewrites and reads on one object never interleave.
 */
package com.garletro.peanutschat.thread;

import com.garletro.peanutschat.crypto.ThreadKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Append-only encrypted log for ONE thread.
 * File: <dir>/<threadId>.dat ; 1-byte version + random nonce + AES-GCM ciphertext per record.
 *
 * Framing: <totalLength:4 int><version:1 byte><nonce:12 bytes><ciphertext+tag>
 * Deleted entries are recorded as (sender, seq) tombstones in <dir>/<threadId>.tomb and
 * skipped at read time without rewriting the log.
 */
public class ThreadLogFile {
    /**
     * Written as the first byte of every record body; readAll throws on any other value.
     */
    private static final byte VERSION = 1;
    /**
     * GCM must never reuse a nonce under one key, so append draws a new random one from RNG for
     * each record.
     */
    private static final int NONCE_LEN = 12;
    /** AAD domain 'peanutschat-log-v1' + threadId: 別スレッドのレコードや改ざんをAEAD認証で検知可能 */
    private static final byte[] AAD_DOMAIN = "peanutschat-log-v1".getBytes();
    private static final SecureRandom RNG = new SecureRandom();

    private final Path file;
    private final Path tombFile;
    private final ThreadKey key;
    private final UUID threadId;
    /**
     * In-memory mirror of the tomb file as "sender:seq" strings, filled by loadTombstones and
     * extended by removeEntry.
     */
    private final Set<String> tombstones = ConcurrentHashMap.newKeySet();

    /**
     * Tombstones are loaded here so that the first readAll already filters; the log file is not
     * touched until append or readAll.
     */
    public ThreadLogFile(Path dir, UUID threadId, ThreadKey key) throws IOException {
        Files.createDirectories(dir);
        this.file = dir.resolve(threadId + ".dat");
        this.tombFile = dir.resolve(threadId + ".tomb");
        this.key = key;
        this.threadId = threadId;
        loadTombstones();
    }

    /**
     * Same "sender:seq" form that ThreadStore uses for its dedup keys.
     */
    private static String tombKey(UUID sender, long seq) { return sender + ":" + seq; }

    private synchronized void loadTombstones() throws IOException {
        if (!Files.exists(tombFile)) return;
        byte[] raw = Files.readAllBytes(tombFile);
        ByteBuffer buf = ByteBuffer.wrap(raw);
        // Each tombstone is 24 bytes: the sender UUID's two longs, then seq; a trailing fragment
        // shorter than 24 bytes is ignored.
        while (buf.remaining() >= 24) {
            UUID u = new UUID(buf.getLong(), buf.getLong());
            long seq = buf.getLong();
            tombstones.add(tombKey(u, seq));
        }
    }

    /** 扱い: (sender, seq) の tombstone を追記し、readAll で除外されるようにする。 */
    public synchronized boolean removeEntry(UUID sender, long seq) throws IOException {
        String k = tombKey(sender, seq);
        // An existing tombstone returns true without writing, so repeated calls do not grow the
        // tomb file.
        if (tombstones.contains(k)) return true;
        ByteBuffer b = ByteBuffer.allocate(24);
        b.putLong(sender.getMostSignificantBits()); b.putLong(sender.getLeastSignificantBits());
        b.putLong(seq);
        // The disk write comes before the set update, so if it throws the entry stays visible both
        // on disk and in memory.
        Files.write(tombFile, b.array(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        tombstones.add(k);
        return true;
    }

    /** 扱い: Entry を暗号化して追記する。 */
    public synchronized void append(ThreadStore.Entry entry) throws IOException {
        byte[] plaintext = encodeEntry(entry);
        byte[] nonce = new byte[NONCE_LEN];
        RNG.nextBytes(nonce);
        byte[] ct;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag makes ct 16 bytes longer than plaintext.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.bytes(), "AES"),
                    new GCMParameterSpec(128, nonce));
            // Binding the thread id through AAD makes a record copied from another thread's log
            // fail authentication in readAll.
            cipher.updateAAD(aad());
            ct = cipher.doFinal(plaintext);
        } catch (GeneralSecurityException e) {
            throw new IOException("encrypt failed", e);
        }
        // Example: text "hi" encodes to 38 bytes, ct is 54, body is 1+12+54 = 67, and the framed
        // write is 71 bytes with prefix 67.
        ByteBuffer record = ByteBuffer.allocate(1 + NONCE_LEN + ct.length);
        record.put(VERSION).put(nonce).put(ct);
        byte[] body = record.array();
        ByteBuffer framed = ByteBuffer.allocate(4 + body.length);
        framed.putInt(body.length);
        framed.put(body);
        Files.write(file, framed.array(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /** Replaces the log's records with the given entries, each sealed under this file's key. */
    public synchronized void rewrite(List<ThreadStore.Entry> entries) throws IOException {
        // Re-appending seals each entry under a fresh nonce; the tomb file is left as is, so
        // tombstoned entries are still filtered on read.
        Files.deleteIfExists(file);
        for (ThreadStore.Entry e : entries) append(e);
    }

    /** 扱い: ディスク上のNon-DeletedエントリをすべてDecryptして返す。 */
    public synchronized List<ThreadStore.Entry> readAll() throws IOException {
        if (!Files.exists(file)) return List.of();
        byte[] raw = Files.readAllBytes(file);
        List<ThreadStore.Entry> out = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(raw);
        // Fewer than 5 bytes left cannot hold a length prefix plus any body, so the loop stops.
        while (buf.remaining() > 4) {
            int len = buf.getInt();
            // version + nonce + 16-byte GCM tag at minimum
            if (len < 1 + NONCE_LEN + 16 || buf.remaining() < len) throw new IOException("corrupt thread log");
            byte ver = buf.get();
            if (ver != VERSION) throw new IOException("unsupported log record version: " + ver);
            byte[] nonce = new byte[NONCE_LEN];
            buf.get(nonce);
            // Everything after version and nonce up to len is ciphertext plus tag, e.g. 67-13 =
            // 54.
            byte[] ct = new byte[len - 1 - NONCE_LEN];
            buf.get(ct);
            byte[] pt;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.bytes(), "AES"),
                        new GCMParameterSpec(128, nonce));
                cipher.updateAAD(aad());
                // A failed tag check throws, so one bad record aborts the whole read instead of
                // being skipped.
                pt = cipher.doFinal(ct);
            } catch (GeneralSecurityException e) {
                throw new IOException("decrypt failed", e);
            }
            ThreadStore.Entry e = decodeEntry(pt);
            // Tombstones are checked only after decoding, since sender and seq live inside the
            // ciphertext.
            if (tombstones.contains(tombKey(e.sender(), e.seq()))) continue;
            out.add(e);
        }
        return out;
    }

    private byte[] aad() {
        // AAD is the domain bytes followed by the thread id's two longs; append and readAll must
        // build it identically.
        ByteBuffer b = ByteBuffer.allocate(AAD_DOMAIN.length + 16);
        b.put(AAD_DOMAIN);
        b.putLong(threadId.getMostSignificantBits());
        b.putLong(threadId.getLeastSignificantBits());
        return b.array();
    }

    private static byte[] encodeEntry(ThreadStore.Entry e) {
        // <sender:16><seq:8><serverTimestampMs:8><len:4><utf8 text>
        byte[] text = e.plaintext().getBytes(StandardCharsets.UTF_8);
        // Fixed 36-byte header (16 sender, 8 seq, 8 timestamp, 4 length) then the UTF-8 text.
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 8 + 4 + text.length);
        b.putLong(e.sender().getMostSignificantBits());
        b.putLong(e.sender().getLeastSignificantBits());
        b.putLong(e.seq());
        b.putLong(e.serverTimestampMs());
        b.putInt(text.length);
        b.put(text);
        return b.array();
    }

    private static ThreadStore.Entry decodeEntry(byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        long msb = b.getLong(), lsb = b.getLong();
        long seq = b.getLong();
        long ts = b.getLong();
        int len = b.getInt();
        // Rejects a negative or oversized text length before allocating, turning bad plaintext
        // into an IOException.
        if (len < 0 || len > b.remaining()) throw new IOException("corrupt entry");
        byte[] textBytes = new byte[len];
        b.get(textBytes);
        return new ThreadStore.Entry(
                new UUID(msb, lsb), seq, ts, new String(textBytes, StandardCharsets.UTF_8));
    }
}
