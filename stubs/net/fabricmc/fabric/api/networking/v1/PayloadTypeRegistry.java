// Stand-in for Fabric's PayloadTypeRegistry (stubs/): id -> StreamCodec for each direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;

import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(Payloads.SERVERBOUND);
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(Payloads.CLIENTBOUND);

    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs;

    private PayloadTypeRegistry(Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs) {
        this.codecs = codecs;
    }

    /** Client to server payloads of the play phase. */
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    /** Server to client payloads of the play phase. */
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    /**
     * This returns nothing, while Fabric's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("payload type already registered: " + type.id());
        }
    }
}
