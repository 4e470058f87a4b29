/*
 * Holds a device's X25519 and Ed25519 key pairs and persists them as one AES-GCM encrypted file
 * keyed by the owner's UUID. save converts the four keys to 32-byte raw forms through
 * IdentityCodec, packs them into a 128-byte block, encrypts it under a key derived from the UUID
 * and writes it through a temporary file. load reverses each step and rebuilds the keys.
 * loadOrCreate chooses between the two by whether the file exists, so the same UUID must be passed
 * to every save and load of one file.
 */
package com.garletro.peanutschat.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A device's cryptographic self. One X25519 keypair (for ECDH key-agreement)
 * and one Ed25519 keypair (for signatures).
 *
 * <p>On disk we store these encrypted at rest, wrapped with an AES-GCM key
 * derived from the player UUID via HKDF.
 *
 * <p>File layout:
 * <pre>
 *   [0]      version byte (1)
 *   [1..12]  AES-GCM 96-bit nonce
 *   [13..]   ciphertext || 16-byte tag
 * </pre>
 * The plaintext is the concatenation:
 * <pre>
 *   x25519Priv  32 bytes  (X25519 scalar)
 *   x25519Pub   32 bytes  (X25519 u-coordinate, little-endian)
 *   ed25519Priv 32 bytes  (Ed25519 seed)
 *   ed25519Pub  32 bytes  (Ed25519 y-coordinate, little-endian + sign bit)
 * </pre>
 */
public record Identity(
        PrivateKey x25519Private,
        PublicKey x25519Public,
        PrivateKey ed25519Private,
        PublicKey ed25519Public
) {

    private static final byte FILE_VERSION = 1;
    private static final int NONCE_LEN = 12;
    /**
     * Fixed HKDF context string; changing it changes every derived key and makes existing files
     * undecryptable.
     */
    private static final byte[] HKDF_INFO = "peanutschat-identity-v1".getBytes();
    private static final SecureRandom RNG = new SecureRandom();

    public static Identity generate() {
        try {
            KeyPairGenerator xKpg = KeyPairGenerator.getInstance("X25519");
            KeyPair xKp = xKpg.generateKeyPair();
            KeyPairGenerator eKpg = KeyPairGenerator.getInstance("Ed25519");
            KeyPair eKp = eKpg.generateKeyPair();
            return new Identity(xKp.getPrivate(), xKp.getPublic(),
                    eKp.getPrivate(), eKp.getPublic());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("JDK X25519/Ed25519 unavailable", e);
        }
    }

    /** Load the file at {@code file} if it exists, otherwise generate + write a new one. */
    public static Identity loadOrCreate(Path file, UUID owner) throws IOException {
        // An existing file is always loaded, never replaced: a wrong UUID or a corrupt file
        // surfaces as an IOException instead of a fresh identity.
        if (Files.exists(file)) {
            return load(file, owner);
        }
        Identity fresh = generate();
        fresh.save(file, owner);
        return fresh;
    }

    public void save(Path file, UUID owner) throws IOException {
        byte[] xPriv = IdentityCodec.x25519PrivateBytes(x25519Private);
        byte[] xPub = IdentityCodec.x25519PublicBytes(x25519Public);
        byte[] ePriv = IdentityCodec.ed25519PrivateBytes(ed25519Private);
        byte[] ePub = IdentityCodec.ed25519PublicBytes(ed25519Public);

        // Offsets 0, 32, 64 and 96 hold the X25519 private, X25519 public, Ed25519 private and
        // Ed25519 public bytes; load slices at the same offsets.
        byte[] plaintext = new byte[128];
        System.arraycopy(xPriv, 0, plaintext, 0, 32);
        System.arraycopy(xPub, 0, plaintext, 32, 32);
        System.arraycopy(ePriv, 0, plaintext, 64, 32);
        System.arraycopy(ePub, 0, plaintext, 96, 32);

        byte[] kek = deriveKey(owner);
        byte[] nonce = new byte[NONCE_LEN];
        // A new random nonce on each save, so re-saving under the same derived key does not repeat
        // a nonce except by chance.
        RNG.nextBytes(nonce);

        byte[] ct;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(128, nonce));
            // doFinal appends the 16-byte tag, so ct is 144 bytes and the file is 1 + 12 + 144 =
            // 157 bytes.
            ct = c.doFinal(plaintext);
        } catch (GeneralSecurityException e) {
            throw new IOException("encrypt failed", e);
        }

        ByteBuffer out = ByteBuffer.allocate(1 + NONCE_LEN + ct.length);
        out.put(FILE_VERSION).put(nonce).put(ct);

        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // Writing to a sibling temp file and then atomically renaming it means the target holds
        // either the old file or the complete new one, never a partial write; if the file system
        // cannot move atomically, Files.move throws and leaves the target untouched.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, out.array(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        Files.move(tmp, file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    public static Identity load(Path file, UUID owner) throws IOException {
        byte[] raw = Files.readAllBytes(file);
        // version + nonce + 128-byte plaintext + 16-byte tag
        if (raw.length < 1 + NONCE_LEN + 128 + 16) {
            throw new IOException("identity file too short");
        }
        if (raw[0] != FILE_VERSION) {
            throw new IOException("unsupported identity file version: " + raw[0]);
        }
        byte[] nonce = new byte[NONCE_LEN];
        System.arraycopy(raw, 1, nonce, 0, NONCE_LEN);
        // Everything after the header is ciphertext plus tag; GCM verifies the tag over all of it
        // in doFinal, so any changed byte makes decryption fail.
        byte[] ct = new byte[raw.length - 1 - NONCE_LEN];
        System.arraycopy(raw, 1 + NONCE_LEN, ct, 0, ct.length);

        byte[] kek = deriveKey(owner);
        byte[] pt;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(128, nonce));
            pt = c.doFinal(ct);
        } catch (GeneralSecurityException e) {
            throw new IOException("decrypt failed (wrong UUID, corrupt file, or version mismatch)", e);
        }
        // A file longer than 157 bytes still passes the length check above but decrypts to more
        // than 128 bytes and is rejected here.
        if (pt.length != 128) {
            throw new IOException("plaintext length mismatch");
        }

        byte[] xPriv = slice(pt, 0, 32);
        byte[] xPub = slice(pt, 32, 32);
        byte[] ePriv = slice(pt, 64, 32);
        byte[] ePub = slice(pt, 96, 32);

        return new Identity(
                IdentityCodec.x25519PrivateFromBytes(xPriv),
                IdentityCodec.x25519PublicFromBytes(xPub),
                IdentityCodec.ed25519PrivateFromBytes(ePriv),
                IdentityCodec.ed25519PublicFromBytes(ePub)
        );
    }

    private static byte[] deriveKey(UUID uuid) {
        // The UUID's 16 bytes, most significant half first, are the HKDF input key material; a
        // null salt is passed and 32 bytes are requested for the AES key, so the key depends only
        // on the UUID and the info string.
        byte[] ikm = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
        return Hkdf.derive(null, ikm, HKDF_INFO, 32);
    }

    private static byte[] slice(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }
}
