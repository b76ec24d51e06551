// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.channel.IChannel;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A channel over plain TCP sockets. It listens on address:port; each outgoing connection starts with a handshake
 * [int MAGIC][byte n][n address bytes][short port][int heartbeatInterval] naming the sender's listening Host, then carries
 * frames [int len][message bytes] (len 0 is a heartbeat). Each direction between two nodes uses its own
 * connection: messages to a peer go over this node's out-connection to it.
 */
public class TCPChannel<T> implements IChannel<T> {

    private static final Logger logger = LogManager.getLogger(TCPChannel.class);

    public static final String NAME = "TCPChannel";
    public static final String ADDRESS_KEY = "address";
    public static final String PORT_KEY = "port";
    public static final String HEARTBEAT_INTERVAL_KEY = "heartbeat_interval";
    public static final String HEARTBEAT_TOLERANCE_KEY = "heartbeat_tolerance";
    public static final String CONNECT_TIMEOUT_KEY = "connect_timeout";

    public static final String DEFAULT_PORT = "8581";
    public static final String DEFAULT_HB_INTERVAL = "0";
    public static final String DEFAULT_HB_TOLERANCE = "0";
    public static final String DEFAULT_CONNECT_TIMEOUT = "1000";

    static final int MAGIC = 0x42414245;
    static final int MAX_FRAME = 64 * 1024 * 1024;

    private final ISerializer<T> serializer;
    private final ChannelListener<T> listener;
    private final ServerSocket serverSocket;
    private final Host self;
    private final int connectTimeout;
    private final int hbInterval;
    private final int hbTolerance;

    private final Map<Host, OutConnection> outConnections = new ConcurrentHashMap<>();
    private final Set<Socket> inSockets = ConcurrentHashMap.newKeySet();
    private volatile boolean shutdown;

    public TCPChannel(ISerializer<T> serializer, ChannelListener<T> listener, Properties properties)
            throws IOException {
        this.serializer = serializer;
        this.listener = listener;
        String addr = properties.getProperty(ADDRESS_KEY);
        if (addr == null)
            throw new IllegalArgumentException(NAME + " requires the " + ADDRESS_KEY + " property");
        InetAddress address = InetAddress.getByName(addr);
        int port = Integer.parseInt(properties.getProperty(PORT_KEY, DEFAULT_PORT).trim());
        this.connectTimeout = Integer.parseInt(properties.getProperty(CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT).trim());
        this.hbInterval = Integer.parseInt(properties.getProperty(HEARTBEAT_INTERVAL_KEY, DEFAULT_HB_INTERVAL).trim());
        this.hbTolerance = Integer.parseInt(properties.getProperty(HEARTBEAT_TOLERANCE_KEY, DEFAULT_HB_TOLERANCE).trim());

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        this.self = new Host(address, serverSocket.getLocalPort());

        Thread accept = new Thread(this::acceptLoop, NAME + "-accept-" + self);
        accept.setDaemon(true);
        accept.start();
        logger.debug("{} listening on {}", NAME, self);
    }

    /** The Host this channel listens on. */
    public Host getSelf() {
        return self;
    }

    // ---------------------------------------------------------------- IChannel

    @Override
    public void openConnection(Host peer, int connection) {
        if (shutdown)
            return;
        outConnections.computeIfAbsent(peer, h -> new OutConnection(h).begin());
    }

    @Override
    public void sendMessage(T msg, Host peer, int connection) {
        if (shutdown) {
            listener.messageFailed(msg, peer, new IOException("Channel shut down"));
            return;
        }
        while (true) {
            OutConnection c = outConnections.computeIfAbsent(peer, h -> new OutConnection(h).begin());
            if (c.enqueue(msg))
                return;
            outConnections.remove(peer, c);
        }
    }

    @Override
    public void closeConnection(Host peer, int connection) {
        OutConnection c = outConnections.remove(peer);
        if (c != null)
            c.closeLocally();
    }

