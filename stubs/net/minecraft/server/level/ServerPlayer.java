// Stand-in for Minecraft's ServerPlayer (stubs/): a connected player on the server, with its
// connection, permissions and Fabric attachments (persistent ones saved per UUID).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Map<AttachmentType<?>, Object> attachments = new ConcurrentHashMap<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(profile);
        this.server = server;
        this.level = level;
    }

    @Override
    public ServerLevel level() { return level; }

    /** Everything for an op, nothing otherwise. */
    public PermissionSet permissions() {
        // Ops get all permissions and others none, whereas Minecraft grants the level set in each
        // operator entry.
        return server.getPlayerList().isOp(getGameProfile()) ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
    }

    /** Shown in this player's chat. */
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.sendSystemMessage(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().name(), permissions());
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    public <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    /** Sets the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    /**
     * Reads a separate file per player, while Fabric keeps attachments inside the player's saved
     * NBT data.
     */
    public void loadAttachments(Path file) {
        attachments.putAll(AttachmentStore.load(file));
    }

    public void saveAttachments(Path file) throws IOException {
        AttachmentStore.save(file, attachments);
    }
}
