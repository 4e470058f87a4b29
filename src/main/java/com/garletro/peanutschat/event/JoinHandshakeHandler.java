/*
 * On the client, registers a join listener that sends this player's public keys to the server in
 * one RegisterPubkeyPayload. sendRegistration loads the player's identity, encodes its X25519 and
 * Ed25519 public keys, builds the message from ServerNetHandlers.registerSignedMessage, and signs
 * it with the Ed25519 private key. It then tries to add a SHA256withRSA signature over the same
 * bytes using the Mojang profile key pair. If no key pair is ready, an empty Optional and a
 * zero-length signature are sent instead.
 */
package com.garletro.peanutschat.event;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.client.ClientIdentity;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.net.ServerNetHandlers;
import com.garletro.peanutschat.net.payload.RegisterPubkeyPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

/**
 * Client-side: when joining a server, present our identity pubkeys to the server.
 *
 * The registration message is signed:
 * 1. with our PeanutsChat identity key (Ed25519), and
 * 2. with the Mojang profile key (via prepareKeyPair), when one is available.
 */
public final class JoinHandshakeHandler {
    private JoinHandshakeHandler() {}

    public static void registerClient() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> sendRegistration(client));
    }

    private static void sendRegistration(Minecraft client) {
        // The join event can fire before a player entity exists, and without one there is no UUID
        // to register, so nothing is sent.
        if (client.player == null) return;
        UUID uuid = client.player.getUUID();
        Identity id;
        try {
            id = ClientIdentity.forPlayer(uuid);
        } catch (RuntimeException e) {
            // A failure to load or create the identity is logged and registration is skipped, so
            // the exception never reaches the join event.
            PeanutsChatMod.LOGGER.error("[{}] identity unavailable, skipping register", "peanutschat", e);
            return;
        }
        byte[] xPub = IdentityCodec.x25519PublicBytes(id.x25519Public());
        byte[] ePub = IdentityCodec.ed25519PublicBytes(id.ed25519Public());
        // Both signatures cover exactly these bytes, so anything that checks them must rebuild the
        // message from the same uuid and key encodings.
        byte[] msg  = ServerNetHandlers.registerSignedMessage(uuid, xPub, ePub);
        byte[] sig  = Signing.sign(id.ed25519Private(), msg);

        // Try to fetch the Mojang profile keypair. In offline-mode or missing-profile
        // environments this returns empty and we fall through without Mojang attestation.
        java.util.Optional<ProfilePublicKey.Data> mkData = java.util.Optional.empty();
        byte[] mkSig = new byte[0];
        try {
            var fut = client.getProfileKeyPairManager().prepareKeyPair();
            // getNow does not wait: if the key pair request has not completed yet, the empty
            // default is used and registration goes out without profile-key attestation.
            java.util.Optional<ProfileKeyPair> pair = fut.getNow(java.util.Optional.empty());
            if (pair.isPresent()) {
                ProfileKeyPair kp = pair.get();
                mkData = java.util.Optional.of(kp.publicKey().data());
                // The profile key is RSA, so the same msg bytes are signed with SHA256withRSA, and
                // the receiver can check the result against the public key in mkData.
                var rsa = java.security.Signature.getInstance("SHA256withRSA");
                rsa.initSign(kp.privateKey());
                rsa.update(msg);
                mkSig = rsa.sign();
            }
        } catch (Exception ex) {
            PeanutsChatMod.LOGGER.debug("[{}] Mojang profile-key unavailable (offline mode?): {}",
                    "peanutschat", ex.toString());
            // Both fields are reset because a failure partway through, such as after mkData is set
            // but before sign returns, would otherwise send key data without a matching signature.
            mkData = java.util.Optional.empty();
            mkSig = new byte[0];
        }

        ClientPlayNetworking.send(new RegisterPubkeyPayload(xPub, ePub, sig, mkData, mkSig));
    }
}
