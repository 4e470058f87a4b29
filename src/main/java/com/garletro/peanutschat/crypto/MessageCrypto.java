/*
 * Encrypts and decrypts single chat messages with ChaCha20-Poly1305 under a thread's key. seal
 * builds a 12-byte nonce from the sequence number plus random bytes and returns it with the
 * ciphertext; open takes that nonce back. Both bind the thread id, sender UUID and sequence number
 * as associated data, so open must receive exactly the values seal used or it fails.
 */
package com.garletro.peanutschat.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message-level AEAD (ChaCha20-Poly1305). Per-message nonce is the 8-byte
 * big-endian seq followed by 4 random bytes.
 */
public final class MessageCrypto {

    private static final SecureRandom RNG = new SecureRandom();
    private static final int NONCE_LEN = 12;

    private MessageCrypto() {}

    /**
     * ciphertext carries the 16-byte Poly1305 tag after the encrypted bytes, so it is 16 bytes
     * longer than the plaintext.
     */
    public record Sealed(byte[] nonce, byte[] ciphertext) {}

    public static Sealed seal(ThreadKey key, UUID threadId, UUID senderUuid, long seq, byte[] plaintext) {
        byte[] nonce = buildNonce(seq);
        byte[] aad = aad(threadId, senderUuid, seq);
        try {
            Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.bytes(), "ChaCha20"),
                    new IvParameterSpec(nonce));
            c.updateAAD(aad);
            byte[] ct = c.doFinal(plaintext);
            return new Sealed(nonce, ct);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("seal failed", e);
        }
    }

    public static byte[] open(ThreadKey key, UUID threadId, UUID senderUuid, long seq, byte[] nonce, byte[] ciphertext) {
        if (nonce.length != NONCE_LEN) {
            throw new IllegalArgumentException("nonce must be 12 bytes");
        }
        byte[] aad = aad(threadId, senderUuid, seq);
        try {
            Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.bytes(), "ChaCha20"),
                    new IvParameterSpec(nonce));
            c.updateAAD(aad);
            // If the tag does not verify, including when the key, nonce or any AAD field differs,
            // the failure is rethrown as IllegalArgumentException.
            return c.doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("open failed", e);
        }
    }

    private static byte[] buildNonce(long seq) {
        ByteBuffer b = ByteBuffer.allocate(NONCE_LEN);
        // Example: seq 5 gives bytes 00 00 00 00 00 00 00 05, followed by 4 random bytes.
        b.putLong(seq);
        byte[] rand = new byte[4];
        RNG.nextBytes(rand);
        b.put(rand);
        return b.array();
    }

    private static byte[] aad(UUID thread, UUID sender, long seq) {
        // 40 bytes: thread UUID, sender UUID, then seq, each written big-endian.
        ByteBuffer b = ByteBuffer.allocate(16 + 16 + 8);
        b.putLong(thread.getMostSignificantBits());
        b.putLong(thread.getLeastSignificantBits());
        b.putLong(sender.getMostSignificantBits());
        b.putLong(sender.getLeastSignificantBits());
        b.putLong(seq);
        return b.array();
    }
}
