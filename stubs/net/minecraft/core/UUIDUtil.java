// Stand-in for Minecraft's UUIDUtil (stubs/): the UUID codec in its string form.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    /**
     * A bad string throws here, whereas Minecraft's codec returns an error result.
     */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(s -> {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Invalid UUID " + s, e);
        }
    }, UUID::toString);

    private UUIDUtil() {}
}
