package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.crypto.Identity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side identity lookup. Lazily loads (or generates) the per-player local keypair on first call,
 * persisting it under the standard Fabric config dir.
 *
 * <p>Files look like: {@code <configDir>/peanutschat/identity-<uuid>.dat}.
 */
public final class ClientIdentity {

    private static final ConcurrentMap<UUID, Identity> CACHE = new ConcurrentHashMap<>();

    private ClientIdentity() {
    }

    public static Identity forPlayer(UUID uuid) {
        // Loads at most once per UUID. If loading throws, nothing is cached and the next call
        // tries again.
        return CACHE.computeIfAbsent(uuid, ClientIdentity::loadOrCreate);
    }

    private static Identity loadOrCreate(UUID uuid) {
        // One file per player UUID, so several accounts on one install keep separate keys.
        Path file = configDir().resolve("identity-" + uuid + ".dat");
        try {
            return Identity.loadOrCreate(file, uuid);
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.error("[{}] failed to load identity for {}", PeanutsChatMod.MOD_ID, uuid, e);
            // Rethrown unchecked because computeIfAbsent cannot pass a checked IOException
            // through.
            throw new IllegalStateException("Cannot load PeanutsChat identity for " + uuid, e);
        }
    }

    private static Path configDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("peanutschat");
    }
}
