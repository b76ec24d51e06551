/*
 * Runs one Babel node that hosts the membership, gossip and global-view protocols together with
 * IoT control protocols, and drives a small gesture demo on attached Grove devices. main derives
 * three hosts from the config, registers and initialises every protocol, and then starts Babel.
 * init binds a TCP channel, registers handlers and asks the control protocols to register four
 * devices. Each reply stores a device handle, and once all four exist the game requests reactive
 * detection of the up, down, left and right gestures. Gestures draw arrows on the matrix and
 * neighbour changes appear on the LCD, while timers stamped with an action time restore a display
 * only if no newer action happened since.
 */
package pt.unl.fct.di.novasys.babel.iot.game;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.EpidemicGlobalView;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.iot.game.timer.CleanUpTimer;
import pt.unl.fct.di.novasys.babel.iot.game.timer.MainGameTimer;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.EagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.NetworkingUtilities;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.novasys.iot.device.i2c.utils.LedMatrixUtils;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.Threshold;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.DigitalOutputControlProtocol;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.I2CInputControlProtocol;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.I2COutputControlProtocol;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.notifications.GestureNotification;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.replies.GestureInputReply;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.input.GetReactiveGestureRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ClearDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetChainableLEDColorRGBRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowTextRequest;

public class BabelReactionGame extends GenericProtocol {

	static {
		// Static initialisers run in textual order, so these properties are set before the logger
		// field below calls LogManager.getLogger.
		System.setProperty("log4j.configurationFile", "log4j2.xml");
		System.setProperty("java.net.preferIPv4Stack", "true");
	}

	private static final Logger logger = LogManager.getLogger(BabelReactionGame.class);

	//Protocol information, to register in babel
	public final static String PROTO_NAME = "BabelReactionDemo";
	public final static short PROTO_ID = 6666;

	/**
	 * Resolves to the key "BabelReactionDemo.port", and when it is absent the port defaults to
	 * 9999.
	 */
	public static final String PARAM_PORT = PROTO_NAME + ".port";
	public static final String DEFAULT_PORT = "9999";
	/**
	 * Port used to rewrite every neighbour host, so set entries differ only by address and not by
	 * the remote protocol's port.
	 */
	private int network_port;
	
	public static final String PARAM_ADDRESS = PROTO_NAME + ".address";

	private int channelId;
	private Host myself;

	/**
	 * Config key whose value, default 26, is passed as the line argument when registering the
	 * chainable RGB device.
	 */
	public static final String LED_PORT = "led.line";
	public static final String LED_PORT_DEFAULT = "26";
	
	//Handle to devices
	private DeviceHandle matrixDevice, gestureDevice, ledDevice, lcdDevice;
	
	//Aliases to be assigned to the devices
	private static final String MATRIX_ALIAS = "Matrix", GESTURE_ALIAS = "Gesture", LEDS_ALIAS = "Led", LCD_ALIAS = "LCD";
	
	//Set to have distinct neighbours
	private Set<Host> neighbors;
	
	//Gap between cleanups to avoid spamming
	private static final long CLEAN_UP_PERIOD = 2000;
	
	//Devices are ready to use
	private boolean ready;

	private int deviceLine;
	
	//How many leds in the line
	private int numberOfLeds;
	
	//Flags to decide if should perform cleanups
	private long lastActionTimestamp = 0, timestampOfLastCleanUp;
	
	//Message to display on the LCD
	private String statusMessage;
	
	/**
	 * Handles stay null until registration replies arrive, and the LCD shows "Booting..." text
	 * only after something sends statusMessage.
	 */
	public BabelReactionGame( ) {
		super(PROTO_NAME, PROTO_ID);
		ready = false;
		timestampOfLastCleanUp = 0;
		statusMessage = "Booting...";
		neighbors = new HashSet<>();
	}


	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
		
		// Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts init
		// before any channel exists.
		network_port = Integer.parseInt(props.getProperty(PARAM_PORT, DEFAULT_PORT));
		
