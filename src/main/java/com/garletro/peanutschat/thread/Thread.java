package com.garletro.peanutschat.thread;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Immutable view of a chat thread (DM or Group). */
public record Thread(
        UUID id,
        Type type,
        Set<UUID> members,
        int keyEpoch,
        UUID creator
) {
    public enum Type { DM, GROUP }

    public Thread {
        // Copies into an insertion-ordered set, so member order, and with it the default creator,
        // stays stable while callers can't mutate it.
        members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
    }

    /** Convenience: creator defaults to the first member in iteration order (null if none). */
    public Thread(UUID id, Type type, Set<UUID> members, int keyEpoch) {
        // An empty member set yields a null creator rather than throwing.
        this(id, type, members, keyEpoch,
                members.iterator().hasNext() ? members.iterator().next() : null);
    }
}
