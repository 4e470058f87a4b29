// Stand-in for Minecraft's Font (stubs/): a fixed-width font, 6 px a code point, lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Word-wraps the text to lines no wider than maxWidth (a longer word is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        String s = text.getString();
        List<FormattedCharSequence> lines = new ArrayList<>();
        splitter.splitLines(s, maxWidth, text.getStyle(), true,
                (style, start, end) -> lines.add(FormattedCharSequence.forward(s.substring(start, end), style)));
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The code points of a sequence as a String. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder b = new StringBuilder();
        text.accept((pos, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
