// Stand-in for an Engage storage server (not available anywhere): listens on address:2400 with the
// runtime's simple client/server framing ([int length][BabelMessage], length 0 is a heartbeat), keeps an
// in-memory value per key space and collection with its causal vector clock, and answers each
// EngageRequestMessage (401) with an EngageResponseMessage (402). A write merges the writer's clock
// into the value's clock and advances this server's entry; a read returns the value and its clock.
// Usage: EngageServer <address>
package stubs.engage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.adapters.engage.messages.EngageRequestMessage;
import pt.unl.fct.di.novasys.babel.adapters.engage.messages.EngageResponseMessage;
import pt.unl.fct.di.novasys.babel.adapters.engage.utils.Clock;
import pt.unl.fct.di.novasys.babel.adapters.engage.utils.EngageOperation;
import pt.unl.fct.di.novasys.babel.core.BabelMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;

public final class EngageServer implements AutoCloseable {

    public static final int PORT = 2400;
    private static final short PROTO = 400;
    private static final int MAX_FRAME = 64 * 1024 * 1024;

    private record Stored(byte[] value, Clock clock) {
    }

    private final String id;
    private final ServerSocket serverSocket;
    private final BabelMessageSerializer serializer = new BabelMessageSerializer(new HashMap<>());
    // key space -> collection -> value; guarded by this.
    private final Map<String, Map<String, Stored>> store = new HashMap<>();

    public EngageServer(InetAddress address) throws IOException {
        serializer.registerProtoSerializer(EngageRequestMessage.ID, EngageRequestMessage.serializer);
        serializer.registerProtoSerializer(EngageResponseMessage.ID, EngageResponseMessage.serializer);
        this.serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(address, PORT));
        this.id = address.getHostAddress() + ":" + PORT;
        Thread acceptor = new Thread(this::accept, "EngageServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * This server's entry name in the vector clocks.
     */
    public String getId() {
        return id;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "EngageServer-" + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    System.err.println("Accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                if (length == 0)
                    continue;
                if (length < 0 || length > MAX_FRAME)
                    throw new IOException("Bad frame length " + length);
                byte[] frame = new byte[length];
                in.readFully(frame);
                ProtoMessage msg = serializer.deserialize(Unpooled.wrappedBuffer(frame)).getMessage();
                if (msg instanceof EngageRequestMessage request)
                    send(out, handle(request));
                else
                    System.err.println("Unexpected message " + msg.getId());
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private synchronized EngageResponseMessage handle(EngageRequestMessage request) {
        EngageOperation op = request.getOp();
        Map<String, Stored> collections = store.computeIfAbsent(op.getKeySpace(), k -> new HashMap<>());
        Stored stored = collections.get(op.getCollection());
        if (op instanceof EngageOperation.WriteOperation write) {
            Clock clock = new Clock();
            if (stored != null)
                clock.merge(stored.clock());
            clock.merge(write.getClock());
            clock.increment(id);
            collections.put(op.getCollection(), new Stored(write.getValue().clone(), clock));
            return new EngageResponseMessage(request.getOpId(), copy(clock), new byte[0]);
        }
        if (stored == null)
            return new EngageResponseMessage(request.getOpId(), null, new byte[0]);
        return new EngageResponseMessage(request.getOpId(), copy(stored.clock()), stored.value());
    }

    private static Clock copy(Clock clock) {
        Clock c = new Clock();
        c.merge(clock);
        return c;
    }

    private void send(DataOutputStream out, ProtoMessage msg) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        serializer.serialize(new BabelMessage(msg, PROTO, PROTO), buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: EngageServer <address>");
            System.exit(1);
        }
        EngageServer server = new EngageServer(InetAddress.getByName(args[0]));
        System.out.println("Engage stand-in on " + server.getId());
        Thread.currentThread().join();
    }
}
