/*
 * Announces this node to external clients and relays messages between those clients and local
 * protocols. init reads the multicast and unicast settings and joins the multicast group on one
 * named interface, or on every multicast-capable interface that has a non-loopback IPv4 address.
 * It then builds a fixed announcement datagram, which a periodic timer multicasts. A listener
 * thread accepts TCP clients on the unicast port and gives each one a reader thread that parses
 * length-prefixed requests. A handshake from a client records its UUID, its socket and an outgoing
 * queue, and a per-client sender thread drains that queue. The two concurrent maps are shared
 * between the protocol thread and these reader and sender threads.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications.MicroBabelDisconnectedProbe;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications.MicroBabelIdentityInformation;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelDiscoveryRegister;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelExternalMessage;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request.MicroBabelExternalRequest;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.timers.DiscoveryAnnounceTimer;

public class MicroBabelDiscoveryProtocol extends GenericProtocol{
	
	public final static String PROTOCOL_NAME = "MicroBabelDiscovery";
	
	/**
	 * Also used as the timer handler id and as the destination protocol id that marks a handshake.
	 */
	public final static short PROTOCOL_ID = 31001;
	
	public final static String PAR_MULTICAST_ADDRESS = "Babel.Micro.Discovery.MulticastAddress";
	
	public final static String DEFAULT_MULTICAST_ADDRESS = "239.255.255.250";

    public final static String PAR_MULTICAST_PORT = "Babel.Micro.Discovery.MulticastPort";

    /**
     * Both default ports fit in a signed short; every use masks with & 0xFFFF to read the port
     * back as unsigned.
     */
    public final static short DEFAULT_MULTICAST_PORT = 9100;
    
    public final static String PAR_UNICAST_PORT = "Babel.Micro.Discovery.UnicastPort";
    
    public final static short DEFAULT_UNICAST_PORT = 8888;
    
    public final static String PAR_MULTICAST_PERIOD = "Babel.Micro.Discovery.Announce.Period";
    
    /**
     * The announcement period is also written into the datagram, so listeners learn how often to
     * expect announcements.
     */
    public final static long DEFAULT_MULTICAST_PERIOD = 10000;
	
	
	private final static Logger logger = LogManager.getLogger(MicroBabelDiscoveryProtocol.class);
	
	/**
	 * Message type that, when sent to this node and PROTOCOL_ID, registers a client.
	 */
	public final static short HANDSHAKE_MESSAGE_ID = 0;
	
	
	private String multicast_address;
	private short multicast_port;
	private short unicast_port;
	private long announce_period;
	
	private UUID myUniqueIdentifier;
	
	private MulticastSocket socket;
	private ServerSocket serverSocket;
	/**
	 * The announcement bytes are built once in init and resent unchanged on every timer tick.
	 */
	private byte[] message;
	
	
	private Thread listenSocketThread;
	
	
	/**
	 * Maps a protocol id to its name, filled by register requests; a repeated id replaces the
	 * earlier name.
	 */
	private final HashMap<Short, String> registeredProtocols;
	
	/**
	 * Keyed by the client UUID taken from its handshake; written by reader threads and removed
	 * when a reader fails.
	 */
	private final ConcurrentHashMap<UUID, Socket> clientSockets;
	
	/**
	 * The one outgoing queue per connected client; its sender thread drains it.
	 */
	private final ConcurrentHashMap<UUID, LinkedBlockingQueue<MicroBabelExternalMessage>> clientMessageQueues;

	public MicroBabelDiscoveryProtocol() {
		// A fresh random UUID on each start, so a restarted node announces a new identity.
		this(UUID.randomUUID());
	}
	
	public MicroBabelDiscoveryProtocol(UUID myID) {
		super(MicroBabelDiscoveryProtocol.PROTOCOL_NAME, MicroBabelDiscoveryProtocol.PROTOCOL_ID);
		this.myUniqueIdentifier = myID;
		this.registeredProtocols = new HashMap<>();
		clientSockets = new ConcurrentHashMap<>();
		clientMessageQueues = new ConcurrentHashMap<>();
	}
	
	
	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
		if(props.containsKey(PAR_MULTICAST_ADDRESS)) {
			this.multicast_address = props.getProperty(PAR_MULTICAST_ADDRESS);
		}else {
			this.multicast_address = DEFAULT_MULTICAST_ADDRESS;
		}
		if(props.containsKey(PAR_MULTICAST_PORT)) {
			// The parsed value is truncated to a short; for example 40000 is stored as -25536, and
			// & 0xFFFF turns it back into 40000 when the port is used.
			this.multicast_port = (short) Integer.parseInt(props.getProperty(PAR_MULTICAST_PORT));
		}else {
			this.multicast_port = DEFAULT_MULTICAST_PORT;
		}
		
		if(props.containsKey(PAR_UNICAST_PORT)) {
			this.unicast_port = (short) Integer.parseInt(props.getProperty(PAR_UNICAST_PORT));
		}else {
			this.unicast_port = DEFAULT_UNICAST_PORT;
		}
		
		if(props.containsKey(PAR_MULTICAST_PERIOD)) {
			this.announce_period = Long.parseLong(props.getProperty(PAR_MULTICAST_PERIOD));
		}else {
			this.announce_period = DEFAULT_MULTICAST_PERIOD;
		}
		
		
		
		
		
		// The UDP socket is bound to the unicast port number; the TCP server socket opened later
		// uses the same number without conflict because the protocols differ.
		this.socket = new MulticastSocket(unicast_port & 0xFFFF);
		
		HashSet<InetAddress> myAddresses = new HashSet<>();
		
		if(props.containsKey("babel.interface")) {
			//use provided interface to multicast...
			NetworkInterface iface = NetworkInterface.getByName(props.getProperty("babel.interface"));
			// A named interface that exists is joined even if it has no IPv4 address; its
			// addresses only go into the announcement.
			if(iface != null) {
				
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while(addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Only non-loopback IPv4 addresses are kept, because each one is written into
					// the announcement as exactly 4 bytes.
					if(!address.isLoopbackAddress() && address instanceof Inet4Address) {
						myAddresses.add(address);
					}
				}
				logger.info("Joing multicast group with interface: "+ iface.getDisplayName() + " :: " + iface.toString());
				socket.joinGroup(new InetSocketAddress(multicast_address, multicast_port & 0xFFFF), iface);
			}else {
				logger.info("Could not find interface with name: "+props.getProperty("babel.interface"));
			}
		}else {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			
			while(ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				boolean found = false;
				while(addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if(!address.isLoopbackAddress() && address instanceof Inet4Address) {
						found = true;
						myAddresses.add(address);
					}
				}
				
				// An interface is joined only if it has at least one kept address and supports
				// multicast.
				if(found && iface.supportsMulticast()) {
					logger.info("Joing multicast group with interface: "+ iface.getDisplayName() + " :: " + iface.toString());
					socket.joinGroup(new InetSocketAddress(multicast_address, multicast_port & 0xFFFF), iface);
				}
			}
		}
		
		if(myAddresses.size() > 0) {
			logger.info("My current ip addresses to be announced:");
			for (InetAddress addr : myAddresses) {
				logger.info(addr.toString());
			}
		}else {
			logger.error("No valid address was found.");
			// With no address, init stops here: no TCP listener, request handlers, timer or
			// identity notification are set up, though the multicast socket stays open.
			return;
		}
	
		
		//Open the unicast socket
		this.serverSocket = new ServerSocket(unicast_port & 0xFFFF);
		
		// Runs the accept loop off the protocol thread, because accept() blocks.
		listenSocketThread = new Thread(new Runnable() {

			@Override
			public void run() {
				acceptIncommingConnections();
			}
			
		});
		
		listenSocketThread.start();
		
		
		
		//create the message
		message = new byte[4 + //4 Bytes for the string "mbma"
							16 + //16 bytes for the Node Unique Identifier
							2 + //2 bytes for the number of node addresses
							4 * myAddresses.size() + //n bytes for the list of addresses of the node!!
							2 + //2 bytes for the unicast port
							8]; // 8 bytes for the periodicity
		// Big-endian layout; with two addresses the datagram is 4+16+2+8+2+8 = 40 bytes.
		ByteBuffer bb = ByteBuffer.wrap(message).order(ByteOrder.BIG_ENDIAN);
		//Write the magic number to identify the messages
		bb.put((byte)'m').put((byte)'b').put((byte)'m').put((byte)'a');
		//Write the UUID of the node as two longs
		bb.putLong(this.myUniqueIdentifier.getMostSignificantBits());
		bb.putLong(this.myUniqueIdentifier.getLeastSignificantBits());
		//Write the number of addresses followed by the raw IPv4 bytes of each
		short na = (short) myAddresses.size();
		bb.putShort(na);
		for (InetAddress addr : myAddresses) {
			// For an Inet4Address this is 4 bytes, which matches the 4 bytes per address reserved
			// above.
			byte[] ipv4addr = addr.getAddress();
			logger.info("Adding to message: "+addr + " with " + ipv4addr.length+ " bytes");
			bb.put(ipv4addr);
		}
		//Write the unicast port number of the node
		bb.putShort(unicast_port);
		//Write the announcement periodicity
		bb.putLong(announce_period);
		
		//register the period generation of messages...
		
		this.registerTimerHandler(PROTOCOL_ID, this::handleDiscoveryAnnounceTimer);
		
		// Lets local protocols register their names and queue messages for external clients.
		this.registerRequestHandler((short) 31000, this::handleMicroBabelDiscoveryRegister);
		this.registerRequestHandler((short) 31002, this::handleMicroBabelExternalMessage);
		
		// The first announcement fires 10 after setup, then once every announce_period.
		this.setupPeriodicTimer(new DiscoveryAnnounceTimer(), 10, announce_period);
		
		// Tells local protocols the UUID this node announces.
		this.triggerNotification(new MicroBabelIdentityInformation(this.myUniqueIdentifier));
		
		
	}
	/*
	 * Timers
	 */
	
	
	private void handleDiscoveryAnnounceTimer(DiscoveryAnnounceTimer timer, long time) {
		// Send failures are only printed; the next tick tries again with the same bytes.
		logger.info("Multicast timer.");
		try {
			DatagramPacket dp = new DatagramPacket(this.message, this.message.length, InetAddress.getByName(this.multicast_address), this.multicast_port & 0xFFFF);
			this.socket.send(dp);
			logger.info("Issed multicast announcemente for node "+this.myUniqueIdentifier.toString()+".");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/*
	 * Handle all the request messages!
	 */

	private void handleMicroBabelDiscoveryRegister(MicroBabelDiscoveryRegister request, short protoId) {
		// The requesting protocol's id and name come from the request body, not from protoId.
		this.registeredProtocols.put(request.getProtoID(), request.getProtocolName());
	}
	
	private void handleMicroBabelExternalMessage(MicroBabelExternalMessage request, short protoId) {
		// There is no queue if the destination never sent a handshake or has already disconnected;
		// that case is only logged.
		BlockingQueue<MicroBabelExternalMessage> queue = this.clientMessageQueues.get(request.getDestNode());
		try {
			if(queue != null) {
				logger.info("Put a message to be sent on the queue of "+ request.getDestNode());
				// The queue is unbounded, so put does not block the protocol thread.
				queue.put(request);
			}else {
				throw new Exception("Got request to transmit to "+ request.getDestNode() +" but could not find a queue");
			}
		}catch(Exception e) {
			logger.error("Unable to push external message to a queue.");
			e.printStackTrace();
		}
	}
	
	
	/*
	 * thread message flow
	 */
	
	private void acceptIncommingConnections() {
		// Runs for the life of the process; a failed accept is printed and the loop continues.
		while(true) {
			try {
				//Accept the connection
				Socket microBabelClient = this.serverSocket.accept();
				// One reader thread per accepted connection.
				Thread client = new Thread(new Runnable() {
					
					@Override
					public void run() {
						handleMicroBabelClient(microBabelClient);						
					}
				});
				//this is the client handler...
				client.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads framed requests until the stream fails. Handshakes register the client and start its
	 * sender thread. Requests for this node are forwarded to local protocols with sendRequest. Any
	 * IOException leads to cleanup.
	 */
	private void handleMicroBabelClient(Socket microBabelClient) {
		logger.info("Initialized communication with micro babel cliet on: "+ microBabelClient.getInetAddress().toString()+":"+microBabelClient.getPort());
		UUID clientID = null;
		try {
			InputStream in = microBabelClient.getInputStream();
			OutputStream out = microBabelClient.getOutputStream();
			
			Thread senderThread = null;
			
			//each message is preceded by its size in 2 bytes
			byte[] sizeBuffer = new byte[2];
			int read = 0;
			while(true) {
				// Loops until exactly 2 length bytes arrive, since one read may return fewer.
				read = 0;
				int target = 2;
				while(read < target) {
					int n = in.read(sizeBuffer, read, target - read);
					// read returns -1 at end of stream; this becomes an IOException so the cleanup
					// below runs.
					if(n < 0) {
						throw new IOException("Connection closed by the client");
					}
					read += n;
				}
				// For example, the bytes 0x00 0x2A give a body length of 42.
				short msgLen = ByteBuffer.wrap(sizeBuffer).order(ByteOrder.BIG_ENDIAN).getShort();
				logger.info("Received a message from "+ microBabelClient.getInetAddress().toString()+":"+microBabelClient.getPort()+" with "+msgLen+" bytes.");
				
				// A null result means the body could not be parsed, and the connection is dropped
				// through the IOException path.
				MicroBabelExternalRequest mer = MicroBabelExternalRequest.readFromStream(in, msgLen);
				if(mer == null) {
					logger.info("Could not deserialize a message from a client with id: "+ clientID);
					throw new IOException("Could not deserialize a message from client " + clientID);
				}
				
				logger.info("Message: "+mer.toString());
							
				//first things first: Handle messages addressed to this protocol on this node
				if(mer.getDestNode().compareTo(this.myUniqueIdentifier) == 0 && mer.getDestProto() == PROTOCOL_ID) {
					if(mer.getMessageType() == HANDSHAKE_MESSAGE_ID) {
						//this is the handshake message...
						if(!clientSockets.containsKey(mer.getSourceNode())) {
							logger.info("Received the HANDSHAKE_MESSAGE from client ("+ microBabelClient.getInetAddress()+":"+microBabelClient.getPort()+"):"+ mer.toString());
							clientID = mer.getSourceNode();
							clientSockets.put(mer.getSourceNode(), microBabelClient);
							LinkedBlockingQueue<MicroBabelExternalMessage> queue = new LinkedBlockingQueue<MicroBabelExternalMessage>();
							clientMessageQueues.put(mer.getSourceNode(), queue);
							
							// The sender thread writes to this connection's output stream while
							// this thread keeps reading from its input.
							senderThread = new Thread(new Runnable() {

								@Override
								public void run() {
									handlingSendingOfMessagesForClient(out, queue);
								}
								
							});
							//this is the sender thread for this client.
							senderThread.start();
						}
					}else {
						logger.error("Unexpected message received from ("+ microBabelClient.getInetAddress()+":"+microBabelClient.getPort()+"), dropping: "+ mer.toString());
					}
				}else if(mer.getDestNode().compareTo(this.myUniqueIdentifier) == 0 || mer.getDestNode().compareTo(new UUID(0, 0)) == 0 ) {
					//must be a broadcast message or a message destined to this node
					sendRequest(mer, mer.getDestProto());
				}else {	
					// Requests addressed to another node's UUID are logged and dropped; they are
					// not relayed.
					logger.info("Could not determine the destination from a message received from "+clientID+ ". The message was sent to id: "+mer.getDestNode()+" and protocol "+ mer.getDestProto());
				}
				
			}
		} catch (IOException e) {
			// Cleanup closes the socket in every case; map entries are removed only if this
			// connection completed a handshake.
			e.printStackTrace();
			try {
				microBabelClient.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			//inform the thread that will send messages that we are closing it
			if(clientID != null) {
				// Removing the queue first makes later sends to this client fail to find a queue
				// instead of piling up.
				BlockingQueue<MicroBabelExternalMessage> q = clientMessageQueues.remove(clientID);
				
				if(q != null) {
					//if it still holds a queue then we must close the thread on the other side...
					q.add(MicroBabelExternalMessage.generateFin());
				}
				
				// This is normally the socket already closed above, so the second close has no
				// further effect.
				Socket s = this.clientSockets.remove(clientID);
				
				if(s != null) {
					try {
						s.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				//notify of disconnection
				triggerNotification(new MicroBabelDisconnectedProbe(clientID));
				
			}
			
			
		}
	}
	
	/**
	 * Blocks on the queue, writing a 2-byte big-endian length followed by the serialized message
	 * for each one, until a FIN arrives or a write fails.
	 */
	private void handlingSendingOfMessagesForClient(OutputStream out, LinkedBlockingQueue<MicroBabelExternalMessage> queue) {
		MicroBabelExternalMessage msg;
		
		byte[] msgLength = new byte[2];
		ByteBuffer bb = ByteBuffer.wrap(msgLength).order(ByteOrder.BIG_ENDIAN);

		logger.info("Initializing send thread with a client...");
		try {
			while(true) {
				// take() waits until a message is queued.
				msg = queue.take();
				
				//a FIN message closes this sender thread
				if(msg.getMessageType() == 666) {
					return;
				}
				
				// Rewinding reuses the same 2-byte buffer for every length prefix.
				bb.rewind();
				// The framing matches the reader's: a 2-byte size, then the body.
				bb.putShort(msg.getTotalSize());
				
				//Send the size of the message...
				out.write(msgLength);
				//send the message
				out.write(MicroBabelExternalMessage.serialize(msg));
				out.flush();
				logger.info("Sent a message to one of the clients");
			}
		} catch (Exception e) {
			// A write error ends this thread, but its queue stays in the map until the reader side
			// also fails and removes it.
			e.printStackTrace();
		}
	}
	
	
	
}
