/*
 * Holds, for each recipient UUID, a FIFO queue of encrypted messages in one server-wide SavedData
 * stored in the overworld's data storage. enqueue appends and evicts the oldest entries at the
 * cap, drain removes and returns a whole queue, and purge discards one; each of these calls
 * setDirty so the save machinery writes the change. Persistence normally goes through CODEC via
 * TYPE, while writeTo and readFrom offer an NBT form using the same short field keys. enqueue,
 * drain and purge synchronize on the instance.
 */
package com.garletro.peanutschat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garletro.peanutschat.PeanutsChatMod;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide {@link SavedData} store of buffered ciphertexts for recipients.
 *
 * <p>The queue is keyed by recipient player UUID. Each entry holds one encrypted
 * message along with its thread id, sender, sequence number and server timestamp.
 * Each recipient's queue is capped at {@link #MAX_PER_RECIPIENT} entries.
 */
public class PendingQueueData extends SavedData {
    /**
     * With 500, the 501st enqueue for one recipient evicts the oldest message, so the queue size
     * stays at 500.
     */
    public static final int MAX_PER_RECIPIENT = 500;

    /**
     * Each deque holds the oldest message at its head and the newest at its tail; the map passed
     * to the constructor is stored as is, not copied.
     */
    private final Map<UUID, Deque<QueuedMessage>> queues;

