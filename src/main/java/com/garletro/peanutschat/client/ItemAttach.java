package com.garletro.peanutschat.client;

import io.netty.buffer.Unpooled;

import java.util.Base64;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Attached-item transport: an {@link ItemStack} is serialized with the vanilla
 * {@link ItemStack#OPTIONAL_STREAM_CODEC}, Base64'd and prefixed {@code [PCITEM]} inside an ordinary
 * message body.
 */
public final class ItemAttach {

    public static final String PREFIX = "[PCITEM]";

    private ItemAttach() {
    }

    public static boolean isAttachment(String s) {
        // A null string is treated as not an attachment.
        return s != null && s.startsWith(PREFIX);
    }

    /** Serialize the whole stack via the registry stream codec, Base64'd behind the marker. */
    public static String encode(ItemStack stack, RegistryAccess registries) {
        // A registry-aware buffer is needed because the codec writes registry references. Decoding
        // needs matching registries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        // The OPTIONAL codec also accepts an empty stack.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return PREFIX + Base64.getEncoder().encodeToString(bytes);
    }

    /** Decode an attachment back to its stack, or {@link ItemStack#EMPTY} if it isn't one or is malformed. */
    public static ItemStack decode(String s, RegistryAccess registries) {
        // An encoded empty stack also decodes to EMPTY, so EMPTY alone can't tell an attachment
        // apart from plain text.
        if (!isAttachment(s)) return ItemStack.EMPTY;
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below handles.
            byte[] bytes = Base64.getDecoder().decode(s.substring(PREFIX.length()));
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                    Unpooled.wrappedBuffer(bytes), registries);
            return ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught. Truncated or unknown data ends up here and is
            // shown as text.
            return ItemStack.EMPTY; // corrupt/incompatible -> render as ordinary text
        }
    }
}
