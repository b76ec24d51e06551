package pt.unl.fct.di.novasys.babel.core.adaptive;

import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.adaptive.requests.DecreaseNumberNeighbors;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsReply;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.IncreaseNumberNeighbors;
import pt.unl.fct.di.novasys.babel.core.adaptive.timers.DiameterTimer;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.internal.InternalEvent;

/**
 * Base class for adaptive protocols that maintain a membership.
 * Extends the adaptive protocol by allowing the protocol to register request handlers for increasing and decreasing the number of neighbors.
 * Also sets up a periodic {@link DiameterTimer}.
 */
public abstract class AdaptiveMembershipProtocol extends AdaptiveProtocol {
    /**
     * Logger used by the AdaptiveMembershipProtocol class.
     */
    private static final Logger logger = LogManager.getLogger(AdaptiveMembershipProtocol.class);
    /**
     * Name of the field for the number of neighbors in the response to {@link pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsRequest}.
     */
    public static final String NUMBER_OF_NEIGHBORS = "Number of Neighbors";

	/**
	 * Extends the AdaptiveProtocol constructor by registering and subscribing to the necessary requests and notifications.
	 * @throws HandlerRegistrationException if the handler registration fails.
	 */
    public AdaptiveMembershipProtocol(String protoName, short protoId) throws HandlerRegistrationException {
        super(protoName, protoId);
		initialize();
    }
	
	public AdaptiveMembershipProtocol(String protoName, short protoId, BlockingQueue<InternalEvent> policy) throws HandlerRegistrationException {
		super(protoName, protoId, policy);
		initialize();
	}
	
	private void initialize() throws HandlerRegistrationException {
		subscribeNotifications();
		setupPeriodicTimer(new DiameterTimer(), 1000, 10000);
	}
	
	protected GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder getPopulatedAdaptiveFieldBuilder () {
		GetAdaptiveFieldsReply.GetAdaptiveFieldsReplyBuilder builder = super.getPopulatedAdaptiveFieldBuilder();
		builder.addField(NUMBER_OF_NEIGHBORS, this.getCurrentNeighborsSize());
		return builder;
	}

	protected void registerRequestsHandlers () throws HandlerRegistrationException {
		super.registerRequestsHandlers();
		registerRequestHandler((short) 702, (request, protoID) -> this.uponIncreaseNumberNeighbors((IncreaseNumberNeighbors) request, protoID));
		registerRequestHandler((short) 703, (request, proto) -> this.uponDecreaseNumberNeighbors((DecreaseNumberNeighbors) request, proto));
	}

	/**
	 * Subscribes to the notifications needed by membership protocols; currently there are none.
	 * @throws HandlerRegistrationException if a subscription fails.
	 */
	private final void subscribeNotifications() throws HandlerRegistrationException {

	}

	/**
	 * Callback method for requesting the protocol to increase the number of neighbors as a means to increase its connectivity.
	 * @param request containing the number of neighbors to increase.
	 * @param protoID the protocol ID of the requesting protocol.
	 */
    protected abstract void uponIncreaseNumberNeighbors(IncreaseNumberNeighbors request, short protoID);

	/**
	 * Callback method for requesting the protocol to decrease the number of neighbors as a means to decrease its connectivity.
	 * @param request containing the number of neighbors to decrease.
	 * @param protoID the protocol ID of the requesting protocol.
	 */
    protected abstract void uponDecreaseNumberNeighbors(DecreaseNumberNeighbors request, short protoID);

	/**
	 * Callback method for getting the current number of neighbors in the protocol.
	 * @return the current number of neighbors in the protocol.
	 */
    protected abstract long getCurrentNeighborsSize();
}
