package com.garletro.peanutschat.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Deterministic human-memorable fingerprint of an identity.
 *
 * We take {@link IdentityCodec#x25519PublicBytes} ++ {@link IdentityCodec#ed25519PublicBytes},
 * SHA-256 them, then extract the top 66 bits as 6 × 11-bit BIP39 indices
 * (66 = 6 × 11).
 */
public final class Fingerprint {

    private Fingerprint() {}

    public static String of(Identity id) {
        return compute(id).words();
    }

    public record Result(String words /* space-separated BIP39 phrase */) {}

    public static Result compute(Identity id) {
        return compute(
                IdentityCodec.x25519PublicBytes(id.x25519Public()),
                IdentityCodec.ed25519PublicBytes(id.ed25519Public())
        );
    }

    public static String ofKeys(byte[] xPub, byte[] ePub) {
        return compute(xPub, ePub).words();
    }

    public static Result compute(byte[] xPub, byte[] ePub) {
        // Order matters: X25519 bytes come first, then Ed25519. Swapping them changes every
        // fingerprint.
        byte[] combined = new byte[xPub.length + ePub.length];
        System.arraycopy(xPub, 0, combined, 0, xPub.length);
        System.arraycopy(ePub, 0, combined, xPub.length, ePub.length);
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(combined);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }

        StringBuilder sb = new StringBuilder();
        // Six words read bits 0..65 of the 256-bit hash. The highest offset, 55, starts in byte 6,
        // well inside the 32 bytes.
        for (int i = 0; i < 6; i++) {
            int idx = extract11Bits(hash, i * 11);
            if (i > 0) sb.append(' ');
            sb.append(Bip39Wordlist.get(idx));
        }
        return new Result(sb.toString());
    }

    /** Extract 11 bits starting at the given bit offset, MSB-first. */
    private static int extract11Bits(byte[] data, int bitOffset) {
        int byteIdx = bitOffset / 8;
        int bitInByte = bitOffset % 8;
        // Pull in up to 3 bytes so 11 bits are always available
        int b0 = data[byteIdx] & 0xFF;
        // Bytes past the end read as zero. With offsets up to 55 on a 32-byte hash, this never
        // happens.
        int b1 = (byteIdx + 1 < data.length) ? (data[byteIdx + 1] & 0xFF) : 0;
        int b2 = (byteIdx + 2 < data.length) ? (data[byteIdx + 2] & 0xFF) : 0;
        int combined = (b0 << 16) | (b1 << 8) | b2;
        // we want 11 bits starting at bitInByte counting from MSB
        int shift = 24 - bitInByte - 11;
        return (combined >>> shift) & 0x7FF;
    }
}
