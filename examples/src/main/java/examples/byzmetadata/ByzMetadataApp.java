/*
 * Drives a scripted run against ByzMetadata: a self-rearming timer walks the action list one entry
 * per tick, turning each entry into a request to ByzMetadata or MultiHyParView. Meanwhile the
 * registered handlers print each reply, delivered operation and group neighbour change as one line
 * on stdout. init optionally announces the client channel, then arms the first tick; nextAction
 * arms the next one until the list is exhausted, then prints DONE.
 */
package examples.byzmetadata;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.bft_crdts.ipc.DeliverLabeledOperationNotification;
import pt.unl.fct.di.novasys.babel.bft_crdts.ipc.ExecuteLabeledOperationReply;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ByzMetadata;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.DeleteCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.PropagateEDOperationRequest;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.MultiHyParView;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Sends the requests given on the command line to ByzMetadata, one every delay ms, and prints the
 * replies, the delivered operations and the group neighbours. On a client node it also announces
 * the client protocol's channel, which ByzMetadata shares.
 */
public class ByzMetadataApp extends GenericProtocol {

    public static final short PROTOCOL_ID = 560;
    public static final String PROTOCOL_NAME = "ByzMetadataApp";

    /** Fires the next request. */
    static class NextActionTimer extends ProtoTimer {
        static final short TIMER_ID = 561;

        NextActionTimer() {
            super(TIMER_ID);
        }

        @Override
        public ProtoTimer clone() {
            // The timer has no fields, so returning itself stands in for a copy.
            return this;
        }
    }

    /**
     * Each entry holds the action name at index 0 and its arguments after it, as sliced by the
     * caller using arity.
     */
    private final List<String[]> actions;
    private final long delay;
    private final ChannelAvailableNotification clientChannel;
    /**
     * Index of the next entry to run; only nextAction advances it.
     */
    private int next = 0;

    /**
     * @param clientChannel on a client node, the announcement of the client protocol's channel;
     *                      null on a server node
     */
    public ByzMetadataApp(List<String[]> actions, long delay, ChannelAvailableNotification clientChannel)
            throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.actions = actions;
        this.delay = delay;
        this.clientChannel = clientChannel;

        registerReplyHandler(CreateKeySpaceReply.REPLY_ID, (CreateKeySpaceReply r, short p) ->
                print("KEYSPACE " + r.getKeySpace() + " " + r.getStatus()));
        registerReplyHandler(CreateCollectionReply.REPLY_ID, (CreateCollectionReply r, short p) ->
                print("COLLECTION " + r.getKeySpace() + " " + r.getCollectionID() + " " + r.getStatus()));
        registerReplyHandler(DeleteCollectionReply.REPLY_ID, (DeleteCollectionReply r, short p) ->
                print("DROPPED " + r.getKeySpace() + " " + r.getCollectionID() + " " + r.getStatus()));
        registerReplyHandler(ExecuteLabeledOperationReply.REPLY_ID, (ExecuteLabeledOperationReply r, short p) ->
                print("EXECUTED " + r.getOpId() + " " + r.getLabel()));
        // Hosts are sorted per topic so the printed order is stable across runs.
        registerReplyHandler(GetTopicPeersSampleReply.REPLY_ID, (GetTopicPeersSampleReply r, short p) ->
                r.getSampledPeersPerTopic().forEach((t, hosts) -> print("SAMPLE " + t + " " + hosts.stream().sorted().toList())));

        subscribeNotification(DeliverLabeledOperationNotification.NOTIFICATION_ID, this::uponDeliver);
        subscribeNotification(GroupNeighborUp.NOTIFICATION_ID, (GroupNeighborUp n, short p) ->
                print("GROUP-UP " + n.getTopic() + " " + n.getHost()));
        subscribeNotification(GroupNeighborDown.NOTIFICATION_ID, (GroupNeighborDown n, short p) ->
                print("GROUP-DOWN " + n.getTopic() + " " + n.getHost()));

        registerTimerHandler(NextActionTimer.TIMER_ID, (NextActionTimer t, long id) -> nextAction());
    }

    @Override
    public void init(Properties props) {
        // Announced in init, before the first request goes out delay ms later; null on a server
        // node, where nothing is announced.
        if (clientChannel != null)
            triggerNotification(clientChannel);
        setupTimer(new NextActionTimer(), delay);
    }

    private void uponDeliver(DeliverLabeledOperationNotification n, short sourceProto) {
        // The payload is decoded as UTF-8, matching how the op action encodes its text.
        print("DELIVERED " + n.getKeySpaceID() + " " + n.getCollectionID() + " " + n.getOpId() + " " + n.getLabel()
                + " " + new String(n.getPayload(), StandardCharsets.UTF_8));
    }

    private void nextAction() {
        // Past the last entry no timer is armed, so DONE is printed once and the script stops.
        if (next >= actions.size()) {
            print("DONE");
            return;
        }
        String[] a = actions.get(next++);
        // Gap before the next action; only a wait entry changes it, e.g. "wait 5000" sends nothing
        // and runs the next entry 5000 ms later instead of after delay.
        long wait = delay;
        switch (a[0]) {
            case "keyspace" -> sendRequest(new CreateKeySpaceRequest(a[1], new Properties()), ByzMetadata.PROTOCOL_ID);
            case "collection" -> sendRequest(new CreateCollectionRequest(a[1], a[2], new Properties()), ByzMetadata.PROTOCOL_ID);
            case "drop" -> sendRequest(new DeleteCollectionRequest(a[1], a[2]), ByzMetadata.PROTOCOL_ID);
            // The text becomes an UPDATE payload operation on keyspace a[1], collection a[2].
            case "op" -> sendRequest(new PropagateEDOperationRequest(a[1], a[2],
                    new PayloadOperation(CommonOperationType.UPDATE, a[3].getBytes(StandardCharsets.UTF_8))), ByzMetadata.PROTOCOL_ID);
            // Asks MultiHyParView, not ByzMetadata, for a[2] peers of topic a[1]; a non-numeric
            // count throws NumberFormatException from Integer.parseInt.
            case "sample" -> sendRequest(new GetTopicPeersSampleRequest(Map.of(a[1], Integer.parseInt(a[2])), Map.of()),
                    MultiHyParView.PROTOCOL_ID);
            case "wait" -> wait = Long.parseLong(a[1]);
            // An unknown name is only reported; the timer is still armed, so later entries run.
            default -> print("UNKNOWN " + a[0]);
        }
        // One timer per action keeps the requests strictly sequential, one tick apart.
        setupTimer(new NextActionTimer(), wait);
    }

    private static void print(String line) {
        // Flushed after each line so a reader of piped output sees it at once.
        System.out.println(line);
        System.out.flush();
    }

    /** The argument count each request takes. */
    static int arity(String action) {
        return switch (action) {
            case "keyspace", "wait" -> 1;
            case "collection", "drop", "sample" -> 2;
            case "op" -> 3;
            default -> -1;
        };
    }

    /**
     * Builds the announcement of a channel with the given id owned by clientProtocol, listening on
     * listen.
     */
    static ChannelAvailableNotification clientChannel(short clientProtocol, String name, int channelId, Host listen) {
        return new ChannelAvailableNotification(clientProtocol, name, channelId, listen);
    }
}
