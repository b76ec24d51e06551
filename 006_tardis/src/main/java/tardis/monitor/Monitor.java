/*
 * Babel protocol that collects reception records sent by other nodes over a TCP channel and turns
 * them into periodic broadcast statistics. The message handler only queues records. The
 * aggregation timer folds them into one MessageStatistics per message id, kept both in a map for
 * lookup and in a list ordered by creation time. Messages older than twice the validity window are
 * then reported together, each measured against the membership snapshot current at its creation,
 * and the totals are logged and stored as JSON.
 */
package tardis.monitor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.metrics.monitor.datalayer.Storage;
import pt.unl.fct.di.novasys.babel.metrics.monitor.timers.AggregationTimer;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.ReceiveRecord;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.SendRecordMessage;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.monitor.data.MembershipSnapshot;
import tardis.monitor.data.MessageStatistics;
import tardis.monitor.storage.JSONStorage;

public class Monitor extends GenericProtocol {

    public static final String PROTOCOL_NAME = "MetricsMonitor";
    public static final short PROTOCOL_ID = 6666;

    // How long a message may live before it is assumed to be stable, in milliseconds
    public static final long DEFAULT_MESSAGE_VALIDITY_TIME_MS = 1000 * 60 * 5; // 5 minutes
    /**
     * Property key that overrides messageValidity in init; its value is read as milliseconds.
     */
    public static final String PAR_MESSAGE_VALIDITY_TIME_MS = "cutoff";
    /**
     * A message is reported only once 2 * messageValidity ms have passed since its creation, e.g.
     * 10 minutes with the 5-minute default.
     */
    public long messageValidity;

    // Interval in which the collected information should be analyzed, in milliseconds
    public static final long AGGREGATION_TIMER = 1000 * 60 * 5; // 5 minutes
    
    private int channelId;

    private final String STORAGE_FILENAME = "storage.json";
    private final boolean OVERWRITE = true;
    /**
     * Left null when the JSON file cannot be opened; aggregation then only logs its results.
     */
    private JSONStorage storage;

    /**
     * Filled by the message handler and drained at each aggregation tick, so a record affects
     * statistics only from the next tick on.
     */
    private Queue<ReceiveRecord> toBeProcessed = new LinkedList<>();

    // Contains the statistics for every message seen by the monitor that is expected to still be "live"
    private LinkedList<MessageStatistics> timeline;
    /**
     * Holds the same objects as timeline, keyed by message id; an entry leaves both when reported,
     * and a later record for that id starts a fresh entry.
     */
    private HashMap<UUID, MessageStatistics> stats;

    private HashSet<Host> hosts;
    private Host myself;

    private final Logger logger = LogManager.getLogger(Monitor.class); 
    /**
     * Snapshots of hosts in the order connection events happened; aggregation consumes them from
     * the front.
     */
    private ArrayDeque<MembershipSnapshot> membershipInfo;
    /**
     * Snapshot whose size serves as group size for the message being reported; it starts from the
     * empty host set.
     */
    private MembershipSnapshot currentWindow;

    public Monitor(Host myself, Storage metricStorage) {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.myself = myself;
        timeline = new LinkedList<>();
        stats = new HashMap<>();
        hosts = new HashSet<>();

        try{ 
        	storage = new JSONStorage(STORAGE_FILENAME, OVERWRITE);
        } catch(IOException e) {
        	storage = null;
        	e.printStackTrace();
        }

        membershipInfo = new ArrayDeque<>();
        currentWindow = new MembershipSnapshot(hosts);
    }


    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

        if (props.containsKey(PAR_MESSAGE_VALIDITY_TIME_MS)) {
            messageValidity = Long.parseLong(props.getProperty(PAR_MESSAGE_VALIDITY_TIME_MS));
        } else {
            messageValidity = DEFAULT_MESSAGE_VALIDITY_TIME_MS;
        }

        Properties channelProperties = new Properties();
        channelProperties.setProperty("address", myself.getAddress().getHostAddress());
        channelProperties.setProperty("port", "" + myself.getPort());
        // The channel listens on the monitor's own address and port, where nodes send their
        // records.
        channelId = createChannel("TCPChannel", channelProperties);

        // Senders of SendRecordMessage must use this same message id 9192 for records to be
        // decoded and handled.
        registerMessageSerializer(channelId, (short) 9192, SendRecordMessage.serializer);

        registerMessageHandler(channelId, (short) 9192, this::uponReceiveSendRecordMessage);
        registerTimerHandler((short) 11101, this::uponAggregationTimer);

