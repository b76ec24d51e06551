/*
 * Builds a spanning tree rooted at the node configured as overlord and uses it to gather
 * monitoring data from every reachable node. A MonitorRequest at the root floods Session messages
 * over the neighbor set learned from membership notifications. Each node takes the first sender of
 * a new operation ID as its parent, waits for a SessionOk or Prune from every neighbor (or a
 * timeout), and then reports upward. The root then sends Monitor down the tree; each node asks the
 * monitor protocol for its own data, gathers Collect messages from itself and its children,
 * requests aggregation, and forwards the result to its parent, while the root raises a
 * CollectNotification. The operation ID, reply counter, children and data set are shared across
 * both phases and are cleared by resetTree after each round.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages.Collect;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages.Monitor;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages.Prune;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages.Session;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages.SessionOk;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.CollectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.CollectNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.ReceiveAggregatedDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.AggregateDataRequest;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.MonitorDataRequest;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.MonitorRequest;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.timers.TimeoutTimer;
import pt.unl.fct.di.novasys.network.data.Host;

public class MonCollect extends GenericProtocol{

    public static final short PROTO_ID = 2700;
    public static final String PROTO_NAME = "Mon-Collect";

    /**
     * Marks that no operation is in progress: resetTree stores it in currentId, and timeoutHandler
     * reads it as the round having already ended.
     */
    public static final UUID NULL_UUID = new UUID(0L, 0L);
    /**
     * Used as the timer delay when no TIMEOUT_VALUE property is given; it is stored in a short
     * field, and 10000 fits below the short limit of 32767.
     */
    public static final int DEFAULT_TIMEOUT_SECCONDS = 10000; //10 secconds
    public static final String MON_COLLECT_PORT = "MON-Collect.Channel.port";
    public static final String OVERLORD = "Overlord";
    public static final String TIMEOUT_VALUE = "MON-Collect.timeout";

    
    private static final int DEFAULT_PORT = 5556;
    /**
     * Target of the MonitorDataRequest and AggregateDataRequest that this protocol sends.
     */
    private final short monitorProtoId;
    private final Logger logger = LogManager.getLogger(MonCollect.class);

    public int channelId;
    private Set<Host> membership;
    private short timeout;
    /**
     * Every message handler drops messages whose ID differs from this one, so it must be non-null
     * before any message can arrive.
     */
    private UUID currentId;
    /**
     * Neighbors that answered SessionOk in the current round; Monitor is forwarded only to them,
     * and collectData waits for one Collect per child.
     */
    private Set<Host> children;
    /**
     * Sender of the first Session seen for currentId; it receives this node's SessionOk and
     * aggregated Collect, and resetTree does not clear it.
     */
    private Host parent;
    /**
     * Byte arrays hash by identity, so equal content from two senders stays as two entries.
     */
    private Set<byte[]> data; 
    /**
     * Shared counter: in the session phase it counts SessionOk plus Prune replies, and after being
     * zeroed it counts Collect messages in the monitor phase.
     */
    private int responses;
    private Host myself;
    private int channelPort;
    private boolean overlord;
    /**
     * Only the most recent timer's ID is kept, because each setupTimer call overwrites it.
     */
    private long timeoutTimerId;
    /**
     * True from sending Session until the session phase closes by replies or by timeout; SessionOk
     * and Prune arriving after that are ignored.
     */
    private boolean sessionPending;


    public MonCollect(Host myself, short monitorProtoId){
        super(PROTO_NAME, PROTO_ID);
        this.myself = myself;
        this.monitorProtoId = monitorProtoId;
        this.overlord = false;
    }

    @Override
    public void init(Properties properties) throws IOException, HandlerRegistrationException {
        if(properties.containsKey(MON_COLLECT_PORT)){
            this.channelPort = Integer.parseInt(properties.getProperty(MON_COLLECT_PORT));
        } else {
            this.channelPort = DEFAULT_PORT;
            
        }

        // Rebuilt with the channel port so that messages carry the address MON-Collect listens on,
        // and so that messages sent to myself reach this node's own channel.
        this.myself = new Host(myself.getAddress(), this.channelPort);

        Properties channelProps = getProperties(properties);
        
        this.channelId = createChannel("TCPChannel", channelProps);
        // Set only when the property is present and parses as true; any other string gives false.
        this.overlord = properties.containsKey(OVERLORD) && Boolean.parseBoolean(properties.getProperty(OVERLORD));
        // Message IDs: 2701 Session, 2702 Prune, 2703 SessionOk, 2704 Monitor, 2705 Collect; the
        // same pairs are registered with serializers below.
        registerMessageHandler(channelId, (short) 2701, this::session);
        registerMessageHandler(channelId, (short) 2703, this::sessionOk);
        registerMessageHandler(channelId, (short) 2702, this::prune);
        registerMessageHandler(channelId, (short) 2704, this::monitor);
        registerMessageHandler(channelId, (short) 2705, this::collectData);

        // One handler serves both phases; the TimeoutTimer object ID (2701 or 2704) tells which
        // phase timed out.
        registerTimerHandler((short) 2750, this::timeoutHandler);

        // Only the root accepts MonitorRequest, so only the root can start a round.
        if(this.overlord)
            registerRequestHandler((short) 2601, this::monitorRequest);

        // 401 and 402 keep membership in step with the neighbors; 2770 delivers this node's own
        // monitored data and 2771 delivers the aggregated result.
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
        subscribeNotification((short) 2770, this::collectMonitoredData);
        subscribeNotification((short) 2771, this::collect);

        registerMessageSerializer(channelId, (short) 2705, Collect.serializer);
        registerMessageSerializer(channelId, (short) 2704, Monitor.serializer);
        registerMessageSerializer(channelId, (short) 2702, Prune.serializer);
        registerMessageSerializer(channelId, (short) 2701, Session.serializer);
        registerMessageSerializer(channelId, (short) 2703, SessionOk.serializer);

        this.membership = new HashSet<>();


        // Sets currentId to NULL_UUID before any handler can call currentId.equals on it.
        resetTree();

        if(properties.containsKey(TIMEOUT_VALUE)){
            // Short.parseShort throws NumberFormatException for values above 32767.
            this.timeout = Short.parseShort(properties.getProperty(TIMEOUT_VALUE));
        } else{
            this.timeout = DEFAULT_TIMEOUT_SECCONDS;
        }
        
        if(this.overlord) {
            logger.info("Overlord MON-Collect successfuly Initialized");

        }
        else{
            logger.info("MON-Collect successfuly Initialized");

        }
    }

    /**
     * Request Methods
     */

    public void monitorRequest(MonitorRequest msg, short sourceProto){
        logger.debug("[Monitor Request]: Received Monitor Request.");
        // A fresh random ID makes every node treat the incoming Session as new, since each node
        // compares it with the ID it last joined.
        this.currentId = UUID.randomUUID();
        logger.debug("[Monitor Request]: Generating random UUID: {}.", this.currentId);


        logger.debug("[SESSION]: Sending message to children");
        // Each neighbor answers with either SessionOk or Prune, so membership.size() replies close
        // the phase.
        for(Host p : this.membership) {
            Session s = new Session(this.currentId, myself);
            logger.debug("Sending message to Host: {}", p);
            openConnection(p);
            sendMessage(s, p);
        }
        this.sessionPending = true;
        this.timeoutTimerId = setupTimer(new TimeoutTimer((short) 2701), timeout);
        // With no neighbors no reply will ever come, so the phase closes at once (0 >= 0) and
        // Monitor is sent to this node itself.
        if(this.membership.isEmpty())
            enoughSessionOks();
    }

    /**
     * Message Methods
     */


    public void session(Session msg, Host sender, short sourceProto, int channelId){
        // The root never joins another node's tree, so it always prunes.
        if(this.overlord){
            logger.debug("[SESSION]: Received SESSION. Im the central node, sending PRUNE back");
            openConnection(sender);
            sendMessage(new Prune(msg.getOpId(), myself), sender);
            
        } else {
            logger.debug("[SESSION]: Received SESSION. sender: {}, Operation ID: {}", sender, msg.getOpId());
            // The node also forwards Session to its parent, which answers Prune, so the parent's
            // reply counts toward membership.size(). Example: with parent P and neighbors A and B,
            // the node sends three Sessions and waits for three replies.
            if(!this.currentId.equals(msg.getOpId())){ // Has not received a SESSION Message from the same operation 
                logger.debug("[SESSION]: Message is for me");
                this.currentId = msg.getOpId();
                this.parent = sender;
                logger.debug("[SESSION]: Sending message to children");
                for(Host p : this.membership) {
                    Session s = new Session(msg.getOpId(), myself);
                    logger.debug("Sending message to Host: {}", p);
                    openConnection(p);
                    sendMessage(s, p);
                }
                
                this.sessionPending = true;
                this.timeoutTimerId = setupTimer(new TimeoutTimer((short) 2701), timeout);
            } else {
                // This node already belongs to the operation, so the sender must not count it as a
                // child.
                logger.debug("[SESSION]: Message is not for me, sending PRUNE");
                Prune p = new Prune(msg.getOpId(), myself);
                openConnection(sender);
                sendMessage(p, sender);
            }
        }
    }


    public void sessionOk(SessionOk msg, Host sender, short sourceProto, int channelId){
        logger.debug("[SESSION_OK]: Received SESSION_OK. sender: {}, Operation ID: {}. Responses: {}/{}", sender,msg.getOpId(), responses + 1,  membership.size());
        // Drops replies that belong to another operation, or that arrive after a timeout has
        // closed the phase.
        if(!this.currentId.equals(msg.getOpId())) {
            logger.debug("[SESSION_OK]: Message is not for me. My current ID: {}, Received current ID: {}", 
                this.currentId, msg.getOpId());
            return;
        }
        if(!this.sessionPending) return;
        // A duplicate SessionOk from the same sender does not add a second child, but it still
        // increments responses.
        this.children.add(sender);
        this.responses++;
        enoughSessionOks();
    }

    public void prune(Prune msg, Host sender, short sourceProto, int channelId){
        logger.debug("[PRUNE]: Received PRUNE. sender: {}, Operation ID:{}.", sender, msg.getOpId());
        
        if(!this.currentId.equals(msg.getOpId())) {
            logger.debug("[PRUNE]: Message is not for me. My current ID: {}, Received current ID: {}.", 
                    this.currentId, msg.getOpId());
                return;
        }
        if(!this.sessionPending) return;
        // A Prune counts toward the reply total but adds no child.
        this.responses++;
        logger.debug("[PRUNE]: Current Responses: {}/{}.", responses, this.membership.size());
        enoughSessionOks();
    }

    public void monitor(Monitor msg, Host sender, short sourceProto, int channelId){
        logger.debug("[MONITOR]: Received MONITOR. sender: {}, Operation ID:{}.", sender, msg.getOpId());

        if(!this.currentId.equals(msg.getOpId())) {
            logger.debug("[MONITOR]: Message is not for me. My current ID: {}, Received current ID: {}.", 
                    this.currentId, msg.getOpId());
                return;
        }
        // The root also reaches this point, because it sends Monitor to itself.
        logger.debug("[MONITOR]: Sending message to children: {}.", children);
        for(Host p : children) {
            openConnection(p);
            sendMessage(new Monitor(msg.getOpId(), this.myself), p);
        }

        // Timer for the monitor phase; when it expires, whatever data has arrived is aggregated.
        this.timeoutTimerId = setupTimer(new TimeoutTimer((short) 2704), timeout);
        
        // The local data comes back as a CollectDataNotification and is handled by
        // collectMonitoredData.
        sendRequest(new MonitorDataRequest(), monitorProtoId);
    }

    public void collectData(Collect msg, Host sender, short sourceProto, int channelId){
        logger.debug("[COLLECT]: Received COLLECT. Sender: {}, Operation ID: {}, Data received: {}.", 
                                                sender, msg.getOpId(), msg.getData() );

        if(!this.currentId.equals(msg.getOpId())) {
            logger.debug("[COLLECT]: Message is not for me. My current ID: {}, Received current ID: {}.", 
                    this.currentId, msg.getOpId());
                return;
        }            
        logger.debug("[COLLECT]: Received agrregated data, continuing collect.");
        this.data.add(msg.getData());
        logger.debug("[COLLECT]: Aggregated data: {}.", this.data);

        this.responses++;
        logger.debug("[COLLECT]: Responses: {}/{}.", responses, children.size() + 1);
        // This node's own data arrives as one Collect, hence the +1. Example: with two children,
        // the third Collect triggers aggregation. responses was zeroed when the session phase
        // closed.
        if(this.responses >= this.children.size() + 1) {
            cancelTimer(this.timeoutTimerId);
            sendRequest(new AggregateDataRequest(this.data), monitorProtoId);
        }      
    }
    
    
    /**
     * Notification Methods 
     */

    public void collectMonitoredData(CollectDataNotification msg, short sourceProto){
        logger.debug("[collect_data]: Received collect_data. Deserialized Data received: {}.", msg.getData());
        // Sends this node's own data to itself as a Collect, so collectData counts it the same way
        // as a child's.
        openConnection(this.myself);
        sendMessage(new Collect(this.currentId, this.myself, msg.getData()), this.myself);
    }

    public void collect(ReceiveAggregatedDataNotification notif, short sourceProto){
        logger.debug("[COLLECT]: Received agrregated data, continuing collect.");
        logger.debug("[COLLECT]: Aggregated data: {}.", notif.getData());
        // The root finishes the round; every other node passes the aggregate up to its parent.
        if(this.overlord){
            CollectNotification newNotif = new CollectNotification(notif.getData());
            logger.debug("[COLLECT]: MON-Collect complete, sending data {}",notif.getData());
            triggerNotification(newNotif);
        } else{
            logger.debug("[COLLECT]: Have enough responses or timed out. Sending to parent: {}", parent);
            openConnection(this.parent);
            sendMessage(new Collect(this.currentId, this.myself, notif.getData()), this.parent);
            
        }
        // After this, currentId is NULL_UUID, so late Collect messages for the round are dropped
        // and leftover timers are cancelled in timeoutHandler.
        resetTree();
    }

    
    /*************************************************
	 * 				Auxiliary functions
	 *************************************************/
    
    private void enoughSessionOks(){
        // Example: a node with three neighbors gets a Prune from its parent and SessionOk from two
        // children, and 3 >= 3 closes the phase.
        if(this.responses >= this.membership.size() ){
            cancelTimer(this.timeoutTimerId);
            this.sessionPending = false;
            this.responses = 0;

            
            if(this.overlord){
                Monitor m = new Monitor(this.currentId, this.myself);
                // The root starts the monitor phase by messaging itself, so the monitor handler
                // runs on the root as well.
                openConnection(this.myself);
                sendMessage(m, this.myself);
            }
            else {
                if(this.parent == null){
                    logger.error("[SESSION_OK] CRITICAL ERROR: Received SESSION_OK, but parent is null. Current ID is {}", this.currentId);
                }
                openConnection(this.parent);
                // The children recorded are only those that confirmed before this point.
                sendMessage(new SessionOk(this.currentId, this.myself), this.parent);
            }    
        }

    }

    private void timeoutHandler(TimeoutTimer tmr, long time) {
        // NULL_UUID means the round was already reset, so the timeout no longer applies.
        if(!this.currentId.equals(NULL_UUID)){
            logger.debug("[Timeout]: Operation timeout, sending message anyways.");
            if(tmr.getObjId() == 2701){
                sessionTimeoutHandler();
            } 
            else if(tmr.getObjId() == 2704){
                monitorTimeoutHandler();
            } else {
                logger.error("[Timeout]: CRITICAL ERROR: Timeout was wrongly created.");
            }
        } else{ //Routine has already ended
            cancelTimer(time);
        }
    }

    /**
     * Aggregates whatever has been collected so far; data from children that did not answer is
     * absent.
     */
    private void monitorTimeoutHandler(){
        logger.debug("[Timeout]: Aggregating data {}.", this.data);
        sendRequest(new AggregateDataRequest(this.data), monitorProtoId);
    }

    /**
     * Proceeds as if every neighbor had answered, with children limited to those that sent
     * SessionOk before the timeout.
     */
    private void sessionTimeoutHandler(){
        this.sessionPending = false;
        this.responses = 0;
        if(this.overlord){
            logger.debug("[Timeout]: Begining Monitor operation.");
            openConnection(this.myself);
            sendMessage(new Monitor(this.currentId, this.myself), this.myself);
        } else {
            logger.debug("[Timeout]: Sending Message to Parent.");
            if(this.parent == null){
                logger.error("[Timeout]: CRITICAL ERROR: Timedout but parent is null. Current ID is {}.", this.currentId);

            }
            openConnection(this.parent);
            sendMessage(new SessionOk(this.currentId, this.myself), this.parent);
        }
    }

    /**
     * Keeps parent and sessionPending; clears only the operation ID, the counter, the children and
     * the data.
     */
    private void resetTree() {
        logger.debug("Reseting Tree...");
        this.currentId = NULL_UUID;
        this.responses = 0;
        this.children = new HashSet<Host>();
        this.data = new HashSet<byte[]>();
    }

    private Properties getProperties(Properties props) {
        Properties channelProps = new Properties();
        channelProps.setProperty("address", myself.getAddress().getHostAddress()); 
        // Uses the resolved port so the default applies when none is configured
        channelProps.setProperty("port", String.valueOf(this.channelPort)); 
        // The heartbeat and connect values are passed unchanged to the TCPChannel.
        channelProps.setProperty("heartbeat_interval", "1000"); 
        channelProps.setProperty("heartbeat_tolerance", "3000"); 
        channelProps.setProperty("connect_timeout", "1000"); 
        return channelProps;
    }

    private void uponNeighborUp(NeighborUp n, short sourceProto) {
        logger.debug("[MEMBERSHIP]: New neighbor: {}", n.getPeer());
        // The peer from the membership protocol carries that protocol's port; replacing it with
        // this node's channelPort assumes every node uses the same MON-Collect port.
        Host newPeer = new Host(n.getPeer().getAddress(), this.channelPort);
        this.membership.add(newPeer);

    }

    private void uponNeighborDown(NeighborDown n, short sourceProto) {
        for(Host h : this.membership){
            // Matches by address only, since the stored port differs from the port in the
            // notification.
            if(h.getAddress().equals(n.getPeer().getAddress())){
                logger.debug("[MEMBERSHIP]: Lost neighbor: {}", n.getPeer());
                this.membership.remove(h);
                this.children.remove(h);
                // Returns right after the removal, because continuing to iterate the HashSet after
                // remove would throw ConcurrentModificationException.
                return;
            }
        }
    }
    
}
