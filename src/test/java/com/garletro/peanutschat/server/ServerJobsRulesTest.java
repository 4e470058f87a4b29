/*
 * Integration tests that connect players to a running server and check the refusals, limits and
 * rules of its chat jobs. They cover key registration and pinning, thread creation, message
 * sending, unsend, rate limiting, blocking and group membership changes. Each test drives players
 * through ServerJobsClient and waits for the system text or rejection payload the server sends
 * back. It then uses expectNone, which syncs first, to show that nothing reached the other side.
 */
package com.garletro.peanutschat.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.data.PlayerPubkeyData;
import com.garletro.peanutschat.net.ServerNetHandlers;
import com.garletro.peanutschat.net.payload.*;
import com.garletro.peanutschat.server.ServerJobsClient.Made;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The refusals and rules the server's jobs rest on, driven over the transport. */
class ServerJobsRulesTest extends ServerJobsBase {
    static final byte DM = CreateThreadPayload.KIND_DM;
    static final byte GROUP = CreateThreadPayload.KIND_GROUP;

    /**
     * Wraps a thread key from one player to another's X25519 key, so payloads can be built by hand
     * with wraps that create() would never produce.
     */
    static WrappedKeyEntry wrap(ServerJobsClient by, ServerJobsClient to, Made t) {
        return new WrappedKeyEntry(to.uuid, t.key().wrapFor(by.id, to.id.x25519Public(), t.id()));
    }

    @Test
    void registrationRefusesBadLengthsAndBadSignature() throws Exception {
        // Joined but never registered, so no key is pinned for eve.
        ServerJobsClient eve = join("eve");
        // A 31-byte X25519 key triggers the length refusal.
        eve.send(new RegisterPubkeyPayload(new byte[31], eve.ePub(), new byte[64], Optional.empty(), new byte[0]));
        eve.awaitSystem("registration rejected (bad lengths)");
        // A valid signature, but over another uuid's registration bytes, so it does not tie the
        // keys to eve's login.
        byte[] signedForOther = ServerNetHandlers.registerSignedMessage(UUID.randomUUID(), eve.xPub(), eve.ePub());
        eve.send(new RegisterPubkeyPayload(eve.xPub(), eve.ePub(), Signing.sign(eve.id.ed25519Private(), signedForOther),
                Optional.empty(), new byte[0]));
        eve.awaitSystem("registration rejected (bad signature)");
        // Neither attempt produced a directory with entries for eve.
        eve.expectNone(PubkeyDirectoryPayload.class, d -> !d.entries().isEmpty());
    }

    @Test
    void changedIdentityIsWarnedAndThePinKept() throws Exception {
        // Registering pins ben's first key pair.
        ServerJobsClient ben = player("ben");
        byte[] pinned = ben.ePub();
        leave(ben);
        // The pin is read back under again.uuid, so the same name maps to the same uuid. The new
        // client holds a freshly generated identity.
        ServerJobsClient again = join("ben");
        byte[] msg = ServerNetHandlers.registerSignedMessage(again.uuid, again.xPub(), again.ePub());
        again.send(new RegisterPubkeyPayload(again.xPub(), again.ePub(), Signing.sign(again.id.ed25519Private(), msg),
                Optional.empty(), new byte[0]));
        again.awaitSystem("doesn't match the one the server saved");
        // The read runs on the server thread, and the stored Ed25519 key is still the first one.
        assertArrayEquals(pinned, onServer(() -> PlayerPubkeyData.get(server).get(again.uuid).ed25519()));
    }

