/*
 * Entry point that Fabric calls once at startup through onInitialize, which logs and then runs the
 * attachment, payload, receiver, ServerJoinFlush and ServerCommands setup in a fixed order. id
 * builds identifiers in the mod's namespace.
 */
package com.garletro.peanutschat;

import com.garletro.peanutschat.command.ServerCommands;
import com.garletro.peanutschat.data.PeanutsChatAttachments;
import com.garletro.peanutschat.event.ServerJoinFlush;
import com.garletro.peanutschat.net.ServerNetHandlers;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeanutsChatMod implements ModInitializer {
    /**
     * MOD_ID is both the logger name and the namespace that id uses.
     */
    public static final String MOD_ID = "peanutschat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * For example, id("x") yields the identifier peanutschat:x.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        LOGGER.info("[{}] init", MOD_ID);
        PeanutsChatAttachments.init();
        // Keep this ahead of registerReceivers, because Fabric networking refuses a receiver whose
        // payload type is not yet registered.
        ServerNetHandlers.registerPayloads();
        ServerNetHandlers.registerReceivers();
        ServerJoinFlush.register();
        ServerCommands.register();
    }
}
