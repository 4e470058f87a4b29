// Stand-in for Minecraft's PlayerList (stubs/): the online players and the ops (names kept in
// ops.txt in the server directory, one a line).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the online players in a list and the ops as lowercased names in a plain text file that is
 * rewritten on each change, while Minecraft keeps ops in the JSON file ops.json, where each entry
 * holds the profile's UUID and a permission level.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Path opsFile;
    private final Set<String> ops = new TreeSet<>();

    public PlayerList(Path opsFile) throws IOException {
        this.opsFile = opsFile;
        if (Files.isRegularFile(opsFile)) {
            for (String line : Files.readAllLines(opsFile, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) ops.add(line.trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void add(ServerPlayer player) { players.add(player); }

    public boolean remove(ServerPlayer player) { return players.remove(player); }

    public synchronized boolean isOp(GameProfile profile) {
        return ops.contains(profile.name().toLowerCase(Locale.ROOT));
    }

    /** False when nothing changed. */
    public synchronized boolean setOp(String name, boolean op) throws IOException {
        String key = name.toLowerCase(Locale.ROOT);
        boolean changed = op ? ops.add(key) : ops.remove(key);
        if (changed) Files.write(opsFile, ops, StandardCharsets.UTF_8);
        return changed;
    }
}
