// Stand-in for Fabric's networking internals (stubs/): per-direction payload codecs, the global
// receivers of each side, and the payload <-> bytes step of the transport.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Payloads {
    /** id -> codec, client to server. */
    public static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> SERVERBOUND = new ConcurrentHashMap<>();
    /** id -> codec, server to client. */
    public static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CLIENTBOUND = new ConcurrentHashMap<>();
    /** id -> ServerPlayNetworking.PlayPayloadHandler. */
    public static final Map<Identifier, Object> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    /** id -> ClientPlayNetworking.PlayPayloadHandler. */
    public static final Map<Identifier, Object> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private Payloads() {}

    /** The ids the server has receivers for, advertised to clients at login. */
    public static Set<Identifier> serverReceiverIds() {
        return Set.copyOf(SERVER_RECEIVERS.keySet());
    }

    /** The bytes the payload's registered codec writes. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs,
                                CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, Object> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, Object>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("payload type not registered: " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            codec.encode(buf, payload);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            buf.release();
        }
    }

    /** Sends the payload as one frame: its id, then the bytes its registered codec writes. */
    public static void send(Connection connection, Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs,
                            CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        byte[] bytes = encode(codecs, payload);
        connection.send(Connection.PAYLOAD, out -> {
            out.writeUTF(id);
            out.write(bytes);
        });
    }

    /** Decodes bytes with the codec registered for {@code id}; null when none is registered. */
    public static CustomPacketPayload decode(Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs,
                                             Identifier id, byte[] bytes) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codecs.get(id);
        if (codec == null) return null;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.EMPTY);
        try {
            Object value = codec.decode(buf);
            if (buf.readableBytes() != 0) {
                throw new IllegalArgumentException(buf.readableBytes() + " bytes left after " + id);
            }
            return (CustomPacketPayload) value;
        } finally {
            buf.release();
        }
    }
}
