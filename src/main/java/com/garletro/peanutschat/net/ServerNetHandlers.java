/*
 * Runs the server side of a chat whose messages and thread keys travel as ciphertext and wrapped
 * keys that the server relays but never opens. registerPayloads declares the codecs for both
 * directions, and registerReceivers routes each client packet onto the server executor, where it
 * reaches one handler. The handlers check thread membership, pinned identity keys, signatures and
 * the recipients' block settings before fanning payloads out to online members. Shared state lives
 * in ThreadDirectory, PlayerPubkeyData, PendingQueueData, per-player attachments, and an in-memory
 * map of send times per sender. A client needs a pinned key before it can create threads, be added
 * to one, send or unsend.
 */
package com.garletro.peanutschat.net;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.data.PeanutsChatAttachments;
import com.garletro.peanutschat.data.PendingQueueData;
import com.garletro.peanutschat.data.PlayerAliasData;
import com.garletro.peanutschat.data.PlayerPubkeyData;
import com.garletro.peanutschat.net.payload.AddMemberPayload;
import com.garletro.peanutschat.net.payload.BlockSettingsPayload;
import com.garletro.peanutschat.net.payload.BlockStateSyncPayload;
import com.garletro.peanutschat.net.payload.BlockUserPayload;
import com.garletro.peanutschat.net.payload.BlockedListSyncPayload;
import com.garletro.peanutschat.net.payload.CreateThreadPayload;
import com.garletro.peanutschat.net.payload.DeliveryReceiptPayload;
import com.garletro.peanutschat.net.payload.IncomingMessagePayload;
import com.garletro.peanutschat.net.payload.MemberJoinedPayload;
import com.garletro.peanutschat.net.payload.MemberLeftPayload;
import com.garletro.peanutschat.net.payload.MessageRejectedPayload;
import com.garletro.peanutschat.net.payload.MessageUnsentPayload;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryEntry;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryPayload;
import com.garletro.peanutschat.net.payload.ReadReceiptBroadcastPayload;
import com.garletro.peanutschat.net.payload.ReadReceiptPayload;
import com.garletro.peanutschat.net.payload.RegisterPubkeyPayload;
import com.garletro.peanutschat.net.payload.RemoveMemberPayload;
import com.garletro.peanutschat.net.payload.ReportMessagePayload;
import com.garletro.peanutschat.net.payload.SendMessagePayload;
import com.garletro.peanutschat.net.payload.ThreadCreatedPayload;
import com.garletro.peanutschat.net.payload.TypingBroadcastPayload;
import com.garletro.peanutschat.net.payload.TypingPayload;
import com.garletro.peanutschat.net.payload.UnsendMessagePayload;
import com.garletro.peanutschat.thread.Thread;
import com.garletro.peanutschat.thread.ThreadDirectory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerNetHandlers {
    /**
     * Domain prefix for the registration self-signature. Each signed layout starts with a
     * different prefix, so a signature made over one layout cannot verify as another. This prefix
     * is 23 ASCII bytes.
     */
    private static final byte[] REGISTER_DOMAIN = "peanutschat-register-v1".getBytes();
    /**
     * Domain prefix for message signatures, 18 ASCII bytes, used by messageSignedBytes.
     */
    private static final byte[] MSG_DOMAIN      = "peanutschat-msg-v1".getBytes();

    /**
     * Sliding-window limiter. A send is refused if 20 or more accepted sends fall in the last 10
     * seconds, or 200 or more in the last 60. Only accepted sends are recorded, so refused
     * attempts do not extend the block. Example: with now = 100000, entries before 40000 are
     * dropped, and a 21st send after 20 kept stamps at 91000 or later is refused.
     */
    private static boolean withinRate(UUID sender) {
        long now = System.currentTimeMillis();
        ArrayDeque<Long> bucket = RATE.computeIfAbsent(sender, k -> new ArrayDeque<>());
        // The map hands out one shared deque per sender. Locking that deque keeps the trim, count
        // and append atomic against other calls for the same sender.
        synchronized (bucket) {
            // Trim entries older than 1 minute (window for the SUSTAIN_LIMIT).
            while (!bucket.isEmpty() && bucket.peekFirst() < now - 60_000L) bucket.pollFirst();
            // Counts the 10-second subset inside the 60-second bucket, so one deque serves both
            // limits.
            int last10s = 0;
            for (long t : bucket) if (t >= now - 10_000L) last10s++;
            if (last10s >= RATE_BURST_LIMIT) return false;
            if (bucket.size() >= RATE_SUSTAIN_LIMIT) return false;
            bucket.addLast(now);
            return true;
        }
    }

    private ServerNetHandlers() {}

    /**
     * Returns the ThreadDirectory for the server this player belongs to. Every handler reads and
     * changes threads through it.
     */
    private static ThreadDirectory threads(ServerPlayer p) {
        return ThreadDirectory.get(p.level().getServer());
    }

    /**
     * Both directions must be registered before any payload can be encoded or decoded. Receivers
     * for the serverbound types are added afterwards in registerReceivers.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(RegisterPubkeyPayload.TYPE, RegisterPubkeyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CreateThreadPayload.TYPE, CreateThreadPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SendMessagePayload.TYPE, SendMessagePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AddMemberPayload.TYPE, AddMemberPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RemoveMemberPayload.TYPE, RemoveMemberPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockSettingsPayload.TYPE, BlockSettingsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockUserPayload.TYPE, BlockUserPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TypingPayload.TYPE, TypingPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ReportMessagePayload.TYPE, ReportMessagePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UnsendMessagePayload.TYPE, UnsendMessagePayload.CODEC);
        // Clientbound registrations sit next to the serverbound ones they answer. Direction is set
        // by clientboundPlay or serverboundPlay, not by the order of these lines.
        PayloadTypeRegistry.clientboundPlay().register(MessageUnsentPayload.TYPE, MessageUnsentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ReadReceiptPayload.TYPE, ReadReceiptPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ReadReceiptBroadcastPayload.TYPE, ReadReceiptBroadcastPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PubkeyDirectoryPayload.TYPE, PubkeyDirectoryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ThreadCreatedPayload.TYPE, ThreadCreatedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(IncomingMessagePayload.TYPE, IncomingMessagePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DeliveryReceiptPayload.TYPE, DeliveryReceiptPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MessageRejectedPayload.TYPE, MessageRejectedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MemberJoinedPayload.TYPE, MemberJoinedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MemberLeftPayload.TYPE, MemberLeftPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlockStateSyncPayload.TYPE, BlockStateSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlockedListSyncPayload.TYPE, BlockedListSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TypingBroadcastPayload.TYPE, TypingBroadcastPayload.CODEC);
    }

    /**
     * Must run after registerPayloads. Each lambda hands the work to ctx.server().execute, so
     * handlers run on the server executor, where the player list, attachments and saved data are
     * read and written.
     */
    public static void registerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(RegisterPubkeyPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleRegister(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(CreateThreadPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleCreateThread(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(SendMessagePayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleSendMessage(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(AddMemberPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleAddMember(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(RemoveMemberPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleRemoveMember(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(BlockSettingsPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleBlockSettings(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(BlockUserPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleBlockUser(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(TypingPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleTyping(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(ReportMessagePayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleReport(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(UnsendMessagePayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleUnsend(ctx.player(), p)));

        ServerPlayNetworking.registerGlobalReceiver(ReadReceiptPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> handleReadReceipt(ctx.player(), p)));
    }

    /**
     * Relays a reader's progress to the thread's other online members. Non-members and unknown
     * threads are dropped silently. Offline members get nothing, because nothing is queued.
     */
    private static void handleReadReceipt(ServerPlayer reader, ReadReceiptPayload p) {
        var readerUuid = reader.getUUID();
        var t = threads(reader).get(p.threadId());
        if (t == null) return;
        if (!t.members().contains(readerUuid)) return;
        var out = new ReadReceiptBroadcastPayload(p.threadId(), readerUuid, p.lastSeqRead());
        for (ServerPlayer sp : reader.level().getServer().getPlayerList().getPlayers()) {
            if (sp.getUUID().equals(readerUuid)) continue; // no self-echo
            if (!t.members().contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, out);
        }
    }

    private static final byte[] UNSEND_DOMAIN = "peanutschat-unsend-v1".getBytes();

    /**
     * Broadcasts that a message was withdrawn. The signature must come from the sender's pinned
     * ed25519 key over the unsend prefix, the thread id and the seq. A missing pin or a bad
     * signature makes the handler drop the packet without any reply.
     */
    private static void handleUnsend(ServerPlayer player, UnsendMessagePayload p) {
        var sender = player.getUUID();
        var t = threads(player).get(p.threadId());
        if (t == null) return;
        if (!t.members().contains(sender)) return;
        // Look up the sender's pinned ed25519 key — the signature must verify
        // against what we recorded at registration time.
        var pinned = PlayerPubkeyData
                .get(player.level().getServer()).get(sender);
        if (pinned == null) return;
        // Build signed bytes: domain || thread_id 16 || seq 8
        var b = java.nio.ByteBuffer.allocate(
                UNSEND_DOMAIN.length + 16 + 8);
        b.put(UNSEND_DOMAIN);
        b.putLong(p.threadId().getMostSignificantBits());
        b.putLong(p.threadId().getLeastSignificantBits());
        b.putLong(p.seq());
        boolean sigOk;
        try {
            sigOk = com.garletro.peanutschat.crypto.Signing.verify(
                    com.garletro.peanutschat.crypto.IdentityCodec.ed25519PublicFromBytes(pinned.ed25519()),
                    b.array(), p.sig());
        } catch (RuntimeException e) { sigOk = false; }
        if (!sigOk) return;
        // Broadcast to all online thread members, including the sender.
        var out = new MessageUnsentPayload(p.threadId(), sender, p.seq());
        for (ServerPlayer sp : player.level().getServer().getPlayerList().getPlayers()) {
            if (!t.members().contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, out);
        }
    }

    /**
     * Appends one tab-separated line per report to peanutschat-reports.log in the server
     * directory, then alerts online gamemasters. No membership or thread check is made here.
     */
    private static void handleReport(ServerPlayer reporter, ReportMessagePayload p) {
        String snippet = p.snippet();
        // Caps the snippet at 1000 characters. A 1500-character snippet becomes its first 997
        // characters plus "...", exactly 1000.
        if (snippet.length() > 1000) snippet = snippet.substring(0, 997) + "...";
        // Tabs and line breaks would split a column or a record, so they are turned into spaces in
        // both free-text fields.
        snippet = snippet.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        String reason = p.reason().replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        String line = String.join("\t",
                java.time.Instant.now().toString(),
                reporter.getGameProfile().name(),
                reporter.getUUID().toString(),
                p.reportedUuid().toString(),
                p.threadId().toString(),
                Long.toString(p.seq()),
                reason,
                snippet);
        final java.nio.file.Path path = reporter.level().getServer()
                .getServerDirectory()
                .resolve("peanutschat-reports.log");
        // CREATE with APPEND makes the file on the first report and adds to it afterwards. If the
        // write fails it is only logged, and the gamemaster alert still goes out.
        try {
            java.nio.file.Files.writeString(path, line + System.lineSeparator(),
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            PeanutsChatMod.LOGGER.warn("report log write failed: {}", e.toString());
        }
        // Notify online gamemasters so they see new reports without tailing
        // the log file.
        for (ServerPlayer sp : reporter.level().getServer().getPlayerList().getPlayers()) {
            // Only players holding the gamemaster command permission get the chat notice.
            if (sp.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)) {
                sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "[PeanutsChat] new report from " + reporter.getGameProfile().name()
                                + " — see peanutschat-reports.log"));
            }
        }
    }

    /**
     * Tells the thread's other online members that this player is typing. Nothing is stored, and
     * the sender never gets an echo.
     */
    private static void handleTyping(ServerPlayer player, TypingPayload p) {
        var sender = player.getUUID();
        var t = threads(player).get(p.threadId());
        if (t == null) return;
        if (!t.members().contains(sender)) return;
        var out = new TypingBroadcastPayload(p.threadId(), sender);
        MinecraftServer server = player.level().getServer();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getUUID().equals(sender)) continue;
            if (!t.members().contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, out);
        }
    }

    /**
     * Stores both privacy flags as player attachments, which the create, add and send handlers
     * read later. Only the BLOCK_INCOMING value is synced back to the client.
     */
    private static void handleBlockSettings(ServerPlayer player, BlockSettingsPayload p) {
        player.setAttached(PeanutsChatAttachments.BLOCK_INCOMING, p.blockIncoming());
        player.setAttached(PeanutsChatAttachments.BLOCK_GROUP_INVITES, p.blockGroupInvites());
        ServerPlayNetworking.send(player, new BlockStateSyncPayload(p.blockIncoming()));
    }

    /**
     * Adds or removes one UUID in the player's block list. A repeated block does not add a
     * duplicate, and unblocking a UUID not in the list changes nothing.
     */
    private static void handleBlockUser(ServerPlayer player, BlockUserPayload p) {
        // Works on a copy and writes it back with setAttached, so the attachment is replaced
        // rather than the stored list being changed in place.
        List<UUID> list = new ArrayList<>(
                player.getAttachedOrElse(
                        PeanutsChatAttachments.BLOCKED_USERS, new ArrayList<>()));
        if (p.blocked()) {
            if (!list.contains(p.target())) list.add(p.target());
        } else {
            list.remove(p.target());
        }
        player.setAttached(PeanutsChatAttachments.BLOCKED_USERS, list);
        // Sends the whole updated list, so the client can replace its copy instead of applying a
        // change.
        ServerPlayNetworking.send(player, new BlockedListSyncPayload(list));
    }

    /**
     * Adds a member to a group. The checks run in order: the thread exists, the inviter is a
     * member, the thread is a GROUP, the invitee has a pinned key, and the invitee is not already
     * a member. Each failure is reported to the inviter through warn.
     */
    private static void handleAddMember(ServerPlayer player, AddMemberPayload p) {
        var inviter = player.getUUID();
        Thread t = threads(player).get(p.threadId());
        if (t == null) { warn(player, "PeanutsChat: AddMember rejected (no such thread)."); return; }
        if (!t.members().contains(inviter)) {
            warn(player, "PeanutsChat: AddMember rejected (you are not a member).");
            return;
        }
        if (t.type() != Thread.Type.GROUP) {
            warn(player, "PeanutsChat: AddMember rejected (not a group).");
            return;
        }

        MinecraftServer server = player.level().getServer();
        PlayerPubkeyData pubs = PlayerPubkeyData.get(server);
        if (pubs.get(p.newMember()) == null) {
            warn(player, "PeanutsChat: AddMember rejected (unknown user).");
            return;
        }
        if (t.members().contains(p.newMember())) {
            warn(player, "PeanutsChat: AddMember noop (already a member).");
            return;
        }

        // Check the target user's invite settings (only possible while they are online).
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!sp.getUUID().equals(p.newMember())) continue;
            // BLOCK_INCOMING also refuses group invites, not just BLOCK_GROUP_INVITES.
            if (Boolean.TRUE.equals(sp.getAttachedOrElse(PeanutsChatAttachments.BLOCK_INCOMING, Boolean.FALSE))
                    || Boolean.TRUE.equals(sp.getAttachedOrElse(PeanutsChatAttachments.BLOCK_GROUP_INVITES, Boolean.FALSE))) {
                warn(player, "PeanutsChat: " + sp.getGameProfile().name() + " has group invites disabled.");
                return;
            }
            List<UUID> theirBlocks = sp.getAttachedOrElse(
                    PeanutsChatAttachments.BLOCKED_USERS, new ArrayList<>());
            if (theirBlocks.contains(inviter)) {
                warn(player, "PeanutsChat: " + sp.getGameProfile().name() + " has you blocked.");
                return;
            }
            // Stops after the single player whose UUID matched.
            break;
        }

        // All checks passed — add to roster, broadcast join to new member and existing members.
        Thread updated = threads(player).addMember(p.threadId(), p.newMember());
        // A null result from addMember ends the handler with no message to anyone.
        if (updated == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getUUID().equals(p.newMember())) {
                // Only the invitee receives wrappedKeyForNew, with the flag set to true, so the
                // thread key reaches them alone.
                ServerPlayNetworking.send(sp, new MemberJoinedPayload(
                        p.threadId(), p.newMember(), true, inviter, p.wrappedKeyForNew()));
            }
        }
        // Notify the other online members of the join (no key for them).
        MemberJoinedPayload broadcast = new MemberJoinedPayload(
                p.threadId(), p.newMember(), false, inviter, new byte[0]);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getUUID().equals(p.newMember())) continue;
            // Uses the updated roster. The invitee is in it, so the check above keeps them from
            // getting a second notice.
            if (!updated.members().contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, broadcast);
        }
    }

    /**
     * Removes a member, or lets a member leave, and switches the remaining members to new wrapped
     * keys supplied by the client. The removal happens only after the key set covers exactly the
     * remaining roster.
     */
    private static void handleRemoveMember(ServerPlayer player, RemoveMemberPayload p) {
        var actor = player.getUUID();
        var t = threads(player).get(p.threadId());
        if (t == null) { warn(player, "PeanutsChat: RemoveMember rejected (no such thread)."); return; }
        if (!t.members().contains(actor)) {
            warn(player, "PeanutsChat: RemoveMember rejected (you are not a member).");
            return;
        }
        if (!t.members().contains(p.removedMember())) {
            warn(player, "PeanutsChat: RemoveMember noop (target not a member).");
            return;
        }
        // Group: only creator (admin) can remove OTHER members; anyone can leave themselves.
        if (t.type() == Thread.Type.GROUP
                && !actor.equals(p.removedMember())
                && !actor.equals(t.creator())) {
            warn(player, "PeanutsChat: only the group admin can remove other members.");
            return;
        }
        // Coverage check: newWrappedKeys recipients must equal members minus removed.
        var remaining = new java.util.LinkedHashSet<>(t.members());
        remaining.remove(p.removedMember());
        var wrapByUuid = new java.util.HashMap<UUID, byte[]>();
        for (var w : p.newWrappedKeys()) wrapByUuid.put(w.recipient(), w.wrappedKey());
        if (!wrapByUuid.keySet().equals(remaining)) {
            warn(player, "PeanutsChat: RemoveMember rejected (new-key recipients don't match remaining members).");
            return;
        }

        // The stored roster changes only after every check has passed. A null result means nothing
        // changed and nobody is notified.
        Thread updated = threads(player).removeMember(p.threadId(), p.removedMember());
        if (updated == null) return;

        var server = player.level().getServer();
        // Notify each remaining online participant with their new wrapped key.
        // Notify removed member with empty key so they can clear their local state.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            var u = sp.getUUID();
            // The removed member gets the new epoch with an empty key. Remaining members each get
            // their own wrapped key. The empty-key fallback covers a member with no map entry,
            // which the coverage check should already rule out.
            if (u.equals(p.removedMember())) {
                ServerPlayNetworking.send(sp, new MemberLeftPayload(
                        p.threadId(), p.removedMember(), updated.keyEpoch(), new byte[0]));
                continue;
            }
            if (updated.members().contains(u)) {
                byte[] wrap = wrapByUuid.get(u);
                ServerPlayNetworking.send(sp, new MemberLeftPayload(
                        p.threadId(), p.removedMember(), updated.keyEpoch(),
                        wrap == null ? new byte[0] : wrap));
            }
        }
    }

    /**
     * Pins or checks a player's identity keys. The self-signature over the UUID and both public
     * keys proves the client holds the ed25519 private key. A key that differs from the stored pin
     * is only replaced when the Mojang profile-key chain also verifies.
     */
    private static void handleRegister(ServerPlayer player, RegisterPubkeyPayload p) {
        // 32-byte X25519 and Ed25519 public keys and a 64-byte Ed25519 signature. Other sizes are
        // refused before any decoding.
        if (p.x25519Pub().length != 32 || p.ed25519Pub().length != 32 || p.selfSig().length != 64) {
            warn(player, "PeanutsChat: registration rejected (bad lengths).");
            return;
        }
        // The player's server-side UUID goes into the signed bytes, so a registration signed for
        // one UUID fails for another.
        byte[] msg = registerSignedMessage(player.getUUID(), p.x25519Pub(), p.ed25519Pub());
        boolean sigOk;
        try {
            sigOk = com.garletro.peanutschat.crypto.Signing.verify(
                    com.garletro.peanutschat.crypto.IdentityCodec.ed25519PublicFromBytes(p.ed25519Pub()),
                    msg, p.selfSig());
        } catch (RuntimeException e) {
            sigOk = false;
        }
        if (!sigOk) {
            warn(player, "PeanutsChat: registration rejected (bad signature).");
            return;
        }

        MinecraftServer server = player.level().getServer();
        // Computed before pinning because the MISMATCH branch needs it. On other results the value
        // is unused.
        boolean mojangVerified = verifyMojangChain(server, player.getUUID(), msg, p);

        PlayerPubkeyData store = PlayerPubkeyData.get(server);
        // pinOrMatch compares the submitted keys with any stored pin and reports whether it pinned
        // new keys, matched the old ones, or found a mismatch.
        PlayerPubkeyData.PinResult r = store.pinOrMatch(player.getUUID(), p.x25519Pub(), p.ed25519Pub(),
                System.currentTimeMillis());

        switch (r) {
            case MISMATCH -> {
                // A mismatch is only repinned on Mojang proof, and the repin is written to the
                // audit log. Without proof the player is told how to reset, the old pin stays, and
                // no directory broadcast is sent.
                if (mojangVerified) {
                    store.repin(player.getUUID(), p.x25519Pub(), p.ed25519Pub(), System.currentTimeMillis());
                    com.garletro.peanutschat.command.AuditLog.write(server, "<server>",
                            "mojang-auto-repin", player.getGameProfile().name() + "/" + player.getUUID());
                    PeanutsChatMod.LOGGER.info("[{}] Mojang-verified auto-repin for {}",
                            "peanutschat", player.getGameProfile().name());
                    broadcastDirectory(server);
                } else {
                    warn(player,
                            "PeanutsChat: your identity doesn't match the one the server saved for you. "
                                    + "Reset your identity in chat settings, or ask an op to run "
                                    + "/peanutschat repin-clear on you.");
                }
            }
            // New or matching keys re-send the directory, which also refreshes everyone's online
            // flags.
            case PINNED_NEW, MATCHED -> broadcastDirectory(server);
        }
    }

    // Mojang-chain verification: true iff the client sent a profile public
    // key that the server's services validate for this UUID, that key has
    // not expired, and it verifies an RSA signature over the same bytes as
    // the self-sig path (registerSignedMessage). Servers that can't validate
    // profile keys (canValidateProfileKeys() is false) always get false, so
    // the auto-repin path never runs there.
    private static boolean verifyMojangChain(MinecraftServer server, UUID uuid,
                                             byte[] signedPayload,
                                             RegisterPubkeyPayload p) {
        // A missing key or an empty RSA signature ends the check early with false, without
        // touching the services.
        if (server == null) return false;
        if (p.mojangKey().isEmpty() || p.mojangSig().length == 0) return false;
        try {
            net.minecraft.server.Services services = server.services();
            if (!services.canValidateProfileKeys()) return false;
            // createValidated throws when the key does not check out for this UUID. That
            // exception, like any failure below, lands in the catch and yields false.
            net.minecraft.world.entity.player.ProfilePublicKey serverValidated =
                    net.minecraft.world.entity.player.ProfilePublicKey.createValidated(
                            services.profileKeySignatureValidator(), uuid,
                            p.mojangKey().get());
            if (serverValidated.data().hasExpired()) return false;
            // The RSA signature covers the same bytes as the Ed25519 self-signature, tying the new
            // keys to the Mojang-validated profile key.
            java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
            rsa.initVerify(serverValidated.data().key());
            rsa.update(signedPayload);
            return rsa.verify(p.mojangSig());
        } catch (Exception ex) {
            PeanutsChatMod.LOGGER.debug("[{}] Mojang chain rejected for {}: {}",
                    "peanutschat", uuid, ex.toString());
            return false;
        }
    }

    /** The byte layout the client signs to register its identity. */
    public static byte[] registerSignedMessage(UUID uuid, byte[] xPub, byte[] ePub) {
        var b = java.nio.ByteBuffer.allocate(
                REGISTER_DOMAIN.length + 16 + xPub.length + ePub.length);
        b.put(REGISTER_DOMAIN);
        b.putLong(uuid.getMostSignificantBits());
        b.putLong(uuid.getLeastSignificantBits());
        b.put(xPub);
        b.put(ePub);
        return b.array();
    }

    /** Pushes the current directory to every online player. */
    public static void broadcastDirectory(MinecraftServer server) {
        PlayerPubkeyData store = PlayerPubkeyData.get(server);
        var onlineSet = new java.util.HashSet<UUID>();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) onlineSet.add(sp.getUUID());

        // Names come only from the online player list. Entries for offline identities get the
        // empty default instead of a profile name.
        Map<UUID, String> nameByUuid = new java.util.HashMap<>();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            nameByUuid.put(sp.getUUID(), sp.getGameProfile().name());
        }
        PlayerAliasData aliasData = PlayerAliasData.get(server);

        List<PubkeyDirectoryEntry> entries = new ArrayList<>(store.all().size());
        for (Map.Entry<UUID, PlayerPubkeyData.PinnedPubkey> e : store.all().entrySet()) {
            UUID uuid = e.getKey();
            // Aliases come from PlayerAliasData for every entry, online or not.
            String name = nameByUuid.getOrDefault(uuid, "");
            List<String> aliases = aliasData.aliasesFor(uuid);
            entries.add(new PubkeyDirectoryEntry(
                    uuid, e.getValue().x25519(), e.getValue().ed25519(),
                    onlineSet.contains(uuid), name, aliases));
        }
        PubkeyDirectoryPayload payload = new PubkeyDirectoryPayload(entries);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) ServerPlayNetworking.send(sp, payload);
    }

    // Rate limiter: tracks recent send times per UUID
    private static final int RATE_BURST_LIMIT = 20;   // per 10 seconds
    private static final int RATE_SUSTAIN_LIMIT = 200; // 60-second soft ceiling
    /**
     * One deque of timestamps per sender. ConcurrentHashMap makes computeIfAbsent safe to call
     * concurrently, and the deque itself is guarded by synchronizing on it.
     */
    private static final java.util.concurrent.ConcurrentMap<UUID, ArrayDeque<Long>> RATE
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Upper bound on threadCountFor(sender), checked before a new thread is created.
     */
    private static final int THREAD_CAP_PER_USER = 50;

    /**
     * Creates a DM or group thread. The client supplies the thread id, the roster and one wrapped
     * thread key per member. After validation the thread is stored, a save is scheduled, and each
     * online member receives only their own wrapped key.
     */
    private static void handleCreateThread(ServerPlayer player, CreateThreadPayload p) {
        var sender = player.getUUID();
        // The LinkedHashSet drops duplicate UUIDs while keeping the client's order, which later
        // becomes the roster and memberList.
        var members = new java.util.LinkedHashSet<>(p.members());
        if (!members.contains(sender))
            { warn(player, "PeanutsChat: CreateThread rejected (sender not in members)."); return; }
        // Compared against the de-duplicated set. Members [A, A, B] with two wrapped keys pass
        // this count check.
        if (members.size() != p.wrappedKeys().size())
            { warn(player, "PeanutsChat: CreateThread rejected (wrappedKeys count mismatch)."); return; }

        // Every wrappedKey's recipient must be in members, and every member
        // must have a wrappedKey entry.
        var wrapMapByUuid = new java.util.HashMap<UUID, byte[]>();
        for (var w : p.wrappedKeys()) wrapMapByUuid.put(w.recipient(), w.wrappedKey());
        // A key set equal to the members rules out missing and stray recipients. Example: members
        // {A, B} with keys for [A, A] passes the count check, but the map collapses to {A} and the
        // request is rejected.
        if (!wrapMapByUuid.keySet().equals(members))
            { warn(player, "PeanutsChat: CreateThread rejected (wrappedKeys / members mismatch)."); return; }

        // Every participant must be a registered identity.
        PlayerPubkeyData pubs = PlayerPubkeyData.get(player.level().getServer());
        for (var u : members) {
            if (pubs.get(u) == null)
                { warn(player, "PeanutsChat: CreateThread rejected (unknown member " + u + ")."); return; }
        }

        // The cap counts threads the sender already has, so at 50 the 51st is refused until one is
        // left.
        int activeCount = threads(player).threadCountFor(sender);
        if (activeCount >= THREAD_CAP_PER_USER) {
            warn(player, "PeanutsChat: thread cap reached (" + THREAD_CAP_PER_USER + "). Leave a thread to make room.");
            return;
        }

        // Per-recipient setting enforcement: every online non-sender participant
        // must accept this kind, and must not have the sender blocked.
        var server = player.level().getServer();
        // Only online participants can be checked, because their settings are attachments on their
        // player objects. Offline members are added regardless.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getUUID().equals(sender)) continue;
            if (!members.contains(sp.getUUID())) continue;
            if (Boolean.TRUE.equals(sp.getAttachedOrElse(PeanutsChatAttachments.BLOCK_INCOMING, Boolean.FALSE))) {
                warn(player, "PeanutsChat: " + sp.getGameProfile().name() + " has DMs disabled.");
                return;
            }
            // Group invite refusal only matters for KIND_GROUP. BLOCK_INCOMING above refuses both
            // kinds.
            if (p.kind() == CreateThreadPayload.KIND_GROUP && Boolean.TRUE.equals(sp.getAttachedOrElse(PeanutsChatAttachments.BLOCK_GROUP_INVITES, Boolean.FALSE))) {
                warn(player, "PeanutsChat: " + sp.getGameProfile().name() + " has group invites disabled.");
                return;
            }
            var theirBlocks = sp.getAttachedOrElse(
                    PeanutsChatAttachments.BLOCKED_USERS, new ArrayList<>());
            if (theirBlocks.contains(sender)) {
                warn(player, "PeanutsChat: " + sp.getGameProfile().name() + " has you blocked.");
                return;
            }
        }

        try {
            threads(player).create(new Thread(p.threadId(),
                    p.kind() == CreateThreadPayload.KIND_GROUP ? Thread.Type.GROUP : Thread.Type.DM, members, 0, sender));
            server.overworld().getDataStorage().scheduleSave();
        } catch (IllegalStateException e) {
            warn(player, "PeanutsChat: CreateThread rejected (duplicate id).");
            return;
        }

        // One immutable roster list shared by every notice. Each notice still carries only that
        // member's wrapped key.
        var memberList = List.copyOf(members);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!members.contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, new ThreadCreatedPayload(
                    p.threadId(), p.kind(), sender, memberList, wrapMapByUuid.get(sp.getUUID())));
        }
    }

    /**
     * Relays one encrypted message. The checks run in order: thread and membership, pinned key and
     * signature, rate limit, then seq acceptance. Only after all of them is the message delivered
     * to online members, queued for offline ones, and acknowledged with delivery receipts.
     */
    private static void handleSendMessage(ServerPlayer player, SendMessagePayload p) {
        var sender = player.getUUID();
        Thread t = threads(player).get(p.threadId());
        // Every early rejection goes back to the sender with a reason code and -1 as the last-seq
        // value.
        if (t == null) { rejectSimple(player, p.threadId(), p.seq(), MessageRejectedPayload.REASON_NO_THREAD); return; }
        if (!t.members().contains(sender)) { rejectSimple(player, p.threadId(), p.seq(), MessageRejectedPayload.REASON_NOT_A_MEMBER); return; }

        // Verify signature against the pinned pubkey's ed25519.
        MinecraftServer server = player.level().getServer();
        PlayerPubkeyData pubs = PlayerPubkeyData.get(server);
        var pinned = pubs.get(sender);
        // A sender with no pinned key is reported as a bad signature, since there is nothing to
        // verify against.
        if (pinned == null) { rejectSimple(player, p.threadId(), p.seq(), MessageRejectedPayload.REASON_BAD_SIG); return; }

        byte[] signedBytes = messageSignedBytes(p.threadId(), p.seq(), p.ciphertext());
        boolean sigOk;
        try {
            sigOk = com.garletro.peanutschat.crypto.Signing.verify(
                    com.garletro.peanutschat.crypto.IdentityCodec.ed25519PublicFromBytes(pinned.ed25519()),
                    signedBytes, p.sig());
        } catch (RuntimeException e) { sigOk = false; }
        if (!sigOk) { rejectSimple(player, p.threadId(), p.seq(), MessageRejectedPayload.REASON_BAD_SIG); return; }

        // Rate limiting runs after the signature check, so only correctly signed messages use up
        // the sender's budget.
        if (!withinRate(sender)) {
            rejectSimple(player, p.threadId(), p.seq(), MessageRejectedPayload.REASON_RATE_LIMITED);
            return;
        }

        // acceptSeq decides whether this seq is new for this sender in this thread. On refusal the
        // reply carries lastSeq, so the client can see where the server stands.
        if (!threads(player).acceptSeq(p.threadId(), sender, p.seq())) {
            long currentLast = threads(player).lastSeq(p.threadId(), sender);
            ServerPlayNetworking.send(player, new MessageRejectedPayload(
                    p.threadId(), p.seq(), MessageRejectedPayload.REASON_REPLAY, currentLast));
            return;
        }

        long now = System.currentTimeMillis();
        IncomingMessagePayload out = new IncomingMessagePayload(
                p.threadId(), sender, p.seq(), now, p.ciphertext(), p.nonce(), p.sig());

        // Online members who have blocked the sender or have BLOCK_INCOMING on
        // don't receive the message. In a two-person DM the sender is told in
        // chat instead and nothing is delivered.
        var onlineMembers = new java.util.HashSet<UUID>();
        var blockedFilter = new java.util.HashSet<UUID>();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!t.members().contains(sp.getUUID())) continue;
            onlineMembers.add(sp.getUUID());
            var theirBlocks = sp.getAttachedOrElse(
                    PeanutsChatAttachments.BLOCKED_USERS, new ArrayList<>());
            // The sender is an online member too, so they get their own message echoed unless
            // their own flags place them in this filter.
            if (theirBlocks.contains(sender)
                    || Boolean.TRUE.equals(sp.getAttachedOrElse(
                            PeanutsChatAttachments.BLOCK_INCOMING, Boolean.FALSE))) {
                blockedFilter.add(sp.getUUID());
            }
        }
        // In a two-person DM a blocked recipient means nothing is delivered, queued or receipted,
        // and the sender only gets a chat warning. Groups just skip the filtered members.
        if (t.type() == Thread.Type.DM && t.members().size() == 2) {
            UUID other = null;
            for (var m : t.members()) if (!m.equals(sender)) { other = m; break; }
            if (other != null && blockedFilter.contains(other)) {
                ServerPlayer recipient = server.getPlayerList().getPlayer(other);
                // The recipient is looked up again only to get a display name. The UUID string is
                // used if they are not online.
                String name = recipient != null
                        ? recipient.getGameProfile().name() : other.toString();
                warn(player, "PeanutsChat: " + name + " has you blocked.");
                return;
            }
        }
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!onlineMembers.contains(sp.getUUID())) continue;
            if (blockedFilter.contains(sp.getUUID())) continue;
            ServerPlayNetworking.send(sp, out);
        }

        // Queue for any offline member.
        PendingQueueData pending = PendingQueueData.get(server);
        boolean enqueued = false;
        // Members not online get the message queued with the same timestamp, ciphertext, nonce and
        // signature that live recipients got. Block settings of offline members are not consulted
        // here.
        for (UUID memberUuid : t.members()) {
            if (memberUuid.equals(sender)) continue;
            if (onlineMembers.contains(memberUuid)) continue;
            pending.enqueue(memberUuid, new PendingQueueData.QueuedMessage(
                    p.threadId(), sender, p.seq(), now, p.ciphertext(), p.nonce(), p.sig()));
            enqueued = true;
        }
        // At most one save is scheduled per message, however many members were queued.
        if (enqueued) { server.overworld().getDataStorage().scheduleSave(); }

        // Delivered receipt back to the sender for each online member (other than the sender) that
        // the message was sent to.
        for (UUID memberUuid : t.members()) {
            if (memberUuid.equals(sender)) continue;
            if (!onlineMembers.contains(memberUuid)) continue;
            if (blockedFilter.contains(memberUuid)) continue;
            ServerPlayNetworking.send(player, new DeliveryReceiptPayload(p.threadId(), memberUuid, p.seq()));
        }
    }

    /**
     * Hashing the ciphertext keeps the signed buffer a fixed size: 18 prefix bytes + 16 thread-id
     * bytes + 8 seq bytes + 32 hash bytes = 74 bytes. The client must produce the same big-endian
     * layout when signing.
     */
    public static byte[] messageSignedBytes(UUID threadId, long seq, byte[] ciphertext) {
        byte[] hash;
        try {
            hash = java.security.MessageDigest.getInstance("SHA-256").digest(ciphertext);
        } catch (Exception e) { throw new IllegalStateException(e); }
        var b = java.nio.ByteBuffer.allocate(MSG_DOMAIN.length + 16 + 8 + hash.length);
        b.put(MSG_DOMAIN);
        b.putLong(threadId.getMostSignificantBits());
        b.putLong(threadId.getLeastSignificantBits());
        b.putLong(seq);
        b.put(hash);
        return b.array();
    }

    /**
     * Passes -1 for the last-seq field. Only the replay rejection in handleSendMessage fills in a
     * real value.
     */
    private static void rejectSimple(ServerPlayer player, UUID threadId, long seq, byte reason) {
        ServerPlayNetworking.send(player, new MessageRejectedPayload(threadId, seq, reason, -1L));
    }

    /**
     * Shows the text to the player as a system chat message and also logs it at warn level
     * together with their profile name.
     */
    private static void warn(ServerPlayer player, String msg) {
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg));
        PeanutsChatMod.LOGGER.warn("[{}] {}: {}", "peanutschat", player.getGameProfile().name(), msg);
    }
}
