/*
 * Polls a configured set of protocols for their adaptive fields on a timer and logs the replies,
 * along with any overlay-size and reconfiguration success or failure notifications it receives.
 * init parses the target ids and, when a positive period is set, starts one periodic
 * AdaptiveFieldsCheckTimer per id. Each firing sends a GetAdaptiveFieldsRequest to the id carried
 * by the timer, and the matching reply is routed back to handleGetAdaptiveFieldsReply.
 */
package pt.unl.fct.di.novasys.babel.utils.memebership.monitor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.OverlaySize;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationFailed;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationSucceeded;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsReply;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsRequest;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.timer.AdaptiveFieldsCheckTimer;

public class AdaptiveReconfigurationMonitor extends GenericProtocol{

    private static final Logger logger = LogManager.getLogger(AdaptiveReconfigurationMonitor.class);

    public static final short PROTOCOL_ID = 1677;
    public static final String PROTOCOL_NAME = "Adaptive-Reconfiguration-Monitor";
    public static final String PAR_MEMBERSHIP_CHECK_PERIOD = "Monitor.period";
    public static final String PAR_ADAPTIVE_PROTO_IDS = "Monitor.adaptive.ids";

    /**
     * Stays null when no ids are configured, since init returns before assigning it.
     */
    private Short[] adaptiveProtocolIDs;

    public AdaptiveReconfigurationMonitor() throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        // Each lambda casts to a fixed class, so only that timer, notification or reply type may
        // arrive under the id it is registered with.
        registerTimerHandler((short) 16672,
                (ProtoTimer timer, long timerId) -> handleAdaptiveFieldsCheckTimer((AdaptiveFieldsCheckTimer) timer, timerId));

        subscribeNotification((short) 701,
                (ProtoNotification notification, short from) -> handleOverlayNotification((OverlaySize) notification, from));

        subscribeNotification((short) 700,
                (ProtoNotification notification, short from) -> handleReconfigFailedNotification((ReconfigurationFailed) notification, from));

        subscribeNotification((short) 702,
                (ProtoNotification notification, short from) -> handleReconfigSucceededNotification((ReconfigurationSucceeded) notification, from));

        registerReplyHandler((short) 706,
                (ProtoReply reply, short from) -> handleGetAdaptiveFieldsReply((GetAdaptiveFieldsReply) reply, from));
    }


    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

        String confProtos = props.getProperty(PAR_ADAPTIVE_PROTO_IDS, "");
        // With the default "" the split yields one empty element, which the check below treats as
        // nothing configured.
        String[] protoStrings = confProtos.split(",");
        // Nothing to monitor when no protocol ids are configured
        if(protoStrings.length == 0 || protoStrings[0].isEmpty())
            return;
        // Each entry goes to Short.parseShort as is, so "400,500" gives [400, 500] while "400,
        // 500" throws NumberFormatException out of init.
        adaptiveProtocolIDs = Arrays.stream(protoStrings).map(Short::parseShort).toArray(Short[]::new);
        logger.info("Monitoring adaptive protocols with ids: " + Arrays.toString(adaptiveProtocolIDs));

        // The default "0" starts no timers even though ids were parsed; with period 5000 each id's
        // timer first fires after 5000 and then every 5000.
        long period = Long.parseLong(props.getProperty(PAR_MEMBERSHIP_CHECK_PERIOD, "0"));
        if(period > 0)
            for(short id : adaptiveProtocolIDs)
                setupPeriodicTimer(new AdaptiveFieldsCheckTimer(id), period, period);
    }


    /**
     * The timer carries its target id, so this one handler serves every monitored protocol.
     */
    private void handleAdaptiveFieldsCheckTimer(AdaptiveFieldsCheckTimer t, long time){
        logger.debug("Requesting adaptive fields from protocol with id: " + t.getProtocolID());
        sendRequest(new GetAdaptiveFieldsRequest(), t.getProtocolID());
    }

    /**
     * Notifications are only logged; no state is kept.
     */
    private void handleOverlayNotification(OverlaySize n, short proto){
        logger.info(n);
    }

    private void handleReconfigFailedNotification(ReconfigurationFailed n, short proto){
        logger.info(n);
    }

    private void handleReconfigSucceededNotification(ReconfigurationSucceeded n, short proto){
        logger.info(n);
    }

    /**
     * proto is the id of the protocol that replied, matching the id the request was sent to.
     */
    private void handleGetAdaptiveFieldsReply(GetAdaptiveFieldsReply r, short proto){
        logger.info("Received adaptive fields from protocol {}: {}", proto, r.getFields());
    }
}
