package com.garletro.peanutschat.command;

import com.garletro.peanutschat.client.ClientChatApi;
import com.garletro.peanutschat.client.ClientNetHandlers;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryEntry;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Client command {@code /pcw <player> <message>}: sends an encrypted message into the DM with
 * that player, creating the DM first when there is none.
 */
public final class WhisperCommand {

    private WhisperCommand() {}

    public static void registerClient() {
        // player takes one word, and greedyString() takes the rest of the line, spaces included.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("pcw")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                        .executes(ctx -> whisper(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player"),
                                                StringArgumentType.getString(ctx, "message")))))));
    }

    private static int whisper(FabricClientCommandSource source, String name, String message) {
        PubkeyDirectoryEntry peer = findByName(name);
        if (peer == null) {
            source.sendError(Component.literal("PeanutsChat: unknown player " + name + "."));
            return 0;
        }
        // Creating the DM and sending share one failure message. If send throws after createDmWith
        // succeeded, the DM stays created.
        try {
            UUID threadId = ClientChatApi.createDmWith(peer.uuid());
            ClientChatApi.send(threadId, message);
        } catch (RuntimeException e) {
            source.sendError(Component.literal("PeanutsChat: could not send to " + name + ": " + e.getMessage()));
            return 0;
        }
        source.sendFeedback(Component.literal("PeanutsChat: sent to " + displayName(peer) + "."));
        return 1;
    }

    /**
     * Looks a player up in the client's key directory: the current name of an online player
     * first, then the names the server remembers for each entry. Case-insensitive; null when none
     * matches.
     */
    static PubkeyDirectoryEntry findByName(String name) {
        // Two passes so a current name always beats an alias. If Bob is online and another entry
        // once went by "bob", the online Bob is returned.
        var entries = ClientNetHandlers.directorySnapshot().values();
        for (PubkeyDirectoryEntry e : entries) {
            // Entries with a null name can only be matched by alias in the second pass.
            if (e.name() != null && e.name().equalsIgnoreCase(name)) return e;
        }
        for (PubkeyDirectoryEntry e : entries) {
            for (String alias : e.aliases()) {
                if (alias.equalsIgnoreCase(name)) return e;
            }
        }
        return null;
    }

    /** The entry's current name, else its most recent alias, else its UUID. */
    static String displayName(PubkeyDirectoryEntry e) {
        // An empty name is treated like null and falls through to the aliases.
        if (e.name() != null && !e.name().isEmpty()) return e.name();
        // With no name and no aliases, the UUID string is shown. It is never empty or null.
        return e.aliases().isEmpty() ? e.uuid().toString() : e.aliases().get(0);
    }
}
