// Stand-in for Fabric's attachment internals (stubs/): the registered types, and the file of a
// player's persistent attachments (id -> value encoded through the type's codec, written with
// ObjectOutputStream).
package net.fabricmc.fabric.impl.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves a player's persistent attachments in a separate Java-serialized file, keyed by id string,
 * instead of in the holder's saved NBT as Fabric API does. Entries whose id has no registered
 * persistent type are skipped on load. Entries whose codec rejects the value are dropped with a
 * warning.
 */
public final class AttachmentStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("attachments");
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentStore() {}

    public static void register(AttachmentType<?> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("attachment type already registered: " + type.identifier());
        }
    }

    /** Reads the persistent attachments saved in {@code file}; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<AttachmentType<?>, Object> load(Path file) {
        Map<AttachmentType<?>, Object> out = new HashMap<>();
        if (!Files.isRegularFile(file)) return out;
        Map<String, Object> plain;
        try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
            plain = (Map<String, Object>) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LOGGER.warn("cannot read {}: {}", file, e.toString());
            return out;
        }
        for (Map.Entry<String, Object> e : plain.entrySet()) {
            AttachmentType<?> type = TYPES.get(Identifier.parse(e.getKey()));
            if (type == null || !type.isPersistent()) continue;
            try {
                out.put(type, type.persistenceCodec().decodeJava(e.getValue()));
            } catch (IllegalStateException ex) {
                LOGGER.warn("dropping attachment {} from {}: {}", e.getKey(), file, ex.getMessage());
            }
        }
        return out;
    }

    /** Writes the persistent ones of {@code values}. */
    @SuppressWarnings("unchecked")
    public static void save(Path file, Map<AttachmentType<?>, Object> values) throws IOException {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<AttachmentType<?>, Object> e : values.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (type.isPersistent()) plain.put(type.identifier().toString(), type.persistenceCodec().encodeJava(e.getValue()));
        }
        writeObject(file, plain);
    }

    /** Writes one object with ObjectOutputStream through a temporary file. */
    public static void writeObject(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
