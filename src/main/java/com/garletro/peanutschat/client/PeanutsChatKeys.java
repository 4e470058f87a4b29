/*
 * Registers two rebindable keys in the multiplayer category, and at the end of every client tick
 * turns each queued press into either a chat toggle or a layout toggle on ChatHud.
 * openChatKeyLabel() gives "?" until register() has set the field, and also if the lookup throws.
 */
package com.garletro.peanutschat.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Client keybinds. Defaults: {@code \} toggles the chat, {@code ]}
 *  toggles the HUD layout. Both rebindable in Options → Controls →
 *  Multiplayer. */
public final class PeanutsChatKeys {

    /** Localized key name for the open-chat binding (e.g. "\\"), for tooltips. */
    public static String openChatKeyLabel() {
        if (openChatKey == null) return "?";
        try {
            return openChatKey.getTranslatedKeyMessage().getString();
        } catch (RuntimeException ignored) {
            return "?";
        }
    }

    private static KeyMapping openChatKey;
    private static KeyMapping toggleLayoutKey;

    private PeanutsChatKeys() {}

    public static void register() {
        // The returned mappings are kept so that the tick handler can poll them and the label can
        // be read.
        openChatKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.peanutschat.open_chat",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_BACKSLASH,
                KeyMapping.Category.MULTIPLAYER));
        toggleLayoutKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.peanutschat.toggle_layout",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_RBRACKET,
                KeyMapping.Category.MULTIPLAYER));

        // The while loops drain every press queued since the last tick, so two presses in one tick
        // toggle twice.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (openChatKey.consumeClick()) openChat(mc);
            while (toggleLayoutKey.consumeClick()) toggleLayout(mc);
        });
    }

    private static void openChat(Minecraft mc) {
        // A press needs a loaded player and no open screen; otherwise it is dropped.
        if (mc.player == null) return;
        if (mc.screen != null) return;
        ChatHud.INSTANCE.toggle();
    }

    private static void toggleLayout(Minecraft mc) {
        if (mc.player == null) return;
        if (mc.screen != null) return;
        ChatHud.INSTANCE.toggleLayout();
    }
}
