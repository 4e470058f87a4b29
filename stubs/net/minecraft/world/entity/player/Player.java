// Stand-in for Minecraft's Player (stubs/): profile, name, position and the main-hand item.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private ItemStack mainHand = ItemStack.EMPTY;

    protected Player(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public Component getName() { return Component.literal(profile.name()); }

    public ItemStack getMainHandItem() { return mainHand; }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Plays nothing here; the client's player overrides it. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }
}
