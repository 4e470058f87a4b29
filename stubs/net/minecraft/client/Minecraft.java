// Stand-in for Minecraft's client (stubs/): the game state the mod reads, and the client loop:
// 20 ticks a second, each running queued tasks and END_CLIENT_TICK, then drawing a frame
// (HUD elements in registration order, the open screen, then toasts) into an image.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int BACKGROUND = 0xFF5B7A5B;
    private static volatile Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();

    private final Window window;
    private final ToastManager toastManager = new ToastManager(this);
    private final ProfileKeyPairManager profileKeyPairManager = new ProfileKeyPairManager();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Object frameLock = new Object();
    private volatile ClientPacketListener connection;
    private volatile GuiGraphicsExtractor lastFrame;
    private long frames;
    private volatile boolean running = true;
    private volatile long quitDeadline;

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private static final java.io.PrintStream DEVICES = new java.io.PrintStream(
            new java.io.FileOutputStream(java.io.FileDescriptor.out), true, java.nio.charset.StandardCharsets.UTF_8);

    /** Prints one device line (`[chat]`, `[clipboard]`, `[sound]`, ...) on stdout, in UTF-8. */
    public static void device(String line) {
        synchronized (DEVICES) {
            DEVICES.println(line);
        }
    }

    /** Runs the task on the client thread at the start of the next tick (any thread may call). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Window getWindow() { return window; }

    public ToastManager getToastManager() { return toastManager; }

    public ProfileKeyPairManager getProfileKeyPairManager() { return profileKeyPairManager; }

    /** Closes the open screen (calling its removed()) and opens the new one, sized to the GUI. */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null) old.removed();
        this.screen = next;
        // A null screen stays null here; Minecraft opens the title screen instead when no level is
        // loaded.
        if (next != null) {
            mouseHandler.releaseMouse();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else if (player != null) {
            mouseHandler.grabMouse();
        }
    }

    /** The last frame drawn, or null before the first. */
    public GuiGraphicsExtractor lastFrame() { return lastFrame; }

    /** Waits (at most timeoutMs) until a frame is drawn after this call. */
    public void awaitNextFrame(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frameLock) {
            long start = frames;
            while (frames == start && running) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return;
                frameLock.wait(left);
            }
        }
    }

    /** Asks the loop to end: leaves the server first (so DISCONNECT runs), at most 3 s later it stops. */
    public void quit() {
        execute(() -> {
            quitDeadline = System.currentTimeMillis() + 3000;
            if (connection != null) connection.disconnect();
        });
    }

    /** The client loop; runs on the calling (main) thread until quit. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            runTick();
            // One frame is drawn per tick here; Minecraft renders as often as it can, between
            // ticks.
            renderFrame();
            window.pollEvents();
            if (quitDeadline != 0 && (connection == null || System.currentTimeMillis() > quitDeadline)) {
                running = false;
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            } else {
                next = System.nanoTime();
            }
        }
        synchronized (frameLock) { frameLock.notifyAll(); }
    }

    private void runTick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            guarded("task", task);
        }
        guarded("END_CLIENT_TICK", () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
    }

    private void renderFrame() {
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(window.getScreenWidth(), window.getScreenHeight(), Window.GUI_SCALE);
        gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), BACKGROUND);
        List<HudElement> hud = HudElementRegistry.elements();
        for (HudElement element : hud) guarded("HUD element", () -> element.extractRenderState(gui, DeltaTracker.ONE));
        Screen open = screen;
        if (open != null) {
            int mx = (int) (mouseHandler.xpos() / Window.GUI_SCALE);
            int my = (int) (mouseHandler.ypos() / Window.GUI_SCALE);
            guarded("screen", () -> open.extractRenderState(gui, mx, my, 0f));
        }
        guarded("toasts", () -> toastManager.extractRenderState(gui));
        synchronized (frameLock) {
            lastFrame = gui;
            frames++;
            frameLock.notifyAll();
        }
    }

    /** Runs part of a tick or frame; an exception is reported (`[error] ...`) and the loop goes on. */
    private static void guarded(String what, Runnable part) {
        // Unlike Minecraft, where an exception in the client loop ends the game with a crash
        // report, the loop goes on here.
        try {
            part.run();
        } catch (RuntimeException | Error e) {
            device("[error] " + what + ": " + e);
            e.printStackTrace();
        }
    }
}
