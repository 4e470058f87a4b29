// Stand-in for Minecraft's ProfileKeyPairManager (stubs/): sign-in is offline, so there is never
// a profile key pair.
package net.minecraft.client.multiplayer;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.ProfileKeyPair;

public class ProfileKeyPairManager {
    public CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