    @Test
    void createThreadRefusals() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben"), cat = player("cat");
        ServerJobsClient stranger = join("stranger");
        // A thread id and key that are never sent through create(), used to build malformed
        // requests.
        Made t = new Made(UUID.randomUUID(), com.garletro.peanutschat.crypto.ThreadKey.generate());
        // The member list leaves out the sender.
        ann.send(new CreateThreadPayload(t.id(), DM, List.of(ben.uuid, cat.uuid), List.of(wrap(ann, ben, t), wrap(ann, cat, t))));
        ann.awaitSystem("(sender not in members)");
        // Two members but only one wrap.
        ann.send(new CreateThreadPayload(t.id(), DM, List.of(ann.uuid, ben.uuid), List.of(wrap(ann, ann, t))));
        ann.awaitSystem("(wrappedKeys count mismatch)");
        // The counts agree, but the second wrap is for cat while the member is ben.
        ann.send(new CreateThreadPayload(t.id(), DM, List.of(ann.uuid, ben.uuid), List.of(wrap(ann, ann, t), wrap(ann, cat, t))));
        ann.awaitSystem("(wrappedKeys / members mismatch)");
        // stranger joined but never registered, so he counts as unknown.
        ann.create(DM, stranger);
        ann.awaitSystem("(unknown member " + stranger.uuid + ")");

        // With the second flag set, group invites to ben are refused, while the DM below still
        // goes through.
        ben.send(new BlockSettingsPayload(false, true));
        ben.sync();
        ann.create(GROUP, ben, cat);
        ann.awaitSystem("ben has group invites disabled");
        Made dm = ann.create(DM, ben);
        ben.await(ThreadCreatedPayload.class);
        // cat blocks ann, so a DM from ann to cat is refused.
        cat.send(new BlockUserPayload(ann.uuid, true));
        cat.sync();
        ann.create(DM, cat);
        ann.awaitSystem("cat has you blocked");