        setupPeriodicTimer(new AggregationTimer(), AGGREGATION_TIMER, AGGREGATION_TIMER);

        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }
    
    /**
     * The first record for a message id creates its statistics from that record's send time,
     * receive time, hop count and node; later records for the same id only update that entry.
     */
    public void addNode(ReceiveRecord record) {
    	UUID mID = record.getMessageId();

    	if (!stats.containsKey(mID)) {

    		long creationTime = record.getTimestampSent();
    		long receivedTime = record.getTimestampRecv();
    		int hopCount = record.getHopCount();

    		MessageStatistics ms = new MessageStatistics(mID, creationTime, receivedTime, hopCount, record.getNode());
            stats.put(mID, ms);
            timeline.add(ms);
            // Re-sorting by creation time keeps the oldest message at the head, which the
            // stability checks in uponAggregationTimer rely on.
            timeline.sort((o1, o2) -> Long.compare(o1.getCreationTime(), o2.getCreationTime()));

    	} else {

            long receivedTime = record.getTimestampRecv();
            int hopCount = record.getHopCount();

    		MessageStatistics ms = stats.get(mID);
            ms.updateStatistics(receivedTime, hopCount, record.getNode());
    	}
    }


    /***********************************************************************************
     * 										TIMERS                                       *
     **********************************************************************************/

    private void uponAggregationTimer(AggregationTimer timer, long timerId) {
    	try {
    		while (!toBeProcessed.isEmpty()) {
    			addNode(toBeProcessed.poll());
    		}
	
	        // Because timeline is sorted, if the oldest message is not stable none is; with
	        // messageValidity 300000, a message created at 1,000,000 becomes reportable once the
	        // clock passes 1,600,000.
	        if (timeline.isEmpty() || timeline.peek().getCreationTime() + 2 * messageValidity >= System.currentTimeMillis()) {
	            logger.debug("No messages are stable yet (" + timeline.size() + " entries in queue). " + 
	                (timeline.size() > 0 ? (((timeline.peek().getCreationTime() + 2 * messageValidity) - System.currentTimeMillis()) + " miliseconds until first report") : ""));

	            return;
	        }

	        float reliabilityAcc = 0, latencyAcc = 0;
	        int hopAcc = 0;

	        int msgCount = 0, receivedMessages = 0, duplicateMessages = 0;


	        // The report spans from the oldest reported creation time to the newest; end moves
	        // forward inside the loop.
	        long start = timeline.peek().getCreationTime();
	        long end = timeline.peek().getCreationTime();

	        while (!timeline.isEmpty() && timeline.peek().getCreationTime() + 2 * messageValidity < System.currentTimeMillis()) {
	            MessageStatistics s = timeline.poll();
	            end = s.getCreationTime();
	              
	            // Moves currentWindow to the last snapshot taken before the message was created:
	            // snapshots at 100 (2 hosts) and 200 (3 hosts) give size 2 for a message created
	            // at 150 and 3 for one at 250. Consumed snapshots are dropped, which works because
	            // messages leave in creation order.
	            while (membershipInfo.size() > 0 && s.getCreationTime() > membershipInfo.getFirst().getTimestamp()){
	                currentWindow = membershipInfo.pollFirst();
	            }

	            s.computeReliability(currentWindow.size());
	            msgCount++;
	            reliabilityAcc += s.getReliability();
	            latencyAcc += s.getLatency();
	            hopAcc += s.getHighestHop();

	            receivedMessages += s.getReceiveCount();
	            // Receptions beyond the message's delivery count are counted as duplicates.
	            duplicateMessages += (s.getReceiveCount() - s.getDeliveryCount());

	            stats.remove(s.getMsgID());
	        }

	        // The head passed the stability test above and the clock only moves forward, so the
	        // loop ran at least once; the assert itself runs only with assertions enabled.
	        assert (msgCount > 0);
	          
	        float avgLatency = latencyAcc / msgCount;
	        float avgReliability = reliabilityAcc / msgCount;
	        float averageHops = (float) hopAcc/msgCount;

	        // nodes is the size of the last snapshot used and sentMessages is 0; this constructor
	        // sets the average duplication rate to -1.0.
	        AggregatedBroadcastStatistics aggregatedStats = new AggregatedBroadcastStatistics(start, end, currentWindow.size(), avgLatency, avgReliability, averageHops, receivedMessages, duplicateMessages, 0);
	        
	        logger.info("Stats: {}", aggregatedStats);
	        if(storage != null){
	        	storage.addStatistic(aggregatedStats);
	        }

    	} catch (Exception e) {
    		logger.error(e);
            e.printStackTrace();
    	}
    }

    
    /*********************************** MESSAGE HANDLERS **********************************/

    private void uponReceiveSendRecordMessage(SendRecordMessage msg, Host from, short sourceProto, int channelId) {
        logger.trace("recv {}", from.toString());
        
        ReceiveRecord record = msg.getRecord();  
        
        toBeProcessed.add(record);
        
        logger.debug("Recv {}", msg.getRecord());
    }


    /*********************************** EVENTS/NOTIFICATIONS HANDLERS **********************************/

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("Host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("Connection to host {} failed, cause: {}", event.getNode(), event.getCause());
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        logger.trace("Host (out) {} is up", event.getNode());
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
    	logger.trace("Host (in) {} is up", event.getNode());
	    hosts.add(event.getNode());
	    
	    // Each change to hosts appends a new snapshot, so aggregation can match messages to the
	    // membership of their time.
	    membershipInfo.add(new MembershipSnapshot(hosts));
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());

	    hosts.remove(event.getNode());
	    
	    membershipInfo.add(new MembershipSnapshot(hosts));
    }
}
