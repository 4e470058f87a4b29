// Stand-in for Minecraft's InputConstants (stubs/): only the members the mod calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_BACKSLASH = GLFW.GLFW_KEY_BACKSLASH;
    public static final int KEY_RBRACKET = GLFW.GLFW_KEY_RIGHT_BRACKET;

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    private InputConstants() {}
}
