/*
 * Drives one of three IoT protocols inside a single process, chosen by the first argument, and
 * prints what the devices received. main builds the protocol list and a fixed list of requests for
 * the chosen case, then registers and initialises every protocol and starts Babel. After that, for
 * 038 it triggers gestures; it then waits 1.5 s, and for 035 it reads back the bytes written to
 * the matrix and the LCD. The example protocol sends its queued requests to the chosen destination
 * in init and prints gesture broadcasts it receives. The process ends with an explicit exit.
 */
package examples.iot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import com.pi4j.io.i2c.I2C;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.EagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLcd;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.IoTControlProtocol;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.IoTControlProtocolV2;
import pt.unl.fct.di.tardis.babel.iot.jediprotocol.IoTJediProtocol;

/**
 * The three legacy IoT protocols no Main starts, each on the host stand-ins (pi4j's mock providers,
 * the grovepi stand-ins). The protocol ids clash (037 and 035 are both 8000), so one runs per JVM:
 * <ul>
 * <li>037: IoTControlProtocol gets a text, an emoji, an animation and a colour request; the grovepi
 * stand-ins log what the LCD and matrix show.</li>
 * <li>035: IoTControlProtocolV2 gets the same plus a gesture request; the example prints the
 * commands that reached the mock matrix ("MATRIX hex") and the mock LCD's text ("LCD text").</li>
 * <li>038: IoTJediProtocol watches the (stand-in) gesture sensor and broadcasts each gesture through
 * eager-push gossip; the example performs up, push and wave and prints each delivery
 * ("GESTURE host alias gesture").</li>
 * </ul>
 * <pre>
 * java -cp ... examples.iot.LegacyIoTExample 037|035|038 [port=15500]
 * </pre>
 */
public class LegacyIoTExample extends GenericProtocol {

    public static final short PROTO_ID = 7050;

    /**
     * Requests are sent in order to destination during init. In the 038 case this list is empty
     * and destination stays 0, so nothing is sent.
     */
    private final List<ProtoRequest> requests;
    private final short destination;

