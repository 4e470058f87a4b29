// Stand-in for Minecraft's StringSplitter (stubs/): line wrapping and index-at-width for the fixed-width Font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;

public class StringSplitter {
    /**
     * Every code point counts as charWidth and style is ignored here, while Minecraft measures
     * each glyph's own width in its style.
     */
    private final int charWidth;

    StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /**
     * Splits text into lines at most maxWidth wide, breaking after the last space that fits (the
     * space itself is dropped) or inside a word longer than a line; with withNewLines, '\n' also
     * ends a line. Each line is reported as [start, end) char indices into text.
     */
    public void splitLines(String text, int maxWidth, Style style, boolean withNewLines, LinePosConsumer out) {
        int n = text.length();
        int lineStart = 0;
        while (true) {
            int i = lineStart;
            int w = 0;
            int lastSpace = -1;
            int end = n;
            int next = -1;
            while (i < n) {
                int cp = text.codePointAt(i);
                if (withNewLines && cp == '\n') { end = i; next = i + 1; break; }
                if (w + charWidth > maxWidth && i > lineStart) {
                    if (cp == ' ') { end = i; next = i + 1; }
                    else if (lastSpace >= 0) { end = lastSpace; next = lastSpace + 1; }
                    else { end = i; next = i; }
                    break;
                }
                if (cp == ' ') lastSpace = i;
                w += charWidth;
                i += Character.charCount(cp);
            }
            out.accept(style, lineStart, end);
            if (next < 0) return;
            lineStart = next;
        }
    }

    /** The char index just past the last code point that fits fully within maxWidth. */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            if (w + charWidth > maxWidth) return i;
            w += charWidth;
            i += Character.charCount(text.codePointAt(i));
        }
        return text.length();
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}
