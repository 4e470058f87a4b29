package com.garletro.peanutschat.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

/**
 * Raw-byte export/import helpers for X25519 and Ed25519 keys using JDK APIs.
 *
 * <p>JCA reports public keys as numeric coordinates and private keys behind
 * {@code EdECPrivateKey} / {@code XECPrivateKey} wrappers. The wire format
 * is the canonical 32-byte little-endian encoding (RFC 7748 for X25519,
 * RFC 8032 for Ed25519).
 */
public final class IdentityCodec {

    private IdentityCodec() {}

    /** X25519 public → 32 bytes little-endian u-coordinate. */
    public static byte[] x25519PublicBytes(PublicKey pub) {
        // Throws ClassCastException if the key is not an XEC key.
        BigInteger u = ((XECPublicKey) pub).getU();
        return toLE32(u);
    }

    public static PublicKey x25519PublicFromBytes(byte[] bytes) {
        require(bytes.length == 32, "X25519 public must be 32 bytes");
        BigInteger u = fromLE32(bytes);
        try {
            KeyFactory kf = KeyFactory.getInstance("X25519");
            return kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, u));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid X25519 public", e);
        }
    }

    /** X25519 private → 32-byte scalar. */
    public static byte[] x25519PrivateBytes(PrivateKey priv) {
        // The Optional is empty for keys that don't expose their scalar, and export then throws.
        return ((XECPrivateKey) priv).getScalar()
                .orElseThrow(() -> new IllegalStateException("scalar unavailable"));
    }

    public static PrivateKey x25519PrivateFromBytes(byte[] bytes) {
        require(bytes.length == 32, "X25519 private must be 32 bytes");
        try {
            KeyFactory kf = KeyFactory.getInstance("X25519");
            return kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid X25519 private", e);
        }
    }

    /**
     * Ed25519 public → 32 bytes little-endian y-coordinate, with the sign bit
     * of x packed into the top bit of the last byte.
     */
    public static byte[] ed25519PublicBytes(PublicKey pub) {
        EdECPoint point = ((EdECPublicKey) pub).getPoint();
        byte[] yBytes = toLE32(point.getY());
        if (point.isXOdd()) {
            // y is below 2^255, so bit 255 (the top bit of byte 31) is free to carry the sign of
            // x.
            yBytes[31] |= (byte) 0x80;
        }
        return yBytes;
    }

    public static PublicKey ed25519PublicFromBytes(byte[] bytes) {
        require(bytes.length == 32, "Ed25519 public must be 32 bytes");
        // Clone so that clearing the sign bit doesn't alter the caller's array.
        byte[] copy = bytes.clone();
        boolean xOdd = (copy[31] & 0x80) != 0;
        // The sign bit must be cleared before parsing, or y would read as at least 2^255.
        copy[31] &= 0x7F;
        BigInteger y = fromLE32(copy);
        try {
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            return kf.generatePublic(
                    new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, y)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid Ed25519 public", e);
        }
    }

    /** Ed25519 private → 32-byte seed. */
    public static byte[] ed25519PrivateBytes(PrivateKey priv) {
        return ((EdECPrivateKey) priv).getBytes()
                .orElseThrow(() -> new IllegalStateException("seed unavailable"));
    }

    public static PrivateKey ed25519PrivateFromBytes(byte[] bytes) {
        require(bytes.length == 32, "Ed25519 private must be 32 bytes");
        try {
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            return kf.generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid Ed25519 private", e);
        }
    }

    // ---- little-endian helpers ----

    /** Convert an unsigned BigInteger to a 32-byte little-endian array. */
    private static byte[] toLE32(BigInteger v) {
        byte[] be = v.toByteArray(); // may have a leading 0x00 sign byte or be short
        byte[] le = new byte[32];
        // reverse the last `min(be.length, 32)` bytes into le[0..], skipping leading 0 sign byte
        int copy = Math.min(be.length, 32);
        for (int i = 0; i < copy; i++) {
            le[i] = be[be.length - 1 - i];
        }
        return le;
    }

    /** Convert a 32-byte little-endian array to an unsigned BigInteger. */
    private static BigInteger fromLE32(byte[] le) {
        // The leading zero stops a set top bit from making the result negative.
        byte[] be = new byte[le.length + 1]; // +1 leading zero to force non-negative
        for (int i = 0; i < le.length; i++) {
            be[1 + i] = le[le.length - 1 - i];
        }
        return new BigInteger(be);
    }

    private static void require(boolean cond, String msg) {
        if (!cond) throw new IllegalArgumentException(msg);
    }
}
