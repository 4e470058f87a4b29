// Stand-in for Minecraft's PlayerFaceExtractor (stubs/): a player's face as a square in the
// skin's colour (the default skins are not here to sample), with two eyes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor gui, PlayerSkin skin, int x, int y, int size) {
        int skinColor = skin.slim() ? 0xFFE0A878 : 0xFFB07850;
        gui.fill(x, y, x + size, y + size, skinColor);
        gui.fill(x, y, x + size, y + size / 4, 0xFF3A2A1A);
        int eye = Math.max(1, size / 8);
        int ey = y + size / 2;
        gui.fill(x + size / 4 - eye / 2, ey, x + size / 4 + eye, ey + eye, 0xFF3050C0);
        gui.fill(x + size * 3 / 4 - eye, ey, x + size * 3 / 4 + eye / 2, ey + eye, 0xFF3050C0);
    }
}
