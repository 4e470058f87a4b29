// Stand-in for Minecraft's Style (stubs/): colour and bold, immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only colour and bold; Minecraft's Style also holds italic, underline, font and events.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** Null when unset. */
    public TextColor getColor() { return color; }
    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public Style withColor(int rgb) { return new Style(new TextColor(rgb & 0xFFFFFF), bold); }

    public Style withColor(ChatFormatting formatting) { return withColor(formatting.getColor()); }

    public Style withBold(Boolean bold) { return new Style(color, bold); }

    @Override public String toString() { return "Style{color=" + color + ", bold=" + bold + "}"; }
}