    @Override
    public void shutdown() {
        shutdown = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Host h : outConnections.keySet())
            closeConnection(h, 0);
        for (Socket s : inSockets)
            closeQuietly(s);
    }

    // ---------------------------------------------------------------- inbound

    private void acceptLoop() {
        while (!shutdown) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (!shutdown)
                    logger.error("{} accept failed on {}: {}", NAME, self, e.getMessage());
                return;
            }
            // Each accepted socket gets its own blocking reader thread in this stub, whereas
            // Babel's TCPChannel runs its connections on Netty event loops.
            Thread t = new Thread(() -> inboundLoop(s), NAME + "-in-" + s.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void inboundLoop(Socket s) {
        inSockets.add(s);
        Host peer = null;
        Throwable cause = null;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            s.setSoTimeout(Math.max(connectTimeout, 10_000));
            if (in.readInt() != MAGIC)
                throw new IOException("Bad handshake from " + s.getRemoteSocketAddress());
            int addrLen = in.readUnsignedByte();
            if (addrLen != 4 && addrLen != 16)
                throw new IOException("Bad handshake address from " + s.getRemoteSocketAddress());
            byte[] addr = new byte[addrLen];
            in.readFully(addr);
            int port = in.readUnsignedShort();
            int peerHb = in.readInt();
            peer = new Host(InetAddress.getByAddress(addr), port);
            s.setSoTimeout(peerHb > 0 && hbTolerance > 0 ? Math.max(hbTolerance, peerHb) : 0);
            listener.deliverEvent(new InConnectionUp(peer));
            while (true) {
                int len = in.readInt();
                if (len == 0)
                    continue;
                if (len < 0 || len > MAX_FRAME)
                    throw new IOException("Bad frame length " + len + " from " + peer);
                byte[] frame = new byte[len];
                in.readFully(frame);
                T msg;
                try {
                    msg = serializer.deserialize(Unpooled.wrappedBuffer(frame));
                } catch (IOException | RuntimeException e) {
                    logger.error("{}: cannot deserialize a message from {}: {}", NAME, peer, e.toString());
                    continue;
                }
                listener.deliverMessage(msg, peer);
            }
        } catch (EOFException e) {
            cause = new IOException("Connection closed by peer");
        } catch (SocketTimeoutException e) {
            cause = new IOException("Heartbeat timeout", e);
        } catch (IOException e) {
            cause = e;
        } finally {
            inSockets.remove(s);
            closeQuietly(s);
            if (peer != null && !shutdown)
                listener.deliverEvent(new InConnectionDown(peer, cause));
        }
    }

    // ---------------------------------------------------------------- outbound

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static final Object POISON = new Object();

    /** One outgoing connection: a writer thread that connects, handshakes and writes queued messages in order. */
    private final class OutConnection {
        private final Host peer;
        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        private final AtomicBoolean finished = new AtomicBoolean();
        private final AtomicBoolean ended = new AtomicBoolean();
        private volatile boolean closedLocally;
        private volatile boolean connected;
        private volatile Socket socket;

        OutConnection(Host peer) {
            this.peer = peer;
        }

        OutConnection begin() {
            Thread t = new Thread(this::writerLoop, NAME + "-out-" + peer);
            t.setDaemon(true);
            t.start();
            return this;
        }

        /** False once this connection is finished (the caller then opens a new one). */
        synchronized boolean enqueue(T msg) {
            if (finished.get())
                return false;
            queue.add(msg);
            return true;
        }

        void closeLocally() {
            closedLocally = true;
            queue.add(POISON);
            Socket s = socket;
            if (s != null)
                closeQuietly(s);
        }

        @SuppressWarnings("unchecked")
        private Queue<T> drainPending() {
            Queue<T> pending = new LinkedList<>();
            synchronized (this) {
                finished.set(true);
                for (Object o : queue)
                    if (o != POISON)
                        pending.add((T) o);
                queue.clear();
            }
            return pending;
        }

        /** Ends the connection once: removes it and raises the event the way it ended calls for. */
        private void finish(Throwable cause, T current) {
            if (!ended.compareAndSet(false, true)) {
                if (current != null)
                    listener.messageFailed(current, peer, cause != null ? cause : new IOException("Connection closed"));
                return;
            }
            outConnections.remove(peer, this);
            Socket s = socket;
            if (s != null)
                closeQuietly(s);
            boolean wasConnected = connected;
            Queue<T> pending = drainPending();
            if (current != null)
                listener.messageFailed(current, peer, cause != null ? cause : new IOException("Connection closed"));
            if (closedLocally || shutdown) {
                for (T m : pending)
                    listener.messageFailed(m, peer, new IOException("Connection closed"));
                return;
            }
            if (wasConnected) {
                listener.deliverEvent(new OutConnectionDown(peer, cause));
                for (T m : pending)
                    listener.messageFailed(m, peer, cause);
            } else {
                listener.deliverEvent(new OutConnectionFailed<>(peer, new LinkedList<>(pending), cause));
                for (T m : pending)
                    listener.messageFailed(m, peer, cause);
            }
        }

        @SuppressWarnings("unchecked")
        private void writerLoop() {
            Socket s = new Socket();
            socket = s;
            DataOutputStream out;
            try {
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(peer.getAddress(), peer.getPort()),
                        connectTimeout > 0 ? connectTimeout : 0);
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                out.writeInt(MAGIC);
                byte[] addr = self.getAddress().getAddress();
                out.writeByte(addr.length);
                out.write(addr);
                out.writeShort(self.getPort());
                out.writeInt(hbInterval);
                out.flush();
            } catch (IOException e) {
                finish(e, null);
                return;
            }
            if (closedLocally) {
                finish(null, null);
                return;
            }
            // What was queued while connecting is written first, so a close on OutConnectionUp still sends it.
            T current = null;
            try {
                for (Object o = queue.peek(); o != null && o != POISON; o = queue.peek())
                    write(out, current = (T) queue.poll());
                out.flush();
            } catch (IOException e) {
                finish(e, current);
                return;
            }
            connected = true;
            listener.deliverEvent(new OutConnectionUp(peer));
            Thread reader = new Thread(this::readerLoop, NAME + "-outwatch-" + peer);
            reader.setDaemon(true);
            reader.start();
            while (true) {
                Object o;
                try {
                    o = hbInterval > 0 ? queue.poll(hbInterval, TimeUnit.MILLISECONDS) : queue.take();
                } catch (InterruptedException e) {
                    finish(e, null);
                    return;
                }
                if (o == POISON && !closedLocally)
                    return; // the watcher saw the connection end and reports it
                if (finished.get() || closedLocally || o == POISON) {
                    finish(null, o == POISON || o == null ? null : (T) o);
                    return;
                }
                try {
                    if (o == null) {
                        out.writeInt(0);
                        out.flush();
                        continue;
                    }
                    write(out, (T) o);
                } catch (IOException e) {
                    finish(e, (T) o);
                    return;
                }
            }
        }

        /** Writes one message's frame, flushed when nothing else is queued; one that cannot be serialized fails alone. */
        private void write(DataOutputStream out, T msg) throws IOException {
            ByteBuf buf = Unpooled.buffer();
            try {
                serializer.serialize(msg, buf);
            } catch (IOException | RuntimeException e) {
                logger.error("{}: cannot serialize a message to {}: {}", NAME, peer, e.toString());
                listener.messageFailed(msg, peer, e);
                return;
            }
            int len = buf.readableBytes();
            out.writeInt(len);
            buf.readBytes(out, len);
            if (queue.isEmpty())
                out.flush();
            listener.messageSent(msg, peer);
        }

        /** Watches the out-connection: the peer never writes on it, so EOF or an error means it is down. */
        private void readerLoop() {
            Throwable cause;
            try {
                int r = socket.getInputStream().read();
                cause = new IOException(r < 0 ? "Connection closed by peer" : "Unexpected data from peer");
            } catch (IOException e) {
                cause = e;
            }
            queue.add(POISON);
            if (!closedLocally)
                finish(cause, null);
        }
    }
}
