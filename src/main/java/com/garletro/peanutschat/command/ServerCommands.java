/*
 * Registers an op-only server command that clears a player's pinned public keys by name. The name
 * is resolved to a UUID from online players first and then from remembered aliases of pinned
 * players, and the pin is then cleared in PlayerPubkeyData. Only a clear that succeeded is written
 * to the AuditLog and the server log and reported back. An unknown name and a player without a pin
 * give the same failure text and result 0.
 */
package com.garletro.peanutschat.command;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.data.PlayerAliasData;
import com.garletro.peanutschat.data.PlayerPubkeyData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Server-side op commands.
 *
 * <ul>
 *   <li>{@code /peanutschat repin-clear <player>} — drops the player's pinned keys so their next
 *       registration pins anew. Gamemaster permission only; every use goes to the
 *       {@link AuditLog}.</li>
 * </ul>
 */
public final class ServerCommands {

    private ServerCommands() {}

    public static void register() {
        // The permission check sits on the root literal, so a source without gamemaster permission
        // can use none of its subcommands.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("peanutschat")
                        .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("repin-clear")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(ctx -> repinClear(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player")))))));
    }

    private static int repinClear(CommandSourceStack source, String name) {
        MinecraftServer server = source.getServer();
        UUID uuid = resolve(server, name);
        PlayerPubkeyData pubs = PlayerPubkeyData.get(server);
        // Short-circuiting means clearPin is only called with a resolved UUID; both failure cases
        // share one message, so the op cannot tell an unknown name from a player with no pin.
        if (uuid == null || !pubs.clearPin(uuid)) {
            source.sendFailure(Component.literal("PeanutsChat: no pinned identity for " + name + "."));
            return 0;
        }
        // Reached only after clearPin returned true; the detail records the typed name and the
        // resolved UUID, joined by a slash.
        AuditLog.write(server, source.getTextName(), "repin-clear", name + "/" + uuid);
        PeanutsChatMod.LOGGER.info("[{}] {} cleared the pin of {}", "peanutschat", source.getTextName(), uuid);
        // The true argument also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("PeanutsChat: cleared the pin of " + name
                + " (" + uuid + "). They register a new identity on their next join."), true);
        return 1;
    }

    /**
     * Online players by name first, then names remembered in {@link PlayerAliasData} for pinned
     * players. Names compare case-insensitively. Null when nothing matches.
     */
    private static UUID resolve(MinecraftServer server, String name) {
        // Online players are checked first, so a current name wins over an alias that some other
        // pinned player once used.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getGameProfile().name().equalsIgnoreCase(name)) return sp.getUUID();
        }
        PlayerAliasData aliases = PlayerAliasData.get(server);
        // Only UUIDs with a pinned entry are searched, so aliases of unpinned players never match;
        // if two pinned players share an alias, the iteration order of all() decides which one is
        // returned.
        for (UUID uuid : PlayerPubkeyData.get(server).all().keySet()) {
            for (String alias : aliases.aliasesFor(uuid)) {
                if (alias.equalsIgnoreCase(name)) return uuid;
            }
        }
        return null;
    }
}
