package com.garletro.peanutschat.thread;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-side directory of every thread plus per-thread, per-sender last-seen
 * seq. Attached to the overworld's data storage via {@code SavedDataType}.
 *
 * <p>The {@link #CODEC} operates on a {@link Stored} projection rather than
 * {@link Thread} directly: members are stored as an ordered list, the type as
 * a byte and the creator as an optional field.
 */
public class ThreadDirectory extends SavedData {

    private final Map<UUID, Thread> threads;
    /** threadId -> (senderUuid -> last seq seen). */
    private final Map<UUID, Map<UUID, Long>> lastSeq;

    /** On-disk shape of a single Thread. Convert to/from {@link Thread} via
     *  {@link #toThread(UUID)} / {@link #of(Thread)}. */
    private record Stored(byte typeKind, List<UUID> members, int keyEpoch, Optional<UUID> creator) {
        /**
         * Field names "type", "members", "epoch" and "creator" are the on-disk keys; renaming them
         * breaks loading of existing saves.
         */
        public static final Codec<Stored> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.BYTE.fieldOf("type").forGetter(Stored::typeKind),
                Codec.list(UUIDUtil.STRING_CODEC).fieldOf("members").forGetter(Stored::members),
                Codec.INT.fieldOf("epoch").forGetter(Stored::keyEpoch),
                UUIDUtil.STRING_CODEC.optionalFieldOf("creator").forGetter(Stored::creator)
        ).apply(inst, Stored::new));

        Thread toThread(UUID id) {
            LinkedHashSet<UUID> mem = new LinkedHashSet<>(members);
            // Older saves without a creator fall back to the first listed member, matching
            // Thread's convenience constructor.
            UUID c = creator.orElse(mem.isEmpty() ? null : mem.iterator().next());
            // Any byte other than 1 decodes as DM, so unknown values never fail loading.
            return new Thread(id, typeKind == 1 ? Thread.Type.GROUP : Thread.Type.DM, mem, keyEpoch, c);
        }

        static Stored of(Thread t) {
            return new Stored(
                    (byte) (t.type() == Thread.Type.GROUP ? 1 : 0),
                    new ArrayList<>(t.members()),
                    t.keyEpoch(),
                    t.creator() == null ? Optional.empty() : Optional.of(t.creator())
            );
        }
    }

    /**
     * Threads are written through the Stored projection, while lastSeq is written as the live
     * nested maps.
     */
    public static final Codec<ThreadDirectory> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Stored.CODEC).fieldOf("threads")
                    .forGetter(d -> d.threads.entrySet().stream().collect(
                            Collectors.toMap(Map.Entry::getKey, e -> Stored.of(e.getValue())))),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC,
                    Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG)).fieldOf("lastSeq")
                    .forGetter(d -> d.lastSeq)
    ).apply(inst, ThreadDirectory::fromStored));

    public static final SavedDataType<ThreadDirectory> TYPE =
            new SavedDataType<>(
                    PeanutsChatMod.id("threads"),
                    ThreadDirectory::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
            );

    public ThreadDirectory() {
        this(new HashMap<>(), new HashMap<>());
    }

    public ThreadDirectory(Map<UUID, Thread> threads, Map<UUID, Map<UUID, Long>> lastSeq) {
        this.threads = threads;
        this.lastSeq = lastSeq;
    }

    private static ThreadDirectory fromStored(Map<UUID, Stored> storedThreads,
                                              Map<UUID, Map<UUID, Long>> lastSeq) {
        Map<UUID, Thread> map = new HashMap<>();
        for (var e : storedThreads.entrySet()) {
            // The map key is passed in as the id because Stored itself holds no id.
            map.put(e.getKey(), e.getValue().toThread(e.getKey()));
        }
        // Defensive copies — the codec may hand us immutable maps, but at
        // runtime we mutate these.
        Map<UUID, Map<UUID, Long>> mutableSeqs = new HashMap<>();
        for (var e : lastSeq.entrySet()) {
            // Each inner map is copied too, since acceptSeq and removeMember mutate them in place.
            mutableSeqs.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return new ThreadDirectory(map, mutableSeqs);
    }

    public static ThreadDirectory get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension shares one directory.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    // ------------------------------------------------------------------
    // Operations
    // ------------------------------------------------------------------

    /** Insert a thread. Throws if a thread with that id already exists. */
    public void create(Thread thread) {
        // putIfAbsent leaves the existing thread untouched when the id is taken; only then is the
        // exception thrown.
        Thread prev = threads.putIfAbsent(thread.id(), thread);
        if (prev != null) {
            throw new IllegalStateException("thread already exists: " + thread.id());
        }
        // Starts a fresh seq map, so every member's cursor begins at 0.
        lastSeq.put(thread.id(), new HashMap<>());
        setDirty();
    }

    public Thread get(UUID threadId) {
        return threads.get(threadId);
    }

    /**
     * A linear scan over every thread; cost grows with the total thread count.
     */
    public int threadCountFor(UUID uuid) {
        int n = 0;
        // Unlike the seq and membership methods, this read is not synchronized.
        for (Thread t : threads.values()) if (t.members().contains(uuid)) n++;
        return n;
    }

    /** Last-seen seq for (threadId, sender). 0 if no message has been received. */
    public synchronized long lastSeq(UUID threadId, UUID sender) {
        Map<UUID, Long> map = lastSeq.get(threadId);
        // A missing thread reads as 0, the same as a sender who has never sent.
        if (map == null) return 0L;
        return map.getOrDefault(sender, 0L);
    }

    /**
     * Validate {@code seq} (must be greater than the last seen seq) and, if so,
     * advance the cursor. Returns {@code true} on accept, {@code false}
     * otherwise, including when the thread doesn't exist or {@code sender}
     * is not a member of it.
     */
    public synchronized boolean acceptSeq(UUID threadId, UUID sender, long seq) {
        Thread t = threads.get(threadId);
        // Non-members are rejected before any cursor is created, so outsiders cannot grow the seq
        // map.
        if (t == null || !t.members().contains(sender)) return false;
        // Recreates the per-thread map if it is missing, as with threads loaded without a lastSeq
        // entry.
        Map<UUID, Long> map = lastSeq.computeIfAbsent(threadId, k -> new HashMap<>());
        long prev = map.getOrDefault(sender, 0L);
        // Seqs must strictly increase per sender; since the cursor starts at 0, a seq of 0 or
        // below is never accepted.
        if (seq <= prev) return false; // earlier or equal — replay or duplicate
        map.put(sender, seq);
        setDirty();
        return true;
    }

    // ------------------------------------------------------------------
    // Membership mutations
    // ------------------------------------------------------------------

    /**
     * Idempotent. If already a member, returns the existing record;
     * otherwise inserts, dirty-marks, and returns the new record.
     * Returns null if the thread doesn't exist.
     */
    public synchronized Thread addMember(UUID threadId, UUID newMember) {
        Thread t = threads.get(threadId);
        if (t == null) return null;
        // Returns early without setDirty or an epoch bump, so a repeated add changes nothing.
        if (t.members().contains(newMember)) return t;

        Set<UUID> next = new LinkedHashSet<>(t.members());
        next.add(newMember);
        // The epoch stays the same on add; only removal bumps it.
        Thread updated = new Thread(t.id(), t.type(), next, t.keyEpoch(), t.creator());
        threads.put(threadId, updated);
        setDirty();
        return updated;
    }

    /**
     * Removes a member and bumps the epoch. If the removed member was
     * the creator, ownership transfers to the first remaining member in
     * insertion order (or null if the group is now empty). Returns the
     * new record, or null if the thread doesn't exist or the uuid was
     * not a member.
     */
    public synchronized Thread removeMember(UUID threadId, UUID removed) {
        Thread t = threads.get(threadId);
        if (t == null || !t.members().contains(removed)) return null;

        Set<UUID> next = new LinkedHashSet<>(t.members());
        next.remove(removed);
        // Example: members [A,B,C], creator A, remove A gives creator B; remove B instead and A is
        // kept.
        UUID newCreator = removed.equals(t.creator())
                ? (next.isEmpty() ? null : next.iterator().next())
                : t.creator();
        // The epoch increases on every removal, even when the thread becomes empty.
        Thread updated = new Thread(t.id(), t.type(), next, t.keyEpoch() + 1, newCreator);
        threads.put(threadId, updated);

        // Drop the departed member's seq cursor so a re-add starts clean.
        Map<UUID, Long> seqs = lastSeq.get(threadId);
        // Without this, a re-added member would have new seqs below its old cursor rejected.
        if (seqs != null) seqs.remove(removed);

        setDirty();
        return updated;
    }
}
