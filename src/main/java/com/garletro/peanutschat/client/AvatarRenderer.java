package com.garletro.peanutschat.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Draws a player's head avatar into a {@link GuiGraphicsExtractor}, by looking up the
 * {@link PlayerSkin} from the vanilla connection {@link PlayerInfo} and rendering it via
 * {@link PlayerFaceExtractor}. Players with no known skin fall back to a flat
 * tinted square derived from the UUID.
 */
public final class AvatarRenderer {

    private AvatarRenderer() {
    }

    /** Bounded LRU: a private chat can accumulate many distinct senders. */
    private static final int SKIN_CACHE_CAP = 256;

    /** Skin cache keyed by player UUID — once a player has appeared online, we keep their last-known skin even after they log off. LRU-bounded so it can't grow without limit. */
    private static final Map<UUID, PlayerSkin> SKIN_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<UUID, PlayerSkin>(64, 0.75f, true) {
                // The map is in access order (third constructor argument true), so a get also
                // marks an entry as recent. Putting the 257th distinct UUID evicts the least
                // recently drawn one. Because a get reorders the map, reads also need the
                // synchronized wrapper.
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, PlayerSkin> eldest) {
                    return size() > SKIN_CACHE_CAP;
                }
            });

    /** Draw the player's head at (x, y) sized {@code size}×{@code size}. Caller positions. */
    public static void draw(GuiGraphicsExtractor gui, UUID uuid, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        PlayerSkin skin = null;
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            if (info != null) {
                skin = info.getSkin();
                // Refreshed on every draw while the player is listed, so the cache holds the
                // latest skin seen.
                if (skin != null) SKIN_CACHE.put(uuid, skin);
            }
        }
        if (skin == null) {
            skin = SKIN_CACHE.get(uuid);
        }
        if (skin != null) {
            PlayerFaceExtractor.extractRenderState(gui, skin, x, y, size);
            return;
        }
        // Fallback: flat color square derived from the UUID. Picks a deterministic color per player.
        int hash = uuid.hashCode();
        // Each channel is 64 plus 7 bits, giving 64..191, so the square is never black or white.
        // For example, hash 0x00FF8040 gives r=191, g=64, b=128.
        int r = 64 + ((hash >> 16) & 0x7f);
        int g = 64 + ((hash >> 8) & 0x7f);
        int b = 64 + (hash & 0x7f);
        // Alpha is forced to 0xff, so the square is always opaque.
        int color = 0xff000000 | (r << 16) | (g << 8) | b;
        gui.fill(x, y, x + size, y + size, color);
    }
}
