/*
 * Holds a random 32-byte symmetric key for one chat thread and moves it between participants in
 * encrypted form. wrapFor and unwrapFrom each run X25519 between one side's private key and the
 * other's public key, stretch the shared secret with HKDF into an AES key, and seal or open the 32
 * key bytes with AES-GCM bound to the thread id. Because both sides compute the same shared
 * secret, a sender's wrap opens only with the recipient's identity and the sender's public key.
 */
package com.garletro.peanutschat.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-thread symmetric key used for ChaCha20-Poly1305 message encryption.
 * Each participant holds a wrapped copy via ECDH-over-X25519 + AES-GCM.
 */
public final class ThreadKey {

    private static final int KEY_LEN = 32;
    private static final int GCM_NONCE = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final byte[] WRAP_AAD_PREFIX = "peanutschat-tk-v1".getBytes();
    private static final byte[] HKDF_INFO = "peanutschat-tk-kek".getBytes();
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Never handed out directly: ofRaw copies its input and bytes() returns a copy, so outside
     * code cannot change the key in place.
     */
    private final byte[] keyBytes;

    private ThreadKey(byte[] keyBytes) {
        if (keyBytes.length != KEY_LEN) {
            throw new IllegalArgumentException("ThreadKey must be 32 bytes");
        }
        this.keyBytes = keyBytes;
    }

    public static ThreadKey generate() {
        byte[] b = new byte[KEY_LEN];
        RNG.nextBytes(b);
        return new ThreadKey(b);
    }

    public static ThreadKey ofRaw(byte[] bytes) {
        return new ThreadKey(bytes.clone());
    }

    public byte[] bytes() {
        return keyBytes.clone();
    }

    /** Wrap this key so only the holder of {@code recipientX25519Pub}'s private can unwrap. */
    public byte[] wrapFor(Identity sender, PublicKey recipientX25519Pub, UUID threadId) {
        byte[] kek = deriveKek(sender, recipientX25519Pub);
        byte[] nonce = new byte[GCM_NONCE];
        RNG.nextBytes(nonce);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            c.updateAAD(wrapAad(threadId));
            // Output is the 12-byte nonce, then 32 encrypted key bytes and a 16-byte tag, 60 bytes
            // in all.
            byte[] ct = c.doFinal(keyBytes);
            ByteBuffer out = ByteBuffer.allocate(GCM_NONCE + ct.length);
            out.put(nonce).put(ct);
            return out.array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("wrap failed", e);
        }
    }

    /** Unwrap a key previously produced by {@link #wrapFor}. */
    public static ThreadKey unwrapFrom(Identity recipient, PublicKey senderX25519Pub,
                                       UUID threadId, byte[] wrapped) {
        // 28 bytes is a nonce plus the tag of an empty payload; anything shorter cannot be a GCM
        // output.
        if (wrapped.length < GCM_NONCE + 16) {
            throw new IllegalArgumentException("wrapped too short");
        }
        byte[] kek = deriveKek(recipient, senderX25519Pub);
        byte[] nonce = new byte[GCM_NONCE];
        System.arraycopy(wrapped, 0, nonce, 0, GCM_NONCE);
        byte[] ct = new byte[wrapped.length - GCM_NONCE];
        System.arraycopy(wrapped, GCM_NONCE, ct, 0, ct.length);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            c.updateAAD(wrapAad(threadId));
            byte[] pt = c.doFinal(ct);
            // A plaintext that is not 32 bytes makes the constructor throw
            // IllegalArgumentException, which passes out unchanged because it is not a
            // GeneralSecurityException.
            return new ThreadKey(pt);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("unwrap failed", e);
        }
    }

    /**
     * Yields the same KEK on both ends: own private with peer public equals peer private with own
     * public.
     */
    private static byte[] deriveKek(Identity own, PublicKey peerX25519Pub) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(own.x25519Private());
            ka.doPhase(peerX25519Pub, true);
            byte[] shared = ka.generateSecret();
            return Hkdf.derive(null, shared, HKDF_INFO, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ECDH failed", e);
        }
    }

    /**
     * Prefix plus the thread UUID's 16 bytes; a key wrapped for one thread fails to unwrap under
     * another thread id.
     */
    private static byte[] wrapAad(UUID threadId) {
        ByteBuffer b = ByteBuffer.allocate(WRAP_AAD_PREFIX.length + 16);
        b.put(WRAP_AAD_PREFIX);
        b.putLong(threadId.getMostSignificantBits());
        b.putLong(threadId.getLeastSignificantBits());
        return b.array();
    }
}
