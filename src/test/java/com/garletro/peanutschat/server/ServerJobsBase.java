package com.garletro.peanutschat.server;

import com.garletro.peanutschat.crypto.Identity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in this JVM the way Main does (mods loaded from fabric.mod.json
 * through the loader), on a free loopback port, in a fresh server directory per test.
 */
abstract class ServerJobsBase {
    /**
     * The directory is fresh per test, but restart() reuses it, so saved server data survives a
     * restart within one test.
     */
    @TempDir Path dir;
    MinecraftServer server;
    private final List<ServerJobsClient> clients = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 takes a free port, and clients read it back through getPort().
        server = MinecraftServer.start(dir, dir.resolve("world"), 0, true);
    }

    @AfterEach
    void stopServer() throws Exception {
        clients.forEach(ServerJobsClient::close);
        stop();
    }

    void stop() throws Exception {
        // The console stop is skipped if the server already stopped, but the wait for it still
        // runs.
        if (server.isRunning()) console("stop");
        server.awaitStopped();
    }

    /**
     * Old connections belong to the stopped server, so they are closed and forgotten before the
     * new start.
     */
    void restart() throws Exception {
        clients.forEach(ServerJobsClient::close);
        clients.clear();
        stop();
        startServer();
    }

    ServerJobsClient join(String name) throws Exception {
        ServerJobsClient c = ServerJobsClient.join(server, name);
        clients.add(c);
        return c;
    }

    ServerJobsClient player(String name) throws Exception {
        return player(name, null);
    }

    /** Joins and registers (a given identity, or a new one). */
    ServerJobsClient player(String name, Identity identity) throws Exception {
        ServerJobsClient c = ServerJobsClient.joinRegistered(server, name, identity);
        clients.add(c);
        return c;
    }

    /** Disconnects and waits until the server has taken the player off its list. */
    void leave(ServerJobsClient c) throws Exception {
        c.close();
        // Polls every 20 ms for up to WAIT_MS, reading the player list on the server thread.
        long end = System.currentTimeMillis() + ServerJobsClient.WAIT_MS;
        while (onServer(() -> server.getPlayerList().getPlayer(c.uuid)) != null) {
            if (System.currentTimeMillis() > end) throw new AssertionError(c.name + " still online");
            Thread.sleep(20);
        }
    }

    void console(String line) throws Exception {
        onServer(() -> { server.handleConsoleInput(line); return null; });
    }

    /** Runs on the server thread and returns the result. */
    <T> T onServer(Callable<T> task) throws Exception {
        // Exceptions from the task are passed through the future, and get() throws
        // TimeoutException if the server thread does not run it within WAIT_MS.
        CompletableFuture<T> f = new CompletableFuture<>();
        server.execute(() -> {
            try {
                f.complete(task.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(ServerJobsClient.WAIT_MS, TimeUnit.MILLISECONDS);
    }
}
