// Stand-in for Minecraft's Connection (stubs/): one loopback TCP connection carrying
// length-prefixed frames. A frame is: int length (big-endian, of what follows), one kind byte,
// then the kind's body written with DataOutputStream.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Connection {
    /** C2S: player name (UTF). */
    public static final byte LOGIN = 1;
    /** S2C: uuid (2 longs), name (UTF), count + ids (UTF) the server has receivers for. */
    public static final byte LOGIN_OK = 2;
    /** S2C: reason (UTF); the server closes right after. */
    public static final byte KICK = 3;
    /** Both ways: payload id (UTF), then the bytes its registered StreamCodec wrote. */
    public static final byte PAYLOAD = 4;
    /** S2C: the tab list, count + (uuid, name) for each online player. */
    public static final byte PLAYERS = 5;
    /** S2C: a system message (UTF). */
    public static final byte SYSTEM = 6;
    /** C2S: a command line without the slash (UTF). */
    public static final byte COMMAND = 7;

    public static final int MAX_FRAME = 1 << 23;

    /** What one frame carries. */
    public record Frame(byte kind, byte[] body) {
        public DataInputStream in() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    @FunctionalInterface
    public interface BodyWriter {
        void write(DataOutputStream out) throws IOException;
    }

    public interface Handler {
        void frame(Frame frame) throws IOException;

        /** Called once, when the connection ends either way. */
        void closed();
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AtomicBoolean open = new AtomicBoolean(true);

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public static Connection connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        socket.setSoTimeout(10_000); // for the login answer; start() lifts it
        return new Connection(socket);
    }

    public boolean isOpen() {
        return open.get();
    }

    public String remoteAddress() {
        return String.valueOf(socket.getRemoteSocketAddress());
    }

    /** Sends one frame; false when the connection is closed or the write failed (then it closes). */
    public boolean send(byte kind, BodyWriter body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            body.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (out) {
            if (!open.get()) return false;
            try {
                out.writeInt(bytes.size() + 1);
                out.writeByte(kind);
                bytes.writeTo(out);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }
    }

    /** Blocks for the next frame (used for the login step, before {@link #start}). */
    public Frame readFrame() throws IOException {
        int length = in.readInt();
        if (length < 1 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
        byte kind = in.readByte();
        byte[] body = new byte[length - 1];
        in.readFully(body);
        return new Frame(kind, body);
    }

    /** Reads frames on a new daemon thread until the connection ends, then calls {@code closed}. */
    public void start(String threadName, Handler handler) {
        try {
            socket.setSoTimeout(0);
        } catch (IOException ignored) {
            // closed already; the reader ends at once
        }
        Thread t = new Thread(() -> {
            try {
                while (open.get()) handler.frame(readFrame());
            } catch (EOFException ignored) {
                // the other side closed
            } catch (IOException | RuntimeException e) {
                if (open.get()) org.slf4j.LoggerFactory.getLogger("Connection")
                        .info("{} closed: {}", threadName, e.toString());
            } finally {
                close();
                handler.closed();
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        if (open.compareAndSet(true, false)) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }
}
