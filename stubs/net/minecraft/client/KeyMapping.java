// Stand-in for Minecraft's KeyMapping (stubs/): a key bound to an action; presses are counted
// and consumed at the end of a tick.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final int key;
    private int clickCount;

    /**
     * The name, type and category are ignored here; Minecraft's KeyMapping keeps them for the
     * controls screen and options.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
        this.clickCount = 0;
    }

    /** Adds a mapping to the ones the client's key presses reach. */
    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    /** A key press with no screen open: every mapping bound to that key counts one click. */
    public static void click(int key) {
        for (KeyMapping m : ALL) {
            if (m.key == key) m.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key as a player reads it: the character for printable keys, else the key's name. */
    public Component getTranslatedKeyMessage() {
        if (key >= 32 && key < 128) return Component.literal(String.valueOf((char) key));
        String label = "key " + key;
        for (java.lang.reflect.Field f : GLFW.class.getFields()) {
            try {
                if (f.getName().startsWith("GLFW_KEY_") && f.getType() == int.class && f.getInt(null) == key) {
                    label = f.getName().substring("GLFW_KEY_".length());
                    break;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return Component.literal(label);
    }

    public enum Category { MULTIPLAYER }
}
