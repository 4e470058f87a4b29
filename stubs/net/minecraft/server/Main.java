// Stand-in for Minecraft's dedicated server entry (stubs/):
// [--port N] [--world DIR] [--vanilla]; the working directory is the server directory.
// The console reads stdin: op NAME, deop NAME, list, stop, anything else is a command.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        int port = 25565;
        String world = "world";
        boolean vanilla = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--world" -> world = args[++i];
                case "--vanilla" -> vanilla = true;
                default -> {
                    System.err.println("usage: Main [--port N] [--world DIR] [--vanilla]");
                    System.exit(2);
                }
            }
        }
        Path serverDir = Path.of("").toAbsolutePath();
        MinecraftServer server = MinecraftServer.start(serverDir, serverDir.resolve(world), port, !vanilla);
        System.out.println("Done: listening on localhost:" + server.getPort());
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (server.isRunning() && (line = in.readLine()) != null) {
                    String l = line;
                    if (!l.isBlank()) server.execute(() -> server.handleConsoleInput(l));
                }
            } catch (IOException ignored) {
                // no console
            }
        }, "Server console");
        console.setDaemon(true);
        console.start();
        server.awaitStopped();
    }
}
