/*
 * Keeps an ordered list of done and undone to-do items for one player and mirrors it to a
 * tab-separated file in the config directory. load() must run first: it clears the list and binds
 * the file, and until then save() writes nothing. Every add, toggle and remove rewrites the whole
 * file, while bad indices and blank text change nothing.
 */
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
 * Per-player to-do list, persisted to {@code <configdir>/peanutschat/tasks-<uuid>.tsv}.
 */
public final class TasksStore {

    /** One to-do item. Mutable so the UI can tick/untick in place. */
    public static final class Task {
        public boolean done;
        public String text;
        public Task(boolean done, String text) { this.done = done; this.text = text; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private Path file;

    /** The live, ordered list. */
    public List<Task> all() { return tasks; }

    public void add(String text) {
        if (text == null || text.isBlank()) return;
        tasks.add(new Task(false, text.trim()));
        save();
    }

    public void toggle(int i) {
        if (i >= 0 && i < tasks.size()) { tasks.get(i).done = !tasks.get(i).done; save(); }
    }

    public void remove(int i) {
        if (i >= 0 && i < tasks.size()) { tasks.remove(i); save(); }
    }

    /** Bind to a player and load their saved list. */
    public void load(UUID player) {
        tasks.clear();
        this.file = FabricLoader.getInstance().getConfigDir()
                .resolve("peanutschat").resolve("tasks-" + player + ".tsv");
        if (!Files.exists(file)) return;
        // readAllLines reads the whole file before the loop runs, so a read error leaves the list
        // empty and logs a warning.
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab < 0) continue;
                // Anything other than exactly "1" before the first tab loads as not done, for
                // example "0\tbuy bread" or "yes\tx".
                boolean done = "1".equals(line.substring(0, tab));
                // Everything after the first tab is the text, so tabs inside the text survive a
                // save and reload.
                String text = line.substring(tab + 1);
                tasks.add(new Task(done, text));
            }
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.warn("tasks load failed: {}", e.toString());
        }
    }

    /** Write the whole list, one tab-separated line per task. */
    private void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (Task t : tasks) sb.append(t.done ? '1' : '0').append('\t').append(t.text).append('\n');
        try {
            // The peanutschat directory is created when needed; write errors are logged and not
            // thrown, so the in-memory list keeps its changes.
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PeanutsChatMod.LOGGER.warn("tasks save failed: {}", e.toString());
        }
    }
}
