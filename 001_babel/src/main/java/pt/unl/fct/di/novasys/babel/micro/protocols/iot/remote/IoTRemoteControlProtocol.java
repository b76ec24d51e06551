/*
 * Routes remote commands to the IoT output devices attached to this node (a chainable RGB LED, an
 * LED matrix and an LCD), and tells peers and connected probes which of those devices exist. init
 * registers the handlers and asks the device control protocols to register each device. Each
 * successful reply is exported back to this same protocol, stored by device type id, and announced
 * to peers by broadcast and to probes as MSG_DEVICE_UPDATE messages, with a repeat announcement
 * every 30 s. Broadcasts that arrive either ask for an announcement, carry another node's device
 * list (kept and forwarded to probes), or carry a device operation that runs locally. Probes send
 * MSG_INIT to register themselves and MSG_CMD to issue commands. Nothing is sent to probes until
 * localNodeID has been set by the identity notification.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications.MicroBabelDisconnectedProbe;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications.MicroBabelIdentityInformation;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelDiscoveryRegister;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelExternalMessage;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelExternalRequest;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data.CellPhoneCommand;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data.MassDeviceOperation;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data.RegisteredDevices;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data.RequestAnnouncement;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.requests.ExportIoTDeviceRequest;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.requests.UnexportIoTDeviceRequest;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.timers.AnnounceDevicesTimer;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.timers.BlinkTimer;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ClearDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetMultipleChainableLEDColorRGBRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowAnimationRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowEmojiRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowTextRequest;

/**
 * Babel Protocol implementation for interpreting MicroBabelExternalRequests and MicroBabelExternalMessages
 * It lights up leds and controls actuators based on received messages
 *
 */
public class IoTRemoteControlProtocol extends GenericProtocol {
	
	//broadcastTargetID
	public static final short UNICAST_OP = 0;
	/**
	 * A MSG_CMD payload marks a broadcast command by setting its fourth short to 1, the same value
	 * as this constant; any other value means the command runs on this node.
	 */
	public static final short BROADCAST_OP = 1;
	//device types ids
	public static final short DEVICE_TYPE_LED_RGB = 1;
	public static final short DEVICE_TYPE_LED_MATRIX = 2;
	public static final short DEVICE_TYPE_LCD_DISPLAY = 3;
	//device actions
	public static final short DEVICE_ACTION_ON = 1;
	/**
	 * Actions 1 to 3 apply only to the RGB LED. SHOW_TEXT and CLEAR also apply to the LCD, and
	 * SET_MATRIX is used only when a command carries an extra byte array.
	 */
	public static final short DEVICE_ACTION_BLINK = 2;
	public static final short DEVICE_ACTION_OFF = 3;
	public static final short DEVICE_ACTION_SHOW_EMOJI = 4;
	public static final short DEVICE_ACTION_CLEAR = 5;
	public static final short DEVICE_ACTION_SHOW_ANIMATION = 6;
	public static final short DEVICE_ACTION_SET_COLOR = 7;
	public static final short DEVICE_ACTION_SHOW_TEXT = 8;
	public static final short DEVICE_ACTION_SET_LETTER = 9;
	public static final short DEVICE_ACTION_SET_SYMBOL = 10;
	public static final short DEVICE_ACTION_SET_MATRIX = 11;
	//device params
	public static final short DEVICE_PARAM_COLOR_RED = 1;
	/**
	 * Color ids index the colors table built in the constructor. BLACK has a table entry, but the
	 * matrix pixel mapping has no case for it and uses its default byte.
	 */
	public static final short DEVICE_PARAM_COLOR_GREEN = 2;
	public static final short DEVICE_PARAM_COLOR_BLUE = 3;
	public static final short DEVICE_PARAM_COLOR_WHITE = 4;
	public static final short DEVICE_PARAM_COLOR_ORANGE = 5;
	public static final short DEVICE_PARAM_COLOR_YELLOW = 6;
	public static final short DEVICE_PARAM_COLOR_CYAN = 7;
	public static final short DEVICE_PARAM_COLOR_PURPLE = 8;
	public static final short DEVICE_PARAM_COLOR_PINK = 9;
	public static final short DEVICE_PARAM_COLOR_BLACK = 10;
	//external message types
	public static final short MSG_INIT = 17001;
	/**
	 * MSG_INIT registers the sending probe, MSG_CMD carries an 8-byte command, and
	 * MSG_DEVICE_UPDATE is the only type this protocol sends out to probes.
	 */
	public static final short MSG_CMD = 17002;
	public static final short MSG_DEVICE_UPDATE = 17003;
	//device params 2
	public static final short DEVICE_PARAM_TEXT_HELLO = 1;
	/**
	 * These values of deviceParam select fixed LCD strings for SHOW_TEXT; any other value leaves
	 * the display unchanged.
	 */
	public static final short DEVICE_PARAM_TEXT_YES = 2;
	public static final short DEVICE_PARAM_TEXT_NO = 3;
	
	//Proto ID
	public final static short PROTOCOL_ID = 17000;
	public final static String PROTOCOL_NAME = "IotRemoveControlProtocol";
	
	//Params
	public final static String PAR_BCAST_PROTO = "iot.remote.control.bcast";
	public final static short DEFAULT_BCAST_PROTO = 1600;
	public final static String PAR_IOT_CONTROL_PROTO = "iot.remote.control.iotcontrol";
	public final static short DEFAULT_IOT_CONTROL_PROTO = 4000;
	public final static String PAR_LED_LINE = "iot.remote.control.led.line";
	public final static String DEFAULT_LED_LINE = "5";
	
	/**
	 * Delay in milliseconds between blink toggles, so one full on-and-off cycle of a blinking LED
	 * takes 2000 ms.
	 */
	public final static long BLINK_PERIOD = 1000L;
	
