package examples.byzmetadata;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleRequest;

/**
 * The one global protocol MultiHyParView is given: it answers neighbour samples (request 401)
 * through HyParView and broadcasts (request 501) through EagerPushGossipBroadcast. HyParView's
 * NeighborUp/NeighborDown, its ChannelAvailableNotification and the gossip's BroadcastDelivery
 * reach MultiHyParView directly, as notifications go to every subscriber.
 */
public class GlobalServices extends GenericProtocol {

    public static final short PROTOCOL_ID = 410;
    public static final String PROTOCOL_NAME = "GlobalServices";

    private final short membershipProtocol;
    private final short broadcastProtocol;
    /** Askers of the samples HyParView has not answered yet, in order. */
    private final Queue<Short> sampleAskers = new LinkedList<>();

    public GlobalServices(short membershipProtocol, short broadcastProtocol) throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.membershipProtocol = membershipProtocol;
        this.broadcastProtocol = broadcastProtocol;

        registerRequestHandler(GetNeighborsSampleRequest.REQUEST_ID, this::uponGetNeighborsSample);
        registerReplyHandler(GetNeighborsSampleReply.REPLY_ID, this::uponGetNeighborsSampleReply);
        registerRequestHandler(BroadcastRequest.REQUEST_ID, this::uponBroadcast);
    }

    @Override
    public void init(Properties props) {
    }

    private void uponGetNeighborsSample(GetNeighborsSampleRequest request, short sourceProto) {
        sampleAskers.add(sourceProto);
        sendRequest(new GetNeighborsSampleRequest(request.getSampleSize()), membershipProtocol);
    }

    private void uponGetNeighborsSampleReply(GetNeighborsSampleReply reply, short sourceProto) {
        Short asker = sampleAskers.poll();
        if (asker != null)
            sendReply(reply, asker);
    }

    private void uponBroadcast(BroadcastRequest request, short sourceProto) {
        sendRequest(request, broadcastProtocol);
    }
}
