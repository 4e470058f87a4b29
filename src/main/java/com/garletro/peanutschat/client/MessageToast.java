/*
 * Shows an incoming message as a toast. The constructor wraps the body once and fixes the width,
 * and height() grows with the line count. update() starts the clock on its first call and asks to
 * hide once the scaled display time has passed. extractRenderState() draws the background, icon,
 * title and lines at fixed offsets, and show() hands a new toast to the game's toast manager.
 */
package com.garletro.peanutschat.client;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Incoming-message pop-in: a system toast background with a chat-bubble icon,
 * a title line and the wrapped message body below it.
 */
public final class MessageToast implements Toast {

    private static final Identifier BACKGROUND_SPRITE = Identifier.parse("toast/system");
    private static final Identifier BUBBLE_ICON = Identifier.fromNamespaceAndPath("peanutschat", "icon/bubble");

    private static final long DISPLAY_TIME_MS = 5_000L;

    private final Component title;
    private final List<FormattedCharSequence> messageLines;
    private final int width;

    private long lastChanged;
    private boolean changed = true;
    private Toast.Visibility wantedVisibility = Toast.Visibility.SHOW;

    public MessageToast(Minecraft mc, Component title, Component message) {
        this.title = title;
        Font font = mc.font;
        // Wraps the body once into lines at most 136 pixels wide, and copies the list so that
        // rendering always sees the same set of lines.
        this.messageLines = ImmutableList.copyOf(font.split(message, 136));

        int textWidth = font.width(title);
        for (FormattedCharSequence line : this.messageLines) {
            textWidth = Math.max(textWidth, font.width(line));
        }
        // Width is the widest of the title and the lines plus 30 px, and never under 160: a widest
        // line of 150 px gives 180, and one of 100 px gives 160.
        this.width = Math.max(160, textWidth + 30);
    }

    @Override
    public int width() {
        return this.width;
    }

    @Override
    public int height() {
        // A 16 px title band plus 12 px per line, at least 32: three lines give 16 + 36 = 52, and
        // one line gives 28, so the result is 32.
        return Math.max(32, 16 + this.messageLines.size() * 12);
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return this.wantedVisibility;
    }

    @Override
    public void update(ToastManager manager, long fullDisplayTime) {
        // The first update records the time it was given as the start, so age counts from that
        // first update and not from construction.
        if (this.changed) {
            this.lastChanged = fullDisplayTime;
            this.changed = false;
        }

        double displayTime = DISPLAY_TIME_MS * manager.getNotificationDisplayTimeMultiplier();
        long age = fullDisplayTime - this.lastChanged;
        // With a multiplier of 1.0, the toast asks to show until its age reaches 5000 ms and asks
        // to hide after that.
        this.wantedVisibility = age < displayTime ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, Font font, long fullDisplayTime) {
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND_SPRITE, 0, 0, this.width, this.height());
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, BUBBLE_ICON, 1, (this.height() - 16) / 2, 16, 16);

        if (this.messageLines.isEmpty()) {
            gui.text(font, this.title, 18, 12, 0xFFFFFF00, false);
        } else {
            gui.text(font, this.title, 18, 7, 0xFFFFFF00, false);
            for (int i = 0; i < this.messageLines.size(); i++) {
                gui.text(font, this.messageLines.get(i), 18, 18 + i * 12, 0xFFFFFFFF, false);
            }
        }
    }

    /** Show an incoming-message notice. */
    public static void show(Minecraft mc, Component title, Component message) {
        mc.getToastManager().addToast(new MessageToast(mc, title, message));
    }
}
