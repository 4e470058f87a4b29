// Stand-in for Minecraft's ChatFormatting (stubs/): the chat colour the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The RGB colour. */
    public int getColor() { return color; }
}
