/*
 * Floods broadcasts over a TCP channel on the Babel framework. A local request is delivered
 * locally and sent to every connected neighbor. A message arriving from the network is dropped if
 * its id was already seen; otherwise it is delivered, its hop count is raised, and it is forwarded
 * to the other neighbors. Membership notifications put hosts in pending and open outgoing
 * connections, and outgoing-connection events move them into connectedNeighbors or back to pending
 * for another attempt. Seen ids are pruned by cleanUp after each send or forward.
 */
package pt.unl.fct.dii.novasys.babel.protocols.floodbcast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.dii.novasys.babel.protocols.floodbcast.messages.BCastMessage;

public class FloodBroadcast extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(FloodBroadcast.class);
    //Protocol information, to register in babel
    public static final short PROTOCOL_ID = 500;
    public static final String PROTOCOL_NAME = "FloodBroadcast";

    /**
     * Time in milliseconds that a delivered id is remembered for duplicate filtering; it defaults
     * to 600000, which is ten minutes.
     */
    public final long removeTimeWindow;
    /**
     * Membership peers are rebuilt with this port, so neighbors are contacted on the same channel
     * port this node listens on.
     */
    public final int networkPort;

    protected int channelId;    //Id of the created channel

    protected final Host myself;//My own address/port
    /**
     * Hosts waiting for an outgoing connection. The handlers below move a host between this set
     * and connectedNeighbors so that it is in at most one of them.
     */
    private Set<Host> pending; //Set of pending nodes (to be connected)
    private Set<Host> connectedNeighbors; //Set of connected nodes

    /**
     * Ids in delivery order. Their timestamps never decrease along the list, which lets cleanUp
     * stop at the first id that has not expired.
     */
    private LinkedList<UUID> receivedInOrder;
    /**
     * Receive time per delivered id. Its keys also serve as the seen-set for dropping duplicates.
     */
    private HashMap<UUID, Long>rerceiveTimestamps;
    /**
     * Constructs the FloodBroadcast instance
     * @param channelName
     * @param props
     * @param myself
     * @throws IOException
     * @throws HandlerRegistrationException
     */
    public FloodBroadcast(String channelName, Properties props, Host myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.myself = myself;

        this.pending = new TreeSet<>();
        this.connectedNeighbors = new TreeSet<>();

        this.receivedInOrder=new LinkedList<>();
        this.rerceiveTimestamps=new HashMap<>();

        this.removeTimeWindow = Long.parseLong(props.getProperty("FloodBroadcast.DeliveredTimeout", "600000"));

        String address = props.getProperty("FloodBroadcast.Channel.Address");
        String port = props.getProperty("FloodBroadcast.Channel.Port");

        // Throws NumberFormatException if the port property is absent or not numeric.
        this.networkPort = Integer.parseInt(port);

                Properties channelProps = new Properties();

        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);
        this.channelId = createChannel("TCPChannel", channelProps);

        // Message type 501 needs both a serializer and a handler on this channel, or incoming
        // broadcasts cannot be decoded and processed.
        registerMessageSerializer(this.channelId, (short) 501, BCastMessage.serializer);
        registerMessageHandler(channelId, (short) 501,this::uponBCastMessage);


        //Request Handlers
        registerRequestHandler((short) 501, this::uponBroadcastRequest);

        //Subscribe to membership notifications (neighbor up / neighbor down)
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);

        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {}

    /*--------------------------------- Requests ---------------------------------------- */
    private void uponBroadcastRequest(BroadcastRequest request, short sourceProto) {
        // The request's id becomes the message id, and this node is recorded as the originator.
        BCastMessage msg = new BCastMessage(request.getTimestamp(), myself,request.getPayload(), request.getId());

        // A clone is delivered so the notified copy is a separate object from the one sent.
        // Recording its id here means copies echoed back by neighbors are dropped.
        deliverMessage(msg.clone());
        for (Host h : connectedNeighbors)
        {
            sendMessage(msg,h);
        }
        cleanUp();
    }

    private void deliverMessage(BCastMessage msg)
    {
        receivedInOrder.addLast(msg.getMID());
        rerceiveTimestamps.put(msg.getMID(),System.currentTimeMillis());
        triggerNotification(new BroadcastDelivery(msg.getSender(), msg.getPayload(), msg.getTimestamp()));
    }

    //Forget delivered message ids older than the configured time window
    private void cleanUp()
    {
        long now = System.currentTimeMillis();
        // Example: with the default window, an id recorded at t=1000 is removed by the first
        // cleanUp that runs after t=601000. Ids are only pruned when traffic triggers cleanUp.
        while(!receivedInOrder.isEmpty() && rerceiveTimestamps.get(receivedInOrder.peekFirst()) + removeTimeWindow < now )
        {
            rerceiveTimestamps.remove(receivedInOrder.removeFirst());
        }

    }

    /*--------------------------------- Messages ---------------------------------------- */
    private void uponBCastMessage(BCastMessage msg, Host sender, short sProto, int cId) {
        // Already delivered within the window, so the message is neither delivered again nor
        // forwarded. This stops floods from looping.
        if(rerceiveTimestamps.containsKey(msg.getMID()))
        {
            return;
        }
        deliverMessage(msg.clone());
        // Done after the delivered clone was made, so only the forwarded copy carries the
        // incremented count.
        msg.incrementHopCount();
        for (Host h : connectedNeighbors)
        {
            // The immediate sender and the originator already have the message, so they are
            // skipped.
            if (!h.equals(sender) && !h.equals(msg.getSender()))
            {
                sendMessage(msg,h);
            }
        }
        cleanUp();
    }



    /*--------------------------------- Notifications ---------------------------------------- */

    private void uponNeighborUp(NeighborUp not, short from) {
        // The peer's port is replaced with networkPort so the host matches the channel hosts in
        // the neighbor sets.
        Host h = new Host(not.getPeer().getAddress(),networkPort);
        // pending.add returns false for a host already waiting, so only one connection attempt is
        // opened per host.
        if (!connectedNeighbors.contains(h) && pending.add(h))
            openConnection(h);
    }

    private void uponNeighborDown(NeighborDown not, short from) {
        Host h = new Host(not.getPeer().getAddress(),networkPort);
        // After removal from both sets, the OutConnectionDown that follows the close finds an
        // unknown host and does not reconnect.
        if(connectedNeighbors.remove(h))
        {
            closeConnection(h);
        } else if (pending.remove(h))
        {
            closeConnection(h);
        }
    }

    /*--------------------------------- TCPChannel Events ---------------------------------------- */

    //If the connection to a known neighbor goes down, mark it as pending and try to reconnect.
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // A known host is put back in pending and retried at once, with no delay. Retries continue
        // until a NeighborDown removes it.
        if(connectedNeighbors.contains(h) || pending.contains(h))
        {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        if(connectedNeighbors.contains(h) || pending.contains(h))
        {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        //the host is no longer a neighbor, so close the leftover connection
        if (!connectedNeighbors.contains(h)&&!pending.contains(h))
            closeConnection(h);
        else {
            // Moving the host from pending to connected makes it a target for later broadcasts and
            // forwards.
            pending.remove(h);
            connectedNeighbors.add(h);
        }
    }

    /**
     * Incoming connections are only logged; the neighbor sets track outgoing connections alone.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        // The host is only logged; incoming losses never change the neighbor sets.
        Host h = event.getNode();
        logger.trace("Connection from host {} is down, cause: {}", h, event.getCause());
    }
}