    public LegacyIoTExample(List<ProtoRequest> requests, short destination) throws Exception {
        super("LegacyIoTExample", PROTO_ID);
        this.requests = requests;
        this.destination = destination;
        // A delivery prints only when the payload starts with the expected four-byte marker and is
        // followed by three UTF strings. A shorter or otherwise unparsable payload throws and is
        // ignored, so unrelated broadcasts produce no output.
        subscribeNotification(BroadcastDelivery.NOTIFICATION_ID, (BroadcastDelivery d, short from) -> {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(d.getPayload()));
                if (in.readInt() == 0x4A454449) // "JEDI"
                    System.out.println("GESTURE " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
            } catch (Exception notAUserMessage) {
            }
        });
    }

    @Override
    public void init(Properties props) {
        // init is called from main after every protocol is registered, so the destination protocol
        // already exists in Babel when each request is sent.
        for (ProtoRequest r : requests)
            sendRequest(r, destination);
    }

    public static void main(String[] args) throws Exception {
        // the stand-ins report what the devices show in their log
        Configurator.setRootLevel(Level.INFO);
        // With no argument the 037 case runs; any other unknown value reaches the default branch
        // and throws.
        String which = args.length > 0 ? args[0] : "037";
        Babel babel = Babel.getInstance();
        Properties props = Babel.loadConfig(args, null);
        List<ProtoRequest> requests = new ArrayList<>();
        List<GenericProtocol> protocols = new ArrayList<>();
        short destination = 0;

        // Each case adds the protocol under test and, for 037 and 035, the requests to send to it.
        // The two control protocol versions take different request classes with the same simple
        // names, hence the fully qualified names.
        switch (which) {
            case "037" -> {
                protocols.add(new IoTControlProtocol());
                destination = IoTControlProtocol.PROTO_ID;
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowTextRequest("Hello from 037"));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowEmojiRequest(
                        com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix.Emoji.HEART));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.ShowAnimationRequest(
                        com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix.Animation.FIRE));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests.SetDisplayColorRequest(0, 0, 255));
            }
            case "035" -> {
                protocols.add(new IoTControlProtocolV2());
                destination = IoTControlProtocolV2.PROTO_ID;
                DeviceHandle h = new DeviceHandle(DeviceType.GROVE_LED_MATRIX, "Matrix", IoTControlProtocolV2.PROTO_ID);
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowTextRequest(h, "Hello from 035"));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowEmojiRequest(h, GroveLedMatrix.Emoji.HEART));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowAnimationRequest(h, GroveLedMatrix.Animation.FIRE));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.SetDisplayColorRequest(h, 0, 0, 255));
                requests.add(new pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowGestureRequest(h,
                        GroveGestureDetector.PAJ7620GestureType.LEFT));
            }
            case "038" -> {
                Host host = new Host(InetAddress.getByName("127.0.0.1"), Integer.parseInt(props.getProperty("port", "15500")));
                protocols.add(new EagerPushGossipBroadcast("channel.gossip", props, host));
                protocols.add(new IoTJediProtocol(host));
            }
            default -> throw new IllegalArgumentException("Pick 037, 035 or 038");
        }
        // The example goes last in the list, so the protocols it sends to are registered and
        // initialised before its own init sends requests.
        protocols.add(new LegacyIoTExample(requests, destination));
        for (GenericProtocol p : protocols)
            babel.registerProtocol(p);
        // Every protocol is initialised with the same properties, and all of them before
        // babel.start.
        for (GenericProtocol p : protocols)
            p.init(props);
        babel.start();
        System.out.println("STARTED " + which);

        // Each perform call injects one gesture into the gesture detector class, in the order up,
        // push, wave. Each one is expected to come back as one GESTURE line.
        if (which.equals("038")) {
            for (var g : List.of(com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector.PAJ7620GestureType.UP,
                    com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector.PAJ7620GestureType.PUSH,
                    com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector.PAJ7620GestureType.WAVE))
                com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector.perform(g);
        }
        // Gives the protocols 1.5 s to handle requests and deliver broadcasts before the device
        // state is read. Any work still pending when System.exit runs is cut off.
        Thread.sleep(1500);

        if (which.equals("035")) {
            I2C matrix = Pi4JContexts.get().registry().get(GroveLedMatrix.I2C_ID);
            byte[] all = new byte[4096];
            // The read returns the bytes written to the matrix so far. A negative count is clamped
            // to 0, so the loop below then does not run.
            int n = Math.max(0, matrix.read(all, 0, all.length));
            for (int i = 0; i < n; ) {
                // Splits the byte stream into commands by their first byte: 0x06 takes 1 byte,
                // 0x0d takes 7, 0x05 takes 70 and any other byte takes 5. For example, a 0x06
                // followed by a 5-byte command prints two MATRIX lines, of 1 and 5 bytes. The last
                // command is cut off at the bytes actually read.
                int len = switch (all[i]) {
                    case 0x06 -> 1;
                    case 0x0d -> 7;
                    case 0x05 -> 70;
                    default -> 5;
                };
                System.out.println("MATRIX " + HexFormat.of().formatHex(all, i, Math.min(n, i + len)));
                i += len;
            }
            I2C lcd = Pi4JContexts.get().registry().get(GroveLcd.TEXT_I2C_ID);
            StringBuilder text = new StringBuilder();
            try {
                // Reads one character at a time from register 0x40 until the device throws
                // IllegalStateException, which marks the end of the text.
                while (true)
                    text.append((char) lcd.readRegister(0x40));
            } catch (IllegalStateException end) {
            }
            System.out.println("LCD " + text);
        }
        System.out.println("DONE");
        // Exits explicitly rather than waiting for Babel's threads to finish.
        System.exit(0);
    }
}
