/*
 * On the server, runs join-time work for each player. It records the player's name, sends the
 * stored incoming-block flag and block list, delivers queued messages, and then broadcasts the
 * directory. The join listener defers flush through server.execute, so the data access and sends
 * run on the server thread. Queued messages are drained from PendingQueueData, sorted by server
 * timestamp and sent as one IncomingMessagePayload each. broadcastDirectory runs on both the empty
 * and non-empty paths.
 */
package com.garletro.peanutschat.event;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.data.PendingQueueData;
import com.garletro.peanutschat.net.ServerNetHandlers;
import com.garletro.peanutschat.net.payload.IncomingMessagePayload;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Flush stored offline messages to a player when they join, then broadcast updated
 * directory to all clients.
 */
public final class ServerJoinFlush {
    private ServerJoinFlush() {}

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // Queuing onto the server's executor runs flush on the main server thread rather than
            // inside the connection callback.
            server.execute(() -> flush(server, player));
        });
    }

    public static void flush(MinecraftServer server, ServerPlayer player) {
        // Remember this player's username.
        com.garletro.peanutschat.data.PlayerAliasData.get(server)
                .record(player.getUUID(), player.getGameProfile().name());
        // Sync self-block state from the persistent attachment.
        ServerPlayNetworking.send(player,
                new com.garletro.peanutschat.net.payload.BlockStateSyncPayload(
                        Boolean.TRUE.equals(player.getAttachedOrElse(
                                com.garletro.peanutschat.data.PeanutsChatAttachments.BLOCK_INCOMING, false))));
        // Sync block list from persistent attachment.
        List<UUID> blocked = player.getAttachedOrElse(
                com.garletro.peanutschat.data.PeanutsChatAttachments.BLOCKED_USERS, new java.util.ArrayList<>());
        // A missing attachment becomes an empty list, so the client receives a block list on every
        // join, possibly an empty one.
        ServerPlayNetworking.send(player,
                new com.garletro.peanutschat.net.payload.BlockedListSyncPayload(blocked));

        PendingQueueData q = PendingQueueData.get(server);
        List<PendingQueueData.QueuedMessage> msgs = q.drain(player.getUUID());
        // With nothing queued, only the directory broadcast is left to do.
        if (msgs.isEmpty()) {
            ServerNetHandlers.broadcastDirectory(server);
            return;
        }
        PeanutsChatMod.LOGGER.info("[{}] flushing {} pending messages to {}",
                "peanutschat", msgs.size(), player.getGameProfile().name());
        // Messages are sent oldest first: stamps 300, 100, 200 go out as 100, 200, 300.
        // Long.compare avoids the overflow that subtracting longs could hit. sort changes msgs in
        // place, so the list returned by drain must be mutable.
        msgs.sort((a, b) -> Long.compare(a.serverTimestampMs(), b.serverTimestampMs()));
        for (PendingQueueData.QueuedMessage m : msgs) {
            ServerPlayNetworking.send(player, new IncomingMessagePayload(
                    m.threadId(), m.sender(), m.seq(), m.serverTimestampMs(),
                    m.ciphertext(), m.nonce(), m.sig()));
        }
        // The directory goes out only after every queued message has been sent to the joining
        // player.
        ServerNetHandlers.broadcastDirectory(server);
    }
}
