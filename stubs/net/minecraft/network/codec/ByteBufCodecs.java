// Stand-in for Minecraft's ByteBufCodecs (stubs/): the one constant the mod uses.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The game's BYTE_ARRAY codec takes any ByteBuf.
 */
public final class ByteBufCodecs {
    /** VarInt length then the bytes; a length above the readable bytes fails. */
    public static final StreamCodec<FriendlyByteBuf, byte[]> BYTE_ARRAY =
            StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);

    private ByteBufCodecs() {}
}
