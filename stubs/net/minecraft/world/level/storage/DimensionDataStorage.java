// Stand-in for Minecraft's DimensionDataStorage (stubs/): saved data of the world, one file
// <world>/data/<namespace>_<path>.dat each, written as the type's codec's plain value with
// ObjectOutputStream.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads each saved data type once, from its own file or new from its constructor, and keeps it
 * until saveAll writes the dirty ones back. Minecraft stores these files as NBT; here the codec's
 * plain value is written and read with Java object serialization.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");

    private final Path dataDir;
    private final Map<Identifier, Loaded<?>> loaded = new LinkedHashMap<>();
    private Runnable onScheduleSave = () -> {};

    private record Loaded<T extends SavedData>(SavedDataType<T> type, T data) {}

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Run by {@link #scheduleSave} too (the server saves its players' attachments there). */
    public void onScheduleSave(Runnable task) {
        this.onScheduleSave = task;
    }

    /** The loaded value for the type: read from its file when present, else a new one. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Loaded<?> known = loaded.get(type.id());
        if (known != null) return (T) known.data();
        T data = read(type);
        if (data == null) data = type.constructor().get();
        loaded.put(type.id(), new Loaded<>(type, data));
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type.id());
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
            return type.codec().decodeJava(ois.readObject());
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            LOGGER.error("cannot load {}: {}; starting it empty", file, e.toString());
            return null;
        }
    }

    /** Writes the dirty ones now. */
    public void scheduleSave() {
        saveAll();
        onScheduleSave.run();
    }

    @SuppressWarnings("unchecked")
    public synchronized void saveAll() {
        for (Loaded<?> l : loaded.values()) {
            if (!l.data().isDirty()) continue;
            Loaded<SavedData> entry = (Loaded<SavedData>) l;
            try {
                AttachmentStore.writeObject(fileOf(entry.type().id()), entry.type().codec().encodeJava(entry.data()));
                entry.data().setDirty(false);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("cannot save {}: {}", entry.type().id(), e.toString());
            }
        }
    }

    private Path fileOf(Identifier id) {
        return dataDir.resolve(id.getNamespace() + "_" + id.getPath().replace('/', '_') + ".dat");
    }
}
