// Stand-in for Minecraft's ClientPacketListener (stubs/): the client end of a server connection.
// connect() logs in by name over loopback TCP; received payloads are decoded with their
// registered codec and handed to their receiver on the client thread (Minecraft.execute).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientPacketListener implements PacketSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPacketListener");

    private final Minecraft mc;
    private final Connection connection;
    private final GameProfile localProfile;
    private final Set<Identifier> serverReceivers;
    private volatile Map<UUID, PlayerInfo> players = Map.of();
    private boolean joined;

    private ClientPacketListener(Minecraft mc, Connection connection, GameProfile localProfile,
                                 Set<Identifier> serverReceivers) {
        this.mc = mc;
        this.connection = connection;
        this.localProfile = localProfile;
        this.serverReceivers = serverReceivers;
    }

    /**
     * Logs in as {@code username} (blocking). On success the client thread then sets the level,
     * the player and the connection and fires JOIN.
     */
    public static ClientPacketListener connect(Minecraft mc, String host, int port, String username) throws IOException {
        Connection connection = Connection.connect(host, port);
        connection.send(Connection.LOGIN, out -> out.writeUTF(username));
        Connection.Frame answer;
        try {
            answer = connection.readFrame();
        } catch (IOException e) {
            connection.close();
            throw e;
        }
        DataInputStream in = answer.in();
        if (answer.kind() != Connection.LOGIN_OK) {
            connection.close();
            throw new IOException(answer.kind() == Connection.KICK ? in.readUTF() : "unexpected answer to login");
        }
        GameProfile profile = new GameProfile(new UUID(in.readLong(), in.readLong()), in.readUTF());
        Set<Identifier> receivers = new HashSet<>();
        for (int n = in.readInt(); n > 0; n--) receivers.add(Identifier.parse(in.readUTF()));
        ClientPacketListener listener = new ClientPacketListener(mc, connection, profile, Set.copyOf(receivers));
        mc.execute(listener::joined);
        connection.start("Client connection", new Connection.Handler() {
            @Override public void frame(Connection.Frame frame) throws IOException { listener.handle(frame); }

            @Override public void closed() { mc.execute(listener::left); }
        });
        return listener;
    }

    private void joined() {
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(localProfile, mc.level);
        mc.setConnection(this);
        joined = true;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, mc);
    }

    private void left() {
        if (joined) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, mc);
        joined = false;
        if (mc.getConnection() == this) {
            mc.player = null;
            mc.level = null;
            mc.setConnection(null);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(Connection.Frame frame) throws IOException {
        DataInputStream in = frame.in();
        switch (frame.kind()) {
            case Connection.PAYLOAD -> {
                Identifier id = Identifier.parse(in.readUTF());
                byte[] bytes = in.readAllBytes();
                var handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) Payloads.CLIENT_RECEIVERS.get(id);
                if (handler == null) return;
                CustomPacketPayload payload;
                try {
                    payload = Payloads.decode(Payloads.CLIENTBOUND, id, bytes);
                } catch (RuntimeException e) {
                    LOGGER.warn("bad {} payload from the server: {}", id, e.toString());
                    return;
                }
                ClientPlayNetworking.Context context = new ClientPlayNetworking.Context() {};
                mc.execute(() -> {
                    if (mc.getConnection() == this) handler.receive(payload, context);
                });
            }
            case Connection.PLAYERS -> {
                Map<UUID, PlayerInfo> list = new LinkedHashMap<>();
                for (int n = in.readInt(); n > 0; n--) {
                    UUID id = new UUID(in.readLong(), in.readLong());
                    list.put(id, new PlayerInfo(new GameProfile(id, in.readUTF())));
                }
                players = Map.copyOf(list);
            }
            case Connection.SYSTEM -> {
                Component text = Component.literal(in.readUTF());
                mc.execute(() -> mc.gui.getChat().addMessage(text));
            }
            // A kick only adds a chat line here, and the session ends when the server then closes
            // the socket; Minecraft shows a disconnect screen instead.
            case Connection.KICK -> {
                Component text = Component.literal("Disconnected: " + in.readUTF());
                mc.execute(() -> mc.gui.getChat().addMessage(text));
            }
            default -> LOGGER.debug("ignoring frame kind {}", frame.kind());
        }
    }

    /** Closes the connection; DISCONNECT follows on the client thread. */
    public void disconnect() {
        connection.close();
    }

    public PlayerInfo getPlayerInfo(UUID uuid) { return players.get(uuid); }

    /**
     * Always the one empty instance in this stub, whereas Minecraft returns the registries the
     * server sent during login and configuration.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** Runs the line on the server's dispatcher with this player as the source. */
    public void sendCommand(String command) {
        connection.send(Connection.COMMAND, out -> out.writeUTF(command));
    }

    /** True when the server advertised a receiver for this payload id at login. */
    public boolean serverReceives(Identifier id) {
        return connection.isOpen() && serverReceivers.contains(id);
    }

    public void sendPayload(CustomPacketPayload payload) {
        Payloads.send(connection, Payloads.SERVERBOUND, payload);
    }
}
