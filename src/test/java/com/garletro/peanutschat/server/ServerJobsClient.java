/*
 * A test player that talks to the running server over the framed connection. The constructor logs
 * in and reads the assigned uuid and advertised channel ids, then hands incoming frames to a
 * handler that decodes payloads or system strings into a shared inbox. Tests send payloads or
 * commands, then call await, which removes the first matching inbox item or fails after WAIT_MS.
 * sync makes a round trip so that expectNone can inspect the inbox once earlier server output has
 * arrived. The identity keys seal and sign messages the way the mod's client does.
 */
package com.garletro.peanutschat.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.IdentityCodec;
import com.garletro.peanutschat.crypto.MessageCrypto;
import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.crypto.ThreadKey;
import com.garletro.peanutschat.net.ServerNetHandlers;
import com.garletro.peanutschat.net.payload.BlockUserPayload;
import com.garletro.peanutschat.net.payload.BlockedListSyncPayload;
import com.garletro.peanutschat.net.payload.CreateThreadPayload;
import com.garletro.peanutschat.net.payload.IncomingMessagePayload;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryPayload;
import com.garletro.peanutschat.net.payload.RegisterPubkeyPayload;
import com.garletro.peanutschat.net.payload.SendMessagePayload;
import com.garletro.peanutschat.net.payload.WrappedKeyEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.impl.networking.Payloads;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * A test player on the stand-in's real transport: logs in by name, sends the mod's payloads
 * (encoded with their registered codecs) and keeps what the server sends back (payloads decoded
 * the same way, system messages as strings).
 */
final class ServerJobsClient implements AutoCloseable {
    /**
     * Bound in milliseconds for every wait here and in the base test class.
     */
    static final long WAIT_MS = 5000;

    final String name;
    final UUID uuid;
    final List<Identifier> advertised = new ArrayList<>();
    /**
     * Replaceable: joinRegistered can swap in a given identity, and tests may overwrite it to sign
     * with another player's key.
     */
    Identity id = Identity.generate();
    /**
     * Set by register, and null until then.
     */
    PubkeyDirectoryPayload directory;
    private final Connection conn;
    /**
     * Written by the frame handler and read by test code, so every access holds its monitor.
     * notifyAll wakes await.
     */
    private final List<Object> inbox = new ArrayList<>();

    private ServerJobsClient(MinecraftServer server, String name) throws IOException {
        this.name = name;
        conn = Connection.connect("localhost", server.getPort());
        // The login frame carries only the name. The reply must be LOGIN_OK, or the assertion
        // fails before the fields are read.
        conn.send(Connection.LOGIN, out -> out.writeUTF(name));
        Connection.Frame ok = conn.readFrame();
        DataInputStream in = ok.in();
        assertEquals(Connection.LOGIN_OK, ok.kind(), "login refused");
        // Reply layout: the uuid as two longs, one string that is read and dropped, then a count
        // followed by that many channel ids.
        uuid = new UUID(in.readLong(), in.readLong());
        in.readUTF();
        for (int n = in.readInt(); n > 0; n--) advertised.add(Identifier.parse(in.readUTF()));
        // From here incoming frames go to this handler. Its inbox writes are synchronized because
        // they run alongside test code.
        conn.start("test client " + name, new Connection.Handler() {
            @Override public void frame(Connection.Frame f) throws IOException {
                DataInputStream d = f.in();
                Object got = switch (f.kind()) {
                    case Connection.PAYLOAD -> {
                        Identifier pid = Identifier.parse(d.readUTF());
                        // The payload id selects the clientbound codec. The rest of the frame is
                        // the encoded body.
                        yield Payloads.decode(Payloads.CLIENTBOUND, pid, d.readAllBytes());
                    }
                    case Connection.SYSTEM -> d.readUTF();
                    // Any other frame kind yields null and is dropped.
                    default -> null;
                };
                if (got != null) synchronized (inbox) { inbox.add(got); inbox.notifyAll(); }
            }

            @Override public void closed() {}
        });
    }

    static ServerJobsClient join(MinecraftServer server, String name) throws IOException {
        return new ServerJobsClient(server, name);
    }

    /** Joins and registers the identity (pinned on first contact). */
    static ServerJobsClient joinRegistered(MinecraftServer server, String name, Identity identity) throws IOException {
        ServerJobsClient c = join(server, name);
        // A null identity keeps the one generated at construction.
        if (identity != null) c.id = identity;
        c.register();
        return c;
    }

    void send(CustomPacketPayload p) {
        conn.send(Connection.PAYLOAD, out -> {
            // Frame body: the type id as UTF, then the serverbound encoding. This mirrors the
            // layout the handler reads for clientbound frames.
            out.writeUTF(p.type().id().toString());
            out.write(Payloads.encode(Payloads.SERVERBOUND, p));
        });
    }

    void command(String line) {
        conn.send(Connection.COMMAND, out -> out.writeUTF(line));
    }

    byte[] xPub() { return IdentityCodec.x25519PublicBytes(id.x25519Public()); }

    byte[] ePub() { return IdentityCodec.ed25519PublicBytes(id.ed25519Public()); }

