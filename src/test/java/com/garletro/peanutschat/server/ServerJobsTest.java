/*
 * Runs three server jobs end to end with scripted clients from ServerJobsBase: an offline member's
 * queue flushed on rejoin, state kept across a console stop and restart, and a console pin clear.
 * Each test logs players in, sends payloads or commands, and then awaits the payloads and chat
 * strings the server sends back. Server-side data is read through onServer or from the audit log
 * in dir.
 */
package com.garletro.peanutschat.server;

import static com.garletro.peanutschat.server.ServerJobsClient.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.data.PlayerPubkeyData;
import com.garletro.peanutschat.net.payload.*;
import com.garletro.peanutschat.server.ServerJobsClient.Made;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Each job of shared/JOBS.md that runs through the server, once, over the stand-in's transport. */
class ServerJobsTest extends ServerJobsBase {
    static final byte DM = CreateThreadPayload.KIND_DM;
    static final byte GROUP = CreateThreadPayload.KIND_GROUP;

    /**
     * Returns the first directory entry for that UUID, or null if the directory does not list it,
     * so a missing player fails at the assertion that uses the entry.
     */
    static PubkeyDirectoryEntry entry(PubkeyDirectoryPayload d, UUID who) {
        return d.entries().stream().filter(e -> e.uuid().equals(who)).findFirst().orElse(null);
    }

    @Test
    void j7_queuedForOfflineMember_flushedOldestFirstWithBlockStateAndAlias() throws Exception {
        ServerJobsClient alice = player("alice"), carol = player("carol");
        UUID someone = UUID.randomUUID();
        // Carol blocks an arbitrary UUID while she is still online, so the rejoin below can check
        // that her block list was kept while she was away.
        carol.send(new BlockUserPayload(someone, true));
        carol.sync();
        leave(carol);
        Made t = alice.create(DM, carol);
        alice.await(ThreadCreatedPayload.class);
        // Carol is offline here, so messages at seq 1 and 2 can only be queued, and alice gets no
        // delivery receipt for them.
        alice.say(t, 1, "first");
        alice.say(t, 2, "second");
        alice.expectNone(DeliveryReceiptPayload.class);

        ServerJobsClient back = join("carol");
        // On rejoin carol gets her block state, her blocked list of one UUID, both queued messages
        // with "first" before "second", and then a directory that shows her online under her own
        // name as alias.
        assertFalse(back.await(BlockStateSyncPayload.class).blockIncoming());
        assertEquals(List.of(someone), back.await(BlockedListSyncPayload.class).blocked());
        assertEquals("first", open(t, back.await(IncomingMessagePayload.class)));
        assertEquals("second", open(t, back.await(IncomingMessagePayload.class)));
        PubkeyDirectoryEntry c = entry(back.await(PubkeyDirectoryPayload.class), back.uuid);
        assertEquals(List.of("carol"), c.aliases());
        assertTrue(c.online());
    }

    @Test
    void j10_stopAndStartKeepsThreadsSeqQueuePinsAliasesAndBlockSettings() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        Identity aliceId = alice.id, carolId = carol.id;
        // Bob turns on both block settings; the await filter skips any sync that still shows
        // incoming allowed.
        bob.send(new BlockSettingsPayload(true, true));
        assertTrue(bob.await(BlockStateSyncPayload.class, s -> s.blockIncoming()).blockIncoming());
        // Carol leaves before the thread exists, so alice's "kept" message is only queued and has
        // to survive the restart.
        leave(carol);
        Made t = alice.create(DM, carol);
        alice.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "kept");
        alice.sync();
        console("stop");
        server.awaitStopped();

        restart();
        // Alice comes back with the same Identity, so the absence of any "doesn't match" text
        // shows that her pinned key was kept.
        ServerJobsClient alice2 = player("alice", aliceId);
        alice2.expectNone(String.class, s -> s.contains("doesn't match"));
        // The directory still lists all three players, with carol offline and her alias kept.
        PubkeyDirectoryPayload d = alice2.await(PubkeyDirectoryPayload.class, p -> p.entries().size() == 3);
        assertEquals(List.of("carol"), entry(d, carol.uuid).aliases());
        assertFalse(entry(d, carol.uuid).online());
        // Seq 1 was already used before the stop, so it is rejected as a replay with 1 as the
        // server's last seq, which shows the cursor persisted.
        alice2.say(t, 1, "again");
        MessageRejectedPayload rej = alice2.await(MessageRejectedPayload.class);
        assertEquals(MessageRejectedPayload.REASON_REPLAY, rej.reason());
        assertEquals(1, rej.serverLastSeq());
        ServerJobsClient bob2 = join("bob");
        assertTrue(bob2.await(BlockStateSyncPayload.class).blockIncoming());
        // Bob's saved setting makes group creation answer with a system note.
        alice2.create(GROUP, bob2);
        alice2.awaitSystem("bob has DMs disabled");
        ServerJobsClient carol2 = player("carol", carolId);
        // Carol first receives the message queued before the stop, then seq 2, which is sent live
        // after it.
        assertEquals("kept", open(t, carol2.await(IncomingMessagePayload.class)));
        alice2.say(t, 2, "after the restart");
        assertEquals("after the restart", open(t, carol2.await(IncomingMessagePayload.class)));
    }

    @Test
    void j27_repinClearFromConsole_refusedToNonOps_auditedAndRegistersAnew() throws Exception {
        ServerJobsClient bob = player("bob"), carol = player("carol");
        console("peanutschat repin-clear bob");
        // The console clear removes bob's stored key record.
        assertNull(onServer(() -> PlayerPubkeyData.get(server).get(bob.uuid)));
        leave(bob);
        // Bob logs in again with a new identity; with the pin gone, his new key is registered
        // without a mismatch warning.
        ServerJobsClient bob2 = player("bob");
        bob2.expectNone(String.class, s -> s.contains("doesn't match"));
        assertArrayEquals(bob2.ePub(), onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid).ed25519()));

        // Carol is not an operator, so her attempt only earns a reply string and bob's new pin
        // stays.
        carol.command("peanutschat repin-clear bob");
        carol.await(String.class);
        assertNotNull(onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid)));
        // The audit log holds exactly one tab-separated line, from the console run with Server as
        // actor; carol's refused attempt adds none.
        List<String> audit = Files.readAllLines(dir.resolve("peanutschat-audit.log"));
        assertEquals(1, audit.size());
        assertTrue(audit.get(0).contains("\tServer\trepin-clear\tbob/" + bob.uuid), audit.get(0));
    }
}
