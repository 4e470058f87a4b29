package com.garletro.peanutschat.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assumptions;

/**
 * A server or client of the stand-in started as its own process with the README's main class and
 * this JVM's class path, driven through its console (stdin) and read from its stdout lines.
 */
final class GameProcess implements AutoCloseable {
    /**
     * The deadline for every await and awaitText poll.
     */
    static final long WAIT_MS = 15_000;

    /** One text of the last frame, as the client's `texts` verb prints it. */
    record Text(int x, int y, String s) {}

    final String name;
    final Path dir;
    private final Process process;
    private final PrintWriter stdin;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    private GameProcess(String name, Path dir, List<String> args) throws IOException {
        this.name = name;
        this.dir = dir;
        Files.createDirectories(dir);
        // Runs the same java binary and class path as the test JVM, so the child loads the same
        // classes.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(args);
        // The working directory is dir, so relative paths such as "world" land inside it. stderr
        // goes to name.err beside dir, not in it.
        process = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectError(dir.resolveSibling(name + ".err").toFile()).start();
        // Auto-flush makes each println reach the child at once. Without it, commands would sit in
        // the buffer.
        stdin = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        // Kills the child if the test JVM exits without close().
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        Path out = dir.resolveSibling(name + ".out");
        // Drains stdout continuously so a full pipe never stalls the child. Each line is also
        // copied to name.out beside dir.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter copy = new PrintWriter(Files.newBufferedWriter(out, StandardCharsets.UTF_8), true)) {
                for (String l; (l = r.readLine()) != null; ) {
                    copy.println(l);
                    // Wakes any await() blocked on the list.
                    synchronized (lines) { lines.add(l); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
            }
        }, name + " stdout");
        // A daemon thread, so a child that never closes stdout cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A fresh folder for one test class's servers and clients, kept after the run (logs, screenshots). */
    static Path runDir(String name) {
        Path d = Path.of("target", "e2e", name).toAbsolutePath();
        try {
            if (Files.exists(d)) {
                try (var walk = Files.walk(d)) {
                    // Reverse order deletes files before their directories. Failed deletes are
                    // ignored.
                    walk.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            Files.createDirectories(d);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return d;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static GameProcess server(Path dir, int port, boolean vanilla) throws IOException {
        List<String> args = new ArrayList<>(List.of("net.minecraft.server.Main", "--port", "" + port, "--world", "world"));
        if (vanilla) args.add("--vanilla");
        GameProcess p = new GameProcess("server-" + port, dir, args);
        // Returns only after the server reports it is listening, or fails after WAIT_MS.
        p.await("Done: listening");
        return p;
    }

    /** A client in its own game directory, joined to localhost:port, with any further start options. */
    static GameProcess client(String user, Path gameDir, int port, String... options) throws IOException {
        // Without DISPLAY the test is skipped, not failed.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "clients need an X display: run under xvfb-run -a");
        List<String> args = new ArrayList<>(List.of("net.minecraft.client.main.Main",
                "--username", user, "--server", "localhost:" + port, "--gameDir", gameDir.toString()));
        args.addAll(List.of(options));
        GameProcess p = new GameProcess(user, gameDir, args);
        p.await("^\\[client\\] joined ");
        return p;
    }

    void send(String... actions) {
        for (String a : actions) stdin.println(a);
    }

    /** Waits for the next stdout line (after the ones already matched) that matches the regex. */
    Matcher await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (lines) {
            while (true) {
                // Scanning starts at cursor, and a match moves cursor past it. Earlier unmatched
                // lines are passed over too, so a later await never sees them. Two awaits for the
                // same text need two such lines.
                for (int i = cursor; i < lines.size(); i++) {
                    Matcher m = p.matcher(lines.get(i));
                    if (m.find()) { cursor = i + 1; return m; }
                }
                long left = end - System.currentTimeMillis();
                // Gives up at the deadline, or at once when the process has died and no unread
                // line is left.
                if (left <= 0 || !process.isAlive() && lines.size() == cursor) {
                    fail(name + ": no line matching " + regex + " in " + lines.subList(Math.max(0, cursor - 5), lines.size()));
                }
                // At least 1 ms, because wait(0) would block until notified.
                try { lines.wait(Math.max(1, left)); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** A mark for {@link #since}: the number of lines printed so far. */
    int mark() {
        synchronized (lines) { return lines.size(); }
    }

    /** The lines printed after the mark. */
    List<String> since(int mark) {
        // A copy, so callers can iterate while the reader thread keeps appending.
        synchronized (lines) { return new ArrayList<>(lines.subList(mark, lines.size())); }
    }

    /** Every stdout line so far. */
    List<String> all() {
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    /** The texts of the frame drawn after every action sent so far. */
    List<Text> texts() {
        send("texts");
        // The client prints a count line and then that many text lines. Each await consumes one.
        int n = Integer.parseInt(await("^\\[texts\\] (\\d+)$").group(1));
        List<Text> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Matcher m = await("^\\[text\\] (-?\\d+) (-?\\d+) (.*)$");
            out.add(new Text(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3)));
        }
        return out;
    }

    /** Polls the frame until a text matches, and returns it. */
    Text awaitText(Predicate<Text> test, String what) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            List<Text> texts = texts();
            for (Text t : texts) if (test.test(t)) return t;
            if (System.currentTimeMillis() > end) fail(name + ": no text " + what + " in " + texts);
            sleep(100);
        }
    }

    Text awaitText(String exact) { return awaitText(t -> t.s().equals(exact), "'" + exact + "'"); }

    /** Polls the frame until no text matches. */
    void awaitNoText(Predicate<Text> test, String what) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            List<Text> texts = texts();
            if (texts.stream().noneMatch(test)) return;
            if (System.currentTimeMillis() > end) fail(name + ": text " + what + " still shown in " + texts);
            sleep(100);
        }
    }

    void awaitNoText(String exact) { awaitNoText(t -> t.s().equals(exact), "'" + exact + "'"); }

    boolean shows(String exact) { return texts().stream().anyMatch(t -> t.s().equals(exact)); }

    /** Clicks inside the first text equal to the label (left or "right"). */
    Text click(String label, String... button) {
        return click(awaitText(label), button);
    }

    Text click(Text t, String... button) {
        // Aims 3 right and 4 down from the text origin, inside the glyphs.
        send("click " + (t.x() + 3) + " " + (t.y() + 4) + (button.length > 0 ? " " + button[0] : ""));
        return t;
    }

    void clickAt(int x, int y) { send("click " + x + " " + y); }

    /** Sends quit (client) or stop (server) and waits for the process to end. */
    @Override
    public void close() {
        if (process.isAlive()) {
            // Servers are recognised by the "server-" prefix given in server().
            send(name.startsWith("server-") ? "stop" : "quit");
            try {
                // 10 s grace for a clean stop, then a forced kill.
                if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