    /** Sends the registration the client sends on join, and keeps the first directory that lists it. */
    void register() {
        // Signs the server's registration bytes for this uuid and both public keys, so the
        // signature ties the keys to this login.
        byte[] msg = ServerNetHandlers.registerSignedMessage(uuid, xPub(), ePub());
        send(new RegisterPubkeyPayload(xPub(), ePub(), Signing.sign(id.ed25519Private(), msg), Optional.empty(), new byte[0]));
        // Waits for a directory listing this uuid with this Ed25519 key. Earlier directories
        // without it stay in the inbox.
        directory = await(PubkeyDirectoryPayload.class, d -> d.entries().stream().anyMatch(e -> e.uuid().equals(uuid)
                && Arrays.equals(e.ed25519Pub(), ePub())));
    }

    /** Creates a thread of this player with the others, wrapping a fresh key for each member. */
    Made create(byte kind, ServerJobsClient... others) {
        UUID tid = UUID.randomUUID();
        ThreadKey key = ThreadKey.generate();
        List<UUID> members = new ArrayList<>(List.of(uuid));
        // The creator also gets a copy wrapped to its own X25519 key, so wraps lists every member,
        // creator first, in member order.
        List<WrappedKeyEntry> wraps = new ArrayList<>(List.of(new WrappedKeyEntry(uuid, key.wrapFor(id, id.x25519Public(), tid))));
        for (ServerJobsClient o : others) {
            members.add(o.uuid);
            wraps.add(new WrappedKeyEntry(o.uuid, key.wrapFor(id, o.id.x25519Public(), tid)));
        }
        send(new CreateThreadPayload(tid, kind, members, wraps));
        return new Made(tid, key);
    }

    record Made(UUID id, ThreadKey key) {}

    /** Sends text as the client does: sealed with the thread key, signed with the identity key. */
    void say(Made t, long seq, String text) {
        // Sealing binds the thread id, sender and seq. The signature covers the thread id, seq and
        // ciphertext as the server's messageSignedBytes lays them out.
        MessageCrypto.Sealed s = MessageCrypto.seal(t.key(), t.id(), uuid, seq, text.getBytes(StandardCharsets.UTF_8));
        byte[] sig = Signing.sign(id.ed25519Private(), ServerNetHandlers.messageSignedBytes(t.id(), seq, s.ciphertext()));
        send(new SendMessagePayload(t.id(), seq, s.ciphertext(), s.nonce(), sig));
    }

    static String open(Made t, IncomingMessagePayload m) {
        // Opens with the sender and seq taken from the received payload, so it succeeds only with
        // the key the message was sealed under.
        return new String(MessageCrypto.open(t.key(), t.id(), m.sender(), m.seq(), m.nonce(), m.ciphertext()), StandardCharsets.UTF_8);
    }

    /** Waits for the first kept payload of the type that passes the test, and takes it. */
    @SuppressWarnings("unchecked")
    <T> T await(Class<T> type, Predicate<T> test) {
        // One deadline covers the whole wait, so wakeups for non-matching items don't extend it.
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (inbox) {
            while (true) {
                for (int i = 0; i < inbox.size(); i++) {
                    Object o = inbox.get(i);
                    // Scans oldest first and removes the match. Each await consumes one item, and
                    // two awaits for the same type take two items in arrival order.
                    if (type.isInstance(o) && test.test((T) o)) return (T) inbox.remove(i);
                }
                long left = end - System.currentTimeMillis();
                // fail always throws. The return is there only for the generic return type.
                if (left <= 0) return fail(name + " got no " + type.getSimpleName() + "; inbox: " + inbox);
                // wait releases the monitor so the handler can add items, and each notifyAll
                // restarts the scan from the oldest item.
                try { inbox.wait(left); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    <T> T await(Class<T> type) { return await(type, x -> true); }

    /**
     * Matches system strings by substring, so callers pass a distinctive part of the text.
     */
    String awaitSystem(String part) { return await(String.class, s -> s.contains(part)); }

    /**
     * A round trip through the server thread (unblocking a random id answers with the block
     * list): everything the server sent this player before is then in the inbox.
     */
    void sync() {
        // A random id that no player holds, so blocking and then unblocking it leaves the real
        // block list unchanged.
        UUID marker = UUID.randomUUID();
        send(new BlockUserPayload(marker, true));
        await(BlockedListSyncPayload.class, b -> b.blocked().contains(marker));
        // Removes older block-list syncs, which also lack the marker and would otherwise satisfy
        // the second await before the unblock is answered.
        synchronized (inbox) { inbox.removeIf(o -> o instanceof BlockedListSyncPayload); } // older ones
        send(new BlockUserPayload(marker, false));
        await(BlockedListSyncPayload.class, b -> !b.blocked().contains(marker));
    }

    /** After a sync: nothing of the type that passes the test was received. */
    <T> void expectNone(Class<T> type, Predicate<T> test) {
        // Only output the server produced before this round trip is covered.
        sync();
        synchronized (inbox) {
            for (Object o : inbox) {
                @SuppressWarnings("unchecked") boolean hit = type.isInstance(o) && test.test((T) o);
                // Unlike await, matching items are only inspected, not removed.
                assertTrue(!hit, name + " got unexpected " + o);
            }
        }
    }

    <T> void expectNone(Class<T> type) { expectNone(type, x -> true); }

    void clear() { synchronized (inbox) { inbox.clear(); } }

    @Override public void close() { conn.close(); }
}
