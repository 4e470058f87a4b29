// Stand-in for Minecraft's KeyboardHandler (stubs/): the clipboard, held in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
        Minecraft.device("[clipboard] " + clipboard);
    }

    public String getClipboard() {
        return clipboard;
    }
}
