package com.garletro.peanutschat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWPreeditCallback;
import org.lwjgl.system.MemoryUtil;

/** Chat input screen. Esc hands control back to {@link ChatHud}; Enter submits
 *  and keeps the screen open for the next message.
 *
 *  The input bar reads back from {@link ChatHud} every frame so any
 *  resize/move propagates live. */
public final class PeanutsChatScreen extends Screen {

    private static final Component TITLE = Component.literal("PeanutsChat input");

    private EditBox box;
    private String pending = "";
    /** GLFW's current IME preedit ("composing") text, kept off the EditBox so the two never alias. Written by the preedit callback, read when painting. */
    private volatile String preeditText = "";
    private GLFWPreeditCallback prevPreeditCallback;
    private boolean preeditInstalled;

    public PeanutsChatScreen() {
        super(TITLE);
    }

    /** Open with the bar's text pre-filled. */
    public void setInitialText(String text) {
        // A null text is stored as empty; if init() has not run yet the value is applied when the
        // box is created.
        this.pending = text == null ? "" : text;
        if (box != null) box.setValue(this.pending);
    }

    @Override
    protected void init() {
        // The bar layout is read live from ChatHud.
        ChatHud hud = ChatHud.INSTANCE;
        int bx = hud.inputBarX();
        int by = hud.inputBarY();
        int bw = hud.inputBarWidth();
        // With no bar width from ChatHud, falls back to half the screen width, but never under 120
        // px.
        if (bw <= 0) bw = Math.max(120, this.width / 2);

        this.box = new EditBox(this.font, bx, by, bw, 22, Component.literal(""));
        this.box.setMaxLength(2000);
        this.box.setBordered(false);
        this.box.setValue(pending);
        // Every edit is mirrored into ChatHud, which keeps the HUD text and this box in step.
        this.box.setResponder(s -> ChatHud.INSTANCE.setInputText(s));
        this.addRenderableWidget(this.box);
        this.setInitialFocus(this.box);

        // IME input: GLFW's preedit callback reports in-progress composition. EditBox never sees it; the screen renders it itself. prevPreeditCallback restores whatever was there before when the screen closes.
        long win = Minecraft.getInstance().getWindow().handle();
        // The previous callback is kept so removed() can put it back; only one preedit callback
        // per window is active.
        GLFWPreeditCallback replaced = GLFW.glfwSetPreeditCallback(win,
                (w, preeditCount, preeditString, blockCount, blockSizes, focusedBlock, caret) -> {
                    // The preedit string is a native array of preeditCount 32-bit code points,
                    // read 4 bytes each; an empty count or null pointer clears the shown text.
                    if (preeditCount <= 0 || preeditString == 0L) { this.preeditText = ""; return; }
                    StringBuilder sb = new StringBuilder(preeditCount);
                    for (int i = 0; i < preeditCount; i++) {
                        int cp = MemoryUtil.memGetInt(preeditString + i * 4L);
                        sb.appendCodePoint(cp);
                    }
                    // The callback may run off the render path, so the result is published through
                    // the volatile field.
                    this.preeditText = sb.toString();
                });
        // A resize runs init again without removed(); the callback replaced then is this screen's
        // own earlier one, which is freed, and the one from before the screen stays saved.
        if (this.preeditInstalled) { if (replaced != null) replaced.free(); }
        else { this.prevPreeditCallback = replaced; this.preeditInstalled = true; }
        // Tell the IME where the caret is so its candidate popup appears next to the bar.
        GLFW.glfwSetPreeditCursorRectangle(win, bx, by, bw, 22);
    }

    @Override
    public void removed() {
        long win = Minecraft.getInstance().getWindow().handle();
        // Restores the earlier callback and drops any half-composed text so it does not reach the
        // next screen.
        GLFWPreeditCallback own = GLFW.glfwSetPreeditCallback(win, this.prevPreeditCallback);
        if (own != null) own.free();
        this.preeditInstalled = false;
        GLFW.glfwResetPreeditText(win);
        this.preeditText = "";
        super.removed();
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        int key = ev.key();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Esc is consumed here and control goes back to ChatHud, which keeps the default
            // Screen close from running.
            ChatHud.INSTANCE.blurFromScreen();
            return true;
        }
        // ChatHud's own fields (the Tasks field, a bubble selection) take keys before the box.
        if (ChatHud.INSTANCE.handleKey(key, GLFW.GLFW_PRESS, ev.modifiers())) return true;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            ChatHud.INSTANCE.submitFromScreen(this.box.getValue());
            // Clearing the box after submit keeps the screen open for the next message.
            this.box.setValue("");
            return true;
        }
        return super.keyPressed(ev);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubleClick) {
        // ChatHud gets clicks and scrolls first; only unhandled events reach the widgets.
        if (ChatHud.INSTANCE.handleMouseClick(ev.x(), ev.y(), ev.button())) return true;
        return super.mouseClicked(ev, doubleClick);
    }

    @Override
    public boolean charTyped(CharacterEvent ev) {
        if (ChatHud.INSTANCE.handleChar(ev.codepoint())) return true;
        return super.charTyped(ev);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        // Drags (header, opacity slider, scrollbar, text selection) and releases go to ChatHud
        // the same way as clicks.
        if (ChatHud.INSTANCE.handleMouseMove(ev.x(), ev.y())) return true;
        return super.mouseDragged(ev, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent ev) {
        ChatHud.INSTANCE.handleMouseRelease();
        return super.mouseReleased(ev);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (ChatHud.INSTANCE.handleMouseScroll(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float partial) {
        if (this.box != null) {
            ChatHud hud = ChatHud.INSTANCE;
            int bx = hud.inputBarX();
            int by = hud.inputBarY();
            int bw = hud.inputBarWidth();
            if (bw > 0) {
                // The 8 px left inset and 9 px top offset put the text inside the bar; 16 px of
                // horizontal padding plus the reserved 24 px are taken from the width, e.g. a 300
                // px bar gives a 260 px box.
                this.box.setX(bx + 8);
                this.box.setY(by + 9);
                // Reserve 24 px on the right side of the bar.
                this.box.setWidth(bw - 16 - 24);
                // Keep the IME candidate popup anchored to the (possibly moved) input bar.
                GLFW.glfwSetPreeditCursorRectangle(
                        Minecraft.getInstance().getWindow().handle(), bx, by, bw, 22);
            }
        }
        super.extractRenderState(gui, mx, my, partial);
        // Draw the composing string at the caret in a distinct color with an underline, so it reads as not yet committed.
        String pre = this.preeditText;
        if (!pre.isEmpty() && this.box != null) {
            String value = this.box.getValue();
            // The cursor index is in the EditBox's text coordinate space; the visible x is the actual pixel offset of the substring before the cursor.
            int cursor = Math.min(this.box.getCursorPosition(), value.length());
            int caretPx = this.font.width(value.substring(0, cursor));
            int px = this.box.getX() + caretPx;
            int py = this.box.getY();
            gui.text(this.font, pre, px, py, 0xFFB39DDB, false);
            int w = this.font.width(pre);
            // The 1 px underline is drawn on the last row of the font line height.
            gui.fill(px, py + this.font.lineHeight - 1, px + w, py + this.font.lineHeight, 0xFF7DD3FC);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mx, int my, float partial) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void syncFromHud(String text) {
        // Only writes when the text differs, which stops the responder echoing the value back into
        // ChatHud without end.
        if (this.box != null && !this.box.getValue().equals(text)) {
            this.box.setValue(text);
        }
    }
}
