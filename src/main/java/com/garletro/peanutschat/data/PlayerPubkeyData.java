package com.garletro.peanutschat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garletro.peanutschat.PeanutsChatMod;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
 * Server-wide store of each player's pinned X25519 + Ed25519 public keys.
 * Keys are pinned on first contact; later keys that differ from the pin are
 * reported as {@link PinResult#MISMATCH}. A pin persists until it is
 * replaced with {@link #repin} or removed with {@link #clearPin}.
 */
public class PlayerPubkeyData extends SavedData {

    /** Record of the keys a player is currently pinned to, plus the pin time. */
    public record PinnedPubkey(byte[] x25519, byte[] ed25519, long pinnedAtMs) {
        /**
         * The record clones arrays both when stored and when read, so neither the caller nor a
         * getter result can change a pin.
         */
        public PinnedPubkey {
            x25519 = x25519.clone();
            ed25519 = ed25519.clone();
        }

        @Override
        public byte[] x25519() { return x25519.clone(); }

        @Override
        public byte[] ed25519() { return ed25519.clone(); }

        /**
         * The codec's getters go through the cloning accessors, so encoding works on copies.
         */
        public static final Codec<PinnedPubkey> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.BYTE_BUFFER.fieldOf("x").xmap(
                        bb -> { byte[] a = new byte[bb.remaining()]; bb.duplicate().get(a); return a; },
                        ByteBuffer::wrap).forGetter(PinnedPubkey::x25519),
                Codec.BYTE_BUFFER.fieldOf("e").xmap(
                        bb -> { byte[] a = new byte[bb.remaining()]; bb.duplicate().get(a); return a; },
                        ByteBuffer::wrap).forGetter(PinnedPubkey::ed25519),
                Codec.LONG.fieldOf("t").forGetter(PinnedPubkey::pinnedAtMs)
        ).apply(inst, PinnedPubkey::new));
    }

    private final Map<UUID, PinnedPubkey> pubkeys;

    public PlayerPubkeyData() { this(new HashMap<>()); }

    public PlayerPubkeyData(Map<UUID, PinnedPubkey> initial) {
        this.pubkeys = initial;
    }

    public static PlayerPubkeyData empty() { return new PlayerPubkeyData(new HashMap<>()); }

    /**
     * Encoding hands over the live map itself, not a copy.
     */
    public static final Codec<PlayerPubkeyData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, PinnedPubkey.CODEC)
            .xmap(
                    m -> new PlayerPubkeyData(new HashMap<>(m)),
                    d -> d.pubkeys
            );

    public static final SavedDataType<PlayerPubkeyData> TYPE = new SavedDataType<>(
        PeanutsChatMod.id("pubkeys"),
        PlayerPubkeyData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
    );

    public static PlayerPubkeyData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when the UUID has no pin.
     */
    public PinnedPubkey get(UUID uuid) { return pubkeys.get(uuid); }

    /**
     * A read-only view that still reflects later pins and removals.
     */
    public Map<UUID, PinnedPubkey> all() { return Collections.unmodifiableMap(pubkeys); }

    /**
     * Result of a key pin attempt.
     *
     * <ul>
     *   <li>{@link #PINNED_NEW} — no pin existed for this player; the keys
     *       were stored.</li>
     *   <li>{@link #MATCHED} — the stored keys match what was presented.</li>
     *   <li>{@link #MISMATCH} — a pin exists but the new keys differ; no
     *       state was modified.</li>
     * </ul>
     */
    public enum PinResult {
        PINNED_NEW,
        MATCHED,
        MISMATCH
    }

    /**
     * Attempts to pin {@code uuid} to {@code (x25519, ed25519)} at
     * {@code nowMs}. See {@link PinResult} for interpretation.
     */
    public PinResult pinOrMatch(UUID uuid, byte[] x25519, byte[] ed25519, long nowMs) {
        PinnedPubkey existing = pubkeys.get(uuid);
        if (existing == null) {
            pubkeys.put(uuid, new PinnedPubkey(x25519, ed25519, nowMs));
            setDirty();
            return PinResult.PINNED_NEW;
        }
        // Each accessor returns a fresh clone, so this comparison copies both stored keys.
        if (Arrays.equals(existing.x25519(), x25519) && Arrays.equals(existing.ed25519(), ed25519)) {
            return PinResult.MATCHED;
        }
        // A mismatch leaves the existing pin and its time untouched. Replacing it takes an
        // explicit repin.
        return PinResult.MISMATCH;
    }

    /** Overwrites the stored pin unconditionally. */
    public void repin(UUID uuid, byte[] x25519, byte[] ed25519, long nowMs) {
        // Resets pinnedAtMs to nowMs, even if the keys are unchanged.
        pubkeys.put(uuid, new PinnedPubkey(x25519, ed25519, nowMs));
        setDirty();
    }

    public boolean clearPin(UUID uuid) {
        // Marks dirty only when a pin was actually removed.
        if (pubkeys.remove(uuid) != null) {
            setDirty();
            return true;
        }
        return false;
    }

    public void writeTo(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, PinnedPubkey> entry : pubkeys.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("uuid", entry.getKey().toString());
            e.putByteArray("x", entry.getValue().x25519());
            e.putByteArray("e", entry.getValue().ed25519());
            e.putLong("t", entry.getValue().pinnedAtMs());
            list.add(e);
        }
        tag.put("pubkeys", list);
    }

    public static PlayerPubkeyData readFrom(CompoundTag tag) {
        Map<UUID, PinnedPubkey> map = new HashMap<>();
        ListTag list = tag.getListOrEmpty("pubkeys");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompoundOrEmpty(i);
            String uuidStr = e.getStringOr("uuid", "");
            if (uuidStr.isEmpty()) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            // A missing key field loads as 32 zero bytes rather than skipping the entry, so such
            // an entry still counts as an existing pin.
            byte[] x = e.getByteArray("x").orElse(new byte[32]);
            byte[] ed = e.getByteArray("e").orElse(new byte[32]);
            // A missing pin time defaults to 0.
            long t = e.getLongOr("t", 0L);
            map.put(uuid, new PinnedPubkey(x, ed, t));
        }
        return new PlayerPubkeyData(map);
    }
}
