// Stand-in for Fabric's ServerPlayNetworking (stubs/): global receivers and send(player, payload).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Called on the server thread with each received payload of the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!Payloads.SERVERBOUND.containsKey(type.id())) {
            throw new IllegalArgumentException("payload type not registered: " + type.id());
        }
        return Payloads.SERVER_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
