// Stand-in for Minecraft's PlayerSkin (stubs/): the texture a player is drawn with. Sign-in is
// offline, so every player has one of the two default skins.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture, boolean slim) {
    /** The default skin for a player id (the UUID's hash picks wide or slim). */
    public static PlayerSkin defaultFor(UUID uuid) {
        boolean slim = (uuid.hashCode() & 1) == 1;
        return new PlayerSkin(Identifier.withDefaultNamespace(
                slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"), slim);
    }
}
