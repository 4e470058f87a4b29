package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.MessageCrypto;
import com.garletro.peanutschat.crypto.ThreadKey;
import com.garletro.peanutschat.net.payload.BlockStateSyncPayload;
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
import com.garletro.peanutschat.net.payload.ThreadCreatedPayload;
import com.garletro.peanutschat.net.payload.TypingBroadcastPayload;
import com.garletro.peanutschat.thread.ThreadIndexFile;
import com.garletro.peanutschat.thread.ThreadLogFile;
import com.garletro.peanutschat.thread.ThreadStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

public final class ClientNetHandlers {

    private static final ConcurrentMap<UUID, PubkeyDirectoryEntry> DIRECTORY = new ConcurrentHashMap<>();
    private static final ThreadStore STORE = new ThreadStore();
    /**
     * One open log file per thread, kept around so appends don't re-open the file
     * each message. {@link #clear()} drops them all.
     */
    private static final ConcurrentMap<UUID, ThreadLogFile> LOGS = new ConcurrentHashMap<>();

    /** Per-thread unread-message count. {@link #isUnread} keeps the boolean
     *  view for callers that don't care about magnitude; {@link #unreadCount}
     *  gives the number. */
    private static final ConcurrentMap<UUID, AtomicInteger> UNREAD_COUNT = new ConcurrentHashMap<>();

    /** {@code READ_BY[threadId][member] = lastSeqRead}. The seq this member has
     *  confirmed reading. Persisted per local player in a TSV file. */
    private static final ConcurrentMap<UUID, ConcurrentMap<UUID, Long>> READ_BY =
        new ConcurrentHashMap<>();

    /** Last seq we've announced a read-receipt for, per thread. Lets us avoid
     *  spamming the server when the user reopens an already-read thread. */
    private static final ConcurrentMap<UUID, Long> LAST_SENT_RECEIPT =
        new ConcurrentHashMap<>();

    /** Time the notification bell last played; used to rate-limit it. */
    private static long lastSoundPlayedMs;

    /**
     * Per-thread typing peers — UUID → unix-millis of last "X is typing" ping.
     */
    private static final ConcurrentMap<UUID, ConcurrentMap<UUID, Long>> TYPING = new ConcurrentHashMap<>();

    public static long lastReadBy(UUID threadId, UUID member) {
        var m = READ_BY.get(threadId);
        if (m == null) return 0;
        return m.getOrDefault(member, 0L);
    }

    /** Persists the receipts file whenever the stored value moves to {@code seq}. */
    public static void setLastReadBy(UUID threadId, UUID member, long seq) {
        var prev = READ_BY.computeIfAbsent(threadId, k -> new ConcurrentHashMap<>())
                          .merge(member, seq, Math::max);
        // merge returns the stored value after max, so it equals seq both when the entry is new
        // and when seq raised it (prev is never null here). A lower, stale seq leaves the map at
        // the old value and skips the disk write. Example: stored 7, seq 5 gives 7 and no save;
        // seq 9 gives 9 and a save.
        if (prev == null || prev == seq) saveReceipts();
    }

    private static Path receiptsFile(UUID me) {
        return FabricLoader.getInstance().getConfigDir()
            .resolve("peanutschat").resolve("receipts-" + me + ".tsv");
    }

