// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.simpleclientserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.channel.IChannel;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerDownEvent;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerFailedEvent;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerUpEvent;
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
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A client channel with one connection to the server named by address:port. Frames are [int len][message bytes]
 * both ways, with no handshake (len 0 is a heartbeat). Events and received messages reach the listener on the
 * channel's own reader thread.
 */
public class SimpleClientChannel<T> implements IChannel<T> {

    private static final Logger logger = LogManager.getLogger(SimpleClientChannel.class);

    public static final String NAME = "SimpleClientChannel";
    public static final String ADDRESS_KEY = "address";
    public static final String PORT_KEY = "port";
    public static final String HEARTBEAT_INTERVAL_KEY = "heartbeat_interval";
    public static final String HEARTBEAT_TOLERANCE_KEY = "heartbeat_tolerance";
    public static final String CONNECT_TIMEOUT_KEY = "connect_timeout";

    public static final String DEFAULT_PORT = "13174";
    public static final String DEFAULT_CONNECT_TIMEOUT = "1000";

    static final int MAX_FRAME = 64 * 1024 * 1024;

    private final ISerializer<T> serializer;
    private final ChannelListener<T> listener;
    private final Host server;
    private final int connectTimeout;
    private final int hbInterval;
    private final int hbTolerance;

    private enum State {DISCONNECTED, CONNECTING, CONNECTED}

    private State state = State.DISCONNECTED;
    private Socket socket;
    private DataOutputStream out;
    private final List<T> pending = new ArrayList<>();
    private Thread heartbeat;

    public SimpleClientChannel(ISerializer<T> serializer, ChannelListener<T> listener, Properties properties)
            throws UnknownHostException {
        this.serializer = serializer;
        this.listener = listener;
        String addr = properties.getProperty(ADDRESS_KEY);
        if (addr == null)
            throw new IllegalArgumentException(NAME + " requires the " + ADDRESS_KEY + " property");
        InetAddress address = InetAddress.getByName(addr);
        int port = Integer.parseInt(properties.getProperty(PORT_KEY, DEFAULT_PORT).trim());
        this.server = new Host(address, port);
        this.connectTimeout = Integer.parseInt(properties.getProperty(CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT).trim());
        this.hbInterval = Integer.parseInt(properties.getProperty(HEARTBEAT_INTERVAL_KEY, "0").trim());
        this.hbTolerance = Integer.parseInt(properties.getProperty(HEARTBEAT_TOLERANCE_KEY, "0").trim());
    }

    public Host getServer() {
        return server;
    }

    /** Connects to the configured server (the Host argument is ignored); ServerUp or ServerFailed follows. */
    @Override
    public synchronized void openConnection(Host peer, int connection) {
        if (state != State.DISCONNECTED)
            return;
        state = State.CONNECTING;
        Socket s = new Socket();
        socket = s;
        // This stub uses one blocking thread per connection, whereas Babel's client channel runs
        // on a Netty event loop.
        Thread t = new Thread(() -> run(s), NAME + "-" + server);
        t.setDaemon(true);
        t.start();
    }

    /** Sends to the server (the Host argument is ignored); queued while connecting. */
    @Override
    public void sendMessage(T msg, Host peer, int connection) {
        ByteBuf buf = Unpooled.buffer();
        try {
            serializer.serialize(msg, buf);
        } catch (IOException | RuntimeException e) {
            listener.messageFailed(msg, server, e);
            return;
        }
        synchronized (this) {
            if (state == State.CONNECTING) {
                pending.add(msg);
                return;
            }
            if (state == State.DISCONNECTED) {
                listener.messageFailed(msg, server, new IOException("Not connected to " + server));
                return;
            }
            try {
                writeFrame(buf);
            } catch (IOException e) {
                listener.messageFailed(msg, server, e);
                closeQuietly(socket);
                return;
            }
        }
        listener.messageSent(msg, server);
    }

    @Override
    public synchronized void closeConnection(Host peer, int connection) {
        if (socket != null)
            closeQuietly(socket);
        state = State.DISCONNECTED;
        socket = null;
    }

    @Override
    public void shutdown() {
        closeConnection(null, 0);
    }

    private void writeFrame(ByteBuf buf) throws IOException {
        int len = buf.readableBytes();
        out.writeInt(len);
        buf.readBytes(out, len);
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
    }

    private void run(Socket s) {
        DataInputStream in;
        List<T> toSend;
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(server.getAddress(), server.getPort()), Math.max(connectTimeout, 0));
            if (hbTolerance > 0)
                s.setSoTimeout(hbTolerance);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (this) {
                if (socket != s)
                    throw new IOException("Connection closed locally");
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                state = State.CONNECTED;
                toSend = new ArrayList<>(pending);
                pending.clear();
            }
        } catch (IOException e) {
            List<T> failed;
            synchronized (this) {
                if (socket == s) {
                    state = State.DISCONNECTED;
                    socket = null;
                }
                failed = new ArrayList<>(pending);
                pending.clear();
            }
            closeQuietly(s);
            listener.deliverEvent(new ServerFailedEvent(server, e));
            for (T m : failed)
                listener.messageFailed(m, server, e);
            return;
        }
        listener.deliverEvent(new ServerUpEvent(server));
        for (T m : toSend)
            sendMessage(m, server, 0);
        if (hbInterval > 0)
            startHeartbeat(s);

        Throwable cause;
        try {
            while (true) {
                int len = in.readInt();
                if (len == 0)
                    continue;
                if (len < 0 || len > MAX_FRAME)
                    throw new IOException("Bad frame length " + len + " from " + server);
                byte[] frame = new byte[len];
                in.readFully(frame);
                T msg;
                try {
                    msg = serializer.deserialize(Unpooled.wrappedBuffer(frame));
                } catch (IOException | RuntimeException e) {
                    logger.error("{}: cannot deserialize a message from {}: {}", NAME, server, e.toString());
                    continue;
                }
                listener.deliverMessage(msg, server);
            }
        } catch (EOFException e) {
            cause = new IOException("Connection closed by server " + server);
        } catch (SocketTimeoutException e) {
            cause = new IOException("Heartbeat timeout from server " + server, e);
        } catch (IOException e) {
            cause = e;
        }
        boolean local;
        synchronized (this) {
            local = socket != s;
            if (!local) {
                state = State.DISCONNECTED;
                socket = null;
            }
        }
        closeQuietly(s);
        if (!local)
            listener.deliverEvent(new ServerDownEvent(server, cause));
    }

    private void startHeartbeat(Socket s) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(hbInterval);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (socket != s || state != State.CONNECTED)
                        return;
                    try {
                        out.writeInt(0);
                        out.flush();
                    } catch (IOException e) {
                        closeQuietly(s);
                        return;
                    }
                }
            }
        }, NAME + "-hb-" + server);
        t.setDaemon(true);
        heartbeat = t;
        t.start();
    }
}
