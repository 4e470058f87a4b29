package com.garletro.peanutschat.client;

import static com.garletro.peanutschat.client.HudJobsTest.bubble;
import static com.garletro.peanutschat.client.HudJobsTest.closeHud;
import static com.garletro.peanutschat.client.HudJobsTest.createFromPicker;
import static com.garletro.peanutschat.client.HudJobsTest.openHud;
import static com.garletro.peanutschat.client.HudJobsTest.row;
import static com.garletro.peanutschat.client.HudJobsTest.say;
import static com.garletro.peanutschat.client.HudJobsTest.uuid;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garletro.peanutschat.client.GameProcess.Text;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's jobs across a restart of the client and across servers: a modded server, a
 * `--vanilla` one, and Alice, Bob and Carol, started and restarted with the README's commands.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestartJobsTest {
    final Path dir = GameProcess.runDir("RestartJobsTest");
    int port;
    int vanillaPort;
    GameProcess server;
    GameProcess vanilla;
    GameProcess alice;
    GameProcess bob;
    GameProcess carol;

    @BeforeAll
    void start() throws Exception {
        port = GameProcess.freePort();
        vanillaPort = GameProcess.freePort();
        server = GameProcess.server(dir.resolve("server"), port, false);
        vanilla = GameProcess.server(dir.resolve("vanilla"), vanillaPort, true);
        alice = GameProcess.client("Alice", dir.resolve("alice"), port);
        bob = GameProcess.client("Bob", dir.resolve("bob"), port);
        carol = GameProcess.client("Carol", dir.resolve("carol"), port);
    }

    @AfterAll
    void stop() {
        for (GameProcess p : new GameProcess[] {alice, bob, carol, server, vanilla}) if (p != null) p.close();
    }

    GameProcess restart(GameProcess c) throws Exception {
        c.close();
        return GameProcess.client(c.name, c.dir, port);
    }

    static String fingerprint(GameProcess c) {
        c.send("/pcdebug");
        return c.await("^\\[chat\\] \\[pcdebug\\] fingerprint: (.*)$").group(1);
    }

    @Test @Order(1)
    void j1_j9_identityAndHistoryComeBackAfterARestart() throws Exception {
        createFromPicker(alice, "Bob");
        say(alice, "one");
        say(alice, "gone soon");
        alice.click(bubble(alice, "gone soon"), "right");
        alice.click("Unsend");
        alice.awaitNoText("gone soon");
        openHud(bob);
        bob.click(row(bob, "Alice"));
        bubble(bob, "one");
        say(bob, "from bob");
        alice.awaitText("✓✓ Seen");
        alice.click(bubble(alice, "from bob"), "right");
        alice.click("Bookmark");
        alice.click("NOTE");
        alice.send("type kept note", "key ENTER");
        alice.send("/pcw Carol to archive");
        alice.await("sent to Carol");
        Text bobRow = row(alice, "Bob");
        Text carolRow = row(alice, "Carol");
        Text lower = bobRow.y() > carolRow.y() ? bobRow : carolRow;
        alice.clickAt(100, lower.y() + 12);
        alice.awaitText(t -> t.x() == 18 && t.s().equals(lower.s()) && t.y() == 82, "pinned row first");
        alice.clickAt(118, row(alice, "Carol").y() + 12);
        alice.awaitNoText(t -> t.x() == 18 && t.s().equals("Carol"), "archived row");
        Path idFile = alice.dir.resolve("config/peanutschat/identity-" + uuid("Alice") + ".dat");
        byte[] identity = Files.readAllBytes(idFile);
        String words = fingerprint(alice);

        alice = restart(alice);
        assertArrayEquals(identity, Files.readAllBytes(idFile), "identity file loaded, not made anew");
        assertEquals(words, fingerprint(alice));
        openHud(alice);
        Text name = row(alice, "Bob");
        alice.awaitText(t -> t.s().equals("★ kept note") && t.y() == name.y() + 12, "note");
        alice.click(name);
        bubble(alice, "one");
        bubble(alice, "from bob");
        alice.awaitText("✓✓ Seen");
        alice.awaitNoText("gone soon");
        if (lower == carolRow) {
            alice.awaitNoText(t -> t.x() == 18 && t.s().equals("Carol"), "archived Carol in active list");
        }
        alice.click("Archived");
        Text archived = row(alice, "Carol");
        alice.click(archived);
        bubble(alice, "to archive");
        alice.click("Active");
        alice.click(row(alice, "Bob"));
        Text settings = alice.awaitText("SETTINGS");
        alice.clickAt(settings.x() + 69, settings.y() + 4);
        alice.awaitText("Bob · Bob");
        bubble(alice, "from bob");
        alice.clickAt(settings.x() + 69, settings.y() + 4);
        alice.awaitNoText("BOOKMARKS");
        say(alice, "after restart");
        bubble(bob, "after restart");
        bubble(alice, "after restart");
    }

    @Test @Order(2)
    void j22_blockSettingsComeBackOnJoin() throws Exception {
        bob.click("DMs: Open");
        bob.awaitText("DMs: Blocked");
        bob.click("+ New DM");
        Text pick = bob.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "picker row Carol");
        bob.clickAt(395, pick.y() + 6);
        bob.awaitText(t -> t.s().equals("blocked") && t.y() == pick.y(), "Carol blocked");
        bob = restart(bob);
        openHud(bob);
        bob.awaitText("DMs: Blocked");
        bob.click("+ New DM");
        Text again = bob.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "picker row Carol");
        bob.awaitText(t -> t.s().equals("blocked") && t.y() == again.y(), "Carol still blocked");
        bob.clickAt(395, again.y() + 6);
        bob.click("Cancel pick");
        bob.click("DMs: Blocked");
        bob.awaitText("DMs: Open");
        closeHud(bob);
    }

    @Test @Order(3)
    void j8_outboxWaitsForAModdedServer() {
        alice.send("disconnect");
        alice.await("^\\[client\\] left$");
        alice.send("connect localhost:" + vanillaPort);
        alice.await("^\\[client\\] joined ");
        openHud(alice);
        alice.click(row(alice, uuid("Bob").toString().substring(0, 8)));
        say(alice, "queued while away");
        alice.send("/pcdebug");
        alice.await("^\\[chat\\] \\[pcdebug\\] outbox: pending messages$");
        alice.send("disconnect");
        alice.await("^\\[client\\] left$");
        alice.send("connect localhost:" + port);
        alice.await("^\\[client\\] joined ");
        bob.await("^\\[toast\\] PeanutsChat · Alice: queued while away$");
        alice.send("/pcdebug");
        alice.await("^\\[chat\\] \\[pcdebug\\] outbox: empty$");
    }

    @Test @Order(4)
    void j9_groupHistoryComesBackAfterAKeyChange() throws Exception {
        createFromPicker(alice, "Bob", "Carol");
        say(alice, "before kick");
        openHud(bob);
        bob.click(row(bob, "Group: Alice, Carol"));
        bubble(bob, "before kick");
        alice.click("MEMBERS");
        Text carolRow = alice.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "Carol in members");
        alice.click(alice.awaitText(t -> t.s().equals("KICK") && t.y() == carolRow.y() + 1, "KICK on Carol"));
        alice.awaitNoText(t -> t.x() > 136 && t.s().equals("Carol"), "Carol in members");
        alice.click("BACK");
        say(alice, "after kick");
        bubble(bob, "after kick");
        alice.send("/pcdebug invite Carol");
        alice.await("^\\[chat\\] \\[pcdebug\\] invited Carol to ");
        say(alice, "welcome back");
        carol.await("^\\[toast\\] PeanutsChat · Alice: welcome back$");

        alice = restart(alice);
        bob = restart(bob);
        carol = restart(carol); // added back: knows only Alice and herself as members
        for (GameProcess c : new GameProcess[] {alice, bob, carol}) {
            openHud(c);
            c.click(row(c, c == alice ? "Group: Bob, Carol" : c == bob ? "Group: Alice, Carol" : "Group: Alice"));
            bubble(c, "before kick");
            bubble(c, "welcome back");
        }
    }
}
