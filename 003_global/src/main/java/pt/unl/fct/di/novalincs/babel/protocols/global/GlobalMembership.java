/*
 * Keeps a full view of reachable peers over its own TCP channel. Opening a connection puts a host
 * in a pending map with its failure count. An outgoing connection coming up moves the host into
 * the membership set and raises NeighborUp, and losing it raises NeighborDown and puts the host
 * back in pending. Each anti-entropy tick sends a Bloom filter of the membership to one random
 * member; the receiver answers with members the filter lacks, and the first node connects to those
 * and sends them its own summary. Contacts come from configuration or addContact, and the timer
 * runs only after start.
 */
package pt.unl.fct.di.novalincs.babel.protocols.global;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novalincs.babel.protocols.global.messages.MissingPeersMessage;
import pt.unl.fct.di.novalincs.babel.protocols.global.messages.SummaryMessage;
import pt.unl.fct.di.novalincs.babel.protocols.global.timers.AntiEntropyTimer;
import pt.unl.fct.di.novasys.babel.core.DiscoverableProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.metrics.Counter;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleRequest;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class GlobalMembership extends DiscoverableProtocol {

    private static final Logger logger = LogManager.getLogger(GlobalMembership.class);

    public static final short PROTOCOL_ID = 460;
    public static final String PROTOCOL_NAME = "GlobalMembership";

    public static final String PAR_PERIODIC_ANTIENTROPY = PROTOCOL_NAME + ".Period";
    public static final int DEFAULT_PERIODIC_ANTIENTROPY = 60000;
    /**
     * Used as both the first delay and the repeat interval of the anti-entropy timer.
     */
    public final long antiEntropyPeriod;

    public static final String PAR_BLOOM_FILTER_FPP = PROTOCOL_NAME + ".BloomFilter.FPP";
    public static final double DEFAULT_BLOOM_FILTER_FPP = 0.0001;
    /**
     * False-positive rate of each summary filter; a member falsely reported as present is simply
     * not returned to the sender in that round.
     */
    public final double bloomFilterFPP;

    // Config params
    public static final String PAR_CONTACT = PROTOCOL_NAME + ".Contact";
    /**
     * Both this value and an empty string mean the node starts with no peer and is ready at once.
     */
    public static final String DEFAULT_CONTACT = "none";
    public static final String PAR_CHANNEL_ADDRESS = PROTOCOL_NAME + ".Channel.Address";
    public static final String PAR_CHANNEL_PORT = PROTOCOL_NAME + ".Channel.Port";


    //Number of attempts to connect to hosts
    public static final short MAX_ATTEMPTS_TO_CONNECT = 3;


    protected int channelId;


    protected final Random rnd;

    /**
     * Maps each host whose outgoing connection is in progress to how many attempts have already
     * failed; a host that connects leaves this map for the membership set.
     */
    private final Map<Host, Short> pending;
    private final Set<Host> membership;

    private Host myself;

    /**
     * Set once a contact is known or the configuration says there is none; readyToStart and
     * needsDiscovery both answer from it.
     */
    private boolean isReadyToStart;
    private boolean isStarted;

    /**
     * Counts every summary and missing-peers message this protocol sends.
     */
    private Counter sentMessagesCounter = registerMetric(new Counter("SentMessages", ""));

    /**
     * The passed host takes precedence as myself. The channel binds to the configured channel
     * address and port only when both are given, otherwise to myself, and with neither available
     * construction throws.
     */
    public GlobalMembership(Properties properties, Host h) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        if (properties.containsKey(PAR_PERIODIC_ANTIENTROPY))
            antiEntropyPeriod = Long.parseLong(properties.getProperty(PAR_PERIODIC_ANTIENTROPY));
        else
            antiEntropyPeriod = DEFAULT_PERIODIC_ANTIENTROPY;

        if (properties.containsKey(PAR_BLOOM_FILTER_FPP))
            bloomFilterFPP = Double.parseDouble(properties.getProperty(PAR_BLOOM_FILTER_FPP));
        else
            bloomFilterFPP = DEFAULT_BLOOM_FILTER_FPP;


        rnd = new Random();

        if (h != null)
            myself = h;

        Properties channelProps = new Properties();
        if (properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
            String address = properties.getProperty(PAR_CHANNEL_ADDRESS);
            String port = properties.getProperty(PAR_CHANNEL_PORT);
            channelProps.setProperty("address", address);
            channelProps.setProperty("port", port);

            if(myself == null)
                myself = new Host(InetAddress.getByName(address), Integer.parseInt(port));

            channelId = createChannel("TCPChannel", channelProps); // Create a TCP channel with the specified parameters
        } else {
            if(myself == null)
                throw new RuntimeException("Cannot determine the interface and address to bind to");
            channelProps.setProperty("address", myself.getAddress().getHostAddress());
            channelProps.setProperty("port", "" + myself.getPort());
            channelId = createChannel("TCPChannel", channelProps); // Create a TCP channel with the specified parameters
        }
        
        setDefaultChannel(channelId);

        // Initialize internal state
        this.membership = new HashSet<>();
        this.pending = new HashMap<>();

        if (properties.containsKey(PAR_CONTACT)) {
            String contact = properties.getProperty(PAR_CONTACT).trim();
            if (!contact.isEmpty() && !contact.equalsIgnoreCase("none")) {
                try {
                    //Add the contact to the membership internal data structures, and open connection
                    String[] hostElems = contact.split(":");

                    // Expected form is host:port.
                    // Any parse failure reaches the catch and exits the process.
                    Host c = new Host(InetAddress.getByName(hostElems[0]), Integer.parseInt(hostElems[1]));

                    addContact(c);
                } catch (Exception e) {
                    System.err.println("Invalid contact on configuration: '" + properties.getProperty(PAR_CONTACT));
                    e.printStackTrace();
                    System.exit(-1);
                }
            } else {
                isReadyToStart = true;
            }
        } else {
            logger.debug("No contact information, standing by discovery of a contact to start.");
            // Without the key the node waits for a contact to be supplied through addContact.
            isReadyToStart = false;
        }

        isStarted = false;
        // Called after myself is settled, so every path above leaves it non-null.
        setMyself(myself);

        /*-------------------- Register Request Handlers ---------------------------- */
        registerRequestHandler((short) 401, this::uponGetSampleRequest);

        /*-------------------- Register Timer Handlers ---------------------------- */
        registerTimerHandler((short) 461, this::uponAntiEntropyTimer);

        /*-------------------- Register Message Handlers ---------------------------- */
        registerMessageHandler(channelId, (short) 460, this::uponReceiveSummaryMessage);
        registerMessageHandler(channelId, (short) 461, this::uponReceiveMissingPeersMessage);

        /*--------------------- Register Message Serializers ----------------------------- */
        registerMessageSerializer(channelId, (short) 460, SummaryMessage.serializer);
        registerMessageSerializer(channelId, (short) 461, MissingPeersMessage.serializer);

        /*---------------------- Register Channel Event Handlers ------------------------------ */
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);

    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // If no contact is known yet, start is not called here.
        if(isReadyToStart){
            start();
        }
    }

    /**
     * Replies with the whole membership when the request asks for at least that many peers.
     */
    private void uponGetSampleRequest(GetNeighborsSampleRequest req, short protoID){
        // If sample size is higher or equal to actual number of peers return current peers;
        if(req.getSampleSize() >= membership.size()) {
            sendReply(new GetNeighborsSampleReply(membership), protoID);
            return;
        }

        //Return sample
        Random r = new SecureRandom();
        // Works on a copy and removes random members until the requested size is left, e.g. five
        // members and a sample of three means two removals.
        Set<Host> candidates = new HashSet<>(membership);
        while(candidates.size() > req.getSampleSize())
            candidates.remove(candidates.toArray()[r.nextInt(candidates.size())]);

        sendReply(new GetNeighborsSampleReply(candidates), protoID);
    }

    /**
     * A summary from an unknown host also makes this node connect to it. The reply lists members
     * other than the sender that the sender's summary does not report; an empty list sends
     * nothing.
     */
    private void uponReceiveSummaryMessage(SummaryMessage m, Host from, short protoID, int channelID){
        //Add node to pending nodes or open connection if node is unknown.
        if(!membership.contains(from) && !pending.containsKey(from)){
            pending.put(from, (short) 0);
            openConnection(from);
        }


        //find missing peers
        Set<Host> missingNeighbors = new HashSet<>();
        for(Host h : membership) {
            if(!h.equals(from) && !m.contains(h))
                missingNeighbors.add(h);
        }

        //Send message to node if missing peers exist.
        if(missingNeighbors.size() > 0){
            sendMessage(new MissingPeersMessage(missingNeighbors), from);
            sentMessagesCounter.inc();
        }
    }

    /**
     * Every listed host not yet known is put in pending and connected to. Each of them then gets
     * this node's summary, so they reply with any members they hold that are missing here.
     */
    private void uponReceiveMissingPeersMessage(MissingPeersMessage m, Host from, short protoID, int channelID){
        //Add node to pending nodes or open connection if node is unknown.
        if(!membership.contains(from) && !pending.containsKey(from)){
            pending.put(from, (short) 0);
            openConnection(from);
        }


        //find missing peers
        Set<Host> newNeighbors = new HashSet<>();
        Iterator<Host> i = m.getPeersIterator();
        while(i.hasNext()){
            Host h = i.next();
            if(!membership.contains(h) && !pending.containsKey(h)){
                pending.put(h, (short) 0);
                openConnection(h);
                newNeighbors.add(h);
            }
        }

        //Send message to node if missing peers exist.
        if(newNeighbors.size() > 0){
            SummaryMessage sm = null;

            if(membership.size() > 0) {
                // The filter is sized for the current membership, so its false-positive rate holds
                // for that count; members are keyed by their string form.
                BloomFilter<String> bf = BloomFilter.create(Funnels.unencodedCharsFunnel(), membership.size(), bloomFilterFPP);
                for (Host h : membership) {
                    bf.put(h.toString());
                }

                sm = new SummaryMessage(myself, bf, membership.size());
            }else{
                // With no connected members the summary carries no filter and a count of 0, the
                // same form addContact sends.
                sm = new SummaryMessage(myself, null, 0);
            }

            for(Host h : newNeighbors) {
                sendMessage(sm, h);
                sentMessagesCounter.inc();
            }
        }

    }

    /**
     * Sends at most one summary per tick, to one member picked uniformly at random; an empty
     * membership sends nothing.
     */
    private void uponAntiEntropyTimer(AntiEntropyTimer t, long delay){
        if(membership.size() > 0) {
            BloomFilter<String> bf = BloomFilter.create(Funnels.unencodedCharsFunnel(), membership.size(), bloomFilterFPP);
            for (Host h : membership) {
                bf.put(h.toString());
            }

            Host peer = membership.toArray(new Host[membership.size()])[rnd.nextInt(membership.size())];
            sendMessage(new SummaryMessage(myself, bf, membership.size()), peer);
            sentMessagesCounter.inc();
        }
    }

    @Override
    public void start() {
        // Repeated calls return early, so only one periodic timer is ever set up.
        if(isStarted)
            return;
        //Only setup periodic timers when the protocol is started.
        setupPeriodicTimer(new AntiEntropyTimer(), this.antiEntropyPeriod, this.antiEntropyPeriod);
        isStarted=true;
    }

    @Override
    public boolean readyToStart() {
        logger.debug("GlobalMembership: checking if is ready to start with answer: " + isReadyToStart);
        return isReadyToStart;
    }


    @Override
     public boolean needsDiscovery(){
        logger.debug("GlobalMembership: checking if needs discovery with answer: " + !isReadyToStart);
        return !isReadyToStart;
    }

    /**
     * Known or pending hosts are ignored. For a new host the node sends an empty summary, so the
     * contact answers with all its members and the views merge from there.
     */
    @Override
    public void addContact(Host host) {
        //Add to pending nodes and open connection to peer
        if(!pending.containsKey(host) && !membership.contains(host)){
            pending.put(host, (short)0);
            openConnection(host);

            //Optionally, send message notifying peer of contact info
            SummaryMessage m = new SummaryMessage(myself, null, 0);
            sendMessage(m, host);
            sentMessagesCounter.inc();

            isReadyToStart = true;
            logger.debug("Sent Empty SummaryMessage to {}", host);
            logger.trace("Sent " + m + " to " + host);
        }
    }

    @Override
    public Host getContact(){
        // A random connected member is offered as contact; a node with no members offers itself.
        if(membership.size() > 0){
            return membership.toArray(new Host[membership.size()])[rnd.nextInt(membership.size())];
        }

        return myself;
    }

    /**
     * The peer leaves the membership and re-enters pending with a count of 0, so reconnection
     * again gets the full number of attempts.
     */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("Host {} is down, cause: {}", event.getNode(), event.getCause());
        membership.remove(event.getNode());
        triggerNotification(new NeighborDown(event.getNode()));

        //Add again to pending and re-open connection
        pending.put(event.getNode(), (short)0);
        openConnection(event.getNode());
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("Connection to host {} failed, cause: {}", event.getNode(), event.getCause());

        // Traced for a fresh host: failures raise the count to 1 and 2, each retried; the third
        // makes it 3, which is not below MAX_ATTEMPTS_TO_CONNECT, so the host is dropped from
        // pending.
        short failedAttempts = pending.remove(event.getNode()); //Remove from pending, will try to reconnect a limited
        // number of times.
        failedAttempts++;
        if (failedAttempts < MAX_ATTEMPTS_TO_CONNECT) {
            pending.put(event.getNode(), failedAttempts);
            //Connection failed again: attempt again up to MAX_ATTEMPTS times
            openConnection(event.getNode());
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        logger.trace("Host (out) {} is up", event.getNode());

        //Remove node for pending and add node to own structures
        pending.remove(event.getNode());
        membership.add(event.getNode());
        //Notify protocols
        triggerNotification(new NeighborUp(event.getNode()));

    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        // Incoming connections are only logged and never change membership or pending.
        logger.trace("Host (in) {} is up", event.getNode());
        //The Membership protocol doesn't need to process incoming connections
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
        //The Membership protocol doesn't need to process incoming connections
    }
}