	/**
	 * Exported local devices keyed by device type id. Only the first export of a type is kept.
	 */
	private final HashMap<Short, DeviceHandle> localDeviceHandles;
	/**
	 * Device type ids last advertised by each remote node, replaced as a whole on each new
	 * advertisement and removed when a node advertises an empty set.
	 */
	private final HashMap<UUID, Set<Short>> remoteDevices;
	/**
	 * Holds the same sets as remoteDevices, keyed by the broadcast sender's host instead of the
	 * node id.
	 */
	private final HashMap<Host, Set<Short>> remoteDevicesByHost;
	/**
	 * Probes that sent MSG_INIT and have not since been reported as disconnected; every
	 * MSG_DEVICE_UPDATE goes to each of them.
	 */
	private final HashSet<UUID> connectedProbes;
	private final Host hostID;
	/**
	 * Null until the identity notification arrives; while null, device updates are not sent and
	 * only commands addressed to the zero UUID are accepted.
	 */
	private UUID localNodeID;
	private short bcastProtoId;
	
	private static final Logger logger = LogManager.getLogger(IoTRemoteControlProtocol.class);
	
	/**
	 * Id of the pending one-shot blink timer, or null when the LED is not blinking. Blink ticks
	 * whose id differs from it are dropped, which is how cancelling a blink takes effect.
	 */
	private Long blinkerTimerID;
	/**
	 * Non-null exactly while the 30-second periodic announcement timer exists, which the export
	 * and unexport handlers keep tied to having at least one local device.
	 */
	private Long announceTimerID;
	
	/**
	 * Maps a color param id to the three bytes passed as the three color components to the LED or
	 * the matrix display color.
	 */
	private final Map<Short, byte[]> colors;
	
