// Stand-in for Fabric Loader's start-up (stubs/): reads every fabric.mod.json on the classpath
// and calls its "main" entrypoints (and "client" ones on a client).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Finds mods by reading each fabric.mod.json resource on the classpath and creates their
 * entrypoints through no-arg constructors. Unlike Fabric Loader, it does not check dependencies,
 * duplicate ids or the environment field, so a client-only mod's main entrypoints also run on a
 * server.
 */
public final class StandinLoader implements FabricLoader {
    public static final StandinLoader INSTANCE = new StandinLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private boolean mainDone;
    private boolean clientDone;

    private StandinLoader() {}

    /**
     * Calls the entrypoints of every mod on the classpath. Entrypoints run once per JVM: a second
     * call (a server started again in the same process) only moves the game directory.
     */
    public static synchronized void startMods(boolean client, Path gameDir) {
        INSTANCE.gameDir = gameDir.toAbsolutePath();
        List<Map<String, Object>> mods = readModFiles();
        if (!INSTANCE.mainDone) {
            INSTANCE.mainDone = true;
            for (Object o : entrypoints(mods, "main")) ((ModInitializer) o).onInitialize();
        }
        if (client && !INSTANCE.clientDone) {
            INSTANCE.clientDone = true;
            for (Object o : entrypoints(mods, "client")) ((ClientModInitializer) o).onInitializeClient();
            ClientCommandInternals.registerCommands();
        }
    }

    @Override public Path getConfigDir() { return gameDir.resolve("config"); }

    @SuppressWarnings("unchecked")
    private static List<Object> entrypoints(List<Map<String, Object>> mods, String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> mod : mods) {
            Object eps = mod.get("entrypoints");
            if (!(eps instanceof Map)) continue;
            Object list = ((Map<String, Object>) eps).get(kind);
            if (!(list instanceof List)) continue;
            for (Object entry : (List<Object>) list) {
                // Only a plain class name works here. Fabric Loader's "adapter" field is ignored,
                // and a value written in its Class::member form reaches Class.forName unchanged
                // and fails with the IllegalStateException below.
                String className = entry instanceof Map ? String.valueOf(((Map<String, Object>) entry).get("value"))
                        : String.valueOf(entry);
                try {
                    out.add(Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + className, e);
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> readModFiles() {
        List<Map<String, Object>> mods = new ArrayList<>();
        try {
            Enumeration<URL> urls = StandinLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Object json = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
                    if (json instanceof Map) mods.add((Map<String, Object>) json);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return mods;
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            if (i >= s.length()) throw error("end of input");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                skip();
                if (peek('}')) return map;
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (accept(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                skip();
                if (peek(']')) return list;
                do { list.add(value()); skip(); } while (accept(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error("unexpected '" + c + "'");
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private boolean accept(char c) { skip(); return peek(c); }

        private void expect(char c) {
            skip();
            if (!peek(c)) throw error("expected '" + c + "'");
        }

        private IllegalStateException error(String what) {
            return new IllegalStateException("fabric.mod.json: " + what + " at " + i);
        }
    }
}
