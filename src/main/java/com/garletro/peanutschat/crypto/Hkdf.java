package com.garletro.peanutschat.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF with HMAC-SHA256 (RFC 5869): extract a pseudorandom key from the input keying material,
 * then expand it to the requested length under the given info string.
 */
public final class Hkdf {

    private static final String HMAC = "HmacSHA256";
    /**
     * SHA-256 output length. It is also the length of the zero salt and the size of each T(i)
     * block.
     */
    private static final int HASH_LEN = 32;

    private Hkdf() {}

    /**
     * Derives {@code length} bytes. A null or empty salt counts as 32 zero bytes and a null info
     * as empty, as RFC 5869 says.
     */
    public static byte[] derive(byte[] salt, byte[] ikm, byte[] info, int length) {
        byte[] prk = hmac(salt == null || salt.length == 0 ? new byte[HASH_LEN] : salt, ikm);
        // length must be at least 0: 0 returns an empty array without any HMAC call, and a
        // negative value throws here.
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        // T(i) = HMAC(PRK, T(i-1) || info || i), for i = 1, 2, ... until length bytes exist.
        for (int i = 1, done = 0; done < length; i++) {
            // block starts empty, so T(1) is HMAC(PRK, info || 0x01). Example: length 40 takes all
            // 32 bytes of T(1) and the first 8 of T(2).
            byte[] in = concat(block, info == null ? new byte[0] : info, new byte[] {(byte) i});
            block = hmac(prk, in);
            int n = Math.min(HASH_LEN, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA256 is a JVM setup problem, so it is rethrown unchecked instead of
            // returning a partial key.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }
}
