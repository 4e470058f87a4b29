// Stand-in for Fabric's ClientPlayNetworking (stubs/): client receivers, send, canSend.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Called on the client thread with each received payload of the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!Payloads.CLIENTBOUND.containsKey(type.id())) {
            throw new IllegalArgumentException("payload type not registered: " + type.id());
        }
        return Payloads.CLIENT_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True only while connected to a server that has a receiver for this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.serverReceives(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send payloads when not connected");
        connection.sendPayload(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Carries nothing here, while Fabric's Context gives the client, player and response sender.
     */
    public interface Context {
    }
}
