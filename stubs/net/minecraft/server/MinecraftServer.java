// Stand-in for Minecraft's MinecraftServer (stubs/): one server thread running queued tasks, a
// loopback TCP listener with login by name (offline-mode UUIDs), the player list, the overworld's
// saved data, the command dispatcher and the console verbs.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.Payloads;
import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private final Path serverDir;
    private final Path worldDir;
    private final boolean modded;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ServerSocket serverSocket;
    private final Thread serverThread;
    private volatile boolean running = true;

    /**
     * Starts a server: loads the mods (unless {@code modded} is false), registers commands, binds
     * {@code localhost:port} (0 picks a free port) and starts the server thread.
     */
    public static MinecraftServer start(Path serverDir, Path worldDir, int port, boolean modded) throws IOException {
        if (modded) StandinLoader.startMods(false, serverDir);
        return new MinecraftServer(serverDir.toAbsolutePath(), worldDir.toAbsolutePath(), port, modded);
    }

    private MinecraftServer(Path serverDir, Path worldDir, int port, boolean modded) throws IOException {
        this.serverDir = serverDir;
        this.worldDir = worldDir;
        this.modded = modded;
        Files.createDirectories(worldDir);
        this.playerList = new PlayerList(serverDir.resolve("ops.txt"));
        DimensionDataStorage storage = new DimensionDataStorage(worldDir.resolve("data"));
        storage.onScheduleSave(this::savePlayers);
        this.overworld = new ServerLevel(this, Level.OVERWORLD, storage);
        if (modded) {
            CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(),
                    Commands.CommandSelection.DEDICATED);
        }
        // Binds loopback only, whereas Minecraft binds every interface unless server-ip is set.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        this.serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
        Thread accept = new Thread(this::acceptLoop, "Server connections");
        accept.setDaemon(true);
        accept.start();
        LOGGER.info("Listening on localhost:{} ({})", getPort(), modded ? "mods loaded" : "vanilla, no mods");
    }

    /** The offline-mode UUID of a player name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public boolean isModded() { return modded; }

    public boolean isRunning() { return running; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    public Path getServerDirectory() { return serverDir; }

    public Services services() { return Services.OFFLINE; }

    public Commands getCommands() { return commands; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task to run on the server thread, after the ones already queued. */
    public void execute(Runnable task) {
        if (running || isSameThread()) tasks.add(task);
    }

    /** The console as a command source: every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", PermissionSet.ALL_PERMISSIONS);
    }

    /** Waits until the server thread has ended. */
    public void awaitStopped() throws InterruptedException {
        serverThread.join();
    }

    private void runServer() {
        while (running || !tasks.isEmpty()) {
            Runnable task;
            try {
                // Waits on the queue instead of running Minecraft's fixed 20-tick-per-second loop,
                // so nothing ticks between tasks.
                task = tasks.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (task == null) continue;
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Error running a server task", t);
            }
        }
        overworld.getDataStorage().saveAll();
        LOGGER.info("Server stopped");
    }

    private void shutdown() {
        if (!running) return;
        LOGGER.info("Stopping the server");
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            player.connection.disconnect("Server closed");
            removePlayer(player);
        }
        running = false; // the server thread saves the world data once the queue is empty

    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                Connection connection = new Connection(socket);
                connection.start("Connection " + connection.remoteAddress(), new Incoming(connection));
            } catch (IOException e) {
                LOGGER.warn("cannot open connection: {}", e.toString());
            }
        }
    }

    /** The frames of one connection: the login first, then the player's frames to its listener. */
    private final class Incoming implements Connection.Handler {
        private final Connection connection;
        private volatile ServerGamePacketListenerImpl listener;
        private boolean loginSeen;

        Incoming(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void frame(Connection.Frame frame) throws IOException {
            if (listener != null) {
                listener.handle(frame);
            } else if (!loginSeen && frame.kind() == Connection.LOGIN) {
                loginSeen = true;
                // A single name string is the whole handshake, where Minecraft runs handshake,
                // login and configuration phases first.
                String name = frame.in().readUTF();
                execute(() -> login(this, name));
            }
        }

        @Override
        public void closed() {
            execute(() -> {
                if (listener != null && playerList.getPlayers().contains(listener.player)) removePlayer(listener.player);
            });
        }
    }

    /** Server thread: checks the name, adds the player, answers LOGIN_OK, fires JOIN. */
    private void login(Incoming incoming, String name) {
        Connection connection = incoming.connection;
        String refusal = null;
        if (!running) refusal = "Server closed";
        else if (!NAME.matcher(name).matches()) refusal = "Invalid player name";
        else if (playerList.getPlayerByName(name) != null) refusal = "A player named " + name + " is already online";
        // A name already online refuses the newcomer, while Minecraft instead kicks the player
        // already logged in with that profile.
        if (refusal != null || !connection.isOpen()) {
            String reason = refusal == null ? "gone" : refusal;
            connection.send(Connection.KICK, out -> out.writeUTF(reason));
            connection.close();
            return;
        }
        // Always an offline-mode identity; Minecraft in online mode takes the UUID from Mojang's
        // session service.
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        player.loadAttachments(playerDataFile(profile.id()));
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(this, connection, player);
        player.connection = listener;
        incoming.listener = listener; // before LOGIN_OK: the client's next frames are the player's
        Set<Identifier> receivers = modded ? Payloads.serverReceiverIds() : Set.of();
        connection.send(Connection.LOGIN_OK, out -> {
            out.writeLong(profile.id().getMostSignificantBits());
            out.writeLong(profile.id().getLeastSignificantBits());
            out.writeUTF(profile.name());
            out.writeInt(receivers.size());
            for (Identifier id : receivers) out.writeUTF(id.toString());
        });
        playerList.add(player);
        LOGGER.info("{} ({}) joined the game", name, profile.id());
        if (modded) ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, listener, this);
        broadcastPlayerList();
    }

    /** Server thread: takes the player off the list, saves it, fires DISCONNECT. */
    private void removePlayer(ServerPlayer player) {
        if (!playerList.remove(player)) return;
        savePlayer(player);
        LOGGER.info("{} left the game", player.getGameProfile().name());
        if (modded) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        broadcastPlayerList();
    }

    private void broadcastPlayerList() {
        // Sends the whole list to everyone on each change, while Minecraft sends only the added or
        // removed entries.
        List<ServerPlayer> players = List.copyOf(playerList.getPlayers());
        for (ServerPlayer p : players) p.connection.sendPlayerList(players);
    }

    private Path playerDataFile(UUID uuid) {
        return worldDir.resolve("playerdata").resolve(uuid + ".dat");
    }

    private void savePlayer(ServerPlayer player) {
        try {
            player.saveAttachments(playerDataFile(player.getUUID()));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("cannot save player data of {}: {}", player.getGameProfile().name(), e.toString());
        }
    }

    private void savePlayers() {
        for (ServerPlayer player : playerList.getPlayers()) savePlayer(player);
    }

    /** One console line (server thread): op, deop, list, stop, else a command as the console. */
    public void handleConsoleInput(String line) {
        String[] words = line.trim().split("\\s+");
        String verb = words[0];
        try {
            // op, deop, list and stop are handled here rather than by the command dispatcher, as
            // they are in Minecraft.
            if ((verb.equals("op") || verb.equals("deop")) && words.length == 2) {
                boolean op = verb.equals("op");
                if (!playerList.setOp(words[1], op)) {
                    System.out.println("Nothing changed: " + words[1] + (op ? " already is" : " is not") + " an operator");
                } else {
                    System.out.println(op ? "Made " + words[1] + " a server operator" : "Made " + words[1] + " no longer a server operator");
                }
            } else if (verb.equals("list") && words.length == 1) {
                List<String> names = new ArrayList<>();
                for (ServerPlayer p : playerList.getPlayers()) names.add(p.getGameProfile().name());
                System.out.println("There are " + names.size() + " players online: " + String.join(", ", names));
            } else if (verb.equals("stop") && words.length == 1) {
                System.out.println("Stopping the server");
                shutdown();
            } else if (!verb.isEmpty()) {
                commands.performPrefixedCommand(createCommandSourceStack(), line.trim());
            }
        } catch (IOException e) {
            System.out.println("Cannot write ops.txt: " + e);
        }
    }
}
