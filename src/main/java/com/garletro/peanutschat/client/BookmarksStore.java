package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side message bookmarks, per-player and persisted to
 * {@code <configDir>/peanutschat/bookmarks-<uuid>.tsv} so they survive relog and restart. Each
 * bookmark pins a specific message by {@code (threadId, senderUuid, seq)} plus a short decrypted preview
 * captured at bookmark time, so the bookmarks view can render the text without reopening every thread.
 * <p>
 * {@code senderUuid} is part of the identity: two different members can be at the same seq number.
 */
public final class BookmarksStore {

    public record Bookmark(UUID threadId, UUID sender, long seq, String preview) {
    }

    private final List<Bookmark> bookmarks = new ArrayList<>();
    private Path file;

    /**
     * Returns the backing list itself, not a copy. Changes made through it are written to disk
     * only on the next add or remove.
     */
    public List<Bookmark> all() {
        return bookmarks;
    }

    public void add(UUID threadId, UUID sender, long seq, String preview) {
        // Don't double-bookmark the same (thread, sender, seq).
        for (Bookmark b : bookmarks) {
            if (b.threadId.equals(threadId) && b.sender.equals(sender) && b.seq == seq) return;
        }
        // Tabs and line breaks would split the TSV row or field on reload, so they become spaces.
        String clean = preview.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        // 77 characters plus the ellipsis gives 78, so a saved preview never exceeds 80.
        if (clean.length() > 80) clean = clean.substring(0, 77) + "…"; // trim long messages — list is for navigation.
        bookmarks.add(new Bookmark(threadId, sender, seq, clean));
        save();
    }

    /**
     * Index into all(). An out-of-range index is ignored and nothing is saved.
     */
    public void remove(int i) {
        if (i < 0 || i >= bookmarks.size()) return;
        bookmarks.remove(i);
        save();
    }

    // ---- persistence ------------------------------------------------------------------------

    public void load(UUID player) {
        // Cleared first so that switching players never carries over another player's bookmarks,
        // even when the new file is missing.
        bookmarks.clear();
        file = FabricLoader.getInstance().getConfigDir()
                .resolve("peanutschat").resolve("bookmarks-" + player + ".tsv");
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // 4 tab-separated fields (threadId \t senderUuid \t seq \t preview).
                String[] parts = line.split("\t", 4);
                if (parts.length != 4) continue;
                try {
                    bookmarks.add(new Bookmark(
                            UUID.fromString(parts[0]),
                            UUID.fromString(parts[1]),
                            Long.parseLong(parts[2]),
                            parts[3]));
                } catch (RuntimeException ignored) {
                    // Skip malformed rows — keep the rest.
                }
            }
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.warn("bookmarks load failed: {}", e.toString());
        }
    }

    private void save() {
        // Before load() sets the file, add and remove only change memory.
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (Bookmark b : bookmarks) {
            sb.append(b.threadId).append('\t')
                    .append(b.sender).append('\t')
                    .append(b.seq).append('\t')
                    .append(b.preview).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            // writeString truncates and rewrites the whole file, so the file always mirrors the
            // list.
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.warn("bookmarks save failed: {}", e.toString());
        }
    }
}
