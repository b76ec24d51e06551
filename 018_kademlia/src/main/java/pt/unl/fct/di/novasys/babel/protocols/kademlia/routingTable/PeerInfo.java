package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SerializationUtils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A Kademlia peer: its node id and the address and port it listens on. Two PeerInfos are equal
 * when their node ids are. lastSeen is set once, when the owner creates its entry, and travels
 * with every copy, so copies of the same peer sort together in a KBucket.
 */
public class PeerInfo {

    /** Width of node ids and keys, in bits (160, as SHA-1). */
    public static final int ID_BITS = 160;

    // Nanoseconds since the epoch, strictly increasing within this JVM.
    private static final AtomicLong lastStamp = new AtomicLong();

    private final BigInteger nodeId;
    private final InetAddress address;
    private final int port;
    private final long lastSeen;

    public PeerInfo(BigInteger nodeId, InetAddress address, int port) {
        this(nodeId, address, port, nextStamp());
    }

    public PeerInfo(BigInteger nodeId, InetAddress address, int port, long lastSeen) {
        this.nodeId = nodeId;
        this.address = address;
        this.port = port;
        this.lastSeen = lastSeen;
    }

    private static long nextStamp() {
        Instant now = Instant.now();
        long nanos = now.getEpochSecond() * 1_000_000_000L + now.getNano();
        return lastStamp.updateAndGet(prev -> Math.max(prev + 1, nanos));
    }

    public BigInteger getNodeId() {
        return nodeId;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public Host getAsHost() {
        return new Host(address, port);
    }

    /** XOR distance between this peer's id and the given id. */
    public BigInteger distance(BigInteger other) {
        return nodeId.xor(other);
    }

    /** Number of leading bits, over ID_BITS, that this peer's id shares with the given id. */
    public int longestCommonPrefix(BigInteger other) {
        return ID_BITS - nodeId.xor(other).bitLength();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeerInfo p && nodeId.equals(p.nodeId);
    }

    @Override
    public int hashCode() {
        return nodeId.hashCode();
    }

    @Override
    public String toString() {
        return nodeId.toString(16) + "@" + (address == null ? "?" : address.getHostAddress()) + ":" + port;
    }

    /** Wire order: node id, address bytes, port, lastSeen. */
    public static final ISerializer<PeerInfo> serializer = new ISerializer<PeerInfo>() {
        @Override
        public void serialize(PeerInfo info, ByteBuf out) throws IOException {
            SerializationUtils.writeBigInteger(info.nodeId, out);
            SerializationUtils.writeBytes(info.address.getAddress(), out);
            out.writeInt(info.port);
            out.writeLong(info.lastSeen);
        }

        @Override
        public PeerInfo deserialize(ByteBuf in) throws IOException {
            BigInteger nodeId = SerializationUtils.readBigInteger(in);
            InetAddress address = InetAddress.getByAddress(SerializationUtils.readBytes(in));
            int port = in.readInt();
            long lastSeen = in.readLong();
            return new PeerInfo(nodeId, address, port, lastSeen);
        }
    };
}
