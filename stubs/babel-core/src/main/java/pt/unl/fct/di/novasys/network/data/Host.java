// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.network.data;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/** A node address: IPv4 address and port. On the wire: 4 address bytes and an unsigned short port. */
public class Host implements Comparable<Host> {

    private final InetAddress address;
    private final int port;

    public Host(InetAddress address, int port) {
        this.address = address;
        this.port = port & 0xFFFF;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Host)) return false;
        Host other = (Host) o;
        return port == other.port && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        return 31 * (address == null ? 0 : address.hashCode()) + port;
    }

    @Override
    public String toString() {
        return (address == null ? "null" : address.getHostAddress()) + ":" + port;
    }

    @Override
    public int compareTo(Host o) {
        byte[] a = address.getAddress();
        byte[] b = o.address.getAddress();
        int c = Arrays.compareUnsigned(a, b);
        return c != 0 ? c : Integer.compare(port, o.port);
    }

    public static final ISerializer<Host> serializer = new ISerializer<>() {
        @Override
        public void serialize(Host host, ByteBuf out) throws IOException {
            byte[] addr = host.getAddress().getAddress();
            if (addr.length != 4)
                throw new IOException("Only IPv4 hosts can be serialized: " + host);
            out.writeBytes(addr);
            out.writeShort(host.getPort());
        }

        @Override
        public Host deserialize(ByteBuf in) throws IOException {
            if (in.readableBytes() < 6)
                throw new IOException("Not enough bytes for a Host");
            byte[] addr = new byte[4];
            in.readBytes(addr);
            int port = in.readUnsignedShort();
            return new Host(InetAddress.getByAddress(addr), port);
        }
    };
}
