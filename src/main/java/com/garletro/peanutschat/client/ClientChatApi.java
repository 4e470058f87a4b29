package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.MessageCrypto;
import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.crypto.ThreadKey;
import com.garletro.peanutschat.net.payload.AddMemberPayload;
import com.garletro.peanutschat.net.payload.CreateThreadPayload;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryEntry;
import com.garletro.peanutschat.net.payload.RemoveMemberPayload;
import com.garletro.peanutschat.net.payload.SendMessagePayload;
import com.garletro.peanutschat.net.payload.WrappedKeyEntry;
import com.garletro.peanutschat.thread.Outbox;
import com.garletro.peanutschat.thread.Thread;
import com.garletro.peanutschat.thread.ThreadStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Ergonomic public client-side API for the core operations (DM / group create, add/remove member,
 * send text). Wraps the lower-level {@link ClientNetHandlers} packet plumbing.
 * <p>
 * All methods must be called from the client game thread after the player has a loaded session.
 * Throws {@link IllegalStateException} / {@link IllegalArgumentException} on bad input.
 */
public final class ClientChatApi {

    /* ----- per-thread seq + retry state ---------------------------------------------------------- */

    /** Last seq used for each thread we send to. Starts at 0 — {@link #send} increments before use, so a thread's first message is seq=1. */
    private static final ConcurrentMap<UUID, Long> NEXT_SEQ = new ConcurrentHashMap<>();

    /** Peek the current seq counter for {@code threadId} (0 if none yet). */
    public static long nextSeq(UUID threadId) {
        // This is the last seq used, not the next one. The next send uses this value + 1.
        return NEXT_SEQ.getOrDefault(threadId, 0L);
    }

    /** Overwrite the seq counter for a thread. */
    public static void setNextSeq(UUID threadId, long seq) {
        // The next send from this thread will use seq + 1.
        NEXT_SEQ.put(threadId, seq);
    }

    private static final Outbox OUTBOX = new Outbox();

    public static Outbox outbox() {
        return OUTBOX;
    }

    private ClientChatApi() {
    }

    /**
     * Create (or find) a DM thread with {@code peer}. If the local store already holds a DM with
     * this peer, that thread is returned.
     * <p>
     * The peer's X25519 public key must already be in the directory
     * (see {@link PubkeyDirectoryEntry}).
     */
    public static UUID createDmWith(UUID peer) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        if (me.equals(peer)) throw new IllegalArgumentException("cannot DM yourself");

        // Idempotent: if client already has a DM thread with this peer, return it.
        for (Thread t : ClientNetHandlers.store().allThreads().values()) {
            // A DM matches only with exactly two members, and those must be this player and the
            // peer.
            if (t.type() == Thread.Type.DM && t.members().size() == 2
                    && t.members().contains(me) && t.members().contains(peer)) {
                return t.id();
            }
        }

        PubkeyDirectoryEntry peerEntry = ClientNetHandlers.entry(peer);
        // Checked before any key or id is made, so an unknown peer leaves nothing behind.
        if (peerEntry == null) throw new IllegalArgumentException("peer pubkey unknown");

        Identity myId = ClientIdentity.forPlayer(me);
        ThreadKey key = ThreadKey.generate();
        UUID threadId = UUID.randomUUID();

        // Wrap for both parties.
        byte[] myWrap = key.wrapFor(myId, myId.x25519Public(), threadId);
        byte[] peerWrap = key.wrapFor(myId,
                IdentityCodec.x25519PublicFromBytes(peerEntry.x25519Pub()), threadId);

        List<UUID> members = new ArrayList<>(List.of(me, peer));
        List<WrappedKeyEntry> wraps = new ArrayList<>();
        wraps.add(new WrappedKeyEntry(me, myWrap));
        wraps.add(new WrappedKeyEntry(peer, peerWrap));

        ClientPlayNetworking.send(new CreateThreadPayload(threadId, CreateThreadPayload.KIND_DM, members, wraps));

