// Stand-in for Minecraft's Window (stubs/): a real hidden GLFW window of the size given at start
// (854x480 by default), GUI scale 2.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class Window {
    /**
     * Fixed here; Minecraft's Window derives it from the GUI scale option and size.
     */
    public static final int GUI_SCALE = 2;

    private final long handle;
    private final int width;
    private final int height;

    /** Opens the hidden window with no client API; needs an X display (run under xvfb-run -a). */
    public Window(String title, int width, int height) {
        this.width = width;
        this.height = height;
        GLFWErrorCallback.createPrint(System.err).set();
        if (GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_X11)) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        }
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("glfwInit failed (no X display? run under xvfb-run -a)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("glfwCreateWindow failed");
    }

    public long handle() { return handle; }

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return width / GUI_SCALE; }
    public int getGuiScaledHeight() { return height / GUI_SCALE; }

    public void pollEvents() { GLFW.glfwPollEvents(); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
