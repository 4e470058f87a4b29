package com.garletro.peanutschat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletro.peanutschat.client.GameProcess.Text;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's jobs as a player does them: one modded server and three clients (Alice, Bob,
 * Carol) started with the README's main classes, driven through their consoles; what the HUD
 * shows is read with `texts`, the devices from the `[chat]`/`[toast]`/`[sound]`/`[clipboard]`/
 * `[browser]` lines. The tests run in order on the one session.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudJobsTest {
    final Path dir = GameProcess.runDir("HudJobsTest");
    GameProcess server;
    GameProcess alice;
    GameProcess bob;
    GameProcess carol;

    @BeforeAll
    void start() throws Exception {
        int port = GameProcess.freePort();
        server = GameProcess.server(dir.resolve("server"), port, false);
        alice = GameProcess.client("Alice", dir.resolve("alice"), port);
        bob = GameProcess.client("Bob", dir.resolve("bob"), port);
        carol = GameProcess.client("Carol", dir.resolve("carol"), port);
    }

    @AfterAll
    void stop() {
        for (GameProcess p : new GameProcess[] {alice, bob, carol, server}) if (p != null) p.close();
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void openHud(GameProcess c) {
        if (!c.shows("+ New DM")) c.send("key BACKSLASH");
        c.awaitText("+ New DM");
    }

    static void closeHud(GameProcess c) {
        c.send("key ESCAPE");
        c.awaitNoText("+ New DM");
    }

    /** A conversation-list row's name (the list draws names at x 18, cut with … when long). */
    static Text row(GameProcess c, String name) {
        return c.awaitText(t -> t.x() == 18 && (t.s().equals(name)
                || t.s().endsWith("…") && name.startsWith(t.s().substring(0, t.s().length() - 1))), "row " + name);
    }

    static void say(GameProcess c, String text) {
        c.send("type " + text, "key ENTER");
    }

    /** Text drawn in the bubble view (right of the list). */
    static Text bubble(GameProcess c, String text) {
        return c.awaitText(t -> t.x() > 136 && t.s().equals(text), "bubble " + text);
    }

    static String settingState(GameProcess c, String label) {
        Text l = c.awaitText(label);
        return c.awaitText(t -> t.y() == l.y() && (t.s().equals("ON") || t.s().equals("OFF")), "state of " + label).s();
    }

    /** Runs /pcdebug until one of its lines matches. */
    static void awaitDebug(GameProcess c, String regex) {
        long end = System.currentTimeMillis() + GameProcess.WAIT_MS;
        while (true) {
            int mark = c.mark();
            c.send("/pcdebug");
            c.await("\\[pcdebug\\] outbox: ");
            List<String> out = c.since(mark);
            if (out.stream().anyMatch(l -> l.matches(regex))) return;
            assertTrue(System.currentTimeMillis() < end, c.name + ": no /pcdebug line " + regex + " in " + out);
            GameProcess.sleep(100);
        }
    }

    static void createFromPicker(GameProcess c, String... names) {
        openHud(c);
        c.click("+ New DM");
        for (String n : names) c.click(c.awaitText(t -> t.x() > 136 && t.s().equals(n), "picker row " + n));
        c.click(names.length == 1 ? "Create DM (1 selected)" : "Create Group (" + names.length + " selected)");
        c.awaitNoText(t -> t.s().startsWith("Create "), "picker");
    }

    @Test @Order(1)
    void j1_identityMadeAndDirectoryListsEveryone() throws Exception {
        for (String n : List.of("Alice", "Bob", "Carol")) {
            Path id = dir.resolve(n.toLowerCase()).resolve("config/peanutschat/identity-" + uuid(n) + ".dat");
            assertTrue(Files.size(id) > 0, "identity file of " + n);
        }
        alice.send("/pcdebug");
        alice.await("\\[chat\\] \\[pcdebug\\] fingerprint: (\\w+ ){5}\\w+$");
        alice.await("\\[pcdebug\\] directory: 3 entries");
        alice.await("\\[pcdebug\\] outbox: ");
        for (String n : List.of("Alice", "Bob", "Carol")) {
            assertTrue(alice.all().contains("[chat] [pcdebug]   " + n + " " + uuid(n) + " online"), n + " listed online");
        }
    }

    @Test @Order(2)
    void j3_openCloseAndSwitchTheHud() {
        alice.send("key BACKSLASH");
        alice.awaitText("MINI");
        alice.click("MINI");
        alice.awaitText("WIDE");
        alice.click("WIDE");
        alice.awaitText("MINI");
        closeHud(alice);
        alice.send("key RIGHT_BRACKET", "key BACKSLASH");
        Text wide = alice.awaitText("WIDE");
        alice.send("key ESCAPE");
        alice.awaitText(t -> t.s().startsWith("Click here or press \\ to type"), "blurred input hint");
        assertTrue(alice.shows("WIDE"), "SIDE panel stays after Esc");
        alice.send("key BACKSLASH");
        alice.clickAt(wide.x() + 47, wide.y() + 4);
        alice.awaitNoText("WIDE");
        alice.send("key RIGHT_BRACKET", "key BACKSLASH");
        alice.awaitText("MINI");
        closeHud(alice);
    }

    @Test @Order(3)
    void j4_dmAndGroupAppearOnEveryMember() {
        createFromPicker(alice, "Bob");
        row(alice, "Bob");
        openHud(bob);
        row(bob, "Alice");
        createFromPicker(alice, "Bob", "Carol");
        row(alice, "Group: Bob, Carol");
        row(bob, "Group: Alice, Carol");
        openHud(carol);
        row(carol, "Group: Alice, Bob");
        closeHud(bob);
        closeHud(carol);
    }

    @Test @Order(4)
    void j5_peerGetsTheBubbleUnreadToastAndBellEachSwitchable() throws Exception {
        alice.click(row(alice, "Bob"));
        say(alice, "hello bob");
        bob.await("^\\[sound\\] minecraft:block.note_block.bell$");
        bob.await("^\\[toast\\] PeanutsChat · Alice: hello bob$");
        openHud(bob);
        Text name = row(bob, "Alice");
        bob.awaitText(t -> t.s().equals("1") && t.y() == name.y() + 8, "unread 1 on Alice's row");
        bob.click(name);
        bubble(bob, "hello bob");
        long end = System.currentTimeMillis() + GameProcess.WAIT_MS;
        Path log = dir.resolve("Alice.err");
        while (!Files.readString(log).contains("delivery receipt: thread=")) {
            assertTrue(System.currentTimeMillis() < end, "Alice got a delivery receipt");
            GameProcess.sleep(100);
        }

        bob.click("SETTINGS");
        bob.click("Suppress message toasts");
        bob.click("Play sound on incoming DM");
        bob.click("Flash taskbar on new DM (when unfocused)");
        assertEquals("ON", settingState(bob, "Suppress message toasts"));
        assertEquals("OFF", settingState(bob, "Play sound on incoming DM"));
        assertEquals("ON", settingState(bob, "Flash taskbar on new DM (when unfocused)"));
        closeHud(bob);
        int mark = bob.mark();
        say(alice, "quiet one");
        awaitDebug(bob, ".* DM members=2 unread=1$");
        assertFalse(bob.since(mark).stream().anyMatch(l -> l.startsWith("[toast]") || l.startsWith("[sound]")),
                "no toast or bell when switched off");
        assertFalse(bob.all().stream().anyMatch(l -> l.startsWith("[error]")), "taskbar flash ran without error");

        openHud(bob);
        bob.click("SETTINGS");
        bob.click("Suppress message toasts");
        bob.click("Play sound on incoming DM");
        bob.click("Flash taskbar on new DM (when unfocused)");
        assertEquals("OFF", settingState(bob, "Suppress message toasts"));
        bob.click("BACK");
    }
}
