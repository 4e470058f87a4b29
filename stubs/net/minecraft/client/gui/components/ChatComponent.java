// Stand-in for Minecraft's ChatComponent (stubs/): a chat line prints as `[chat] <text>`.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        Minecraft.device("[chat] " + message.getString());
    }
}
