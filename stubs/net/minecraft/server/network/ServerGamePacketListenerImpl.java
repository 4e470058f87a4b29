// Stand-in for Minecraft's ServerGamePacketListenerImpl (stubs/): the server end of one
// player's connection. Received payloads are decoded with their registered codec and handed to
// their global receiver on the server thread; command lines go to the server's dispatcher.
package net.minecraft.server.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl implements PacketSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerGamePacketListener");

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public void send(CustomPacketPayload payload) {
        Payloads.send(connection, Payloads.CLIENTBOUND, payload);
    }

    public void sendSystemMessage(Component message) {
        // Sends only the plain text, so colour and bold are lost; Minecraft sends the styled
        // component.
        String text = message.getString();
        connection.send(Connection.SYSTEM, out -> out.writeUTF(text));
    }

    /** The tab list: every online player's id and name. */
    public void sendPlayerList(List<ServerPlayer> players) {
        connection.send(Connection.PLAYERS, out -> {
            out.writeInt(players.size());
            for (ServerPlayer p : players) {
                out.writeLong(p.getUUID().getMostSignificantBits());
                out.writeLong(p.getUUID().getLeastSignificantBits());
                out.writeUTF(p.getGameProfile().name());
            }
        });
    }

    /**
     * Takes a String reason, whereas Minecraft's disconnect takes a Component.
     */
    public void disconnect(String reason) {
        connection.send(Connection.KICK, out -> out.writeUTF(reason));
        connection.close();
    }

    public boolean isOpen() {
        return connection.isOpen();
    }

    /** One frame from this player's client (network thread). */
    @SuppressWarnings("unchecked")
    public void handle(Connection.Frame frame) throws IOException {
        DataInputStream in = frame.in();
        switch (frame.kind()) {
            case Connection.PAYLOAD -> {
                Identifier id = Identifier.parse(in.readUTF());
                byte[] bytes = in.readAllBytes();
                if (!server.isModded()) return;
                var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) Payloads.SERVER_RECEIVERS.get(id);
                if (handler == null) {
                    LOGGER.debug("no receiver for {} from {}", id, player.getGameProfile().name());
                    return;
                }
                CustomPacketPayload payload;
                try {
                    payload = Payloads.decode(Payloads.SERVERBOUND, id, bytes);
                } catch (RuntimeException e) {
                    LOGGER.warn("bad {} payload from {}: {}", id, player.getGameProfile().name(), e.toString());
                    disconnect("Bad payload " + id);
                    return;
                }
                ServerPlayNetworking.Context context = new ServerPlayNetworking.Context() {
                    @Override public MinecraftServer server() { return server; }
                    @Override public ServerPlayer player() { return player; }
                };
                server.execute(() -> {
                    if (server.getPlayerList().getPlayers().contains(player)) handler.receive(payload, context);
                });
            }
            case Connection.COMMAND -> {
                String line = in.readUTF();
                server.execute(() -> {
                    if (!server.getPlayerList().getPlayers().contains(player)) return;
                    LOGGER.info("{} issued server command: /{}", player.getGameProfile().name(), line);
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                });
            }
            default -> LOGGER.debug("ignoring frame kind {} from {}", frame.kind(), player.getGameProfile().name());
        }
    }
}
