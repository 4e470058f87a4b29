/*
 * Registers a client command tree: the bare command prints the local chat state line by line, and
 * its invite branch adds a named player to the group selected in the HUD. Both handlers read
 * client state through ClientNetHandlers and resolve players through WhisperCommand's lookup and
 * naming helpers, and every feedback line goes through say so it carries one prefix. Each handler
 * returns 1 on success and 0 after sending an error, which Brigadier takes as the command's
 * result.
 */
package com.garletro.peanutschat.command;

import com.garletro.peanutschat.client.ChatHud;
import com.garletro.peanutschat.client.ClientChatApi;
import com.garletro.peanutschat.client.ClientIdentity;
import com.garletro.peanutschat.client.ClientNetHandlers;
import com.garletro.peanutschat.crypto.Fingerprint;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryEntry;
import com.garletro.peanutschat.thread.Thread;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client debug commands.
 *
 * <ul>
 *   <li>{@code /pcdebug} — prints the local state: own fingerprint, key directory, threads,
 *       blocked users and whether the outbox is empty.</li>
 *   <li>{@code /pcdebug invite <player>} — adds a player to the group open in the HUD through
 *       {@link ClientChatApi#addMember}.</li>
 * </ul>
 */
public final class DebugCommands {

    private DebugCommands() {}

    public static void registerClient() {
        // The root literal runs dump directly, while invite needs exactly one word argument, so a
        // name containing spaces cannot be given.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("pcdebug")
                        .executes(ctx -> dump(ctx.getSource()))
                        .then(ClientCommandManager.literal("invite")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .executes(ctx -> invite(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player")))))));
    }

    private static int dump(FabricClientCommandSource source) {
        Minecraft mc = Minecraft.getInstance();
        // Outside a world there is no local player and so no UUID for the fingerprint lookup,
        // hence the early error with result 0.
        if (mc.player == null) {
            source.sendError(Component.literal("PeanutsChat: not in a world."));
            return 0;
        }
        UUID me = mc.player.getUUID();
        say(source, "fingerprint: " + Fingerprint.of(ClientIdentity.forPlayer(me)));
        var directory = ClientNetHandlers.directorySnapshot().values();
        // Picks the plural by size: 1 prints "1 entry", while 0 or 3 print "0 entries" and "3
        // entries".
        say(source, "directory: " + directory.size() + " entr" + (directory.size() == 1 ? "y" : "ies"));
        for (PubkeyDirectoryEntry e : directory) {
            // Uses displayName, so an entry without a current name shows its most recent alias, or
            // its UUID when it has none.
            say(source, "  " + WhisperCommand.displayName(e) + " " + e.uuid()
                    + (e.online() ? " online" : " offline"));
        }
        var threads = ClientNetHandlers.store().allThreads().values();
        say(source, "threads: " + threads.size());
        for (Thread t : threads) {
            say(source, "  " + t.id() + " " + t.type() + " members=" + t.members().size()
                    + " unread=" + ClientNetHandlers.unreadCount(t.id()));
        }
        var blocked = ClientNetHandlers.blockedUsersSnapshot();
        say(source, "blocked: " + (blocked.isEmpty() ? "none" : blocked.toString()));
        // Only emptiness is reported; queued message contents are never printed.
        say(source, "outbox: " + (ClientChatApi.outbox().isEmpty() ? "empty" : "pending messages"));
        return 1;
    }

    private static int invite(FabricClientCommandSource source, String name) {
        UUID threadId = ChatHud.INSTANCE.selectedThread();
        // With no selection the store is not queried and the thread stays null.
        Thread t = threadId == null ? null : ClientNetHandlers.store().thread(threadId);
        // Rejects both a missing thread and one that is not a group, such as a DM.
        if (t == null || t.type() != Thread.Type.GROUP) {
            source.sendError(Component.literal("PeanutsChat: open a group in the chat panel first."));
            return 0;
        }
        // findByName tries current names before remembered aliases, so an online name wins over an
        // old alias of another player.
        PubkeyDirectoryEntry peer = WhisperCommand.findByName(name);
        if (peer == null) {
            source.sendError(Component.literal("PeanutsChat: unknown player " + name + "."));
            return 0;
        }
        try {
            ClientChatApi.addMember(threadId, peer.uuid());
        } catch (RuntimeException e) {
            source.sendError(Component.literal("PeanutsChat: invite failed: " + e.getMessage()));
            return 0;
        }
        say(source, "invited " + WhisperCommand.displayName(peer) + " to " + threadId + ".");
        return 1;
    }

    private static void say(FabricClientCommandSource source, String line) {
        source.sendFeedback(Component.literal("[pcdebug] " + line));
    }
}
