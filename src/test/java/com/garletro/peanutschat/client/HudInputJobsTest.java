/*
 * End-to-end test that drives one server and three client processes through GameProcess, sending
 * input actions on stdin and asserting on the frame texts, clipboard, toast and error lines and
 * the files the clients produce. The tests share state and must run in their @Order: j23 creates
 * the Alice–Bob–Carol group and the Alice–Bob DM that later tests reuse, and each test leaves the
 * HUD where the next one expects it. Coordinates are GUI pixels in the layout from the class
 * comment; the screenshot check doubles them to read image pixels. Picker, row, bubble and chat
 * steps come from HudJobsTest.
 */
package com.garletro.peanutschat.client;

import static com.garletro.peanutschat.client.HudJobsTest.bubble;
import static com.garletro.peanutschat.client.HudJobsTest.createFromPicker;
import static com.garletro.peanutschat.client.HudJobsTest.openHud;
import static com.garletro.peanutschat.client.HudJobsTest.row;
import static com.garletro.peanutschat.client.HudJobsTest.say;
import static com.garletro.peanutschat.client.HudJobsTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletro.peanutschat.client.GameProcess.Text;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The HUD jobs that need drags, releases, keys and characters to reach ChatHud while its input
 * screen is open, and a member's LEAVE: one server and Alice, Bob, Carol, tests in order. The FULL
 * panel of the 427x240 GUI sits at 10,10 (407x220): header title at 140,17, bubble view x
 * 136..411, y 32..196. A group's title lists the other members, so it shows the roster; the list
 * rows are cut ("Group: Bo…") and don't.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudInputJobsTest {
    /**
     * With the per-class lifecycle this runs once, and runDir wipes the output of any earlier run.
     */
    final Path dir = GameProcess.runDir("HudInputJobsTest");
    GameProcess server, alice, bob, carol;

    @BeforeAll
    void start() throws Exception {
        int port = GameProcess.freePort();
        // Each GameProcess factory blocks until its ready line appears: the server's listening
        // line, then each client's joined line, so the clients connect one after another.
        server = GameProcess.server(dir.resolve("server"), port, false);
        alice = GameProcess.client("Alice", dir.resolve("alice"), port);
        bob = GameProcess.client("Bob", dir.resolve("bob"), port);
        carol = GameProcess.client("Carol", dir.resolve("carol"), port);
    }

    @AfterAll
    void stop() {
        // Clients are closed before the server; the null check covers fields never set, for
        // example when client start is skipped because no X display is available.
        for (GameProcess p : new GameProcess[] {alice, bob, carol, server}) if (p != null) p.close();
    }

    /** Polls until the predicate holds, failing with the message at the deadline. */
    static void until(java.util.function.BooleanSupplier ok, String what) {
        // Uses the same 15 s deadline as GameProcess, polling every 100 ms.
        long end = System.currentTimeMillis() + GameProcess.WAIT_MS;
        while (!ok.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            GameProcess.sleep(100);
        }
    }

    static void noBubble(GameProcess c, String text) {
        // Only texts right of x 136, the bubble view's left edge, count, so the same string in the
        // thread list does not.
        c.awaitNoText(t -> t.x() > 136 && t.s().equals(text), "bubble " + text);
    }

    /**
     * Matches an exact text position; callers combine it with a content check through and.
     */
    static Predicate<Text> at(int x, int y) { return t -> t.x() == x && t.y() == y; }

    @Test @Order(1)
    void j23_typingShowsOnThePeer() {
        createFromPicker(alice, "Bob", "Carol"); // for j21, made while no bubbles are drawn
        // The DM row is the one labelled just "Alice" on Bob's list.
        createFromPicker(alice, "Bob");
        openHud(bob);
        bob.click(row(bob, "Alice"));
        alice.send("type hello bob");
        // One to three dots are accepted because the typing indicator's dot count varies.
        bob.awaitText(t -> t.s().matches("Alice typing\\.{1,3}"), "'Alice typing.'");
        alice.send("key ENTER");
        bubble(bob, "hello bob");
    }

    @Test @Order(2)
    void j12_copyBubbleSelectionAndInputBarMenu() {
        Text b = bubble(bob, "hello bob");
        // Drags 30 px along the bubble's middle from its left edge, which selects "hello", the
        // first word of "hello bob", before Ctrl+C copies it.
        bob.send("drag " + (b.x() + 1) + " " + (b.y() + 4) + " " + (b.x() + 31) + " " + (b.y() + 4), "key C ctrl");
        bob.await("^\\[clipboard\\] hello$");
        bob.click(b, "right");
        bob.click("Reply");
        say(bob, "yes, pancakes!");
        Text reply = bubble(bob, "yes, pancakes!");
        bob.click(reply, "right");
        bob.click("Copy message");
        bob.await("^\\[clipboard\\] yes, pancakes!$");
        // An 18 px drag selects only "yes" out of the reply.
        bob.send("drag " + (reply.x() + 1) + " " + (reply.y() + 4) + " " + (reply.x() + 19) + " " + (reply.y() + 4), "key C ctrl");
        bob.await("^\\[clipboard\\] yes$");

        bob.send("type copy this text");
        Text box = bob.awaitText("copy this text");
        int x = box.x() - 8, y = box.y() - 9; // the input bar; the box draws its text at +8, +9
        // Right-clicking near the bar's top edge at x+60 opens the input bar's menu; it is reused
        // after each selection below.
        String rightClickTop = "click " + (x + 60) + " " + (y + 1) + " right";
        // Dragging from x+6 to x+30 selects "copy", the first word of the typed text.
        bob.send("drag " + (x + 6) + " " + (y + 11) + " " + (x + 30) + " " + (y + 11), rightClickTop);
        bob.click("Copy");
        bob.await("^\\[clipboard\\] copy$");
        // A click at x+200, past the text's end, places the caret there, so Paste appends and the
        // bar reads "copy this textcopy".
        bob.send("click " + (x + 200) + " " + (y + 11), rightClickTop);
        bob.click("Paste");
        bob.awaitText("copy this textcopy");
        // Dragging out to x+200 selects the whole text, so Cut puts all of it on the clipboard and
        // empties the bar.
        bob.send("drag " + (x + 6) + " " + (y + 11) + " " + (x + 200) + " " + (y + 11), rightClickTop);
        bob.click("Cut");
        bob.await("^\\[clipboard\\] copy this textcopy$");
        bob.awaitNoText("copy this textcopy");

        // Only lines after this mark are checked, so the assertion covers just the ESCAPE, reopen
        // and Copy steps.
        int mark = bob.mark();
        bob.send("type left behind", "key ESCAPE");
        openHud(bob);
        bob.send(rightClickTop);
        bob.click("Copy");
        bob.send("type still here");
        bob.awaitText("still here");
        assertFalse(bob.since(mark).stream().anyMatch(l -> l.startsWith("[error]")), "Copy on the emptied input bar");
        bob.send("key ESCAPE");
        openHud(bob);
    }

    @Test @Order(3)
    void j20_tasksFieldAddsTicksAndDeletes() throws Exception {
        // The tasks file is per player, named with Alice's UUID under her own config folder.
        Path file = dir.resolve("alice/config/peanutschat/tasks-" + uuid("Alice") + ".tsv");
        alice.click("TASKS");
        Text field = alice.click("Add a new task — click to type, Enter to add");
        alice.send("type buy milk", "key ENTER");
        Text task = alice.awaitText(t -> t.s().equals("buy milk") && t.y() > field.y(), "task row");
        // The tick box is drawn 12 px left of the task text.
        alice.clickAt(task.x() - 12, task.y() + 4);
        // A ticked task is stored as "1", a tab and the text on one line.
        until(() -> read(file).equals("1\tbuy milk\n"), "task ticked in " + file);
        alice.click(alice.awaitText(t -> t.s().equals("×") && t.y() == task.y(), "× on the task"));
        alice.awaitText("(no tasks — add one above)");
        // read returns "?" for a missing file, so this waits until the file exists and is empty.
        until(() -> read(file).isEmpty(), "task deleted from " + file);

        alice.click("BACK");
        say(alice, "after tasks");
        bubble(bob, "after tasks");
        // Neither client may show the task text, so adding a task never sent it into the DM.
        assertFalse(bob.shows("buy milk") || alice.shows("buy milk"), "the task went out as a chat message");
    }

    static String read(Path f) {
        // "?" never equals the contents a caller waits for, so until keeps polling while the file
        // is absent or unreadable.
        try { return Files.exists(f) ? Files.readString(f) : "?"; } catch (java.io.IOException e) { return "?"; }
    }

    @Test @Order(4)
    void j26_wheelScrollbarDownButtonAndNewPill() {
        // Twelve messages overflow the bubble view, so m1 is scrolled out while m12 shows.
        for (int i = 1; i <= 12; i++) say(bob, "m" + i);
        bubble(bob, "m12");
        noBubble(bob, "m1");
        // Ten wheel steps at 270,110, inside the bubble view, scroll back up until m1 shows and
        // m12 is gone.
        for (int i = 0; i < 10; i++) bob.send("scroll 270 110 1");
        bubble(bob, "m1");
        noBubble(bob, "m12");

        say(alice, "new one");
        say(alice, "new two");
        // Two messages arriving while Bob is scrolled up produce the "2 new ↓" pill.
        bob.awaitText("2 new ↓");
        bob.click("↓");
        bubble(bob, "new two");
        bob.awaitNoText("2 new ↓");
        noBubble(bob, "m1");

        // Drags the scrollbar at x 407 from y 188 up to 36, near the bottom and top of the 32..196
        // view, which scrolls back to the oldest messages.
        bob.send("drag 407 188 407 36");
        bubble(bob, "m1");
        noBubble(bob, "new two");
        bob.click("↓");
        bubble(bob, "new two");

        // The picker drawn where Bob's bubbles were (left side of Alice's view) takes its own clicks.
        bubble(alice, "m12");
        alice.click("+ New DM");
        Text carolRow = alice.awaitText(t -> t.x() > 136 && t.s().equals("Carol"), "picker row Carol");
        // Clicks at x 172, 12 px below Carol's name text; the selection counter then confirms one
        // person is picked.
        alice.clickAt(172, carolRow.y() + 12);
        alice.awaitText("Create DM (1 selected)");
        // Cancelling leaves no new DM behind for the later tests.
        alice.click("Cancel pick");
    }

    @Test @Order(5)
    void j21_memberLeavesAndTheRestStillRead() {
        alice.click(row(alice, "Group: Bob, Carol"));
        alice.click("MEMBERS"); // Bob, kicked and invited back, knows only Alice and himself as members
        Text bobRow = alice.awaitText(t -> t.x() > 136 && t.s().equals("Bob"), "Bob in members");
        // The KICK button text sits 1 px below the member's name text.
        alice.click(alice.awaitText(t -> t.s().equals("KICK") && t.y() == bobRow.y() + 1, "KICK on Bob"));
        alice.awaitNoText(t -> t.x() > 136 && t.s().equals("Bob"), "Bob in members");
        alice.click("BACK");
        // After BACK the group stays selected in the HUD, so the debug invite targets it; the
        // awaited line carries the pcdebug prefix inside Alice's chat output.
        alice.send("/pcdebug invite Bob");
        alice.await("^\\[chat\\] \\[pcdebug\\] invited Bob to ");
        openHud(carol);
        carol.click(row(carol, "Group: Alice, Bob"));
        carol.click("MEMBERS");
        carol.click("LEAVE");
        carol.awaitNoText("LEAVE");
        // The header title at 140,17 lists the other members, so "Group: Bob" shows Carol has left
        // Alice's roster.
        alice.awaitText(at(140, 17).and(t -> t.s().equals("Group: Bob")), "Alice's roster without Carol");
        bob.click(row(bob, "Group: Alice"));
        bob.awaitText(at(140, 17).and(t -> t.s().equals("Group: Alice")), "Bob's roster without Carol");
        // Carol's later output is checked only from here, after she has left.
        int mark = carol.mark();

        say(alice, "after leave");
        bubble(bob, "after leave");
        say(bob, "still here");
        bubble(alice, "still here");
        // The toast shows Carol's client still receives from Alice, so the missing group lines are
        // not explained by a dead connection.
        alice.send("/pcw Carol ping");
        carol.await("^\\[toast\\] PeanutsChat · Alice: ping$");
        assertFalse(carol.since(mark).stream().anyMatch(l -> l.contains("after leave") || l.contains("still here")),
                "Carol got a message after leaving");
        carol.click("BACK");
        // Back on her list, neither group message may show anywhere in Carol's frame.
        assertFalse(carol.shows("after leave") || carol.shows("still here"), "Carol reads the group after leaving");
    }

    @Test @Order(6)
    void j25_sideOverlayDragSliderAvatarsAndMenu() throws Exception {
        alice.click("MINI");
        Text title = alice.awaitText(t -> t.y() == 17 && t.x() > 150, "SIDE header title");
        // The title sits at panel +28,+7. Dragging from px+200,py+15 to px+100,py+5 moves the
        // panel by −100,−10, so a panel first at px+100,py+10 lands at px,py.
        int px = title.x() - 28 - 100, py = title.y() - 7 - 10; // where the header drag puts the panel
        alice.send("drag " + (px + 200) + " " + (py + 15) + " " + (px + 100) + " " + (py + 5));
        Text moved = alice.awaitText(at(px + 28, py + 7).and(t -> t.s().equals(title.s())), "title moved by the drag");

        // moved.x−24 and moved.y+19 equal px+4 and py+26, the start of the slider track.
        int sx = moved.x() - 24, sy = moved.y() + 19; // opacity slider track at panel +4, +26, 252 wide
        alice.send("drag " + (sx + 50) + " " + (sy + 1) + " " + (sx + 240) + " " + (sy + 1));
        Path shot = dir.resolve("opacity.png");
        alice.send("screenshot " + shot);
        alice.await("^\\[screenshot\\] ");
        BufferedImage img = ImageIO.read(shot.toFile());
        // Screenshot pixels are doubled GUI coordinates. The colour 25 px into the track is the
        // filled reference: 144 px in must match it, while 250 px, near the track's end, must
        // differ.
        int filled = img.getRGB(2 * (sx + 25), 2 * (sy + 1));
        assertEquals(filled, img.getRGB(2 * (sx + 144), 2 * (sy + 1)), "slider filled past the press point");
        assertNotEquals(filled, img.getRGB(2 * (sx + 250), 2 * (sy + 1)), "slider end stays unfilled");

        // The avatars sit at panel +15,+43 and +37,+43; choosing each switches the conversation,
        // so the title must change between them.
        alice.clickAt(px + 15, py + 43);
        String first = alice.awaitText(at(px + 28, py + 7), "title").s();
        alice.clickAt(px + 37, py + 43);
        alice.awaitText(at(px + 28, py + 7).and(t -> !t.s().equals(first)), "title after the second avatar");

        // The ≡ menu opens tasks and "← Chat" returns; WIDE then restores the full panel, whose
        // MINI button shows again.
        alice.click("≡");
        alice.click("Tasks");
        alice.awaitText("TASKS");
        alice.click("← Chat");
        alice.awaitNoText("TASKS");
        alice.click("WIDE");
        alice.awaitText("MINI");
    }
}
