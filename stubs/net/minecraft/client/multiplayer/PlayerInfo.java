// Stand-in for Minecraft's PlayerInfo (stubs/): one tab-list row, a profile with its skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        // This is always the id's default skin, whereas Minecraft loads the skin from the
        // profile's textures.
        this.skin = PlayerSkin.defaultFor(profile.id());
    }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() { return skin; }
}