	/**
	 * Constructor to the IoTRemoteControlProtocol
	 * 
	 * @param hostID The hosts network identifier
	 */
	public IoTRemoteControlProtocol(Host hostID) {
		super(PROTOCOL_NAME, PROTOCOL_ID);
		this.hostID = hostID;
		this.localDeviceHandles = new HashMap<Short, DeviceHandle>();
		this.remoteDevices = new HashMap<UUID, Set<Short>>();
		this.remoteDevicesByHost = new HashMap<Host, Set<Short>>();
		this.connectedProbes = new HashSet<UUID>();
		this.localNodeID = null;
		this.blinkerTimerID = null;
		this.announceTimerID = null;
		this.colors = new HashMap<Short, byte[]>();
		
		// Used by ON, BLINK, the blink ticks and SET_COLOR; a color id missing from this table
		// falls back to three 0xff bytes at each of those uses.
		this.colors.put(DEVICE_PARAM_COLOR_RED, new byte[] {(byte) 0xff, (byte) 0x00, (byte) 0x00});
		this.colors.put(DEVICE_PARAM_COLOR_GREEN, new byte[] {(byte) 0x00, (byte) 0xff, (byte) 0x00});
		this.colors.put(DEVICE_PARAM_COLOR_BLUE, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0xff});
		this.colors.put(DEVICE_PARAM_COLOR_WHITE, new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff});
		this.colors.put(DEVICE_PARAM_COLOR_ORANGE, new byte[] {(byte) 0xff, (byte) 0xa5, (byte) 0x00});
		this.colors.put(DEVICE_PARAM_COLOR_YELLOW, new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0x00});
		this.colors.put(DEVICE_PARAM_COLOR_CYAN, new byte[] {(byte) 0x00, (byte) 0xff, (byte) 0xff});
		this.colors.put(DEVICE_PARAM_COLOR_PURPLE, new byte[] {(byte) 0x80, (byte) 0x00, (byte) 0x80});
		this.colors.put(DEVICE_PARAM_COLOR_PINK, new byte[] {(byte) 0xff, (byte) 0xc0, (byte) 0xcb});
		this.colors.put(DEVICE_PARAM_COLOR_BLACK, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00});
		
	}

	/**
	 * The handlers are registered before the device registration requests go out, so every
	 * RegisterIoTDeviceReply finds its handler.
	 */
	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
		
		//In case no broadcast protocol has been specified we will use the default
		if(props.containsKey(PAR_BCAST_PROTO)) {
			// Short.parseShort throws NumberFormatException if the property is not a valid short,
			// which aborts init.
			bcastProtoId = Short.parseShort(props.getProperty(PAR_BCAST_PROTO));
		}else {
			bcastProtoId = DEFAULT_BCAST_PROTO;
		}
		
		//Register Request Handlers for the Remote Device Handle Export API (part 1)
		this.registerRequestHandler((short) 17001, this::handleExportIoTDeviceRequest);
		this.registerRequestHandler((short) 17002, this::handleUnexportIoTDeviceRequest);
		
		//Register Notification and Requests Handlers for the External Communication
		this.registerRequestHandler((short) 31001, this::handleMicroBabelExternalRequest);
		// Subscribes to the identity, broadcast-delivery and probe-disconnect notifications that
		// drive the rest of the protocol.
		this.subscribeNotification((short) 31001, this::handleMicroBabelIdentityInformationNotification);
		this.subscribeNotification((short) 501, this::handleBroadcastMessage);
		this.subscribeNotification((short) 31002, this::handleMicroBabelDisconnectedProbeNotification);
		
		//Register the Timer Handler that drives the LED blinking
		this.registerTimerHandler((short) 17001, this::uponBlinkTimer);
		
		//Register myself so that MicroBabel Controller knows that I exist and then the external communication will start to work
		this.sendRequest(new MicroBabelDiscoveryRegister(PROTOCOL_ID, PROTOCOL_NAME), (short) 31001);
		
		//Register handler for the DeviceExport timer
		this.registerTimerHandler((short) 17002, this::handleAnnounceDevicesTimer);
		
		//Register the local devices with the control protocols; each one that registers is exported to this protocol
		this.registerReplyHandler(RegisterIoTDeviceReply.REPLY_ID, this::handleRegisterIoTDeviceReply);
		// The LED line is read as an int, defaulting to 5, and is passed only with the chainable
		// RGB registration.
		int ledLine = Integer.parseInt(props.getProperty(PAR_LED_LINE, DEFAULT_LED_LINE));
		// The RGB LED registers with protocol 4003, which is also where LED color requests are
		// sent later; the matrix and LCD go to DEFAULT_IOT_CONTROL_PROTO.
		this.sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_CHAINABLE_RGB, "Led", ledLine), (short) 4003);
		this.sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_LED_MATRIX, "Matrix"), DEFAULT_IOT_CONTROL_PROTO);
		this.sendRequest(new RegisterIoTDeviceRequest(DeviceType.GROVE_LCD, "LCD"), DEFAULT_IOT_CONTROL_PROTO);
	}
	
	/**
	 * Turns a successful device registration into an export of this protocol's own type id for
	 * that device.
	 */
	private void handleRegisterIoTDeviceReply(RegisterIoTDeviceReply reply, short protoSource) {
		// A failed registration is logged and that device is never exported, so commands for its
		// type find no handle.
		if(!reply.isSuccessful()) {
			logger.error("Could not register "+reply.getDeviceType()+" ("+reply.getDeviceAlias()+"): "+reply.getErrorMessage());
			return;
		}
		// Device types other than the three registered here map to 0, and type 0 is never
		// exported.
		short typeId = switch (reply.getDeviceType()) {
			case GROVE_CHAINABLE_RGB -> DEVICE_TYPE_LED_RGB;
			case GROVE_LED_MATRIX -> DEVICE_TYPE_LED_MATRIX;
			case GROVE_LCD -> DEVICE_TYPE_LCD_DISPLAY;
			default -> 0;
		};
		if(typeId != 0) {
			logger.info("Exporting local device "+reply.getDeviceHandle()+" as device type "+typeId);
			// The request is sent to this protocol itself, so locally registered devices pass
			// through handleExportIoTDeviceRequest like exports from any other protocol.
			this.sendRequest(new ExportIoTDeviceRequest(typeId, reply.getDeviceHandle()), PROTOCOL_ID);
		}
	}
	
	/**
	 * Removing a probe that is not in the set has no effect; a removed probe gets no more updates
	 * until it sends MSG_INIT again.
	 */
	private void handleMicroBabelDisconnectedProbeNotification(MicroBabelDisconnectedProbe not, short ProtoId) {
		this.connectedProbes.remove(not.getProbeID());
	}
	
	/**
	 * Broadcasts this node's device type ids to peers. It runs both for periodic ticks and, with a
	 * null timer, when a peer asks for an announcement; the time argument is not read.
	 */
	private void handleAnnounceDevicesTimer(AnnounceDevicesTimer t, long time) {
		logger.info("Received AnnounceDevicesTimer");
		// announceTimerID is null only when no local device is exported, so neither periodic ticks
		// nor announcement requests broadcast an empty list.
		if(this.announceTimerID == null) {
			return;
		}else {
			// The set of type ids is taken at send time, so each announcement reflects the devices
			// exported at that moment.
			RegisteredDevices rd = new RegisteredDevices(this.localNodeID, this.localDeviceHandles.keySet());
			try {
				BroadcastRequest br = new BroadcastRequest(hostID, rd.toByteArray(), PROTOCOL_ID);
				this.sendRequest(br, bcastProtoId);
				// A null timer marks a call made in response to a RequestAnnouncement broadcast
				// rather than a periodic tick.
				if(t != null)
					logger.info("Made the periodic announcement of my devices for a total of "+rd.getDevices().size()+" devices.");
				else
					logger.info("Made an announcement of my devices for a totoal of "+rd.getDevices().size()+" by explicit request");
			} catch (Exception e) {
				logger.error("Could not send a broadcast request updating my devices", e);
			}
		}
	}

	/**
	 * Handles the Export IoT Device Request -> Receives a Remote Device Handle and keeps track of 
	 * all locally available devices to be remotely accessed to be sent to remote peers.
	 * 
	 * @param request Export IoT Device Request
	 * @param protoSource The ID of the protocol was actually sent the message
	 */
	private void handleExportIoTDeviceRequest(ExportIoTDeviceRequest request, short protoSource) {
		// Only the first export for a device type is stored; a later export of the same type
		// changes nothing and sends no update.
		if(!this.localDeviceHandles.containsKey(request.getDeviceTypeID())) {
			this.localDeviceHandles.put(request.getDeviceTypeID(), request.getDeviceHandle());

			//Broadcast locally Devices to other peers
			if(this.localNodeID != null) {
				// The new device set goes out twice: as a broadcast to peers and as one
				// MSG_DEVICE_UPDATE for each connected probe. Both are skipped until localNodeID
				// is known.
				RegisteredDevices rd = new RegisteredDevices(localNodeID, this.localDeviceHandles.keySet());
				try {
					BroadcastRequest br = new BroadcastRequest(hostID, rd.toByteArray(), PROTOCOL_ID);
					this.sendRequest(br, bcastProtoId);
					//Also unicast directly to the adjacent probes
					byte[] updPayload = rd.serializeToMessage();
					// The update carries this node's id as both the record's node and the message
					// source; a failure partway through skips the remaining probes.
					for(UUID destNodeID : this.connectedProbes) {
						MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	destNodeID, this.PROTOCOL_ID, (short) updPayload.length, updPayload);
						this.sendRequest(upd, (short) 31001);
					}
				} catch (Exception e) {
					logger.error("Could not send a broadcast request updating my devices", e);
				}
			}
		}
		
		// Starts the 30-second periodic announcement once a device exists, first firing after 30
		// s. The cancel branch cannot be reached here, because exporting never empties the map.
		if(this.localDeviceHandles.keySet().size() > 0 && this.announceTimerID == null){
			this.announceTimerID = this.setupPeriodicTimer(new AnnounceDevicesTimer(), 30*1000, 30*1000);
		}else if(this.localDeviceHandles.keySet().size() == 0 && this.announceTimerID != null) {
			this.cancelTimer(this.announceTimerID);
			this.announceTimerID = null;
		}
	}
	
	/**
	 * Handles the Unexport IoT Device Request -> Receives this request usually after a device disconnects from the machine
	 * (Out of band notification)
	 * 
	 * @param request Unexport IoT Device Request
	 * @param protoSource The ID of the protocol was actually sent the message
	 */
	private void handleUnexportIoTDeviceRequest(UnexportIoTDeviceRequest request, short protoSource) {
		// Removing a type that was never exported sends nothing, but the timer check below still
		// runs.
		if(this.localDeviceHandles.containsKey(request.getDeviceTypeID())) {
			this.localDeviceHandles.remove(request.getDeviceTypeID());
			
			//Broadcast locally Devices to other peers (both neighbours and the broadcast)
			if(this.localNodeID != null) {
				// The update is sent even when the set is now empty, because receivers drop this
				// node's entries when they get an empty list.
				RegisteredDevices rd = new RegisteredDevices(localNodeID, this.localDeviceHandles.keySet());
				try {
					BroadcastRequest br = new BroadcastRequest(hostID, rd.toByteArray(), PROTOCOL_ID);
					this.sendRequest(br, bcastProtoId);
					//Also unicast directly to the adjacent probes
					byte[] updPayload = rd.serializeToMessage();
					for(UUID destNodeID : this.connectedProbes) {
						MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	destNodeID, this.PROTOCOL_ID, (short) updPayload.length, updPayload);
						this.sendRequest(upd, (short) 31001);
					}
				} catch (Exception e) {
					logger.error("Could not send a broadcast request updating my devices", e);
				}
			}
		}
		
		// When the last device is removed the periodic timer is cancelled, and later announcement
		// requests are ignored until a device is exported again.
		if(this.localDeviceHandles.keySet().size() > 0 && this.announceTimerID == null){
			this.announceTimerID = this.setupPeriodicTimer(new AnnounceDevicesTimer(), 30*1000, 30*1000);
		}else if(this.localDeviceHandles.keySet().size() == 0 && this.announceTimerID != null) {
			this.cancelTimer(this.announceTimerID);
			this.announceTimerID = null;
		}
	}
	
	/**
	 * Handles a Broadcast Message -> Can be a request for devices, a remote node ( neighbour or not)
	 * advertising its locally available ones, or a device operation
	 * 
	 * @param bcastMessage Broadcast message received
	 * @param protoSource The ID of the protocol was actually sent the message
	 */
	private void handleBroadcastMessage(BroadcastDelivery bcastMessage, short protoSource) {
		// The payload is tried against four formats in a fixed order: RequestAnnouncement, then
		// RegisteredDevices, then CellPhoneCommand wrapping a MassDeviceOperation, then a bare
		// MassDeviceOperation. A null from a parser means "not this format".
		logger.info("Received a broadcast message.");
		//First check if the BROADCAST was actually to search for devices
		try {
			logger.info("GOING TO SEND DEVICE ANNOUNCMENTS BY REQUEST.");
			// An exception from this first parser is only printed and the next format is tried; an
			// exception in the later block drops the message with a debug log.
			if(RequestAnnouncement.fromByteArray(bcastMessage.getPayload()) != null) {
				//send my devices to the bcast
				this.handleAnnounceDevicesTimer(null, protoSource);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			//First try to see if message has a list of devices associated with it
			RegisteredDevices rd = RegisteredDevices.fromByteArray(bcastMessage.getPayload());
			// Node device lists are checked before commands, so a payload that parses as
			// RegisteredDevices is never run as an operation.
			if(rd != null) {
				logger.info("Received a braodcast message from sourceID: "+rd.getNodeID().toString()+""
						+ this.localNodeID+")");
				// This node's own announcements are ignored, so they never enter remoteDevices.
				if(rd.getNodeID().equals(this.localNodeID)) {
					//No need to process my own devices
					return;
				}
				//Remove devices from previous Host if any
				this.remoteDevicesByHost.remove(bcastMessage.getSender());
				//remove previous advertised devices for this nodeID if any
				this.remoteDevices.remove(rd.getNodeID());
				//Adds the device list from the received broadcast message
				Set<Short> devs = rd.getDevices();
				//if it has devices update all lists
				if(devs.size() > 0) {
					// An empty device list leaves the node absent from both maps, because its old
					// entries were removed just above.
					this.remoteDevices.put(rd.getNodeID(), devs);
					this.remoteDevicesByHost.put(bcastMessage.getSender(), devs);
					
				}
				
				//Now send an external message to all my connected clients with the received information
				if(this.localNodeID != null) {
					// The received record is forwarded unchanged to each probe, including empty
					// lists, so probes also learn when a node loses all its devices.
					byte[] updPayload = rd.serializeToMessage();
					for(UUID destNodeID : this.connectedProbes) {
						MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	destNodeID, this.PROTOCOL_ID, (short) updPayload.length, updPayload);
						this.sendRequest(upd, (short) 31001);
					}
				}
				
			}else {
				// A CellPhoneCommand wraps a MassDeviceOperation in its command bytes and adds a
				// destination node; a bare MassDeviceOperation has no destination.
				CellPhoneCommand cpc = CellPhoneCommand.fromByteArray(bcastMessage.getPayload());
				MassDeviceOperation mdo = null;
				if(cpc == null){
					mdo = MassDeviceOperation.fromByteArray(bcastMessage.getPayload());
				}else {
					mdo = MassDeviceOperation.fromByteArray(cpc.getCommand());
				}
				// Payloads matching none of the formats end here without any device action.
				if(mdo == null) {
					logger.debug("Could not retriece a valid MaddDeviceOperation");
					return;
				}
				logger.info("Received a MassDeviceOperation from sourceID: "+bcastMessage.getSender());
				// Runs the operation when it has no destination (bare operation), when the
				// destination is the zero UUID, or when it names this node. For example, a command
				// for another node's UUID is only logged.
				if(cpc == null || cpc.getDestinationID().equals(new UUID(0L, 0L)) || cpc.getDestinationID().equals(this.localNodeID)){
					//The command is for everybody or for this node, so we can directly process it
					if(mdo.getAdditionalArgument() == null) {
						this.executeIoTDeviceOperation(mdo.getDeviceIdentifier(), mdo.getDeviceAction(), mdo.getDeviceParam());
					}else {
						this.executeIoTDeviceOperation(mdo.getDeviceIdentifier(), mdo.getDeviceAction(), mdo.getDeviceParam(), mdo.getAdditionalArgument());
					}
				}else {
					logger.info("The received MassDeviceOperation was not for me, skipping...");
				}
			}
		} catch (Exception e) {
			// Parsing errors and exceptions thrown while running the device operation both end
			// here and are logged only at debug level.
			logger.debug("Message was not parseable so we are ignorin it: "+e.getMessage());
		}
	}

	/**
	 * Handles an MicroBabel Identity Information Notification -> Received when the local
	 * identifier of this node is set.
	 * It then sends the locally known network devices to the connected probes.
	 * 
	 * @param notification MicroBabelIdentityInformation notification
	 * @param protoSource The ID of the protocol was actually sent the message
	 */
	private void handleMicroBabelIdentityInformationNotification(MicroBabelIdentityInformation notification, short protoSource) {
		// Setting the id first lets the payloads built below, and every later update guarded by a
		// null check, carry it.
		this.localNodeID = notification.getLocalIdentifier();
		logger.info("My local Id has been set, should notify all clients of connected devices...");
		//We send a message with my local devices
		//And also remote devices to the connected probes
		byte[] updPayload = new RegisteredDevices(localNodeID, this.localDeviceHandles.keySet()).serializeToMessage();
		// For each connected probe, sends this node's own record and then one record per known
		// remote node. For example, 2 probes and 3 remote nodes give 2 + 6 = 8 messages.
		for(UUID client : this.connectedProbes) {
			try {
				MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	client, this.PROTOCOL_ID, (short) updPayload.length, updPayload);
				this.sendRequest(upd, (short) 31001);
			} catch (Exception e) {
				logger.error("Cound not send upd to clint "+client+" for record of my own devices ("+localNodeID+")");
				e.printStackTrace();
			}
		}
		//now for the remote ones
		for(UUID node : this.remoteDevices.keySet()){
			// Each remote node's record keeps that node's id inside the payload, while the message
			// source stays this node.
			updPayload = new RegisteredDevices(node, this.remoteDevices.get(node)).serializeToMessage();
			logger.info("Sending information about external node: "+node);
			for(UUID client : this.connectedProbes) {
				try {
					MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	client, this.PROTOCOL_ID, (short) updPayload.length, updPayload);
					this.sendRequest(upd, (short) 31001);
				} catch (Exception e) {
					logger.error("Cound not send upd to clint "+client+" for record of "+node);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Handles an External Request to the IoT Device control Potocol. 
	 * It only processes requests for the local device or for everyone.
	 * 
	 * @param request MicroBabelExternalRequest message received from a remote host
	 * @param protoSource The ID of the protocol was actually sent the message
	 */
	private void handleMicroBabelExternalRequest(MicroBabelExternalRequest request, short protoSource) {
		// Requests are accepted only if addressed to this node or to the zero UUID. While
		// localNodeID is null, equals returns false, so only zero-UUID requests pass.
		logger.info("Received a MicroBabelExternalRequest from "+request.getSourceNode()+"for destination: "+request.getDestNode());
		// This check runs before anything else, so the same check before executing a MSG_CMD can
		// never reject anything.
		if(!request.getDestNode().equals(this.localNodeID) && !request.getDestNode().equals(new UUID(0L, 0L))) 
			return;
		
		// MSG_INIT counts only when addressed to this node directly; an INIT sent to the zero UUID
		// falls through and matches neither branch.
		if(request.getDestNode().equals(this.localNodeID) && request.getMessageType() == MSG_INIT){
			//register the probe and, if it is a new one, send it the known devices
			if(this.connectedProbes.add(request.getSourceNode())) {
					// A newly added probe gets the same snapshot as on identity assignment: this
					// node's record first, then one record per remote node.
					logger.info("Added connected probe: "+request.getSourceNode());
					// localNodeID is always non-null here, because the INIT must have matched it
					// to get this far.
					if(this.localNodeID != null) {
						byte[] updPayload = new RegisteredDevices(localNodeID, this.localDeviceHandles.keySet()).serializeToMessage();
						try {
							MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	request.getSourceNode(), this.PROTOCOL_ID, (short) updPayload.length, updPayload);
							this.sendRequest(upd, (short) 31001);
						} catch (Exception e) {
							logger.error("Cound not send upd to clint "+request.getSourceNode()+" for record of my own devices ("+localNodeID+")");
							e.printStackTrace();
						}
						//now for the remote ones
						for(UUID node : this.remoteDevices.keySet()){
							// A failed send for one remote node is logged and the loop moves on to
							// the next.
							logger.info("In reaction to an INIT I am sending information about external node: "+node);
							updPayload = new RegisteredDevices(node, this.remoteDevices.get(node)).serializeToMessage();
							try {
								MicroBabelExternalMessage upd = new MicroBabelExternalMessage(MSG_DEVICE_UPDATE, this.localNodeID, this.PROTOCOL_ID,	request.getSourceNode(), this.PROTOCOL_ID, (short) updPayload.length, updPayload);
								this.sendRequest(upd, (short) 31001);
							} catch (Exception e) {
								logger.error("Cound not send upd to clint "+request.getSourceNode()+" for record of "+node);
								e.printStackTrace();
							}
						}
					}
			}else {
				logger.info("Received duplicated init for connected probe: "+request.getSourceNode());
			}
		}else if(request.getMessageType() == MSG_CMD) {
			// A MSG_CMD may arrive addressed to this node or to the zero UUID; both reach this
			// branch.
			logger.info("Received a MSG_CMD from someone: "+request.getSourceNode()+":"+request.getSourceProto());
			// The payload must hold at least four shorts (8 bytes); any bytes after the eighth are
			// ignored.
			if(request.getPayload() == null || request.getPayload().length < 4 * Short.BYTES) {
				logger.error("Received a MSG_CMD with an incomplete payload from: "+request.getSourceNode());
				return;
			}
			// Reads four big-endian shorts. For example, bytes 00 01 00 02 00 03 00 00 give device
			// 1 (RGB LED), action 2 (blink), param 3 (blue) and flag 0, so the LED starts blinking
			// blue on this node.
			ByteBuffer buf = ByteBuffer.wrap(request.getPayload()).order(ByteOrder.BIG_ENDIAN);
			short deviceIdentifier = buf.getShort();
			short deviceAction = buf.getShort();
			short deviceParam = buf.getShort();
			// Only the exact value 1 selects broadcast; any other value runs the command locally.
			boolean isBroadcastRequest = buf.getShort() == 1;
			//Now, if this is a request to the broadcast, there is no need to execute the operation
			if(isBroadcastRequest) {
				// The command is re-encoded as a bare MassDeviceOperation without a destination,
				// so every receiver that accepts it runs it through handleBroadcastMessage.
				try {
					// Only the three shorts are forwarded, so broadcast commands can never carry
					// an extra byte-array argument.
					MassDeviceOperation encode = new MassDeviceOperation(deviceIdentifier, deviceAction, deviceParam);
					BroadcastRequest brequest = new BroadcastRequest(hostID, encode.toByteArray(), PROTOCOL_ID);
					logger.info("Sending a broadcasst message with a all device op with codes: "+deviceIdentifier+":"+deviceAction+":"+deviceParam);
					this.sendRequest(brequest, bcastProtoId);
				}catch (Exception e) {
					e.printStackTrace();
				}
				// The broadcast path returns here and does not call executeIoTDeviceOperation.
				return;
			}
			//Only execute commands addressed to this node or to everyone
			if(!request.getDestNode().equals(this.localNodeID) && !request.getDestNode().equals(new UUID(0L, 0L))) 
				return;
			// Commands arriving from probes always use the three-short overload.
			this.executeIoTDeviceOperation(deviceIdentifier, deviceAction, deviceParam);
		}
	}
	
	/**
	 * Each blink step is a one-shot timer that re-arms itself, so blinking goes on until an ON,
	 * OFF or new BLINK command clears or replaces blinkerTimerID.
	 */
	private void uponBlinkTimer(BlinkTimer t, long timerId) {
		// Drops ticks from a cancelled or replaced blink, so an old tick cannot restart blinking
		// or double the toggling.
		if(this.blinkerTimerID == null || this.blinkerTimerID != timerId)
			return;
		else {
			//blinking is only supported by the LED RGB device
			DeviceHandle h = this.localDeviceHandles.get(DEVICE_TYPE_LED_RGB);
			// If the LED is no longer exported, the timer is not re-armed and blinking stops.
			if(h != null) {
				SetMultipleChainableLEDColorRGBRequest ledReq = null;
				short deviceParam = t.getParam();
				// The BlinkTimer carries its own on/off state; each tick flips it, alternating the
				// chosen color and all-zero bytes on LED position 0.
				if(t.flipAndGetTurnOn()) {
					ledReq = new SetMultipleChainableLEDColorRGBRequest(h);
					// The color is looked up again on each tick from the param stored in the
					// timer, using the same white fallback as DEVICE_ACTION_ON.
					byte[] colorsBytes = this.colors.get(deviceParam);
					if(colorsBytes == null || colorsBytes.length < 3) {
						colorsBytes = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};
					}
					
					ledReq.setValuesForPosition((byte)0, colorsBytes[0], colorsBytes[1], colorsBytes[2]);
					
				}else {
					ledReq = new SetMultipleChainableLEDColorRGBRequest(h);
					// The off phase writes zero for all three color bytes rather than clearing the
					// LED.
					ledReq.setValuesForPosition((byte)0, (byte)0, (byte)0, (byte)0);

				}
				
				// The same BlinkTimer object is scheduled again so its on/off state carries over,
				// and the new id replaces the stored one before the request is sent.
				this.blinkerTimerID = this.setupTimer(t, BLINK_PERIOD);
				if(ledReq !=null) {
					this.sendRequest(ledReq, (short) 4003);
				}
			}
		}
	}
	
	/**
	 * Handles operations that carry an extra byte array. It supports only SET_MATRIX on the LED
	 * matrix and SHOW_TEXT on the LCD; other combinations are logged at debug level, and nothing
	 * happens if the device type is not exported here.
	 */
	private void executeIoTDeviceOperation(short deviceIdentifier, short deviceAction, short deviceParam, byte[] extraParam) {
		logger.info("I am trying to execute a command with paramters -> device: "+deviceIdentifier+" action: "+deviceAction+
				" param: "+deviceParam+" and an addtitional byte[] argument (with "+extraParam.length+" bytes");
		DeviceHandle h = this.localDeviceHandles.get(deviceIdentifier);
		if(h != null) {
			switch (deviceIdentifier) {
			case DEVICE_TYPE_LED_MATRIX:
				logger.debug("DEVICE_TYPE_LED_MATRIX");
				switch (deviceAction){
				// The 8×8 matrix image arrives as 64 pixel color ids.
				case DEVICE_ACTION_SET_MATRIX:
					// Each of the 64 display bytes is filled from one pixel color id, in the order
					// the ids are read.
					byte[] display = new byte[64];
					try {
						//parse array received from actual InputStream
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(extraParam));
						// DataInputStream.readInt reads 4 big-endian bytes, so a full image needs
						// 256 bytes; a shorter array throws EOFException on the first missing int.
						for (int i = 0; i < 64; i++) {
							// Maps each color id to the matrix's own byte value. BLACK and unknown
							// ids share the default byte. For example, an int of 2 sets that pixel
							// to 0x52.
							switch(dis.readInt()) {
							case DEVICE_PARAM_COLOR_RED:
								display[i] = (byte) 0x00;
								break;
							case DEVICE_PARAM_COLOR_GREEN:
								display[i] = (byte) 0x52;
								break;
							case DEVICE_PARAM_COLOR_BLUE:
								display[i] = (byte) 0xaa;
								break;
							case DEVICE_PARAM_COLOR_WHITE:
								display[i] = (byte) 0xfe;
								break;
							case DEVICE_PARAM_COLOR_ORANGE:
								display[i] = (byte) 0x12;
								break;
							case DEVICE_PARAM_COLOR_YELLOW:
								display[i] = (byte) 0x18;
								break;
							case DEVICE_PARAM_COLOR_CYAN:
								display[i] = (byte) 0x7f;
								break;
							case DEVICE_PARAM_COLOR_PURPLE:
								display[i] = (byte) 0xc3;
								break;
							case DEVICE_PARAM_COLOR_PINK:
								display[i] = (byte) 0xdc;
								break;
							// Unlike the named colors, BLACK (10) has no case here and falls into
							// this default.
							default:
								display[i] = (byte) 0xff;
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any read failure sends nothing, so a partial image is never shown.
						return;
					}
					
					// The pixel bytes are sent to DEFAULT_IOT_CONTROL_PROTO, the protocol the
					// matrix was registered with.
					ShowDisplayRequest reqDisp = new ShowDisplayRequest(h, display);
					this.sendRequest(reqDisp, DEFAULT_IOT_CONTROL_PROTO);
					break;
				default:
					logger.debug("Received an enriched argument operation for Led Matrix of unknown type: "+deviceAction);
					break;
				}
				break;
			case DEVICE_TYPE_LCD_DISPLAY:
				logger.debug("DEVICE_TYPE_LCD_DISPLAY");
				switch (deviceAction) {
				case DEVICE_ACTION_SHOW_TEXT:
					// The String is built with the platform default charset, and the extra bytes
					// are shown as text with no length check.
					ShowTextRequest reqST = new ShowTextRequest(h, new String(extraParam));
					this.sendRequest(reqST, DEFAULT_IOT_CONTROL_PROTO);
					break;
				default:
					logger.debug("Received an enriched argument operation for LCD DISPLAY of unknown type: "+deviceAction);
					break;
				}
				break;
			default:
				logger.debug("Received an enriched argument operation for unknown device type: "+deviceIdentifier);
				break;
			}
		}
	}
	
	
	/**
	 * Runs a three-short command on a locally exported device. It covers RGB LED on/blink/off,
	 * matrix emoji/clear/animation/color, and LCD clear or fixed text. It does nothing beyond
	 * logging if the device type was never exported.
	 */
	private void executeIoTDeviceOperation(short deviceIdentifier, short deviceAction, short deviceParam) {
		logger.info("I am trying to execute a command with paramters -> device: "+deviceIdentifier+" action: "+deviceAction+" param: "+deviceParam);
		byte[] colorsBytes = null;
		// The device identifier is the type id, so a command reaches this node's one device of
		// that type.
		DeviceHandle h = this.localDeviceHandles.get(deviceIdentifier);
		if(h != null) {
			switch (deviceIdentifier) {
			case DEVICE_TYPE_LED_RGB:
				logger.debug("DEVICE_TYPE_LED_RGB");
				SetMultipleChainableLEDColorRGBRequest ledReq = null;
				switch (deviceAction) {
				case DEVICE_ACTION_ON:
					// Each LED action first cancels any running blink and nulls its id, so at most
					// one blink cycle exists and stale ticks are dropped.
					if(this.blinkerTimerID != null) {
						this.cancelTimer(this.blinkerTimerID);
						this.blinkerTimerID = null;
					}
					ledReq = new SetMultipleChainableLEDColorRGBRequest(h);
					colorsBytes = this.colors.get(deviceParam);
					if(colorsBytes == null || colorsBytes.length < 3) {
						colorsBytes = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};
					}
					
					ledReq.setValuesForPosition((byte)0, colorsBytes[0], colorsBytes[1], colorsBytes[2]);
					break;
				// BLINK replaces any previous blink, possibly with a new color.
				case DEVICE_ACTION_BLINK:
					if(this.blinkerTimerID != null) {
						this.cancelTimer(this.blinkerTimerID);
						this.blinkerTimerID = null;
					}
					ledReq = new SetMultipleChainableLEDColorRGBRequest(h);
					colorsBytes = this.colors.get(deviceParam);
					if(colorsBytes == null || colorsBytes.length < 3) {
						colorsBytes = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};
					}
					// The LED turns on at once, and the first toggle to off comes BLINK_PERIOD
					// (1000 ms) later.
					ledReq.setValuesForPosition((byte)0, colorsBytes[0], colorsBytes[1], colorsBytes[2]);
					//start the blinker timer;
					this.blinkerTimerID = this.setupTimer(new BlinkTimer(deviceParam), BLINK_PERIOD);
					break;
				// OFF writes zero to all three color bytes of position 0, after stopping any
				// blink.
				case DEVICE_ACTION_OFF:
					if(this.blinkerTimerID != null) {
						this.cancelTimer(this.blinkerTimerID);
						this.blinkerTimerID = null;
					}
					ledReq = new SetMultipleChainableLEDColorRGBRequest(h);
					ledReq.setValuesForPosition((byte)0, (byte)0, (byte)0, (byte)0);
					break;
				default:
					logger.error("LED_RGB device action not supported: "+deviceAction);
					break;
				}
				if(ledReq !=null) {
					this.sendRequest(ledReq, (short) 4003);
				}
				// Returns so LED commands skip the trailing "device not supported" log.
				return;
			case DEVICE_TYPE_LED_MATRIX:
				logger.debug("DEVICE_TYPE_LED_MATRIX");
				switch(deviceAction) {
				case DEVICE_ACTION_SHOW_EMOJI:
					// deviceParam is used as an ordinal into the library's Emoji constants, so its
					// meaning follows their declaration order.
					GroveLedMatrix.Emoji[] emojis = GroveLedMatrix.Emoji.values();
					// Negative or too-large ordinals are logged and nothing is sent to the
					// display.
					if(deviceParam < 0 || deviceParam >= emojis.length) {
						logger.error("LED_MATRIX emoji not supported: "+deviceParam);
						break;
					}
					ShowEmojiRequest reqEmoji = new ShowEmojiRequest(h, emojis[deviceParam]);
					this.sendRequest(reqEmoji, DEFAULT_IOT_CONTROL_PROTO);
					break;
				case DEVICE_ACTION_CLEAR:
					ClearDisplayRequest reqCls = new ClearDisplayRequest(h);
					this.sendRequest(reqCls, DEFAULT_IOT_CONTROL_PROTO);
					break;
				case DEVICE_ACTION_SHOW_ANIMATION:
					// Animations are chosen by ordinal in the same way as emojis, with the same
					// range check.
					GroveLedMatrix.Animation[] animations = GroveLedMatrix.Animation.values();
					if(deviceParam < 0 || deviceParam >= animations.length) {
						logger.error("LED_MATRIX animation not supported: "+deviceParam);
						break;
					}
					ShowAnimationRequest reqAni = new ShowAnimationRequest(h, animations[deviceParam]);
					this.sendRequest(reqAni, DEFAULT_IOT_CONTROL_PROTO);
					break;
				// Sets the matrix display color from the color table, with the same white fallback
				// used for the LED.
				case DEVICE_ACTION_SET_COLOR:
					colorsBytes = this.colors.get(deviceParam);
					if(colorsBytes == null || colorsBytes.length < 3) {
						colorsBytes = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};
					}
					SetDisplayColorRequest reqColor = new SetDisplayColorRequest(h, colorsBytes[0], colorsBytes[1], colorsBytes[2]);
					this.sendRequest(reqColor, DEFAULT_IOT_CONTROL_PROTO);
					break;
				// Letters and symbols are accepted without any effect or log.
				case DEVICE_ACTION_SET_LETTER:
				case DEVICE_ACTION_SET_SYMBOL:
					//not supported, silently ignored
					break;
				default:
					logger.error("LED_MATRIX device action not supported: "+deviceAction);
					break;
				}
				break;
			case DEVICE_TYPE_LCD_DISPLAY:
				logger.debug("DEVICE_TYPE_LCD_DISPLAY");
				ShowTextRequest req = null;
				switch(deviceAction) {
				case DEVICE_ACTION_CLEAR:
					// Clearing the LCD is done by showing an empty string, not with a clear
					// request.
					req = new ShowTextRequest(h, "");
					break;
				case DEVICE_ACTION_SHOW_TEXT:
					String txt = null;
					// Text params other than HELLO, YES and NO leave req null, so nothing is sent.
					switch (deviceParam) {
					case DEVICE_PARAM_TEXT_HELLO:
						txt = new String("Hello");
						break;
					case DEVICE_PARAM_TEXT_YES:
						txt = new String("Yes!");
						break;
					case DEVICE_PARAM_TEXT_NO:
						txt = new String("No!");
						break;
					default:
						break;
					}
					if(txt != null) {
						req = new ShowTextRequest(h, txt);
					}
					break;
				default:
					logger.error("LCD_DISPLAY device action not supported: "+deviceAction);
					break;
				}
				if(req != null) {
					this.sendRequest(req, DEFAULT_IOT_CONTROL_PROTO);
				}
				// Returns so LCD commands skip the trailing "device not supported" log.
				return;
			default:
				break;
			}
			logger.info("Request for device type "+deviceIdentifier+": device not supported");
		}else {
			logger.info("Requests points to handler that is not available: "+deviceIdentifier);
		}
	}
}
