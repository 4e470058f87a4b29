package com.garletro.peanutschat.command;

import com.garletro.peanutschat.PeanutsChatMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import net.minecraft.server.MinecraftServer;

/**
 * Append-only audit trail of administrative key actions, one tab-separated line each
 * (time, actor, action, detail) in {@code peanutschat-audit.log} in the server directory.
 */
public final class AuditLog {

    private static final String FILE = "peanutschat-audit.log";

    private AuditLog() {}

    /**
     * Appends one line. Tabs and line breaks inside the fields are replaced with spaces so each
     * action stays one line. A failed write is logged, never thrown.
     */
    public static void write(MinecraftServer server, String actor, String action, String detail) {
        // The time comes from Instant.toString(), ISO-8601 in UTC, which holds no tab or line
        // break, so only the other three fields are cleaned.
        String line = String.join("\t",
                Instant.now().toString(), clean(actor), clean(action), clean(detail));
        Path path = server.getServerDirectory().resolve(FILE);
        try {
            // CREATE and APPEND together make the first call create the file and never truncate
            // earlier lines. Each call opens and closes the file on its own.
            Files.writeString(path, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.warn("audit log write failed: {}", e.toString());
        }
    }

    private static String clean(String s) {
        // Every field must be non-null. A null throws here, before anything is written.
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
