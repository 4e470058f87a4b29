package com.garletro.peanutschat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide store of each player's recently observed display names.
 *
 * Up to {@link #MAX_ALIASES} distinct names are kept per player,
 * most-recent first. When a new name is recorded, {@link #record}
 * pushes it to the head of the list and drops the oldest entries
 * beyond the limit.
 */
public class PlayerAliasData extends SavedData {
    /** Max number of historical names remembered per UUID. */
    public static final int MAX_ALIASES = 5;

    /**
     * Each list holds distinct names, newest at index 0, with at most MAX_ALIASES entries.
     */
    private final Map<UUID, List<String>> aliases;

    public PlayerAliasData() {
        this(new HashMap<>());
    }

    public PlayerAliasData(Map<UUID, List<String>> initial) {
        this.aliases = initial;
    }

    /**
     * Decoded lists are copied into mutable lists, since record changes them, without checks for
     * duplicates or the MAX_ALIASES limit.
     */
    public static final Codec<PlayerAliasData> CODEC = RecordCodecBuilder.create(inst ->
            inst.group(
                    Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.list(Codec.STRING))
                            .fieldOf("aliases").forGetter(d -> d.aliases)
            ).apply(inst, m -> {
                Map<UUID, List<String>> copy = new HashMap<>();
                m.forEach((uuid, names) -> copy.put(uuid, new ArrayList<>(names)));
                return new PlayerAliasData(copy);
            })
    );

    public static final SavedDataType<PlayerAliasData> TYPE = new SavedDataType<>(
            PeanutsChatMod.id("aliases"),
            PlayerAliasData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
    );

    public static PlayerAliasData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Records {@code name} as an observed display name for {@code uuid}.
     * If it is the most recently-seen name (head of list) this is a
     * no-op; otherwise it is promoted to the head. Old entries are
     * truncated to {@link #MAX_ALIASES}. Null or empty names are ignored.
     */
    public synchronized void record(UUID uuid, String name) {
        if (name == null || name.isEmpty()) return;
        List<String> list = aliases.computeIfAbsent(uuid, k -> new ArrayList<>());
        // Re-recording the current head returns early without marking dirty, so repeated logins
        // under the same name cause no save.
        if (!list.isEmpty() && list.get(0).equals(name)) return;
        // Removes an earlier copy so the name appears once; for example [b, a, c] plus "a" becomes
        // [a, b, c].
        list.remove(name);
        list.add(0, name);
        // A while loop also trims lists that were loaded over the limit.
        while (list.size() > MAX_ALIASES) {
            list.remove(list.size() - 1);
        }
        setDirty();
    }

    /**
     * Returns a copy of the recorded names for {@code uuid} in
     * most-recent-first order, or an empty list if the UUID has never
     * been recorded.
     */
    public List<String> aliasesFor(UUID uuid) {
        // Not synchronized, unlike record, so a read during a concurrent record may see the list
        // mid-change.
        List<String> l = aliases.get(uuid);
        return l == null ? List.of() : List.copyOf(l);
    }
}
