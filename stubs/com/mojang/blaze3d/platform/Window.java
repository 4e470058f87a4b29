// Stand-in for Minecraft's Window (stubs/): a real hidden GLFW window, 854x480, GUI scale 2.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class Window {
    public static final int SCREEN_WIDTH = 854;
    public static final int SCREEN_HEIGHT = 480;
    public static final int GUI_SCALE = 2;

    private final long handle;

    /** Opens the hidden window with no client API; needs an X display (run under xvfb-run -a). */
    public Window(String title) {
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
        this.handle = GLFW.glfwCreateWindow(SCREEN_WIDTH, SCREEN_HEIGHT, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("glfwCreateWindow failed");
    }

    public long handle() { return handle; }

    public int getScreenWidth() { return SCREEN_WIDTH; }
    public int getScreenHeight() { return SCREEN_HEIGHT; }
    public int getGuiScaledWidth() { return SCREEN_WIDTH / GUI_SCALE; }
    public int getGuiScaledHeight() { return SCREEN_HEIGHT / GUI_SCALE; }

    public void pollEvents() { GLFW.glfwPollEvents(); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
