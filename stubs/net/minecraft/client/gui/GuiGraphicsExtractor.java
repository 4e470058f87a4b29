// Stand-in for Minecraft's GuiGraphicsExtractor (stubs/): paints into a Java2D image at GUI scale
// and records every text drawn, with its position, for the client console's `texts` verb.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One text as drawn: GUI-scaled position and the text. */
    public record DrawnText(int x, int y, String text) {}

    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final Map<Identifier, Optional<BufferedImage>> SPRITES = new ConcurrentHashMap<>();

    private final BufferedImage image;
    private final Graphics2D g;
    private final int guiWidth;
    private final int guiHeight;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public GuiGraphicsExtractor(int screenWidth, int screenHeight, int scale) {
        this.image = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
        this.guiWidth = screenWidth / scale;
        this.guiHeight = screenHeight / scale;
        this.g = image.createGraphics();
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() { return image; }

    public List<DrawnText> texts() { return texts; }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    /** Moves the origin of what is drawn next (the toast manager places toasts with it). */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if ((argb >>> 24) == 0) return;
        g.setColor(new Color(argb, true));
        g.fillRect(x1 + offsetX, y1 + offsetY, x2 - x1, y2 - y1);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) return;
        drawRun(text, x, y, argb, false, shadow);
        record(font, text, x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        int[] pen = {x};
        text.accept((pos, style, cp) -> {
            String s = new String(Character.toChars(cp));
            drawRun(s, pen[0], y, styled(style, argb), style.isBold(), shadow);
            pen[0] += Font.CHAR_WIDTH;
            return true;
        });
        record(font, Font.plain(text), x, y, argb);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        drawComponent(text, Style.EMPTY, x, y, argb, shadow);
        record(font, text.getString(), x, y, argb);
    }

    /** Draws a sprite from assets/<ns>/textures/gui/sprites/<path>.png, stretched to the box; nothing when absent. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        // A missing sprite draws nothing in this stub, while the game draws its magenta and black
        // missing-texture sprite; sprites here are always stretched, with no tiling or nine-slice
        // scaling from sprite metadata.
        BufferedImage img = SPRITES.computeIfAbsent(sprite, GuiGraphicsExtractor::loadSprite).orElse(null);
        if (img != null) g.drawImage(img, x + offsetX, y + offsetY, width, height, null);
    }

    /** An item as a small square in a colour taken from its id. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int rgb = stack.getItem().toString().hashCode() & 0xFFFFFF;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
        fill(x + 1, y + 1, x + 15, y + 2, 0x60FFFFFF);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1 + offsetX, y1 + offsetY, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle top = scissors.peek();
        if (top != null) r = r.intersection(top);
        if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        // Popping an empty scissor stack is ignored in this stub, while the game throws an
        // IllegalStateException for the underflow.
        if (!scissors.isEmpty()) scissors.pop();
        g.setClip(scissors.peek());
    }

    private void drawComponent(Component c, Style parent, int x, int y, int argb, boolean shadow) {
        int[] pen = {x};
        walk(c, parent, (s, style) -> {
            drawRun(s, pen[0], y, styled(style, argb), style.isBold(), shadow);
            pen[0] += s.codePointCount(0, s.length()) * Font.CHAR_WIDTH;
        });
    }

    private interface RunSink { void run(String text, Style style); }

    private static void walk(Component c, Style parent, RunSink sink) {
        Style own = c.getStyle();
        Style style = own.getColor() != null ? own : (parent.getColor() != null ? own.withColor(parent.getColor().getValue()) : own);
        if (!own.isBold() && parent.isBold()) style = style.withBold(true);
        if (!c.getContents().isEmpty()) sink.run(c.getContents(), style);
        for (Component sibling : c.getSiblings()) walk(sibling, style, sink);
    }

    /** A style's colour replaces the RGB of the given colour and keeps its alpha. */
    private static int styled(Style style, int argb) {
        if (style.getColor() == null) return argb;
        return (argb & 0xFF000000) | (style.getColor().getValue() & 0xFFFFFF);
    }

    private void drawRun(String text, int x, int y, int argb, boolean bold, boolean shadow) {
        if ((argb >>> 24) == 0) return;
        g.setFont(bold ? GLYPHS.deriveFont(java.awt.Font.BOLD) : GLYPHS);
        int cx = x + offsetX;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String glyph = new String(Character.toChars(cp));
            if (shadow) {
                g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
                g.drawString(glyph, cx + 1, y + offsetY + 8);
            }
            g.setColor(new Color(argb, true));
            g.drawString(glyph, cx, y + offsetY + 7);
            // Each glyph advances a fixed CHAR_WIDTH here, while the game's font advances by each
            // glyph's own width, plus one for bold.
            cx += Font.CHAR_WIDTH;
            i += Character.charCount(cp);
        }
    }

    /** Keeps a text for `texts` when any of it lands inside the screen and the current scissor. */
    private void record(Font font, String text, int x, int y, int argb) {
        if ((argb >>> 24) == 0 || text.isEmpty()) return;
        Rectangle box = new Rectangle(x + offsetX, y + offsetY, Math.max(1, font.width(text)), font.lineHeight);
        Rectangle visible = scissors.isEmpty() ? new Rectangle(0, 0, guiWidth, guiHeight) : scissors.peek();
        if (box.intersects(visible) && box.intersects(new Rectangle(0, 0, guiWidth, guiHeight))) {
            texts.add(new DrawnText(box.x, box.y, text));
        }
    }

    private static Optional<BufferedImage> loadSprite(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/textures/gui/sprites/" + id.getPath() + ".png";
        try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
