package com.garletro.peanutschat.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Ed25519 signatures (RFC 8032) over raw bytes, through the JDK's "Ed25519" provider.
 * Keys are the {@link Identity} / {@link IdentityCodec} key objects.
 */
public final class Signing {

    private static final String ALG = "Ed25519";

    private Signing() {}

    /** Signs {@code message} with the Ed25519 private key; the result is 64 bytes. */
    public static byte[] sign(PrivateKey ed25519Private, byte[] message) {
        try {
            // A new Signature per call, so concurrent callers share no signing state.
            Signature s = Signature.getInstance(ALG);
            s.initSign(ed25519Private);
            s.update(message);
            return s.sign();
        } catch (GeneralSecurityException e) {
            // Errors such as a key of another algorithm become unchecked, so callers never receive
            // an unsigned result.
            throw new IllegalStateException("Ed25519 sign failed", e);
        }
    }

    /**
     * True only when {@code signature} is a valid Ed25519 signature of {@code message} under
     * {@code ed25519Public}. A mismatch or a wrong-length signature gives false.
     */
    public static boolean verify(PublicKey ed25519Public, byte[] message, byte[] signature) {
        try {
            Signature s = Signature.getInstance(ALG);
            s.initVerify(ed25519Public);
            s.update(message);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            // An invalid key or malformed signature reads as "not valid" rather than an error, so
            // callers only need the boolean.
            return false;
        }
    }
}
