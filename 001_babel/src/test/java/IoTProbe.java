import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A micro-Babel probe (the role a phone plays), run inside the test's network namespace. It listens
 * for discovery announcements on the multicast group and prints them; in control mode it then
 * connects to the gateway of the node announcing the given port, shakes hands, sends MSG_INIT,
 * prints the device updates it gets and sends each command "device,action,param,bcast".
 * Args: listen|control group mcastPort iface gatewayPort [command...]
 */
public class IoTProbe {

    public static void main(String[] args) throws Exception {
        String mode = args[0];
        InetSocketAddress group = new InetSocketAddress(args[1], Integer.parseInt(args[2]));
        NetworkInterface iface = NetworkInterface.getByName(args[3]);
        int gatewayPort = Integer.parseInt(args[4]);

        UUID node = null;
        try (MulticastSocket socket = new MulticastSocket(group.getPort())) {
            socket.joinGroup(group, iface);
            // If no matching announcement arrives within 10 s, receive throws
            // SocketTimeoutException and the probe exits with it.
            socket.setSoTimeout(10000);
            byte[] buf = new byte[1024];
            while (node == null) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                ByteBuffer bb = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                byte[] magic = new byte[4];
                bb.get(magic);
                // Datagrams that do not start with the four-byte marker are skipped; the rest are
                // read as a UUID (two longs), a short count of IPv4 addresses, the port and a long
                // period.
                if (!new String(magic).equals("mbma"))
                    continue;
                UUID id = new UUID(bb.getLong(), bb.getLong());
                List<String> addrs = new ArrayList<>();
                for (int n = bb.getShort(); n > 0; n--) {
                    byte[] a = new byte[4];
                    bb.get(a);
                    addrs.add(InetAddress.getByAddress(a).getHostAddress());
                }
                // The port travels as a signed short, so the mask restores values above 32767:
                // 40010 arrives as -25526 and becomes 40010 again.
                int port = bb.getShort() & 0xffff;
                long period = bb.getLong();
                System.out.println("ANNOUNCE " + id + " " + String.join(",", addrs) + " " + port + " " + period);
                if (port == gatewayPort)
                    node = id;
            }
        }
        if (!mode.equals("control"))
            return;

        UUID me = UUID.randomUUID();
        // The gateway is reached on loopback, not on an announced address; the 1 s read timeout
        // lets readFrames recheck its deadline while the gateway is silent.
        try (Socket s = new Socket("127.0.0.1", gatewayPort)) {
            s.setSoTimeout(1000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The handshake frame (type 0, to protocol 31001) goes first; MSG_INIT follows after a
            // 200 ms pause, both with empty payloads.
            send(out, 0, me, node, (short) 31001, new byte[0]);
            Thread.sleep(200);
            send(out, 17001, me, node, (short) 17000, new byte[0]);
            readFrames(in, 3000);
            for (int i = 5; i < args.length; i++) {
                String[] c = args[i].split(",");
                // Each comma-separated field becomes one big-endian short, so "2,4,10,0" makes an
                // 8-byte payload and a 48-byte frame; a non-numeric or out-of-range field throws
                // NumberFormatException.
                ByteBuffer payload = ByteBuffer.allocate(2 * c.length);
                for (String v : c)
                    payload.putShort(Short.parseShort(v));
                send(out, 17002, me, node, (short) 17000, payload.array());
                System.out.println("SENT " + args[i]);
                readFrames(in, 1000);
            }
        }
    }

    /**
     * The length prefix counts the 40 header bytes plus the payload but not itself; the header
     * holds the type, source UUID, source protocol 17000, destination UUID, destination protocol
     * and payload length, and the flush sends each frame at once.
     */
    static void send(DataOutputStream out, int type, UUID src, UUID dst, short dstProto, byte[] payload) throws Exception {
        out.writeShort(40 + payload.length);
        out.writeShort(type);
        out.writeLong(src.getMostSignificantBits());
        out.writeLong(src.getLeastSignificantBits());
        out.writeShort(17000);
        out.writeLong(dst.getMostSignificantBits());
        out.writeLong(dst.getLeastSignificantBits());
        out.writeShort(dstProto);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Prints the frames the gateway sends for a while; device updates as node and device type ids. */
    static void readFrames(DataInputStream in, long forMs) throws Exception {
        long end = System.currentTimeMillis() + forMs;
        while (System.currentTimeMillis() < end) {
            int len;
            try {
                len = in.readUnsignedShort();
            } catch (SocketTimeoutException idle) {
                continue;
            }
            byte[] frame = new byte[len];
            in.readFully(frame);
            ByteBuffer bb = ByteBuffer.wrap(frame);
            short type = bb.getShort();
            // Skips the 40-byte header; an update's payload holds the node UUID, a short count and
            // that many device type ids.
            bb.position(40);
            if (type == 17003) {
                UUID node = new UUID(bb.getLong(), bb.getLong());
                List<Short> devices = new ArrayList<>();
                for (int n = bb.getShort(); n > 0; n--)
                    devices.add(bb.getShort());
                System.out.println("UPDATE " + node + " " + devices);
            } else {
                System.out.println("FRAME " + type);
            }
        }
    }
}