    /**
     * One buffered message. The byte arrays are cloned at construction so a
     * caller can't mutate our internal state through the original reference.
     */
    public record QueuedMessage(
            UUID threadId,
            UUID sender,
            long seq,
            long serverTimestampMs,
            byte[] ciphertext,
            byte[] nonce,
            byte[] sig
    ) {
        /**
         * Cloning runs for every construction path, including codec decoding and readFrom; a null
         * array throws NullPointerException here, which is why readFrom substitutes empty arrays
         * for absent byte fields.
         */
        public QueuedMessage {
            ciphertext = ciphertext.clone();
            nonce = nonce.clone();
            sig = sig.clone();
        }

        /**
         * Byte fields decode by copying the remaining bytes from a duplicate, so the source
         * buffer's position is left unchanged; encoding wraps the record's array directly rather
         * than copying it.
         */
        public static final Codec<QueuedMessage> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUIDUtil.STRING_CODEC.fieldOf("th").forGetter(QueuedMessage::threadId),
                UUIDUtil.STRING_CODEC.fieldOf("se").forGetter(QueuedMessage::sender),
                Codec.LONG.fieldOf("sq").forGetter(QueuedMessage::seq),
                Codec.LONG.fieldOf("ts").forGetter(QueuedMessage::serverTimestampMs),
                Codec.BYTE_BUFFER.fieldOf("ct").xmap(
                        bb -> { byte[] a = new byte[bb.remaining()]; bb.duplicate().get(a); return a; },
                        ByteBuffer::wrap).forGetter(QueuedMessage::ciphertext),
                Codec.BYTE_BUFFER.fieldOf("nc").xmap(
                        bb -> { byte[] a = new byte[bb.remaining()]; bb.duplicate().get(a); return a; },
                        ByteBuffer::wrap).forGetter(QueuedMessage::nonce),
                Codec.BYTE_BUFFER.fieldOf("si").xmap(
                        bb -> { byte[] a = new byte[bb.remaining()]; bb.duplicate().get(a); return a; },
                        ByteBuffer::wrap).forGetter(QueuedMessage::sig)
        ).apply(inst, QueuedMessage::new));
    }

    public PendingQueueData() {
        // TYPE uses this constructor as its factory when no saved data exists yet.
        this(new HashMap<>());
    }

    public PendingQueueData(Map<UUID, Deque<QueuedMessage>> initial) {
        this.queues = initial;
    }

    public static PendingQueueData empty() {
        return new PendingQueueData(new HashMap<>());
    }

    /**
     * Decoding turns each list into an ArrayDeque and encoding turns each deque back into a list,
     * so head-to-tail order survives a save and load.
     */
    public static final Codec<PendingQueueData> CODEC = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC,
            Codec.list(QueuedMessage.CODEC)
    ).xmap(
            m -> {
                Map<UUID, Deque<QueuedMessage>> out = new HashMap<>();
                for (Map.Entry<UUID, List<QueuedMessage>> e : m.entrySet()) {
                    out.put(e.getKey(), new ArrayDeque<>(e.getValue()));
                }
                return new PendingQueueData(out);
            },
            d -> {
                Map<UUID, List<QueuedMessage>> out = new HashMap<>();
                for (Map.Entry<UUID, Deque<QueuedMessage>> e : d.queues.entrySet()) {
                    out.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                return out;
            }
    );

    /**
     * The id "pending" names the saved file; the factory and CODEC create and load the single
     * instance.
     */
    public static final SavedDataType<PendingQueueData> TYPE = new SavedDataType<>(
        PeanutsChatMod.id("pending"),
        PendingQueueData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
    );

    public static PendingQueueData get(MinecraftServer server) {
        // Returns the already loaded instance if there is one, so every caller on one server
        // shares the same queues.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Appends {@code m} to the recipient's queue. If the per-recipient cap is
     * reached, the oldest entries are dropped first.
     */
    public synchronized void enqueue(UUID recipient, QueuedMessage m) {
        Deque<QueuedMessage> q = queues.computeIfAbsent(recipient, k -> new ArrayDeque<>());
        while (q.size() >= MAX_PER_RECIPIENT) q.pollFirst();
        q.addLast(m);
        // Without this call the new message would not be persisted.
        setDirty();
    }

    /**
     * Drains the recipient's queue. Returns the drained entries in enqueue order and
     * removes them from the store.
     */
    public synchronized List<QueuedMessage> drain(UUID recipient) {
        // Removing the deque itself means the recipient's map entry disappears as well as its
        // messages.
        Deque<QueuedMessage> q = queues.remove(recipient);
        // A recipient with no queue gets an immutable empty list, and the data is not marked
        // dirty.
        if (q == null) return List.of();
        setDirty();
        // Copying from head to tail returns the messages oldest first, which is enqueue order.
        return new ArrayList<>(q);
    }

    /** Drop every queued entry for {@code recipient}. */
    public synchronized void purge(UUID recipient) {
        queues.remove(recipient);
        // Marks dirty even when the recipient had no queue.
        setDirty();
    }

    public void writeTo(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Deque<QueuedMessage>> entry : queues.entrySet()) {
            CompoundTag holder = new CompoundTag();
            holder.putString("uuid", entry.getKey().toString());
            ListTag inner = new ListTag();
            for (QueuedMessage m : entry.getValue()) {
                CompoundTag mt = new CompoundTag();
                mt.putString("th", m.threadId.toString());
                mt.putString("se", m.sender.toString());
                mt.putLong("sq", m.seq);
                mt.putLong("ts", m.serverTimestampMs);
                mt.putByteArray("ct", m.ciphertext);
                mt.putByteArray("nc", m.nonce);
                mt.putByteArray("si", m.sig);
                inner.add(mt);
            }
            holder.put("msgs", inner);
            list.add(holder);
        }
        // Produces a "queues" list of holders, each with a "uuid" string and a "msgs" list using
        // the same keys as the record codec.
        tag.put("queues", list);
    }

    public static PendingQueueData readFrom(CompoundTag tag) {
        Map<UUID, Deque<QueuedMessage>> map = new HashMap<>();
        ListTag list = tag.getListOrEmpty("queues");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag holder = list.getCompoundOrEmpty(i);
            String uuidStr = holder.getStringOr("uuid", "");
            // Holders with a missing or unparseable uuid are skipped along with all of their
            // messages.
            if (uuidStr.isEmpty()) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            Deque<QueuedMessage> q = new ArrayDeque<>();
            ListTag inner = holder.getListOrEmpty("msgs");
            for (int j = 0; j < inner.size(); j++) {
                CompoundTag mt = inner.getCompoundOrEmpty(j);
                String th = mt.getStringOr("th", "");
                String se = mt.getStringOr("se", "");
                // A message without both a thread id and a sender is dropped; missing "sq" and
                // "ts" default to 0, and missing byte fields default to empty arrays.
                if (th.isEmpty() || se.isEmpty()) continue;
                try {
                    // UUID.fromString throws IllegalArgumentException on bad text, so one
                    // malformed id skips only that message.
                    q.addLast(new QueuedMessage(
                            UUID.fromString(th),
                            UUID.fromString(se),
                            mt.getLongOr("sq", 0L),
                            mt.getLongOr("ts", 0L),
                            mt.getByteArray("ct").orElse(new byte[0]),
                            mt.getByteArray("nc").orElse(new byte[0]),
                            mt.getByteArray("si").orElse(new byte[0])
                    ));
                } catch (IllegalArgumentException ignored) {
                    // Skip malformed entries.
                }
            }
            // The recipient is kept even when every message was skipped, leaving an empty queue.
            map.put(uuid, q);
        }
        return new PendingQueueData(map);
    }
}
