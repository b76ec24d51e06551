/*
 * Acts as a node that reports receive records to a statistics monitor over a TCP channel. main
 * builds the node and monitor hosts from the settings, registers and initialises the protocol, and
 * starts Babel. After waiting half a second it calls report, which sends one record per message
 * id, and the process then stays up for time ms. init must run before report, because it creates
 * the channel, registers the record serializer and opens the connection.
 */
package examples.monitor;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.ReceiveRecord;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.SendRecordMessage;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A node that reports to 006's statistics monitor that it received broadcast messages
 * {@code msg-0 .. msg-(messages-1)} (the same ids on every sender), one receive record per message,
 * over TCP. Arguments: {@code address=127.0.0.2 port=6001 monitor=127.0.0.1:6000 messages=3 hops=1}.
 */
public class RecordSender extends GenericProtocol {

    private final Host self;
    private final Host monitor;

    public RecordSender(Host self, Host monitor) {
        super("RecordSender", (short) 6667);
        this.self = self;
        this.monitor = monitor;
    }

    @Override
    public void init(Properties props) throws java.io.IOException {
        Properties p = new Properties();
        p.setProperty("address", self.getAddress().getHostAddress());
        p.setProperty("port", "" + self.getPort());
        // The channel binds to this node's own address and port, taken from self rather than from
        // the loaded properties.
        int channel = createChannel("TCPChannel", p);
        registerMessageSerializer(channel, SendRecordMessage.MSG_ID, SendRecordMessage.serializer);
        openConnection(monitor);
    }

    void report(int messages, int hops) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < messages; i++) {
            // Name-based UUIDs derived from msg-i give the same id on every sender, so the monitor
            // sees all senders receiving the same messages.
            UUID id = UUID.nameUUIDFromBytes(("msg-" + i).getBytes(StandardCharsets.UTF_8));
            // The send time is set 10 ms per hop before now; for example, hops=3 gives a record
            // sent 30 ms before it was received. All records in one call share the same now.
            ReceiveRecord r = new ReceiveRecord(id, now - 10L * hops, now, hops, self);
            sendMessage(new SendRecordMessage(r), (short) 6666, monitor);
            System.out.println("SENT " + r);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = Babel.loadConfig(args, "none");
        // The monitor setting is split at ':' into host and port; without a port part, m[1] is
        // missing and main throws.
        String[] m = props.getProperty("monitor", "127.0.0.1:6000").split(":");
        Host self = new Host(InetAddress.getByName(props.getProperty("address", "127.0.0.2")),
                Integer.parseInt(props.getProperty("port", "6001")));
        RecordSender sender = new RecordSender(self, new Host(InetAddress.getByName(m[0]), Integer.parseInt(m[1])));
        Babel babel = Babel.getInstance();
        babel.registerProtocol(sender);
        sender.init(props);
        babel.start();
        Thread.sleep(500);
        sender.report(Integer.parseInt(props.getProperty("messages", "3")), Integer.parseInt(props.getProperty("hops", "1")));
        // the monitor counts a node while its connection is up: keep it open until stopped
        Thread.sleep(Long.parseLong(props.getProperty("time", "600000")));
        System.exit(0);
    }
}
