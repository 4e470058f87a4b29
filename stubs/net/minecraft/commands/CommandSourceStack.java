// Stand-in for Minecraft's CommandSourceStack (stubs/): who runs a server command (a player or
// the console), what they may do, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }

    public String getTextName() { return textName; }

    public PermissionSet permissions() { return permissions; }

    /**
     * broadcastToAdmins is ignored in this stub, unlike Minecraft, which also tells other
     * operators and the server log when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[error] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println(message.getString());
    }
}