    public static void saveReceipts() {
        var mc = Minecraft.getInstance();
        // Without a player there is no UUID to name the file with, so nothing is written and the
        // in-memory receipts stay unsaved.
        if (mc.player == null) return;
        UUID me = mc.player.getUUID();
        StringBuilder sb = new StringBuilder();
        for (var threadEntry : READ_BY.entrySet()) {
            for (var memberEntry : threadEntry.getValue().entrySet()) {
                sb.append(threadEntry.getKey()).append('\t')
                  .append(memberEntry.getKey()).append('\t')
                  .append(memberEntry.getValue()).append('\n');
            }
        }
        try {
            var f = receiptsFile(me);
            java.nio.file.Files.createDirectories(f.getParent());
            // The whole file is rewritten from the map on every save.
            java.nio.file.Files.writeString(f, sb.toString(),
                StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            PeanutsChatMod.LOGGER.warn("[{}] save receipts failed", "peanutschat", e);
        }
    }

    private static void loadReceipts(UUID me) {
        var f = receiptsFile(me);
        if (!java.nio.file.Files.exists(f)) return;
        try {
            for (var line : java.nio.file.Files.readAllLines(f,
                    StandardCharsets.UTF_8)) {
                // Each line holds thread, member and seq separated by tabs. The limit of 3 keeps
                // any extra tabs in the seq field, where parsing then fails and the line is
                // skipped.
                var parts = line.split("\t", 3);
                if (parts.length != 3) continue;
                try {
                    UUID t = UUID.fromString(parts[0]);
                    UUID m = UUID.fromString(parts[1]);
                    long seq = Long.parseLong(parts[2]);
                    // A loaded value overwrites the in-memory one rather than taking the max, and
                    // it does not save.
                    READ_BY.computeIfAbsent(t, k -> new ConcurrentHashMap<>()).put(m, seq);
                } catch (RuntimeException ignored) {}
            }
        } catch (java.io.IOException e) {
            PeanutsChatMod.LOGGER.warn("[{}] load receipts failed", "peanutschat", e);
        }
    }

    /** True iff {@code threadId} has at least one unread incoming message. */
    public static boolean isUnread(UUID threadId) { return unreadCount(threadId) > 0; }

    /** How many unread messages {@code threadId} has. 0 = read. */
    public static int unreadCount(UUID threadId) {
        var c = UNREAD_COUNT.get(threadId);
        return c == null ? 0 : c.get();
    }

    /** Bumps the unread count on {@code threadId}. The caller is responsible for the
     *  active-thread check. */
    public static void markUnread(UUID threadId) {
        UNREAD_COUNT.computeIfAbsent(threadId, k -> new AtomicInteger()).incrementAndGet();
    }

    /** Clears the unread count on {@code threadId} and sends a read-receipt to peers
     *  so they see us reading their messages. */
    public static void clearUnread(UUID threadId) {
        UNREAD_COUNT.remove(threadId);
        sendReadReceiptFor(threadId);
    }

    /** Sends a {@link ReadReceiptPayload} for {@code threadId}'s highest seq
     *  if it's higher than what we last reported. No-op when the thread has
     *  no messages or the local receipt is up-to-date. */
    public static void sendReadReceiptFor(UUID threadId) {
        if (!ClientPlayNetworking.canSend(ReadReceiptPayload.TYPE)) return;
        var hist = STORE.history(threadId);
        if (hist.isEmpty()) return;
        long maxSeq = 0;
        for (var e : hist) if (e.seq() > maxSeq) maxSeq = e.seq();
        Long prev = LAST_SENT_RECEIPT.get(threadId);
        // Receipts are only sent when the seq grows. Reopening a thread whose highest seq was
        // already reported sends nothing.
        if (prev != null && prev >= maxSeq) return;
        // The value is recorded before sending, so a send that fails is not retried for the same
        // seq.
        LAST_SENT_RECEIPT.put(threadId, maxSeq);
        ClientPlayNetworking.send(new ReadReceiptPayload(threadId, maxSeq));
    }

    /** Peers' last typing-ping times in {@code threadId}. */
    public static Map<UUID, Long> typingFor(UUID threadId) {
        // An unknown thread gets a fresh empty map that is not stored, so writes to it are lost.
        return TYPING.getOrDefault(threadId, new ConcurrentHashMap<>());
    }

    /** The local view of the server's "refuse incoming messages" flag. Updated
     *  when {@link BlockStateSyncPayload} arrives. */
    private static volatile boolean blockIncoming = false;
    public static boolean blockIncoming() { return blockIncoming; }
    /** Optimistic local update — UI flips immediately. */
    public static void setBlockIncomingLocal(boolean b) { blockIncoming = b; }

    /** Local cache of users we (the local player) have blocked. Replaced by
     *  {@link BlockedListSyncPayload}. */
    private static final Set<UUID> BLOCKED_USERS =
        ConcurrentHashMap.newKeySet();
    public static boolean isUserBlocked(UUID u) { return BLOCKED_USERS.contains(u); }
    public static Set<UUID> blockedUsersSnapshot() {
        return Set.copyOf(BLOCKED_USERS);
    }
    public static void setBlockedUsersLocal(Collection<UUID> users) {
        // The set is replaced rather than merged. Between clear and addAll, readers can briefly
        // see it empty.
        BLOCKED_USERS.clear();
        BLOCKED_USERS.addAll(users);
    }

    private ClientNetHandlers() {}

    public static ThreadStore store() { return STORE; }
    public static PubkeyDirectoryEntry entry(UUID uuid) { return DIRECTORY.get(uuid); }
    public static Map<UUID, PubkeyDirectoryEntry> directorySnapshot() {
        return Map.copyOf(DIRECTORY);
    }

    /** Drops the directory, threads and open logs from memory. Does NOT touch on-disk index or log files. */
    public static void clear() {
        DIRECTORY.clear();
        STORE.clear();
        LOGS.clear();
    }

    private static Path threadsDir() {
        return FabricLoader.getInstance().getConfigDir()
            .resolve("peanutschat").resolve("threads");
    }

    private static Path indexDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("peanutschat");
    }