		//region Create the TCP channel for the network
		Properties channelProps = new Properties();
		// The bind address is taken from the protocol's own address key, then babel.address, then
		// the first non-loopback IPv4 address on babel.interface that answers within the timeout.
		String address=null;
		String port=null;
		try {
			if(props.containsKey(PARAM_ADDRESS))
				address = props.getProperty(PARAM_ADDRESS);

			// The port always gets a value here because DEFAULT_PORT is supplied as the fallback.
			port = props.getProperty(PARAM_PORT, DEFAULT_PORT);

			if(address == null && props.containsKey("babel.address"))
				address = props.getProperty("babel.address");
			if(address == null && props.containsKey("babel.interface")) {
				// getByName returns null when no interface has that name, and the resulting
				// exception is wrapped by the catch below.
				NetworkInterface ni = NetworkInterface.getByName(props.getProperty("babel.interface"));
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					InetAddress addr = ia.getAddress();
					// isReachable may block for up to 1000 ms per address, so a slow interface
					// delays init.
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isReachable(1000)) {
						address = addr.getHostAddress();
						break;
					}
				}
			}

			if(port == null && props.containsKey("babel.port"))
				port = props.getProperty("babel.port");

			if(address == null)
				throw new RuntimeException("Could not determine the address to bind.");
			if(port == null)
				throw new RuntimeException("Could not determine the port to bind.");

			// The host is built from the resolved address and the textual port.
			myself = new Host(InetAddress.getByName(address), Integer.parseInt(port));

			logger.debug("Configuring Channel (server): " + address + ":" + port);
			channelProps.setProperty("address", address);
			channelProps.setProperty("port", port); //The port to bind to
		} catch (Exception e) {
			// Every failure while resolving the address or port, including the explicit
			// RuntimeExceptions above, ends up wrapped here.
			throw new RuntimeException("Cannot determine the interface and address to bind to", e);
		}

		try {
			System.err.println("Initializing Application channel:");
			for (Object k : channelProps.keySet())
				System.err.println("\t" + k + ": " + channelProps.getProperty((String) k));

			// The channel binds to the address and port that were copied into channelProps.
			channelId = createChannel("TCPChannel", channelProps);

		} catch ( IOException e) {
			throw new RuntimeException("Could not initialize the Application TCP Chaanel: " + e.getMessage());
		}
		//endregion

		setDefaultChannel(channelId);
		
		// Handlers are registered before the device requests are sent, so the replies that arrive
		// later have somewhere to go.
		registerTimerHandler((short) 666, this::handleMainGameTimer);
		registerTimerHandler((short) 667, this::handleCleanUpTimer);
		registerReplyHandler((short) 4010, this::handleRegisterIoTDeviceReply);
		registerReplyHandler((short) 4016, this::handleGestureInputReply);
		subscribeNotification((short) 4020, this::handleGestureNotification);
		subscribeNotification((short) 401, this::handleNeighborUpNotification);
		subscribeNotification((short) 402, this::handleNeighborDownNotification);
		
		numberOfLeds = 1;
		
		deviceLine = Integer.parseInt(props.getProperty(LED_PORT, LED_PORT_DEFAULT));
		
		// Four registration requests go to protocol IDs 4003, 4001 and 4000 (twice), and their
		// replies may return to handleRegisterIoTDeviceReply in any order.
		sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_CHAINABLE_RGB, LEDS_ALIAS, deviceLine), (short) 4003);
		sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_GESTURE_DETECTOR, GESTURE_ALIAS), (short) 4001);
		sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_LED_MATRIX, MATRIX_ALIAS), (short) 4000);
		sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_LCD, LCD_ALIAS), (short) 4000);
	}
	
	/**
	 * Stores the handle that matches the reply's device type, prepares that device, and starts the
	 * game once all four handles are set; any failed registration ends the process.
	 */
	public void handleRegisterIoTDeviceReply(RegisterIoTDeviceReply rep, short protocolId) {
		if(rep.isSuccessful()) {
			if(rep.getDeviceType() == DeviceType.GROVE_CHAINABLE_RGB) {
				
				this.ledDevice = rep.getDeviceHandle();
				
				// An alias mismatch terminates the JVM instead of continuing with a handle the
				// game cannot identify.
				if(!ledDevice.getDeviceAlias().equals(LEDS_ALIAS)) {
					//dont expect requests from anyone else
					System.err.println("Incorrect answer received, expected alias '" + LEDS_ALIAS + "' received '" + ledDevice.getDeviceAlias() + "'");
					System.exit(1);
				}
				
				//set all leds to off
				sendRequest(new SetChainableLEDColorRGBRequest(ledDevice, (byte)0, (byte)0, (byte)0, (byte)0), protocolId);
				
			} else if(rep.getDeviceType() == DeviceType.GROVE_LCD) {
				
				this.lcdDevice = rep.getDeviceHandle();
				
				if(!lcdDevice.getDeviceAlias().equals(LCD_ALIAS)) {
					//dont expect requests from anyone else
					System.err.println("Incorrect answer received, expected alias '" + LCD_ALIAS + "' received '" + lcdDevice.getDeviceAlias() + "'");
					System.exit(1);
				}
				
				// Sending empty text blanks the LCD until all devices are ready.
				sendRequest(new ShowTextRequest(lcdDevice, ""), protocolId);
				
			} else if(rep.getDeviceType() == DeviceType.GROVE_LED_MATRIX) {
				
				this.matrixDevice = rep.getDeviceHandle();
				
				if(!matrixDevice.getDeviceAlias().equals(MATRIX_ALIAS)) {
					//dont expect requests from anyone else
					System.err.println("Incorrect answer received, expected alias '" + MATRIX_ALIAS + "' received '" + matrixDevice.getDeviceAlias() + "'");
					System.exit(1);
				}
				
			} else if(rep.getDeviceType() == DeviceType.GROVE_GESTURE_DETECTOR) {
				
				this.gestureDevice = rep.getDeviceHandle();
				
				if(!this.gestureDevice.getDeviceAlias().equals(GESTURE_ALIAS)) {
					//dont expect requests from anyone else
					System.err.println("Incorrect answer received, expected alias '" + GESTURE_ALIAS + "' received '" + gestureDevice.getDeviceAlias() + "'");
					System.exit(1);
				}
				
			} else {
				System.err.print("Unknown Device was registered: " + rep.getDeviceType() + "(" + rep.getDeviceAlias() + ")" );
			}
			
			
			//After a device is successfully registered, check if all are ready
			if(ledDevice != null && lcdDevice != null && matrixDevice != null && gestureDevice != null) {
				statusMessage = "All devices are ready";
				
				// The stamp is refreshed so that any pending CleanUpTimer from a neighbour change
				// no longer matches and will not overwrite this message.
				timestampOfLastCleanUp = System.currentTimeMillis();
				sendRequest(new ShowTextRequest(lcdDevice, statusMessage), (short) 4000);
				
				sendRequest(new SetDisplayColorRequest(matrixDevice, 0, 128, 128), (short) 4000);
	
				Set<GroveGestureDetector.PAJ7620GestureType> gestures = Set.of(GroveGestureDetector.PAJ7620GestureType.UP, GroveGestureDetector.PAJ7620GestureType.DOWN, GroveGestureDetector.PAJ7620GestureType.LEFT, GroveGestureDetector.PAJ7620GestureType.RIGHT);
				// Threshold.any over the four directions asks for a reaction to any one of them.
				Threshold<GroveGestureDetector.PAJ7620GestureType> t = Threshold.any(gestures);
				
				ready = true;
				
				// Gesture detection is requested only here, after every handle is set, because the
				// gesture handlers dereference matrixDevice.
				sendRequest(new GetReactiveGestureRequest(gestureDevice, t), (short) 4001);
				
				sendRequest(new SetDisplayColorRequest(matrixDevice, 0, -1, 0), (short) 4000);
			}
			
		} else {
			System.err.println("Failed to register Device: " + rep.getDeviceType() + " (" + rep.getDeviceAlias() + ") error: " + rep.getErrorMessage());
			System.exit(1);
		}
		

	}
	
	/**
	 * Handles the direct reply to the gesture request: on success it recolours the matrix and
	 * schedules a restore 2000 ms later.
	 */
	public void handleGestureInputReply(GestureInputReply rep, short protocolId) {
		System.err.println("Received GestureInputReply Success: " + rep.isSuccessful());
		if(rep.isSuccessful()) {
			
			System.out.println("Got gesture");
			
			sendRequest(new SetDisplayColorRequest(matrixDevice, 0, 0, 255), (short) 4000);
			
			// Stamping before scheduling ties this timer to the latest action, so an older pending
			// MainGameTimer will no longer match.
			lastActionTimestamp = System.currentTimeMillis();
			setupTimer(new MainGameTimer(lastActionTimestamp), CLEAN_UP_PERIOD); //wait 2 seconds to do clean up
		} else {
			System.err.println("Failed to receive gesture info: " + rep.getErrorMessage());
		}
	}
	
	/**
	 * Example: a gesture at 1000 schedules timer(1000) and a second at 3000 schedules timer(3000).
	 * When timer(1000) fires, the field holds 3000 and nothing happens, so only timer(3000) clears
	 * the matrix.
	 */
	public void handleMainGameTimer(MainGameTimer t, long time) {
		if(lastActionTimestamp == t.getTimestamp())
			sendRequest(new ClearDisplayRequest(matrixDevice), (short) 4000);
	}
	
	/**
	 * Restores statusMessage only if no neighbour change or readiness update has restamped the
	 * field since this timer was created.
	 */
	public void handleCleanUpTimer(CleanUpTimer t, long time) {
		if(timestampOfLastCleanUp == t.getTimestamp())
			sendRequest(new ShowTextRequest(lcdDevice, statusMessage), (short) 4000);
	}
	
	public void handleNeighborUpNotification(NeighborUp not, short proto) {
		// Only notifications from protocol 450 are counted, so the same peer reported by other
		// membership protocols is not added twice.
		if(proto != 450) return; //If the neighbour is from another protocol ignore
		
		Host neighbor = convertHostToLocalAddress(not.getPeer());
		
		if(neighbors.add(neighbor)) { //Returns false if Set already contains the neighbour (not the first time receiving the Notification)
			// Before the LCD is registered the set is still updated, but nothing is shown and no
			// timer is scheduled.
			if(lcdDevice != null) {
				timestampOfLastCleanUp = System.currentTimeMillis();
				sendRequest(new ShowTextRequest(lcdDevice, "New Neighbor: " + neighbor + " Current neighbors: " + neighbors.size()), (short) 4000);
				setupTimer(new CleanUpTimer(timestampOfLastCleanUp), CLEAN_UP_PERIOD); //wait 2 seconds to do clean up
			}
		}
	}
	
	public void handleNeighborDownNotification(NeighborDown not, short proto) {
		if(proto != 450) return; //If the neighbour is from another protocol ignore
		
		Host neighbor = convertHostToLocalAddress(not.getPeer());
		
		// Removal uses the same address rewriting as addition, so it matches the entry whatever
		// port the peer reports.
		if(neighbors.remove(neighbor)) { //Returns false if Set didn't contained the neighbour
			if(lcdDevice != null) {
				timestampOfLastCleanUp = System.currentTimeMillis();
				sendRequest(new ShowTextRequest(lcdDevice, "Lost Neighbor: " + neighbor + " Current neighbors: " + neighbors.size()), (short) 4000);
				setupTimer(new CleanUpTimer(timestampOfLastCleanUp), CLEAN_UP_PERIOD); //wait 2 seconds to do clean up
			}
		}
	}

	/**
	 * The remote port is discarded and replaced by this node's configured application port.
	 */
	private Host convertHostToLocalAddress(Host remote) {
		return new Host(remote.getAddress(), this.network_port);
	}

	/**
	 * Maps each direction to the matching arrow bitmap on the matrix, then stamps and schedules a
	 * restore.
	 */
	private void handleGestureNotification(GestureNotification not, short protocolId) {
		
		switch(not.getValue()) {
			case UP:{
				sendRequest(new ShowDisplayRequest(matrixDevice, LedMatrixUtils.encodeArrow(LedMatrixUtils.Arrow.ARROW_UP)), (short) 4000);
				break;
			}
			case DOWN:{
				sendRequest(new ShowDisplayRequest(matrixDevice, LedMatrixUtils.encodeArrow(LedMatrixUtils.Arrow.ARROW_DOWN)), (short) 4000);
				break;
			}
			case LEFT:{
				sendRequest(new ShowDisplayRequest(matrixDevice, LedMatrixUtils.encodeArrow(LedMatrixUtils.Arrow.ARROW_LEFT)), (short) 4000);
				break;
			}
			case RIGHT:{
				sendRequest(new ShowDisplayRequest(matrixDevice, LedMatrixUtils.encodeArrow(LedMatrixUtils.Arrow.ARROW_RIGTH)), (short) 4000);
				break;
			}
			// Any other gesture returns before stamping, so the previous arrow's timer still
			// decides when the matrix clears.
			default: {
				return;
			}
		}
		
		lastActionTimestamp = System.currentTimeMillis();
		// The arrow stays 4000 ms, twice the 2000 ms used after a gesture reply.
		setupTimer(new MainGameTimer(lastActionTimestamp), 4000); //wait 4 seconds to return to default image
	}

	public static void main(String[] args) throws Exception {

		// Get an instance of the Babel system
		Babel babel = Babel.getInstance();
		
		// Arguments are merged with the default file "tardis.props" by Babel.loadConfig.
		Properties props = Babel.loadConfig( args, "tardis.props");
		
		String address = null;
		// Here babel.interface takes priority over babel.address, which is the opposite of the
		// order init uses for the channel.
		if(props.containsKey("babel.interface")) {
			address = NetworkingUtilities.getAddress(props.getProperty("babel.interface"));
		}else if(props.containsKey("babel.address")) {
			address = props.getProperty("babel.address");
		}
		
		int port = -1;
		if(props.containsKey("babel.port")) {
			port = Integer.parseInt(props.getProperty("babel.port"));
		}
		
		Host hyparviewHost = null;
		Host gossipHost = null;
		Host gViewHost = null;
		
		// Example: babel.port=10000 gives HyParView 10000, gossip 10002 and the global view 10004,
		// so the three protocols never share a port.
		if(address != null && port != -1) {
			
			//ip:port -> used for hyparview
			hyparviewHost = new Host(InetAddress.getByName(address), port);
			
			//ip:port+2 -> used for gossip
			gossipHost = new Host(InetAddress.getByName(address), port + 2);
			
			//ip:port+4 -> used for gossip gVIew
			gViewHost = new Host(InetAddress.getByName(address), port + 4);
			
		} else {
			// Without both an address and a port no protocol host can be built, so the process
			// exits.
			System.err.println("Configuration must contain one of 'babel.interface' or 'babel.address' and the 'babel.port'");
			System.exit(1);
		}
		
		BabelReactionGame game = new BabelReactionGame();
        DigitalOutputControlProtocol dout = new DigitalOutputControlProtocol();
        I2COutputControlProtocol i2cout = new I2COutputControlProtocol();
        I2CInputControlProtocol i2cin = new I2CInputControlProtocol();
        EpidemicGlobalView gview = new EpidemicGlobalView("GView", props, gViewHost);
		EagerPushGossipBroadcast gossip = new EagerPushGossipBroadcast("Gossip", props, gossipHost);
		HyParView hyparview = new HyParView("HyParView", props, hyparviewHost);
		
		// Register application
		babel.registerProtocol(hyparview);
		// Every protocol is registered with Babel before any of them is initialised.
		babel.registerProtocol(gossip);
		babel.registerProtocol(gview);
		babel.registerProtocol(dout);
		babel.registerProtocol(i2cout);
		babel.registerProtocol(i2cin);
		babel.registerProtocol(game);

		// Init the protocol. This should be done after creating all protocols, and registering all channels
		hyparview.init( props );
		gossip.init( props );
        gview.init(props);
        dout.init(props);
        i2cout.init(props);
        i2cin.init(props);
        // The game is initialised last because its init sends registration requests to the control
        // protocols initialised just above.
        game.init(props);


        System.out.println("Setup is complete.");
		
		// Start babel and protocol threads
		babel.start();


		// babel.start launches the protocol threads, and only after this do replies, notifications
		// and timers reach the handlers.
		System.out.println("System is running.");
	}
}
