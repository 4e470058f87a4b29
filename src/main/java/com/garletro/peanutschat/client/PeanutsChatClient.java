package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;

import net.fabricmc.api.ClientModInitializer;

/** Client entrypoint: registers payload receivers and client state. */
public class PeanutsChatClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PeanutsChatMod.LOGGER.info("[{}] client init", "peanutschat");
        ClientNetHandlers.registerReceivers();

        // Stage history to disk on disconnect (so the next join can rehydrate)
        // and clear in-memory state. A persist failure is swallowed so it
        // can't break the disconnect path.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> {
                    // Persist runs before clear, otherwise the staged history would already be
                    // gone.
                    try {
                        ClientNetHandlers.persist();
                    } catch (RuntimeException ignored) {}
                    ClientNetHandlers.clear();
                });

        // Rehydrate from disk, then drain the offline-composed outbox on join.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> {
                    // Rehydrate runs before the outbox drain so restored state exists before
                    // queued messages go out.
                    ClientNetHandlers.rehydrate();
                    for (com.garletro.peanutschat.thread.Outbox.Pending p
                            : ClientChatApi.outbox().drain()) {
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                                new com.garletro.peanutschat.net.payload.SendMessagePayload(
                                        p.threadId(), p.seq(), p.ciphertext(),
                                        p.nonce(), p.sig()));
                    }
                });
        com.garletro.peanutschat.event.JoinHandshakeHandler.registerClient();
        com.garletro.peanutschat.command.DebugCommands.registerClient();
        com.garletro.peanutschat.command.WhisperCommand.registerClient();
        PeanutsChatKeys.register();
        // HUD overlay for the chat, registered as the last HUD element.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(
                PeanutsChatMod.id("chat_overlay"),
                ChatHud.INSTANCE);
    }
}
