package com.garletro.peanutschat.data;

import com.mojang.serialization.Codec;
import com.garletro.peanutschat.PeanutsChatMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;

/**
 * Attachment types wired to {@link ServerPlayer}.
 *
 * <ul>
 *   <li>{@link #SESSION_FLUSHED} — in-memory (non-persistent) per-player flag,
 *       false by default.</li>
 *   <li>{@link #BLOCK_GROUP_INVITES} — persistent toggle for rejecting group
 *       invitations, off by default.</li>
 *   <li>{@link #BLOCKED_USERS} — persistent list of blocked player UUIDs.</li>
 * </ul>
 */
public final class PeanutsChatAttachments {
    /**
     * Has no persistent codec, so the flag exists only for the player's in-memory lifetime and is
     * not written to the save file.
     */
    public static final AttachmentType<Boolean> SESSION_FLUSHED = AttachmentRegistry.<Boolean>builder()
            .initializer(() -> Boolean.FALSE)
            .buildAndRegister(PeanutsChatMod.id("session_flushed"));

    public static final AttachmentType<Boolean> BLOCK_GROUP_INVITES = AttachmentRegistry.<Boolean>builder()
            .persistent(Codec.BOOL)
            .initializer(() -> Boolean.FALSE)
            .buildAndRegister(PeanutsChatMod.id("block_group_invites"));

    /**
     * Persistent toggle for blocking incoming sessions. Off by default,
     * mirroring {@link #BLOCK_GROUP_INVITES}.
     */
    public static final AttachmentType<Boolean> BLOCK_INCOMING = AttachmentRegistry.<Boolean>builder()
            .persistent(Codec.BOOL)
            .initializer(() -> Boolean.FALSE)
            .buildAndRegister(PeanutsChatMod.id("block_incoming"));

    /**
     * The initializer builds a fresh ArrayList per player, so the list is mutable and not shared
     * between players.
     */
    public static final AttachmentType<List<UUID>> BLOCKED_USERS = AttachmentRegistry.<List<UUID>>builder()
            .persistent(Codec.list(UUIDUtil.STRING_CODEC))
            .initializer(ArrayList::new)
            .buildAndRegister(PeanutsChatMod.id("blocked_users"));

    private PeanutsChatAttachments() {}

    /**
     * Calling this forces class loading, which runs the static initializers that register every
     * attachment type above.
     */
    public static void init() {
        // Triggers static registration. Idempotent.
    }

    public static boolean isFlushed(ServerPlayer player) {
        // Boolean.TRUE.equals keeps a null result from unboxing, so an unset or null flag reads as
        // false.
        return Boolean.TRUE.equals(player.getAttachedOrElse(SESSION_FLUSHED, Boolean.FALSE));
    }

    /**
     * Once set, nothing in this class clears the flag again.
     */
    public static void markFlushed(ServerPlayer player) {
        player.setAttached(SESSION_FLUSHED, Boolean.TRUE);
    }
}
