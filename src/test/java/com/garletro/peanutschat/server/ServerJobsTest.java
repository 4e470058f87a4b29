package com.garletro.peanutschat.server;

import static com.garletro.peanutschat.server.ServerJobsClient.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.crypto.ThreadKey;
import com.garletro.peanutschat.data.PlayerPubkeyData;
import com.garletro.peanutschat.net.ServerNetHandlers;
import com.garletro.peanutschat.net.payload.*;
import com.garletro.peanutschat.server.ServerJobsClient.Made;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Each job of shared/JOBS.md that runs through the server, once, over the stand-in's transport. */
class ServerJobsTest extends ServerJobsBase {
    static final byte DM = CreateThreadPayload.KIND_DM;
    static final byte GROUP = CreateThreadPayload.KIND_GROUP;

    static PubkeyDirectoryEntry entry(PubkeyDirectoryPayload d, UUID who) {
        return d.entries().stream().filter(e -> e.uuid().equals(who)).findFirst().orElse(null);
    }

    @Test
    void j1_pinOnFirstJoin_directoryToEveryone_changedIdentityWarnedAndPinKept() throws Exception {
        ServerJobsClient alice = player("alice");
        ServerJobsClient bob = player("bob");
        PubkeyDirectoryPayload d = alice.await(PubkeyDirectoryPayload.class, p -> p.entries().size() == 2);
        PubkeyDirectoryEntry b = entry(d, bob.uuid);
        assertEquals("bob", b.name());
        assertTrue(b.online());
        assertEquals(List.of("bob"), b.aliases());
        assertArrayEquals(bob.xPub(), b.x25519Pub());
        assertNotNull(entry(bob.directory, alice.uuid));

        byte[] pinned = bob.ePub();
        leave(bob);
        ServerJobsClient bob2 = join("bob");
        bob2.id = Identity.generate();
        byte[] msg = ServerNetHandlers.registerSignedMessage(bob2.uuid, bob2.xPub(), bob2.ePub());
        bob2.send(new RegisterPubkeyPayload(bob2.xPub(), bob2.ePub(), Signing.sign(bob2.id.ed25519Private(), msg),
                Optional.empty(), new byte[0]));
        bob2.awaitSystem("doesn't match the one the server saved");
        assertArrayEquals(pinned, onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid).ed25519()));
    }

    @Test
    void j4_threadCreatedForEveryMember() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        Made t = alice.create(GROUP, bob, carol);
        for (ServerJobsClient c : List.of(alice, bob, carol)) {
            ThreadCreatedPayload p = c.await(ThreadCreatedPayload.class, x -> x.threadId().equals(t.id()));
            assertEquals(List.of(alice.uuid, bob.uuid, carol.uuid), p.members());
            assertEquals(alice.uuid, p.initiator());
            ThreadKey key = ThreadKey.unwrapFrom(c.id, alice.id.x25519Public(), t.id(), p.wrappedKeyForYou());
            assertArrayEquals(t.key().bytes(), key.bytes());
        }
    }

    @Test
    void j5_deliveredDecryptedWithReceipt() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob");
        Made t = alice.create(DM, bob);
        bob.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "hello bob");
        IncomingMessagePayload in = bob.await(IncomingMessagePayload.class);
        assertEquals(alice.uuid, in.sender());
        assertEquals("hello bob", open(t, in));
        DeliveryReceiptPayload r = alice.await(DeliveryReceiptPayload.class);
        assertEquals(new DeliveryReceiptPayload(t.id(), bob.uuid, 1), r);
    }

    @Test
    void j7_queuedForOfflineMember_flushedOldestFirstWithBlockStateAndAlias() throws Exception {
        ServerJobsClient alice = player("alice"), carol = player("carol");
        UUID someone = UUID.randomUUID();
        carol.send(new BlockUserPayload(someone, true));
        carol.sync();
        leave(carol);
        Made t = alice.create(DM, carol);
        alice.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "first");
        alice.say(t, 2, "second");
        alice.expectNone(DeliveryReceiptPayload.class);

        ServerJobsClient back = join("carol");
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
        bob.send(new BlockSettingsPayload(true, true));
        assertTrue(bob.await(BlockStateSyncPayload.class, s -> s.blockIncoming()).blockIncoming());
        leave(carol);
        Made t = alice.create(DM, carol);
        alice.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "kept");
        alice.sync();
        console("stop");
        server.awaitStopped();

        restart();
        ServerJobsClient alice2 = player("alice", aliceId);
        alice2.expectNone(String.class, s -> s.contains("doesn't match"));
        PubkeyDirectoryPayload d = alice2.await(PubkeyDirectoryPayload.class, p -> p.entries().size() == 3);
        assertEquals(List.of("carol"), entry(d, carol.uuid).aliases());
        assertFalse(entry(d, carol.uuid).online());
        alice2.say(t, 1, "again");
        MessageRejectedPayload rej = alice2.await(MessageRejectedPayload.class);
        assertEquals(MessageRejectedPayload.REASON_REPLAY, rej.reason());
        assertEquals(1, rej.serverLastSeq());
        ServerJobsClient bob2 = join("bob");
        assertTrue(bob2.await(BlockStateSyncPayload.class).blockIncoming());
        alice2.create(GROUP, bob2);
        alice2.awaitSystem("bob has DMs disabled");
        ServerJobsClient carol2 = player("carol", carolId);
        assertEquals("kept", open(t, carol2.await(IncomingMessagePayload.class)));
    }

    @Test
    void j14_reportLoggedAndOpsNotified() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        console("op alice");
        UUID tid = UUID.randomUUID();
        bob.send(new ReportMessagePayload(carol.uuid, tid, 7, "rude\nwords", "spam"));
        alice.awaitSystem("new report from bob");
        bob.expectNone(String.class, s -> s.contains("new report"));
        String log = Files.readString(dir.resolve("peanutschat-reports.log"));
        assertTrue(log.contains("\tbob\t" + bob.uuid + "\t" + carol.uuid + "\t" + tid + "\t7\tspam\trude words"), log);
    }

    static byte[] unsendSig(ServerJobsClient who, UUID tid, long seq) {
        ByteBuffer b = ByteBuffer.allocate("peanutschat-unsend-v1".length() + 24);
        b.put("peanutschat-unsend-v1".getBytes()).putLong(tid.getMostSignificantBits())
                .putLong(tid.getLeastSignificantBits()).putLong(seq);
        return Signing.sign(who.id.ed25519Private(), b.array());
    }

    @Test
    void j15_unsendReachesEveryMember_badSignatureIgnored() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob");
        Made t = alice.create(DM, bob);
        bob.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "oops");
        bob.await(IncomingMessagePayload.class);
        alice.send(new UnsendMessagePayload(t.id(), 1, unsendSig(bob, t.id(), 1)));
        bob.expectNone(MessageUnsentPayload.class);
        alice.send(new UnsendMessagePayload(t.id(), 1, unsendSig(alice, t.id(), 1)));
        MessageUnsentPayload expected = new MessageUnsentPayload(t.id(), alice.uuid, 1);
        assertEquals(expected, bob.await(MessageUnsentPayload.class));
        assertEquals(expected, alice.await(MessageUnsentPayload.class));
    }

    @Test
    void j21_addAndRemoveMembers_newKeyAndEpoch_removedCannotRead() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        Made t = alice.create(GROUP, bob);
        bob.await(ThreadCreatedPayload.class);
        alice.send(new AddMemberPayload(t.id(), carol.uuid, t.key().wrapFor(alice.id, carol.id.x25519Public(), t.id())));
        MemberJoinedPayload forCarol = carol.await(MemberJoinedPayload.class);
        assertTrue(forCarol.forYou());
        assertArrayEquals(t.key().bytes(), ThreadKey.unwrapFrom(carol.id, alice.id.x25519Public(), t.id(),
                forCarol.wrappedKeyForYou()).bytes());
        MemberJoinedPayload forBob = bob.await(MemberJoinedPayload.class);
        assertFalse(forBob.forYou());
        assertEquals(0, forBob.wrappedKeyForYou().length);

        Made t2 = new Made(t.id(), ThreadKey.generate());
        alice.send(new RemoveMemberPayload(t.id(), bob.uuid, List.of(
                new WrappedKeyEntry(alice.uuid, t2.key().wrapFor(alice.id, alice.id.x25519Public(), t.id())),
                new WrappedKeyEntry(carol.uuid, t2.key().wrapFor(alice.id, carol.id.x25519Public(), t.id())))));
        MemberLeftPayload left = bob.await(MemberLeftPayload.class);
        assertEquals(1, left.newKeyEpoch());
        assertEquals(0, left.newWrappedKeyForYou().length);
        MemberLeftPayload kept = carol.await(MemberLeftPayload.class);
        assertEquals(1, kept.newKeyEpoch());
        assertArrayEquals(t2.key().bytes(), ThreadKey.unwrapFrom(carol.id, alice.id.x25519Public(), t.id(),
                kept.newWrappedKeyForYou()).bytes());
        alice.say(t2, 1, "after bob");
        assertEquals("after bob", open(t2, carol.await(IncomingMessagePayload.class)));
        bob.expectNone(IncomingMessagePayload.class);
        bob.say(t, 1, "still here?");
        assertEquals(MessageRejectedPayload.REASON_NOT_A_MEMBER, bob.await(MessageRejectedPayload.class).reason());
    }

    @Test
    void j22_blockSettingsAndBlockListSyncedAndEnforced() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob");
        bob.send(new BlockSettingsPayload(true, false));
        assertTrue(bob.await(BlockStateSyncPayload.class, BlockStateSyncPayload::blockIncoming).blockIncoming());
        alice.create(DM, bob);
        alice.awaitSystem("bob has DMs disabled");
        bob.expectNone(ThreadCreatedPayload.class);
        bob.send(new BlockSettingsPayload(false, false));
        bob.send(new BlockUserPayload(alice.uuid, true));
        assertEquals(List.of(alice.uuid), bob.await(BlockedListSyncPayload.class, l -> !l.blocked().isEmpty()).blocked());
        alice.create(DM, bob);
        alice.awaitSystem("bob has you blocked");
    }

    @Test
    void j23_typingRelayedToOtherMembersOnly() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        Made t = alice.create(DM, bob);
        bob.await(ThreadCreatedPayload.class);
        alice.send(new TypingPayload(t.id()));
        assertEquals(new TypingBroadcastPayload(t.id(), alice.uuid), bob.await(TypingBroadcastPayload.class));
        carol.send(new TypingPayload(t.id()));
        alice.expectNone(TypingBroadcastPayload.class);
        bob.expectNone(TypingBroadcastPayload.class);
    }

    @Test
    void j6_readReceiptRelayedToOtherMembers() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob");
        Made t = alice.create(DM, bob);
        bob.await(ThreadCreatedPayload.class);
        alice.say(t, 1, "read me");
        bob.await(IncomingMessagePayload.class);
        bob.send(new ReadReceiptPayload(t.id(), 1));
        assertEquals(new ReadReceiptBroadcastPayload(t.id(), bob.uuid, 1), alice.await(ReadReceiptBroadcastPayload.class));
        bob.expectNone(ReadReceiptBroadcastPayload.class);
    }

    @Test
    void j27_repinClearFromConsoleAndOpClient_auditedAndRegistersAnew() throws Exception {
        ServerJobsClient alice = player("alice"), bob = player("bob"), carol = player("carol");
        console("peanutschat repin-clear bob");
        assertNull(onServer(() -> PlayerPubkeyData.get(server).get(bob.uuid)));
        leave(bob);
        ServerJobsClient bob2 = player("bob");
        bob2.expectNone(String.class, s -> s.contains("doesn't match"));
        assertArrayEquals(bob2.ePub(), onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid).ed25519()));

        carol.command("peanutschat repin-clear bob");
        carol.await(String.class);
        assertNotNull(onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid)));
        console("op alice");
        alice.command("peanutschat repin-clear bob");
        alice.awaitSystem("cleared the pin of bob");
        assertNull(onServer(() -> PlayerPubkeyData.get(server).get(bob2.uuid)));
        List<String> audit = Files.readAllLines(dir.resolve("peanutschat-audit.log"));
        assertEquals(2, audit.size());
        assertTrue(audit.get(0).contains("\tServer\trepin-clear\tbob/" + bob.uuid), audit.get(0));
        assertTrue(audit.get(1).contains("\talice\trepin-clear\tbob/" + bob.uuid), audit.get(1));
    }
}
