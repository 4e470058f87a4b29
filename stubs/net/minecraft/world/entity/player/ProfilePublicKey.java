// Stand-in for Minecraft's ProfilePublicKey (stubs/): a profile's RSA public key with expiry and
// the sign-in service's signature. Validation needs the sign-in service, which the stand-in does
// not have (offline), so createValidated always refuses.
package net.minecraft.world.entity.player;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public record ProfilePublicKey(Data data) {

    /** Always refuses: the offline sign-in stand-in cannot validate profile keys. */
    public static ProfilePublicKey createValidated(Object validator, UUID profileId, Data data)
            throws ValidationException {
        throw new ValidationException("profile keys cannot be validated (offline sign-in)");
    }

    public record Data(Instant expiresAt, PublicKey key, byte[] keySignature) {
        /** Reads what {@link #write} wrote: expiry millis, X.509 key bytes, signature bytes. */
        public Data(FriendlyByteBuf buf) {
            this(Instant.ofEpochMilli(buf.readLong()), rsaKey(ByteBufCodecs.BYTE_ARRAY.decode(buf)),
                    ByteBufCodecs.BYTE_ARRAY.decode(buf));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeLong(expiresAt.toEpochMilli());
            ByteBufCodecs.BYTE_ARRAY.encode(buf, key.getEncoded());
            ByteBufCodecs.BYTE_ARRAY.encode(buf, keySignature);
        }

        public boolean hasExpired() {
            return expiresAt.isBefore(Instant.now());
        }

        private static PublicKey rsaKey(byte[] encoded) {
            try {
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("bad profile public key", e);
            }
        }
    }

    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
