// Stand-in for Minecraft's Toast (stubs/): a notice shown at the top right until it asks to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullDisplayTime);

    void extractRenderState(GuiGraphicsExtractor gui, Font font, long fullDisplayTime);

    default int width() { return 160; }

    default int height() { return 32; }

    enum Visibility { SHOW, HIDE }
}
