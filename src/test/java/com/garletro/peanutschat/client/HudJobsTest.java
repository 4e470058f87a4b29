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
    int port;
    GameProcess server;
    GameProcess alice;
    GameProcess bob;
    GameProcess carol;

    @BeforeAll
    void start() throws Exception {
        port = GameProcess.freePort();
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
        awaitDebug(alice, "\\[chat\\] \\[pcdebug\\] directory: 3 entries");
        assertTrue(alice.all().stream().anyMatch(l -> l.matches("\\[chat\\] \\[pcdebug\\] fingerprint: (\\w+ ){5}\\w+")),
                "fingerprint words");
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
        assertFalse(Files.readString(dir.resolve("Bob.err")).contains("hello bob"), "the peer's log holds no plaintext");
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

    @Test @Order(5)
    void j6_readReceiptsForDmAndGroup() {
        say(alice, "read me");
        Text mine = bubble(alice, "read me");
        alice.awaitText(t -> t.s().equals("✓✓ Seen") && t.y() == mine.y(), "Seen beside 'read me'");
        alice.click(row(alice, "Group: Bob, Carol"));
        say(alice, "hi group");
        Text g = bubble(alice, "hi group");
        bob.click(row(bob, "Group: Alice, Carol"));
        alice.awaitText(t -> t.s().equals("✓ Seen by 1/2") && t.y() == g.y(), "Seen by 1/2");
        openHud(carol);
        carol.click(row(carol, "Group: Alice, Bob"));
        alice.awaitText(t -> t.s().equals("✓ Seen by 2/2") && t.y() == g.y(), "Seen by 2/2");
        closeHud(carol);
    }

    @Test @Order(6)
    void j11_replyQuotesTheMessage() {
        bob.click(row(bob, "Alice"));
        bob.click(bubble(bob, "read me"), "right");
        bob.click("Reply");
        bob.awaitText("↩ Alice: read me");
        say(bob, "got it");
        bubble(bob, "got it");
        alice.click(row(alice, "Bob"));
        bubble(alice, "got it");
        Text quote = alice.awaitText("↩ Alice");
        alice.awaitText(t -> t.s().equals("read me") && t.y() == quote.y() + 9, "quoted body");
    }

    @Test @Order(7)
    void j13_bookmarkListJumpAndDelete() {
        alice.click(bubble(alice, "quiet one"), "right");
        alice.click("Bookmark");
        Text settings = alice.awaitText("SETTINGS");
        alice.clickAt(settings.x() + 69, settings.y() + 4);
        alice.awaitText("BOOKMARKS");
        alice.awaitText("Alice · Bob");
        alice.click("quiet one");
        alice.awaitNoText("BOOKMARKS");
        bubble(alice, "quiet one");
        alice.clickAt(settings.x() + 69, settings.y() + 4);
        alice.click("×");
        alice.awaitText(t -> t.s().startsWith("(no bookmarks"), "empty bookmarks pane");
        alice.clickAt(settings.x() + 69, settings.y() + 4);
        alice.awaitNoText("BOOKMARKS");
    }

    @Test @Order(8)
    void j14_reportWritesTheLogAndTellsOps() throws Exception {
        server.send("op Alice");
        server.await("Alice");
        say(alice, "x".repeat(1150)); // over the payload's 1024 and the server's 1000
        bob.click(bob.awaitText(t -> t.x() > 136 && t.s().matches("x{20,}"), "long bubble"), "right");
        bob.click("Report");
        alice.await("^\\[chat\\] \\[PeanutsChat\\] new report from Bob — see peanutschat-reports.log$");
        String log = Files.readString(dir.resolve("server/peanutschat-reports.log"));
        assertTrue(log.contains("\tBob\t" + uuid("Bob") + "\t" + uuid("Alice") + "\t"), log);
        assertTrue(log.strip().endsWith("\t" + "x".repeat(997) + "..."), log);
    }

    @Test @Order(9)
    void j15_unsendRemovesTheBubbleForEveryone() {
        say(alice, "oops wrong chat");
        bubble(bob, "oops wrong chat");
        alice.click(bubble(alice, "oops wrong chat"), "right");
        alice.click("Unsend");
        alice.awaitNoText("oops wrong chat");
        bob.awaitNoText("oops wrong chat");
    }

    @Test @Order(10)
    void j18_notesShowUnderTheThread() {
        alice.click("NOTE");
        alice.send("type call bob later", "key ENTER");
        Text name = row(alice, "Bob");
        alice.awaitText(t -> t.s().startsWith("★ call bob") && t.y() == name.y() + 12, "note under Bob's row");
        say(alice, "/note buy eggs");
        alice.awaitText(t -> t.s().equals("★ buy eggs") && t.y() == name.y() + 12, "note from /note");

        alice.click("NOTE");
        alice.send("type not for bob");
        alice.click("MINI");
        say(alice, "after the note");
        bubble(alice, "after the note");
        alice.awaitNoText(t -> t.s().contains("not for bob"), "the note text, ended by MINI");
        alice.click("WIDE");
    }

    @Test @Order(11)
    void j19_pinnedFirstArchivedOnlyInArchivedView() {
        Text dm = row(alice, "Bob");
        Text group = row(alice, "Group: Bob, Carol");
        Text lower = dm.y() > group.y() ? dm : group;
        alice.clickAt(100, lower.y() + 12);
        Text lowerAgain = lower;
        alice.awaitText(t -> t.x() == 18 && t.s().equals(lowerAgain.s()) && t.y() < 90, "pinned row on top");
        Text other = lower == dm ? group : dm;
        Text otherNow = row(alice, other == dm ? "Bob" : "Group: Bob, Carol");
        alice.clickAt(118, otherNow.y() + 12);
        alice.awaitNoText(t -> t.x() == 18 && t.s().equals(other.s()), "archived row in the active list");
        alice.click("Archived");
        alice.awaitText("Active");
        Text archived = alice.awaitText(t -> t.x() == 18 && t.s().equals(other.s()), "row in Archived view");
        alice.awaitNoText(t -> t.x() == 18 && t.s().equals(lower.s()), "active row in Archived view");
        alice.clickAt(118, archived.y() + 12);
        alice.click("Active");
        row(alice, "Bob");
        row(alice, "Group: Bob, Carol");
    }

    @Test @Order(12)
    void j2_sameFingerprintWordsInSettingsDmHeaderAndPicker() {
        alice.click("SETTINGS");
        Text label = alice.awaitText("Your fingerprint:");
        String words = alice.awaitText(t -> t.y() == label.y() + 11, "fingerprint words").s();
        assertTrue(words.matches("(\\w+ ){5}\\w+"), words);
        alice.click("BACK");
        Text title = bob.awaitText(t -> t.x() == 140 && t.s().equals("Alice"), "DM header");
        bob.clickAt(title.x() + 30 + 8 + 9, 22);
        bob.awaitText("Alice's identity");
        bob.awaitText(words);
        bob.click("+ New DM");
        Text pick = bob.awaitText(t -> t.x() > 136 && t.s().equals("Alice"), "picker row Alice");
        bob.clickAt(375, pick.y() + 6);
        bob.awaitText("Alice's identity");
        bob.awaitText(words);
        bob.click("Cancel pick");
    }

    @Test @Order(13)
    void j16_sharedLocationBubbleCopiesTp() {
        createFromPicker(bob, "Carol");
        bob.awaitText("(no messages yet)");
        bob.send("goto 10.5 64 -20.2");
        bob.click("+");
        bob.click("📍 Share location");
        bubble(bob, "📍 10, 64, -21");
        openHud(carol);
        carol.click(row(carol, "Bob"));
        bubble(carol, "📍 10, 64, -21");
        bubble(carol, "minecraft:overworld");
        carol.click("Click to copy /tp");
        carol.await("^\\[clipboard\\] /tp @s 10 64 -21$");
    }

    @Test @Order(14)
    void j28_whisperCommandMakesTheDmAndSends() {
        carol.send("/pcw Alice hi from carol");
        carol.await("^\\[chat\\] PeanutsChat: sent to Alice\\.$");
        alice.await("^\\[toast\\] PeanutsChat · Carol: hi from carol$");
        alice.click(row(alice, "Carol"));
        bubble(alice, "hi from carol");
        carol.click(row(carol, "Alice"));
        bubble(carol, "hi from carol");
    }

    @Test @Order(15)
    void j17_sharedItemShowsNameCountAndTooltip() {
        say(alice, "ok");
        bubble(carol, "ok");
        carol.send("hold minecraft:diamond_sword 3");
        carol.clickAt(399, 212);
        carol.click("📦 Share held item");
        Text item = bubble(alice, "Diamond Sword ×3");
        alice.send("move " + (item.x() + 5) + " " + (item.y() + 3));
        alice.awaitText(t -> t.s().equals("Diamond Sword") && t.y() > item.y(), "item tooltip");
        carol.send("hold minecraft:apple 5");
        say(carol, "/attach");
        bubble(alice, "Apple ×5");
        alice.send("move 0 0");
    }

    @Test @Order(16)
    void j24_settingsTogglesFlipAndLinksOpen() throws Exception {
        alice.click("SETTINGS");
        for (String toggle : List.of("Suppress message toasts", "Flash taskbar on new DM (when unfocused)",
                "Play sound on incoming DM", "Refuse new group-chat invites")) {
            String before = settingState(alice, toggle);
            alice.click(toggle);
            alice.awaitText(t -> t.y() == alice.awaitText(toggle).y() && t.s().equals(before.equals("ON") ? "OFF" : "ON"),
                    toggle + " flipped");
            alice.click(toggle);
            assertEquals(before, settingState(alice, toggle));
        }
        alice.click("BACK");
        // At 427x240 the links fall below the panel; at 1280x720 the whole pane fits.
        try (GameProcess dave = GameProcess.client("Dave", dir.resolve("dave"), port, "--width", "1280", "--height", "720")) {
            openHud(dave);
            dave.click("SETTINGS");
            dave.click("→ Modrinth (modrinth.com/user/ExampleDev)");
            dave.await("^\\[browser\\] https://modrinth\\.com/user/ExampleDev$");
            dave.click("→ CurseForge (curseforge.com/members/exampledev)");
            dave.await("^\\[browser\\] https://www\\.curseforge\\.com/members/exampledev/projects$");
        }
    }

    @Test @Order(18)
    void j29_debugInviteAddsAPlayerToTheOpenGroup() {
        closeHud(carol);
        alice.click(row(alice, "Group: Bob, Carol"));
        alice.click("MEMBERS");
        Text carolRow = alice.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "Carol in members");
        alice.click(alice.awaitText(t -> t.s().equals("KICK") && t.y() == carolRow.y() + 1, "KICK on Carol"));
        alice.awaitNoText(t -> t.x() > 136 && t.s().equals("Carol"), "Carol in members");
        alice.click("BACK");
        alice.send("/pcdebug invite Carol");
        alice.await("^\\[chat\\] \\[pcdebug\\] invited Carol to [0-9a-f-]+\\.$");
        row(alice, "Group: Bob, Carol");
        say(alice, "welcome back");
        carol.await("^\\[toast\\] PeanutsChat · Alice: welcome back$");
        alice.send("/pcdebug invite Carol");
        alice.await("^\\[chat\\] PeanutsChat: invite failed: already a member$");
    }

    @Test @Order(19)
    void j22_blockingControls() {
        bob.click("DMs: Open");
        bob.awaitText("DMs: Blocked");
        carol.send("/pcw Bob are you there");
        carol.await("^\\[chat\\] PeanutsChat: Bob has you blocked\\.$");
        bob.click("DMs: Blocked");
        bob.awaitText("DMs: Open");

        bob.click("SETTINGS");
        bob.click("Refuse new group-chat invites");
        assertEquals("ON", settingState(bob, "Refuse new group-chat invites"));
        createFromPicker(alice, "Bob", "Carol");
        alice.await("^\\[chat\\] PeanutsChat: Bob has group invites disabled\\.$");
        bob.click("Refuse new group-chat invites");
        bob.click("BACK");

        bob.click("+ New DM");
        Text pick = bob.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "picker row Carol");
        bob.clickAt(395, pick.y() + 6);
        bob.awaitText(t -> t.s().equals("blocked") && t.y() == pick.y(), "Carol blocked");
        carol.send("/pcw Bob still there");
        carol.await("^\\[chat\\] PeanutsChat: Bob has you blocked\\.$");
        bob.clickAt(395, pick.y() + 6);
        bob.awaitText(t -> t.s().equals("online") && t.y() == pick.y(), "Carol unblocked");
        bob.click("Cancel pick");
    }
}
