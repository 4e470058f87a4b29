// Stand-in for the player's keyboard, mouse and eyes (stubs/): the client console on stdin, one
// action a line, coordinates GUI-scaled. Each action runs on the client thread (through
// Minecraft.execute) and the console waits for the frame drawn after it before reading on.
//   key NAME [ctrl] [shift] | type TEXT | move X Y | click X Y [right] | drag X1 Y1 X2 Y2
//   scroll X Y DY | texts | screenshot FILE.png | hold ITEM [COUNT] | goto X Y Z [DIMENSION]
//   /COMMAND | disconnect | connect [HOST:PORT] | wait MS | quit
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

final class ClientConsole {
    private static final int DRAG_STEPS = 6;

    private final Minecraft mc;
    private final String username;
    private volatile String lastServer = "localhost:25565";
    private volatile boolean connecting;

    ClientConsole(Minecraft mc, String username) {
        this.mc = mc;
        this.username = username;
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                Minecraft.device("[client] joined " + lastServer + " as " + username));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> Minecraft.device("[client] left"));
    }

    void start(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    try {
                        if (!handle(line)) return;
                    } catch (RuntimeException e) {
                        Minecraft.device("[console] bad line '" + line + "': " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                Minecraft.device("[console] stdin closed: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Client console");
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs in on a background thread (the login blocks); the join itself happens on the client thread. */
    void connect(String address) {
        if (connecting || mc.getConnection() != null) {
            Minecraft.device("[console] already connected");
            return;
        }
        lastServer = address;
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        connecting = true;
        Thread t = new Thread(() -> {
            try {
                ClientPacketListener.connect(mc, host, port, username);
            } catch (IOException e) {
                Minecraft.device("[client] connect failed: " + e.getMessage());
            } finally {
                connecting = false;
            }
        }, "Server connector");
        t.setDaemon(true);
        t.start();
    }

    /** One console line; false ends the console. */
    private boolean handle(String line) throws InterruptedException {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            onClient(() -> {
                if (ClientCommandInternals.executeCommand(command)) return;
                if (mc.getConnection() != null) mc.getConnection().sendCommand(command);
                else Minecraft.device("[console] not connected");
            });
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key" -> key(w);
            case "type" -> {
                String text = line.substring(line.indexOf("type") + 4).replaceFirst("^\\s", "");
                onClient(() -> text.codePoints().forEach(cp -> {
                    if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(cp, 0));
                }));
            }
            case "move" -> onClient(() -> moveTo(num(w[1]), num(w[2])));
            case "click" -> {
                int button = w.length > 3 && w[3].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
                double x = num(w[1]);
                double y = num(w[2]);
                onClient(() -> {
                    moveTo(x, y);
                    Screen s = mc.screen;
                    if (s == null) return;
                    MouseButtonEvent ev = mouse(x, y, button);
                    s.mouseClicked(ev, false);
                    if (mc.screen != null) mc.screen.mouseReleased(ev);
                });
            }
            case "drag" -> drag(num(w[1]), num(w[2]), num(w[3]), num(w[4]));
            case "scroll" -> {
                double x = num(w[1]);
                double y = num(w[2]);
                double dy = num(w[3]);
                onClient(() -> {
                    moveTo(x, y);
                    if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, dy);
                });
            }
            case "texts" -> {
                GuiGraphicsExtractor frame = mc.lastFrame();
                List<GuiGraphicsExtractor.DrawnText> texts = frame == null ? List.of() : frame.texts();
                StringBuilder b = new StringBuilder("[texts] " + texts.size());
                for (GuiGraphicsExtractor.DrawnText t : texts) {
                    b.append('\n').append("[text] ").append(t.x()).append(' ').append(t.y()).append(' ').append(t.text());
                }
                Minecraft.device(b.toString());
            }
            case "screenshot" -> {
                GuiGraphicsExtractor frame = mc.lastFrame();
                File file = new File(line.substring(line.indexOf("screenshot") + 10).strip()).getAbsoluteFile();
                try {
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    ImageIO.write(frame.image(), "png", file);
                    Minecraft.device("[screenshot] " + file);
                } catch (IOException | NullPointerException e) {
                    Minecraft.device("[console] screenshot failed: " + e);
                }
            }
            case "hold" -> {
                Item item = new Item(Identifier.parse(w[1]));
                int count = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                onClient(() -> {
                    if (mc.player == null) Minecraft.device("[console] no player");
                    else mc.player.setMainHandItem(new ItemStack(item, count));
                });
            }
            case "goto" -> {
                double x = num(w[1]);
                double y = num(w[2]);
                double z = num(w[3]);
                String dim = w.length > 4 ? w[4] : null;
                onClient(() -> {
                    if (mc.player == null) { Minecraft.device("[console] no player"); return; }
                    if (dim != null) {
                        mc.level = new ClientLevel(ResourceKey.create(Identifier.parse(dim)));
                        mc.player.setLevel(mc.level);
                    }
                    mc.player.setPos(x, y, z);
                });
            }
            case "disconnect" -> onClient(() -> {
                if (mc.getConnection() != null) mc.getConnection().disconnect();
            });
            case "connect" -> {
                // On the client thread, so a leave that is still being handled there ends first.
                String address = w.length > 1 ? w[1] : lastServer;
                onClient(() -> connect(address));
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            case "quit" -> {
                mc.quit();
                return false;
            }
            default -> Minecraft.device("[console] unknown action: " + line);
        }
        return true;
    }

    /** key NAME [ctrl] [shift]: to the open screen, else to the key mappings. */
    private void key(String[] w) throws InterruptedException {
        int key;
        try {
            key = GLFW.class.getField("GLFW_KEY_" + w[1].toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            Minecraft.device("[console] unknown key " + w[1]);
            return;
        }
        int mods = 0;
        for (int i = 2; i < w.length; i++) {
            if (w[i].equals("ctrl")) mods |= GLFW.GLFW_MOD_CONTROL;
            if (w[i].equals("shift")) mods |= GLFW.GLFW_MOD_SHIFT;
        }
        int m = mods;
        onClient(() -> {
            // Only a press is sent, with no later release, while the game's keyboard handler also
            // delivers key releases to the screen and the key mappings.
            if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(key, GLFW.glfwGetKeyScancode(key), m));
            else KeyMapping.click(key);
        });
    }

    /** Press at (x1, y1), drag in steps (one a frame), release at (x2, y2). */
    private void drag(double x1, double y1, double x2, double y2) throws InterruptedException {
        onClient(() -> {
            moveTo(x1, y1);
            if (mc.screen != null) mc.screen.mouseClicked(mouse(x1, y1, GLFW.GLFW_MOUSE_BUTTON_LEFT), false);
        });
        double px = x1;
        double py = y1;
        for (int i = 1; i <= DRAG_STEPS; i++) {
            double x = x1 + (x2 - x1) * i / DRAG_STEPS;
            double y = y1 + (y2 - y1) * i / DRAG_STEPS;
            double dx = x - px;
            double dy = y - py;
            onClient(() -> {
                moveTo(x, y);
                if (mc.screen != null) mc.screen.mouseDragged(mouse(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT), dx, dy);
            });
            px = x;
            py = y;
        }
        onClient(() -> {
            if (mc.screen != null) mc.screen.mouseReleased(mouse(x2, y2, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        });
    }

    private void moveTo(double x, double y) {
        mc.mouseHandler.setPosition(x * Window.GUI_SCALE, y * Window.GUI_SCALE);
    }

    private static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** Runs the action on the client thread and waits for it and for the frame drawn after it. */
    private void onClient(Runnable action) throws InterruptedException {
        CompletableFuture<Void> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Minecraft.device("[error] console action: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (java.util.concurrent.TimeoutException e) {
            Minecraft.device("[console] client thread busy");
        }
        mc.awaitNextFrame(2000);
    }
}
