// Stand-in for Minecraft's LocalPlayer (stubs/): the client's own player; a played sound prints
// `[sound] <id>`.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private ClientLevel level;

    public LocalPlayer(GameProfile profile, ClientLevel level) {
        super(profile);
        this.level = level;
    }

    @Override
    public ClientLevel level() { return level; }

    /** Moves the player to another level (the console's `goto ... DIMENSION`). */
    public void setLevel(ClientLevel level) { this.level = level; }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.device("[sound] " + sound.location());
    }
}
