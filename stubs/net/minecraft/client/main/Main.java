// Stand-in for Minecraft's client start (stubs/):
//   net.minecraft.client.main.Main --username NAME [--server HOST:PORT] [--gameDir DIR]
//       [--width W] [--height H]   (the window's size, 854x480 by default)
// Opens the hidden window, starts the mods, reads the console on stdin, connects when --server
// is given, and runs the client loop. Needs an X display: run under `xvfb-run -a`.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        String username = null;
        String server = null;
        Path gameDir = Path.of(".");
        int width = 854;
        int height = 480;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--username" -> { username = value; i++; }
                case "--server" -> { server = value; i++; }
                case "--gameDir" -> { gameDir = Path.of(value); i++; }
                case "--width" -> { width = Integer.parseInt(value); i++; }
                case "--height" -> { height = Integer.parseInt(value); i++; }
                // Unknown arguments throw here, whereas Minecraft's Main ignores unrecognized
                // options.
                default -> throw new IllegalArgumentException("unknown argument " + args[i]
                        + "; usage: --username NAME [--server HOST:PORT] [--gameDir DIR] [--width W] [--height H]");
            }
        }
        // Minecraft supplies a default player name instead of refusing to start.
        if (username == null || username.isBlank()) {
            throw new IllegalArgumentException("usage: --username NAME [--server HOST:PORT] [--gameDir DIR] [--width W] [--height H]");
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir.resolve("config"));

        Window window = new Window("Minecraft* (stand-in) - " + username, width, height);
        Minecraft mc = new Minecraft(window);
        StandinLoader.startMods(true, gameDir);
        ClientConsole console = new ClientConsole(mc, username);
        if (server != null) console.connect(server);
        console.start(System.in);
        Minecraft.device("[client] ready " + username);
        mc.run();
        window.close();
        Minecraft.device("[client] stopped");
        System.exit(0);
    }
}
