// Stand-in for an Arboreal storage server (not available anywhere): listens on address:2400 with the
// runtime's simple client/server framing ([int length][BabelMessage], length 0 is a heartbeat), keeps an
// in-memory value per key space and collection stamped with a hybrid logical clock, answers each
// RequestMessage (401) with a ResponseMessage (402), acknowledges writes that ask for persistence with a
// PersistenceMessage (403), and tells every client the server host list in a ReconfigurationMessage (404)
// when it connects and whenever the list changes.
// Usage: ArborealServer <address> [host:port ...] (the host list; default: this server).
package stubs.arboreal;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.PersistenceMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.ReconfigurationMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.RequestMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.ResponseMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.HybridTimestamp;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.Operation;
import pt.unl.fct.di.novasys.babel.core.BabelMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.network.data.Host;

public final class ArborealServer implements AutoCloseable {

    public static final int PORT = 2400;
    private static final short PROTO = 400;
    private static final int MAX_FRAME = 64 * 1024 * 1024;

    private record Stored(byte[] value, HybridTimestamp hlc) {
    }

    private final ServerSocket serverSocket;
    private final BabelMessageSerializer serializer = new BabelMessageSerializer(new HashMap<>());
    private final Set<DataOutputStream> clients = ConcurrentHashMap.newKeySet();
    // key space -> collection -> value; guarded by this, like clock.
    private final Map<String, Map<String, Stored>> store = new HashMap<>();
    private HybridTimestamp clock = new HybridTimestamp(0, 0);
    private volatile List<Host> hosts;

    public ArborealServer(InetAddress address, List<Host> hosts) throws IOException {
        serializer.registerProtoSerializer(RequestMessage.ID, RequestMessage.serializer);
        serializer.registerProtoSerializer(ResponseMessage.ID, ResponseMessage.serializer);
        serializer.registerProtoSerializer(PersistenceMessage.ID, PersistenceMessage.serializer);
        serializer.registerProtoSerializer(ReconfigurationMessage.ID, ReconfigurationMessage.serializer);
        this.serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(address, PORT));
        this.hosts = hosts.isEmpty() ? List.of(new Host(address, PORT)) : List.copyOf(hosts);
        Thread acceptor = new Thread(this::accept, "ArborealServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Replaces the server host list and announces it to every connected client.
     */
    public void reconfigure(List<Host> newHosts) {
        hosts = List.copyOf(newHosts);
        for (DataOutputStream client : clients)
            send(client, new ReconfigurationMessage(hosts));
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "ArborealServer-" + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    System.err.println("Accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
            clients.add(out);
            send(out, new ReconfigurationMessage(hosts));
            while (true) {
                int length = in.readInt();
                if (length == 0)
                    continue;
                if (length < 0 || length > MAX_FRAME)
                    throw new IOException("Bad frame length " + length);
                byte[] frame = new byte[length];
                in.readFully(frame);
                ProtoMessage msg = serializer.deserialize(Unpooled.wrappedBuffer(frame)).getMessage();
                if (msg instanceof RequestMessage request)
                    handle(request, out);
                else
                    System.err.println("Unexpected message " + msg.getId());
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            if (out != null)
                clients.remove(out);
        }
    }

    private void handle(RequestMessage request, DataOutputStream out) {
        Operation op = request.getOp();
        if (op instanceof Operation.WriteOperation write) {
            HybridTimestamp hlc;
            synchronized (this) {
                hlc = tick();
                store.computeIfAbsent(write.getKeySpace(), k -> new HashMap<>())
                        .put(write.getCollection(), new Stored(write.getValue().clone(), hlc));
            }
            send(out, new ResponseMessage(request.getOpId(), hlc, new byte[0]));
            if (write.getPersistence() > 0)
                send(out, new PersistenceMessage(request.getOpId()));
        } else {
            Stored stored;
            synchronized (this) {
                stored = store.getOrDefault(op.getKeySpace(), Map.of()).get(op.getCollection());
            }
            send(out, stored == null ? new ResponseMessage(request.getOpId(), null, new byte[0])
                    : new ResponseMessage(request.getOpId(), stored.hlc(), stored.value()));
        }
    }

    /**
     * Advances the hybrid clock: wall-clock milliseconds, or the logical counter when the wall
     * clock has not moved past the last timestamp.
     */
    private HybridTimestamp tick() {
        long now = System.currentTimeMillis();
        clock = now > clock.getPhysical() ? new HybridTimestamp(now, 0) : new HybridTimestamp(clock.getPhysical(), clock.getLogical() + 1);
        return clock;
    }

    private void send(DataOutputStream out, ProtoMessage msg) {
        ByteBuf buf = Unpooled.buffer();
        try {
            serializer.serialize(new BabelMessage(msg, PROTO, PROTO), buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            synchronized (out) {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Send failed: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ArborealServer <address> [host:port ...]");
            System.exit(1);
        }
        List<Host> hosts = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] hp = args[i].split(":");
            hosts.add(new Host(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
        }
        ArborealServer server = new ArborealServer(InetAddress.getByName(args[0]), hosts);
        System.out.println("Arboreal stand-in on " + args[0] + ":" + PORT + ", hosts " + server.hosts);
        Thread.currentThread().join();
    }
}