    /** Dumps the in-memory STORE back to the local player's index file under {@code config/peanutschat}.
     * Best-effort — failures don't propagate. */
    public static void persist() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            PeanutsChatMod.LOGGER.warn("[{}] persist skipped — mc.player is null", "peanutschat");
            return;
        }
        UUID me = mc.player.getUUID();
        try {
            Identity id = ClientIdentity.forPlayer(me);
            List<ThreadIndexFile.Record> records = new ArrayList<>();
            for (var t : STORE.allThreads().values()) {
                var key = STORE.key(t.id());
                // Threads with no key, such as ones we were removed from, are left out of the
                // index and so are lost on the next rehydrate.
                if (key == null) continue;
                records.add(new ThreadIndexFile.Record(
                    t, key, STORE.note(t.id()), STORE.isArchived(t.id()), STORE.isPinned(t.id()),
                    ClientChatApi.nextSeq(t.id())
                ));
            }
            ThreadIndexFile.saveAll(indexDir(), me, id, records);
            PeanutsChatMod.LOGGER.info("[{}] persisted {} thread(s) → {}", "peanutschat",
                records.size(), ThreadIndexFile.pathFor(indexDir(), me));
        } catch (Exception e) {
            PeanutsChatMod.LOGGER.warn("[{}] persist index failed", "peanutschat", e);
        }
    }

    /**
     * Restores read receipts, threads and on-disk message history for the local
     * player from the index file.
     */
    public static void rehydrate() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            PeanutsChatMod.LOGGER.warn("[{}] rehydrate skipped — mc.player is null", "peanutschat");
            return;
        }
        UUID me = mc.player.getUUID();
        // Receipts load before threads and do not depend on the index file existing.
        loadReceipts(me);
        var file = ThreadIndexFile.pathFor(indexDir(), me);
        PeanutsChatMod.LOGGER.info("[{}] rehydrate from {} (exists={})", "peanutschat", file, java.nio.file.Files.exists(file));
        try {
            Identity id = ClientIdentity.forPlayer(me);
            List<ThreadIndexFile.Record> records = ThreadIndexFile.loadAll(indexDir(), me, id);
            int restoredEntries = 0;
            for (var r : records) {
                STORE.upsert(r.thread(), r.key());
                if (r.note() != null && !r.note().isEmpty()) STORE.setNote(r.thread().id(), r.note());
                STORE.setArchived(r.thread().id(), r.archived());
                STORE.setPinned(r.thread().id(), r.pinned());
                // nextSeq is restored from the index so that new sends continue past the last
                // saved value.
                ClientChatApi.setNextSeq(r.thread().id(), r.nextSeq());
                // Open the log file for this thread + replay all on-disk entries into STORE.
                ThreadLogFile log;
                try {
                    log = new ThreadLogFile(threadsDir(), r.thread().id(), r.key());
                    LOGS.put(r.thread().id(), log);
                } catch (java.io.IOException ioe) {
                    PeanutsChatMod.LOGGER.warn("[{}] could not reopen log for rehydrated thread {}", "peanutschat", r.thread().id(), ioe);
                    // Without a log, the thread's metadata is restored but it has no history and
                    // no writer, so later incoming messages are not written to disk.
                    continue;
                }
                try {
                    for (var e : log.readAll()) {
                        // Only entries that STORE accepts as new are counted, so duplicates
                        // already in memory are not double-counted.
                        if (STORE.append(r.thread().id(), e)) restoredEntries++;
                    }
                } catch (java.io.IOException ioe) {
                    PeanutsChatMod.LOGGER.warn("[{}] log readAll failed for thread {}", "peanutschat", r.thread().id(), ioe);
                }
            }
            if (!records.isEmpty()) {
                PeanutsChatMod.LOGGER.info("[{}] rehydrated {} thread(s), {} message(s) from disk",
                    "peanutschat", records.size(), restoredEntries);
            }
        } catch (Exception e) {
            PeanutsChatMod.LOGGER.warn("[{}] rehydrate failed", "peanutschat", e);
        }
    }

    public static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(PubkeyDirectoryPayload.TYPE,
            (p, ctx) -> handleDirectory(p));

        ClientPlayNetworking.registerGlobalReceiver(ThreadCreatedPayload.TYPE,
            (p, ctx) -> handleThreadCreated(p));

        ClientPlayNetworking.registerGlobalReceiver(IncomingMessagePayload.TYPE,
            (p, ctx) -> handleIncoming(p));

        ClientPlayNetworking.registerGlobalReceiver(MemberJoinedPayload.TYPE,
            (p, ctx) -> handleMemberJoined(p));

        ClientPlayNetworking.registerGlobalReceiver(MemberLeftPayload.TYPE,
            (p, ctx) -> handleMemberLeft(p));

        ClientPlayNetworking.registerGlobalReceiver(DeliveryReceiptPayload.TYPE,
            (p, ctx) -> {
                PeanutsChatMod.LOGGER.info("[{}] delivery receipt: thread={} to={} seq={}",
                    "peanutschat", p.threadId(), p.deliveredTo(), p.seq());
                ClientChatApi.noteDelivered(p.threadId(), p.seq());
            });

        ClientPlayNetworking.registerGlobalReceiver(MessageRejectedPayload.TYPE,
            (p, ctx) -> {
                PeanutsChatMod.LOGGER.warn("[{}] message rejected: thread={} seq={} reason={}",
                    "peanutschat", p.threadId(), p.seq(), p.reason());
                // REASON_REPLAY — server's last-seen seq moved beyond our nextSeq.
                // Recover by jumping our nextSeq past the conflict and retrying.
                if (p.reason() == MessageRejectedPayload.REASON_REPLAY) {
                    // A negative serverLastSeq means the server sent none, so the rejected seq
                    // itself is the floor. nextSeq only moves forward here; a target below the
                    // current value is ignored.
                    long target = p.serverLastSeq() >= 0 ? p.serverLastSeq() : p.seq();
                    long cur = ClientChatApi.nextSeq(p.threadId());
                    if (target >= cur) ClientChatApi.setNextSeq(p.threadId(), target);
                    // The raised nextSeq is written to the index before retrying, so a restart
                    // does not fall back to the seq the server already refused.
                    persist();
                    ClientChatApi.retryAfterReplay(p.threadId(), p.seq());
                }
            });

        ClientPlayNetworking.registerGlobalReceiver(BlockStateSyncPayload.TYPE,
            (p, ctx) -> blockIncoming = p.blockIncoming());

        ClientPlayNetworking.registerGlobalReceiver(BlockedListSyncPayload.TYPE,
            (p, ctx) -> setBlockedUsersLocal(p.blocked()));

        ClientPlayNetworking.registerGlobalReceiver(TypingBroadcastPayload.TYPE,
            (p, ctx) -> TYPING
                .computeIfAbsent(p.threadId(), k -> new ConcurrentHashMap<>())
                .put(p.sender(), System.currentTimeMillis()));

        ClientPlayNetworking.registerGlobalReceiver(ReadReceiptBroadcastPayload.TYPE,
            (p, ctx) -> setLastReadBy(p.threadId(), p.reader(), p.lastSeqRead()));

        ClientPlayNetworking.registerGlobalReceiver(MessageUnsentPayload.TYPE,
            (p, ctx) -> {
                // The in-memory entry is removed first and the HUD is notified afterwards, even if
                // the disk rewrite fails.
                STORE.removeEntry(p.threadId(), p.sender(), p.seq());
                // Rewrite the on-disk log so the entry doesn't resurrect on reload.
                var lf = LOGS.get(p.threadId());
                if (lf != null) {
                    try { lf.removeEntry(p.sender(), p.seq()); }
                    catch (Exception e) { PeanutsChatMod.LOGGER.warn("[{}] unsend log rewrite failed", "peanutschat", e); }
                }
                ChatHud.INSTANCE.onMessageUnsent(p.sender(), p.seq());
            });
    }

    private static void handleMemberJoined(MemberJoinedPayload p) {
        if (p.forYou()) {
            // We are the newly-added member. Unwrap the key, create the thread locally.
            var mc = Minecraft.getInstance();
            if (mc.player == null) return;
            UUID me = mc.player.getUUID();
            Identity myId = ClientIdentity.forPlayer(me);
            PubkeyDirectoryEntry inviterEntry = DIRECTORY.get(p.inviter());
            if (inviterEntry == null) {
                PeanutsChatMod.LOGGER.warn("[{}] MemberJoined from unknown inviter {}", "peanutschat", p.inviter());
                return;
            }
            ThreadKey key;
            try {
                key = ThreadKey.unwrapFrom(myId,
                    IdentityCodec.x25519PublicFromBytes(inviterEntry.x25519Pub()),
                    p.threadId(), p.wrappedKeyForYou());
            } catch (RuntimeException e) {
                PeanutsChatMod.LOGGER.warn("[{}] MemberJoined unwrap failed for thread {}", "peanutschat", p.threadId(), e);
                return;
            }
            // We don't get the full member set in this payload — approximate it as
            // just us plus the inviter.
            var members = new java.util.LinkedHashSet<UUID>();
            members.add(me);
            members.add(p.inviter());
            var t = new com.garletro.peanutschat.thread.Thread(
                p.threadId(),
                com.garletro.peanutschat.thread.Thread.Type.GROUP, members, 0
            );
            STORE.upsert(t, key);
            // A member added back still has its old log, sealed under a key it no longer holds.
            rekeyLog(p.threadId(), key);
            persist();
            PeanutsChatMod.LOGGER.info("[{}] added to thread {} by {}", "peanutschat", p.threadId(), p.inviter());
        } else {
            // Existing member — add the new member's UUID to the in-memory member set.
            var t = STORE.thread(p.threadId());
            var key = STORE.key(p.threadId());
            // A payload for a thread we hold no key for is dropped.
            if (t == null || key == null) return;  // not in this thread, ignore
            var next = new java.util.LinkedHashSet<UUID>(t.members());
            next.add(p.newMember());
            STORE.upsert(new com.garletro.peanutschat.thread.Thread(
                t.id(), t.type(), next, t.keyEpoch()
            ), key);
            persist();
            PeanutsChatMod.LOGGER.info("[{}] {} joined thread {}", "peanutschat", p.newMember(), p.threadId());
        }
    }

    private static void handleMemberLeft(MemberLeftPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        UUID me = mc.player.getUUID();
        if (me.equals(p.removedMember())) {
            // We were kicked or left. Remove ourselves from the member set and keep no key.
            var t = STORE.thread(p.threadId());
            if (t != null) {
                var next = new java.util.LinkedHashSet<UUID>(t.members());
                next.remove(me);
                // The thread stays in STORE with the new epoch but a null key, so persist() skips
                // it (it needs a key) and handleIncoming treats it as unknown.
                STORE.upsert(new com.garletro.peanutschat.thread.Thread(
                    t.id(), t.type(), next, p.newKeyEpoch()
                ), null);
            }
            // Later messages for this thread are no longer appended to disk; the existing log file
            // is left in place.
            LOGS.remove(p.threadId());  // forget the on-disk log writer
            persist();
            PeanutsChatMod.LOGGER.info("[{}] removed from thread {}", "peanutschat", p.threadId());
            return;
        }
        // We are a remaining member. Remove the leaver from our STORE copy, then
        // unwrap the new key from the payload. We don't know exactly which member
        // wrapped (the admin who kicked, or the leaver on the way out) — try with every
        // other member's pubkey until one decrypts.
        var t = STORE.thread(p.threadId());
        if (t == null) return;
        Identity myId = ClientIdentity.forPlayer(me);
        ThreadKey newKey = null;
        // Every member but us who has a directory entry, and the leaver even when an added
        // member's set lacks it, is tried as the wrapper. The first one whose unwrap does not
        // throw supplies the key; a member missing from the directory is never tried.
        var candidates = new java.util.LinkedHashSet<UUID>(t.members());
        candidates.add(p.removedMember());
        for (UUID candidate : candidates) {
            if (candidate.equals(me)) continue;
            var pe = DIRECTORY.get(candidate);
            if (pe == null) continue;
            try {
                newKey = ThreadKey.unwrapFrom(myId,
                    IdentityCodec.x25519PublicFromBytes(pe.x25519Pub()),
                    p.threadId(), p.newWrappedKeyForYou());
                break;
            } catch (RuntimeException ignored) {
                // try next candidate
            }
        }
        if (newKey == null) {
            PeanutsChatMod.LOGGER.warn("[{}] MemberLeft unwrap failed for thread {} (no inviter pubkey matched)",
                "peanutschat", p.threadId());
            return;
        }
        var next = new java.util.LinkedHashSet<UUID>(t.members());
        next.remove(p.removedMember());
        STORE.upsert(new com.garletro.peanutschat.thread.Thread(
            t.id(), t.type(), next, p.newKeyEpoch()
        ), newKey);
        rekeyLog(p.threadId(), newKey);
        persist();
        PeanutsChatMod.LOGGER.info("[{}] {} removed from thread {}, key_epoch={}", "peanutschat",
            p.removedMember(), p.threadId(), p.newKeyEpoch());
    }

    /**
     * Reopens the thread's log with a new key and re-seals the thread's history under it, so that
     * the index, which keeps only the newest key, reads the whole history back on the next start.
     */
    static void rekeyLog(UUID threadId, ThreadKey newKey) {
        try {
            ThreadLogFile log = new ThreadLogFile(threadsDir(), threadId, newKey);
            log.rewrite(STORE.history(threadId));
            LOGS.put(threadId, log);
        } catch (java.io.IOException e) {
            PeanutsChatMod.LOGGER.warn("[{}] could not reopen log for thread {}", "peanutschat", threadId, e);
        }
    }

    private static void handleDirectory(PubkeyDirectoryPayload p) {
        for (PubkeyDirectoryEntry e : p.entries()) DIRECTORY.put(e.uuid(), e);
    }

    private static void handleThreadCreated(ThreadCreatedPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        UUID me = mc.player.getUUID();
        Identity myId = ClientIdentity.forPlayer(me);
        PubkeyDirectoryEntry initiatorEntry = DIRECTORY.get(p.initiator());
        if (initiatorEntry == null) {
            PeanutsChatMod.LOGGER.warn("[{}] ThreadCreated from unknown initiator {}", "peanutschat", p.initiator());
            return;
        }
        ThreadKey key;
        try {
            key = ThreadKey.unwrapFrom(myId,
                IdentityCodec.x25519PublicFromBytes(initiatorEntry.x25519Pub()),
                p.threadId(), p.wrappedKeyForYou());
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] ThreadCreated unwrap failed for thread {}", "peanutschat", p.threadId(), e);
            return;
        }
        // Only kind 1 means GROUP; every other value falls back to DM.
        var type = p.kind() == CreateThreadPayload.KIND_GROUP ? com.garletro.peanutschat.thread.Thread.Type.GROUP
                                 : com.garletro.peanutschat.thread.Thread.Type.DM;
        com.garletro.peanutschat.thread.Thread t = new com.garletro.peanutschat.thread.Thread(
            p.threadId(), type, new java.util.LinkedHashSet<>(p.members()), 0
        );
        STORE.upsert(t, key);
        try { LOGS.put(p.threadId(), new ThreadLogFile(threadsDir(), p.threadId(), key)); }
        catch (java.io.IOException e) {
            PeanutsChatMod.LOGGER.warn("[{}] could not open log for thread {}", "peanutschat", p.threadId(), e);
        }
        persist();
        PeanutsChatMod.LOGGER.info("[{}] joined thread {} ({} members)", "peanutschat", p.threadId(), p.members().size());
    }

    private static void handleIncoming(IncomingMessagePayload p) {
        ThreadKey key = STORE.key(p.threadId());
        if (key == null) {
            PeanutsChatMod.LOGGER.warn("[{}] incoming msg for unknown thread {}", "peanutschat", p.threadId());
            return;
        }
        byte[] plaintext;
        try {
            plaintext = MessageCrypto.open(
                key, p.threadId(), p.sender(), p.seq(), p.nonce(), p.ciphertext()
            );
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] decrypt failed thread={} seq={}", "peanutschat", p.threadId(), p.seq(), e);
            return;
        }
        String text = new String(plaintext, StandardCharsets.UTF_8);
        ThreadStore.Entry entry = new ThreadStore.Entry(p.sender(), p.seq(), p.serverTimestampMs(), text);
        boolean added = STORE.append(p.threadId(), entry);
        // Only entries that STORE accepts are logged, counted or toasted, so a duplicate seq from
        // the same sender does not repeat side effects.
        if (added) {
            ThreadLogFile lf = LOGS.get(p.threadId());
            if (lf != null) try { lf.append(entry); } catch (java.io.IOException e) {
                PeanutsChatMod.LOGGER.warn("[{}] log append failed", "peanutschat", e);
            }
            PeanutsChatMod.LOGGER.info("[{}] msg thread={} from={} seq={}",
                "peanutschat", p.threadId(), p.sender(), p.seq());
            // Mark unread + maybe toast for incoming (non-self) messages.
            var mc = Minecraft.getInstance();
            // Messages arriving with no local player are stored and logged, but never mark the
            // thread unread or toast.
            UUID me = mc.player != null ? mc.player.getUUID() : null;
            if (me != null && !p.sender().equals(me)) {
                // Only mark unread when the recipient is NOT actively viewing
                // this exact thread. If the chat-hud is open AND this thread
                // is selected, the message is rendered live and counts as read.
                //
                // If the user is viewing the thread but has scrolled up in
                // history, we keep the thread "read" but bump the HUD's
                // new-message counter so the user knows something arrived
                // off-screen below their reading position.
                var hud = ChatHud.INSTANCE;
                // The thread counts as viewed only when the HUD is visible, this thread is
                // selected and the HUD is not hidden. If any of these fails, the message raises
                // the unread count.
                boolean viewing = hud.isVisible()
                    && p.threadId().equals(hud.selectedThread())
                    && !hud.isHidden();
                if (!viewing) {
                    markUnread(p.threadId());
                } else {
                    // Reading live also sends a read receipt. sendReadReceiptFor skips the send
                    // when this seq was already reported.
                    clearUnread(p.threadId());
                    if (hud.isScrolledUp()) hud.noteNewMessageWhileScrolled();
                }
                maybeToast(mc, p.threadId(), p.sender(), text);
            }
        }
    }

    private static void maybeToast(Minecraft mc, UUID threadId, UUID sender, String text) {
        var hud = ChatHud.INSTANCE;

        // OS taskbar flash — fires on every incoming message while the game
        // window is not focused, regardless of which thread is open.
        if (hud.settingsTaskbarFlash()) {
            long win = mc.getWindow().handle();
            boolean focused = GLFW.glfwGetWindowAttrib(win, GLFW.GLFW_FOCUSED)
                != GLFW.GLFW_FALSE;
            if (!focused) GLFW.glfwRequestWindowAttention(win);
        }

        // Bell — only when not viewing this thread, rate-limited to one per second.
        if (hud.settingsSoundOnDm()) {
            // Unlike the unread check, this ignores isHidden, so a hidden HUD that still has this
            // thread selected suppresses the bell.
            boolean viewingThisThread = hud.isVisible()
                && threadId.equals(hud.selectedThread());
            long nowMs = System.currentTimeMillis();
            // The bell plays at most once per 1000 ms across all threads. lastSoundPlayedMs is
            // only touched here, on the network thread.
            if (!viewingThisThread && nowMs - lastSoundPlayedMs > 1000 && mc.player != null) {
                lastSoundPlayedMs = nowMs;
                mc.player.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.4f);
            }
        }

        // Toasts are suppressible via settings.
        if (hud.settingsSuppressToasts()) return;
        // Don't toast for messages the user is already viewing.
        if (hud.isVisible() && threadId.equals(hud.selectedThread())) return;
        String senderName = "Unknown";
        PubkeyDirectoryEntry pe = DIRECTORY.get(sender);
        // The name comes from the tab list only when the sender is also in the key directory;
        // otherwise it stays "Unknown".
        if (pe != null && mc.getConnection() != null) {
            var info = mc.getConnection().getPlayerInfo(sender);
            if (info != null) senderName = info.getProfile().name();
        }
        // Item and waypoint attachments toast as short labels keyed on the same
        // prefixes the chat-message renderer uses; other text is truncated to keep
        // the toast box a reasonable size. [PCREPLY]-prefixed bodies hide the
        // metadata line from the user.
        String previewBody = text;
        // A reply body keeps its metadata on the first line, so the preview starts after the first
        // newline. A reply with no newline is previewed whole, prefix included.
        if (previewBody.startsWith("[PCREPLY]")) {
            int nl = previewBody.indexOf('\n');
            if (nl >= 0) previewBody = previewBody.substring(nl + 1);
        }
        String preview;
        if (previewBody.startsWith("[PCITEM]"))     preview = "📦 (item attachment)";
        else if (previewBody.startsWith("[PCWAY]")) preview = "📍 (waypoint)";
        else preview = previewBody.length() > 80 ? previewBody.substring(0, 77) + "…" : previewBody;
        net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.literal("PeanutsChat ")
            .withStyle(style -> style.withColor(0xB8C8FF).withBold(true))
            .append(net.minecraft.network.chat.Component.literal("· ").withStyle(s -> s.withColor(net.minecraft.ChatFormatting.DARK_GRAY)))
            .append(net.minecraft.network.chat.Component.literal(senderName)
                .withStyle(style -> style.withColor(0xFFD25E).withBold(true)));
        MessageToast.show(mc, title,
            net.minecraft.network.chat.Component.literal(preview)
                .withStyle(style -> style.withColor(0xEAEAF0)));
    }
}