        // Reusing the id of the DM just created is refused as a duplicate. ben's only
        // ThreadCreated was already taken by the await above, so any new one would show.
        ann.send(new CreateThreadPayload(dm.id(), DM, List.of(ann.uuid, ben.uuid), List.of(wrap(ann, ann, dm), wrap(ann, ben, dm))));
        ann.awaitSystem("(duplicate id)");
        ben.expectNone(ThreadCreatedPayload.class);
    }

    @Test
    void threadCapOf50ForTheCreator() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben");
        // Fifty creations each send ann a ThreadCreated. Waiting for all fifty ensures the
        // fifty-first is judged after the count has reached 50.
        for (int i = 0; i < 50; i++) ann.create(DM, ben);
        for (int i = 0; i < 50; i++) ann.await(ThreadCreatedPayload.class);
        ann.create(DM, ben);
        ann.awaitSystem("thread cap reached (50)");
    }

    @Test
    void sendMessageRefusalCodes() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben"), cat = player("cat");
        Made t = ann.create(DM, ben);
        ben.await(ThreadCreatedPayload.class);
        // The right key but an unknown thread id.
        ann.say(new Made(UUID.randomUUID(), t.key()), 1, "nowhere");
        assertEquals(MessageRejectedPayload.REASON_NO_THREAD, ann.await(MessageRejectedPayload.class).reason());
        // cat is not a member of the DM.
        cat.say(t, 1, "intruder");
        assertEquals(MessageRejectedPayload.REASON_NOT_A_MEMBER, cat.await(MessageRejectedPayload.class).reason());
        ben.id = cat.id; // ben signs with a key the server did not pin for him
        ben.say(t, 1, "forged");
        MessageRejectedPayload bad = ben.await(MessageRejectedPayload.class);
        assertEquals(MessageRejectedPayload.REASON_BAD_SIG, bad.reason());
        // The refusal reports -1 as the last seq, since ben has no accepted message in the thread.
        assertEquals(-1, bad.serverLastSeq());
        // ann's first message uses seq 5 and is accepted. The repeat of 5 is refused as a replay,
        // with 5 reported as the last seq.
        ann.say(t, 5, "five");
        ann.say(t, 5, "five again");
        MessageRejectedPayload r = ann.await(MessageRejectedPayload.class);
        assertEquals(MessageRejectedPayload.REASON_REPLAY, r.reason());
        assertEquals(5, r.serverLastSeq());
        // Nothing but seq 5 reached ben.
        ben.expectNone(IncomingMessagePayload.class, m -> m.seq() != 5);
    }

    static byte[] unsendSig(ServerJobsClient who, UUID tid, long seq) {
        // Unsend signature bytes: an ASCII tag, then the thread id's two halves and the seq, 24
        // bytes after the tag.
        ByteBuffer b = ByteBuffer.allocate("peanutschat-unsend-v1".length() + 24);
        b.put("peanutschat-unsend-v1".getBytes()).putLong(tid.getMostSignificantBits())
                .putLong(tid.getLeastSignificantBits()).putLong(seq);
        return Signing.sign(who.id.ed25519Private(), b.array());
    }


    @Test
    void unsendSignedByAnotherMemberIsIgnored() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben");
        Made t = ann.create(DM, ben);
        ben.await(ThreadCreatedPayload.class);
        ann.say(t, 1, "oops");
        ben.await(IncomingMessagePayload.class);
        // Sent by ann but signed by ben, the other member. The server gives no notice to ben.
        ann.send(new UnsendMessagePayload(t.id(), 1, unsendSig(ben, t.id(), 1)));
        ben.expectNone(MessageUnsentPayload.class);
        ann.send(new UnsendMessagePayload(t.id(), 1, unsendSig(ann, t.id(), 1)));
        // With ann's own signature the unsend reaches ben, naming ann as the sender.
        assertEquals(new MessageUnsentPayload(t.id(), ann.uuid, 1), ben.await(MessageUnsentPayload.class));
    }

    @Test
    void rateLimitAfter20MessagesIn10Seconds() throws Exception {
        ServerJobsClient flooder = player("flooder"), ben = player("floodee");
        Made t = flooder.create(DM, ben);
        ben.await(ThreadCreatedPayload.class);
        // Sends 21 messages back to back. The first 20 fit the window and the 21st is refused.
        for (int seq = 1; seq <= 21; seq++) flooder.say(t, seq, "m" + seq);
        MessageRejectedPayload r = flooder.await(MessageRejectedPayload.class);
        assertEquals(MessageRejectedPayload.REASON_RATE_LIMITED, r.reason());
        assertEquals(21, r.seq());
        // The refused message never reaches ben.
        ben.expectNone(IncomingMessagePayload.class, m -> m.seq() == 21);
    }

    @Test
    void blockedRecipients_dmWarnsSender_groupSkipsSilently() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben"), cat = player("cat");
        Made dm = ann.create(DM, ben);
        Made group = ann.create(GROUP, ben, cat);
        // ben receives two ThreadCreated payloads, and this wait picks the group one.
        ben.await(ThreadCreatedPayload.class, p -> p.threadId().equals(group.id()));
        cat.await(ThreadCreatedPayload.class);
        ben.send(new BlockUserPayload(ann.uuid, true));
        ben.sync();

        ann.say(dm, 1, "blocked dm");
        // In a DM the block is reported to the sender, and no delivery receipt follows.
        ann.awaitSystem("ben has you blocked");
        ann.expectNone(DeliveryReceiptPayload.class);

        // In a group the blocker is skipped: cat still receives the message and ann hears nothing
        // about the block.
        ann.say(group, 1, "to the group");
        cat.await(IncomingMessagePayload.class);
        ann.expectNone(String.class, s -> s.contains("blocked"));
        ben.expectNone(IncomingMessagePayload.class);
    }

    @Test
    void addMemberInviteRules() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben"), cat = player("cat"), dan = player("dan");
        Made g = ann.create(GROUP, ben);
        Made dm = ann.create(DM, cat);
        ben.await(ThreadCreatedPayload.class);
        cat.await(ThreadCreatedPayload.class);
        byte[] key = new byte[60];
        // Adding a member to a DM is refused whoever the invitee is.
        ann.send(new AddMemberPayload(dm.id(), dan.uuid, key));
        ann.awaitSystem("AddMember rejected (not a group)");
        dan.send(new AddMemberPayload(g.id(), cat.uuid, key));
        dan.awaitSystem("AddMember rejected (you are not a member)");
        ann.send(new AddMemberPayload(g.id(), UUID.randomUUID(), key));
        ann.awaitSystem("AddMember rejected (unknown user)");
        // Either flag refuses invites: cat sets the second here, and dan sets the first below.
        cat.send(new BlockSettingsPayload(false, true));
        cat.sync();
        ann.send(new AddMemberPayload(g.id(), cat.uuid, key));
        ann.awaitSystem("cat has group invites disabled");
        dan.send(new BlockSettingsPayload(true, false));
        dan.sync();
        ann.send(new AddMemberPayload(g.id(), dan.uuid, key));
        ann.awaitSystem("dan has group invites disabled");
        // dan clears both flags but blocks ben, so only ben's invite fails.
        dan.send(new BlockSettingsPayload(false, false));
        dan.send(new BlockUserPayload(ben.uuid, true));
        dan.sync();
        ben.send(new AddMemberPayload(g.id(), dan.uuid, key));
        ben.awaitSystem("dan has you blocked");
        ann.send(new AddMemberPayload(g.id(), dan.uuid, key));
        // With nothing in the way, ann's invite succeeds and dan is told the join is his own.
        assertEquals(true, dan.await(MemberJoinedPayload.class).forYou());
        // A repeated add is reported as a no-op rather than refused.
        ann.send(new AddMemberPayload(g.id(), dan.uuid, key));
        ann.awaitSystem("AddMember noop (already a member)");
    }

    @Test
    void removeMemberAdminRuleKeyCoverageAndEpoch() throws Exception {
        ServerJobsClient ann = player("ann"), ben = player("ben"), cat = player("cat");
        Made g = ann.create(GROUP, ben, cat);
        cat.await(ThreadCreatedPayload.class);
        Made next = new Made(g.id(), com.garletro.peanutschat.crypto.ThreadKey.generate());
        // ben is a member but not the admin, so he may not remove cat.
        ben.send(new RemoveMemberPayload(g.id(), cat.uuid, List.of(wrap(ben, ann, next), wrap(ben, ben, next))));
        ben.awaitSystem("only the group admin can remove other members");
        // The new key is wrapped only for ann, not for ben who remains, so the removal is refused
        // and cat is not notified.
        ann.send(new RemoveMemberPayload(g.id(), cat.uuid, List.of(wrap(ann, ann, next))));
        ann.awaitSystem("new-key recipients don't match remaining members");
        cat.expectNone(MemberLeftPayload.class);

        // A member leaving on his own needs no admin right. The wraps cover ann and cat, who
        // remain.
        List<WrappedKeyEntry> forRest = new ArrayList<>(List.of(wrap(ben, ann, next), wrap(ben, cat, next)));
        ben.send(new RemoveMemberPayload(g.id(), ben.uuid, forRest));
        // The first removal gives key epoch 1, and both ann and the leaving ben are told.
        assertEquals(1, ann.await(MemberLeftPayload.class).newKeyEpoch());
        assertEquals(1, ben.await(MemberLeftPayload.class).newKeyEpoch());
        Made last = new Made(g.id(), com.garletro.peanutschat.crypto.ThreadKey.generate());
        // The members are now ann and cat. Removing cat leaves only ann, so one wrap suffices and
        // the epoch becomes 2.
        ann.send(new RemoveMemberPayload(g.id(), cat.uuid, List.of(wrap(ann, ann, last))));
        // cat may still hold a MemberLeft from ben's exit, so the wait filters on the removed
        // member.
        MemberLeftPayload gone = cat.await(MemberLeftPayload.class, m -> m.removedMember().equals(cat.uuid));
        assertEquals(2, gone.newKeyEpoch());
        assertEquals(cat.uuid, gone.removedMember());
        ann.say(last, 1, "after cat");
        // Messages under the new key no longer reach cat.
        cat.expectNone(IncomingMessagePayload.class);
    }
}
