// Stand-in for Minecraft's ProfileKeyPair (stubs/): a signed-in player's chat key pair. Sign-in
// is offline here, so none is ever made by the stand-in.
package net.minecraft.world.entity.player;

import java.security.PrivateKey;

public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey) {
}