        // Optimistically install the thread locally.
        ClientNetHandlers.store().upsert(new Thread(threadId, Thread.Type.DM,
                new LinkedHashSet<>(members), 0), key);
        ClientNetHandlers.persist();
        // Reset so the thread's first message gets seq 1.
        NEXT_SEQ.put(threadId, 0L);
        return threadId;
    }

    /**
     * Create a group. {@code peers} must all have entries in the directory.
     */
    public static UUID createGroupWith(List<UUID> peers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        if (peers.isEmpty()) throw new IllegalArgumentException("group needs at least one peer");
        if (peers.contains(me)) throw new IllegalArgumentException("don't pass self in peers list");

        Identity myId = ClientIdentity.forPlayer(me);
        ThreadKey key = ThreadKey.generate();
        UUID threadId = UUID.randomUUID();

        List<UUID> members = new ArrayList<>();
        // The creator is always the first member, followed by peers in the given order.
        members.add(me);
        members.addAll(peers);

        List<WrappedKeyEntry> wraps = new ArrayList<>();
        // Wrap to self.
        wraps.add(new WrappedKeyEntry(me, key.wrapFor(myId, myId.x25519Public(), threadId)));
        // Wrap to each peer.
        for (UUID peer : peers) {
            PubkeyDirectoryEntry pe = ClientNetHandlers.entry(peer);
            // This throws before anything is sent or stored, so one unknown peer aborts the whole
            // group.
            if (pe == null) throw new IllegalArgumentException("peer pubkey unknown: " + peer);
            wraps.add(new WrappedKeyEntry(peer,
                    key.wrapFor(myId, IdentityCodec.x25519PublicFromBytes(pe.x25519Pub()), threadId)));
        }

        ClientPlayNetworking.send(new CreateThreadPayload(threadId, CreateThreadPayload.KIND_GROUP, members, wraps));

        ClientNetHandlers.store().upsert(new Thread(threadId, Thread.Type.GROUP,
                new LinkedHashSet<>(members), 0), key);
        ClientNetHandlers.persist();
        NEXT_SEQ.put(threadId, 0L);
        return threadId;
    }

    /**
     * Add a member to an existing group. Wraps the current thread key to the new peer directly.
     */
    public static void addMember(UUID threadId, UUID newMember) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        Identity myId = ClientIdentity.forPlayer(me);

        Thread t = ClientNetHandlers.store().thread(threadId);
        if (t == null) throw new IllegalArgumentException("unknown thread");
        if (t.type() != Thread.Type.GROUP) throw new IllegalArgumentException("not a group thread");
        if (t.members().contains(newMember)) throw new IllegalArgumentException("already a member");

        // The key is not rotated on add: the new member receives the current thread key.
        ThreadKey key = ClientNetHandlers.store().key(threadId);
        if (key == null) throw new IllegalArgumentException("no key for thread");

        PubkeyDirectoryEntry pe = ClientNetHandlers.entry(newMember);
        if (pe == null) throw new IllegalArgumentException("peer pubkey unknown");

        byte[] wrap = key.wrapFor(myId,
                IdentityCodec.x25519PublicFromBytes(pe.x25519Pub()), threadId);

        // The local store is not changed here.
        ClientPlayNetworking.send(new AddMemberPayload(threadId, newMember, wrap));
    }

    /**
     * Remove a member from a group + rotate the thread key. A fresh key is generated and wrapped for
     * every remaining member (including the caller); the wraps travel with the {@link RemoveMemberPayload}.
     */
    public static void removeMember(UUID threadId, UUID toRemove) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        if (me.equals(toRemove)) throw new IllegalArgumentException("use leaveGroup to remove yourself");

        Identity myId = ClientIdentity.forPlayer(me);
        Thread t = ClientNetHandlers.store().thread(threadId);
        if (t == null) throw new IllegalArgumentException("unknown thread");
        if (t.type() != Thread.Type.GROUP) throw new IllegalArgumentException("not a group thread");
        if (!t.members().contains(toRemove)) throw new IllegalArgumentException("not a member");

        // A fresh key is wrapped only for the remaining members, so the removed member holds only
        // the old key.
        ThreadKey newKey = ThreadKey.generate();
        LinkedHashSet<UUID> remaining = new LinkedHashSet<>(t.members());
        remaining.remove(toRemove);

        List<WrappedKeyEntry> wraps = new ArrayList<>();
        for (UUID u : remaining) {
            PublicKey pub;
            if (u.equals(me)) {
                pub = myId.x25519Public();
            } else {
                PubkeyDirectoryEntry pe = ClientNetHandlers.entry(u);
                // This throws before the store update and the send, so a missing key leaves local
                // state unchanged.
                if (pe == null) throw new IllegalArgumentException("pubkey unknown for remaining member " + u);
                pub = IdentityCodec.x25519PublicFromBytes(pe.x25519Pub());
            }
            wraps.add(new WrappedKeyEntry(u, newKey.wrapFor(myId, pub, threadId)));
        }

        // Update local state optimistically before notifying the server.
        ClientNetHandlers.store().upsert(new Thread(threadId, Thread.Type.GROUP,
                remaining, t.keyEpoch() + 1), newKey);
        ClientNetHandlers.rekeyLog(threadId, newKey);
        ClientNetHandlers.persist();

        ClientPlayNetworking.send(new RemoveMemberPayload(threadId, toRemove, wraps));
    }

    /**
     * Leave a group + rotate the thread key. A fresh key is wrapped for every remaining member and
     * sent as a {@link RemoveMemberPayload} for ourselves; our own copy is dropped when the
     * server's MemberLeft comes back.
     */
    public static void leaveGroup(UUID threadId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        Identity myId = ClientIdentity.forPlayer(me);
        Thread t = ClientNetHandlers.store().thread(threadId);
        if (t == null) throw new IllegalArgumentException("unknown thread");
        if (t.type() != Thread.Type.GROUP) throw new IllegalArgumentException("not a group thread");

        ThreadKey newKey = ThreadKey.generate();
        List<WrappedKeyEntry> wraps = new ArrayList<>();
        for (UUID u : t.members()) {
            if (u.equals(me)) continue;
            PubkeyDirectoryEntry pe = ClientNetHandlers.entry(u);
            if (pe == null) throw new IllegalArgumentException("pubkey unknown for remaining member " + u);
            wraps.add(new WrappedKeyEntry(u,
                    newKey.wrapFor(myId, IdentityCodec.x25519PublicFromBytes(pe.x25519Pub()), threadId)));
        }
        ClientPlayNetworking.send(new RemoveMemberPayload(threadId, me, wraps));
    }

    /* ----- recent-sent replay-retry cache -------------------------------------------------
     * Plaintext of recent sends, keyed by "threadId:seq", so a send can be re-issued with a fresh
     * seq after a server replay. Held in memory only — never written to disk. Entries are removed
     * on delivery or on retry; the whole cache is cleared once it grows past 64 entries. */

    private static final ConcurrentMap<String, String> RECENT_SENDS = new ConcurrentHashMap<>();

    /**
     * Cache key format is "threadId:seq".
     */
    private static String recentKey(UUID threadId, long seq) {
        return threadId + ":" + seq;
    }

    /** Drops the cached plaintext for {@code (threadId, seq)} once that message is known to be delivered. */
    public static void noteDelivered(UUID threadId, long seq) {
        RECENT_SENDS.remove(recentKey(threadId, seq));
    }

    /**
     * Attempt to retry a missed send after receiving a server REPLAY. {@code oldSeq} should be
     * the seq this client previously sent. If a cached send matches, the plaintext is re-sent with a
     * fresh seq (which generates a new ciphertext + nonce). Failures are logged, not thrown.
     */
    public static void retryAfterReplay(UUID threadId, long oldSeq) {
        // Removed before resending, so a given old seq is retried at most once.
        String text = RECENT_SENDS.remove(recentKey(threadId, oldSeq));
        if (text == null) return;
        try {
            // send takes a new seq and caches the text again under it, so a later replay of that
            // seq can retry again.
            send(threadId, text);
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[peanutschat] REPLAY auto-retry failed for thread {} seq {}: {}",
                    threadId, oldSeq, e.toString());
        }
    }

    /* ----- send plaintext ------------------------------------------------------------------------ */

    /**
     * Assigns the next local seq, encrypts with the thread key, signs
     * (domain || threadId || seq || SHA-256(ciphertext)), and posts a {@link SendMessagePayload} to the
     * server — or queues it in the outbox if the payload can't be sent right now.
     * <p>
     * Also caches the text so a later {@link #retryAfterReplay} can re-send automatically.
     *
     * @return the seq assigned to this message. The caller may use this to render
     *     optimistic local UI immediately.
     */
    public static long send(UUID threadId, String text) {
        ThreadStore store = ClientNetHandlers.store();
        Thread t = store.thread(threadId);
        if (t == null) throw new IllegalArgumentException("unknown thread");
        ThreadKey key = store.key(threadId);
        if (key == null) throw new IllegalArgumentException("no key for thread");

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no player");
        UUID me = mc.player.getUUID();
        Identity myId = ClientIdentity.forPlayer(me);

        // merge is atomic. An absent entry yields 1, so concurrent sends never share a seq.
        long seq = NEXT_SEQ.merge(threadId, 1L, Long::sum);  // increment + return new value

        // Stash plaintext BEFORE the network round-trip so an immediate rejection from the
        // server can find it.
        if (RECENT_SENDS.size() > 64) RECENT_SENDS.clear();   // bound memory under flood
        RECENT_SENDS.put(recentKey(threadId, seq), text);

        MessageCrypto.Sealed sealed = MessageCrypto.seal(key, threadId, me, seq,
                text.getBytes(StandardCharsets.UTF_8));

        // Build the signed message: MSG_DOMAIN || threadId.msb || threadId.lsb || seq (big-endian longs) || SHA-256(ct).
        byte[] hash;
        try {
            // SHA-256 ships with every Java runtime, so this catch is not expected to fire.
            hash = MessageDigest.getInstance("SHA-256").digest(sealed.ciphertext());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Buffer size is 18 domain bytes + 16 for the thread UUID + 8 for seq + 32 for SHA-256,
        // which gives 74 bytes.
        ByteBuffer signedMsg = ByteBuffer.allocate(MSG_DOMAIN.length + 16 + 8 + hash.length);
        signedMsg.put(MSG_DOMAIN);
        signedMsg.putLong(threadId.getMostSignificantBits());
        signedMsg.putLong(threadId.getLeastSignificantBits());
        // ByteBuffer defaults to big-endian, which fixes the byte order of the signed longs.
        signedMsg.putLong(seq);
        signedMsg.put(hash);
        byte[] sig = Signing.sign(myId.ed25519Private(), signedMsg.array());

        // When the channel can't carry the payload, the already-signed message is queued in the
        // outbox with the same seq and signature.
        if (ClientPlayNetworking.canSend(SendMessagePayload.TYPE)) {
            ClientPlayNetworking.send(new SendMessagePayload(threadId, seq,
                    sealed.ciphertext(), sealed.nonce(), sig));
        } else {
            OUTBOX.add(new Outbox.Pending(threadId, seq,
                    sealed.ciphertext(), sealed.nonce(), sig));
        }

        scheduleDebouncedPersist();
        return seq;
    }

    /* Schedule a debounced persist: coalesces bursts of sends so we don't synchronously
     * serialize + write the entire store on the client game thread for every message. */
    private static final ScheduledExecutorService PERSIST_EXEC =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so a pending persist never keeps the JVM alive.
                java.lang.Thread t = new java.lang.Thread(r, "peanutschat-persist");
                t.setDaemon(true);
                return t;
            });

    private static volatile long lastPersistRequestMs;
    private static ScheduledFuture<?> pendingPersist;

    private static synchronized void scheduleDebouncedPersist() {
        lastPersistRequestMs = System.currentTimeMillis();
        // At most one persist is pending, and it fires 500 ms after the first request of a burst.
        // For example, sends at 0, 200 and 400 ms give one persist at about 500 ms; a send at 600
        // ms schedules another.
        if (pendingPersist != null && !pendingPersist.isDone()) return;
        pendingPersist = PERSIST_EXEC.schedule(() -> {
            // Persist happens on the client game thread; the worker thread is purely a wake alarm.
            Minecraft mc = Minecraft.getInstance();
            // The write is handed to the client game thread, so the store is serialized on the
            // thread that changes it.
            mc.execute(ClientNetHandlers::persist);
        }, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * This prefix is part of every signed message, so changing these bytes changes every
     * signature. It is ASCII, so the default charset gives the same bytes.
     */
    private static final byte[] MSG_DOMAIN = "peanutschat-msg-v1".getBytes();
}
