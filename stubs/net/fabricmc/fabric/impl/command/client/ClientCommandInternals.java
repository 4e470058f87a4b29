// Stand-in for Fabric's client command internals (stubs/): the client command dispatcher and the
// step that lets it take a chat line before it goes to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCommandInternals {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientCommands");
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    private ClientCommandInternals() {}

    /** Fires the registration callback once the client entrypoints ran. */
    public static void registerCommands() {
        // Errors reach chat unstyled here, unlike Fabric, which shows a client command's error in
        // red.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new CommandBuildContext());
    }

    /** True when a client command's root literal took the line (then it ran it). */
    public static boolean executeCommand(String command) {
        String root = command.trim().split("\\s+", 2)[0];
        if (root.isEmpty() || DISPATCHER.getRoot().getChild(root) == null) return false;
        FabricClientCommandSource source = new Source(Minecraft.getInstance());
        try {
            DISPATCHER.execute(command.trim(), source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Client command '{}' failed", command, e);
            source.sendError(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return true;
    }

    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override public void sendFeedback(Component message) { client.gui.getChat().addMessage(message); }

        @Override public void sendError(Component message) { client.gui.getChat().addMessage(message); }
    }
}
