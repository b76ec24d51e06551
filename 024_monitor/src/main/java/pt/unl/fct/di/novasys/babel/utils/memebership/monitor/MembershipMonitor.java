/*
 * Keeps a local view of neighbours from the membership protocol's up and down notifications and
 * logs each change with the new view size. When a positive period is configured, a periodic timer
 * also logs the whole view. The constructor registers the handlers, and init only starts the
 * timer.
 */
package pt.unl.fct.di.novasys.babel.utils.memebership.monitor;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.timer.MembershipCheckTimer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Logs the membership events (NeighborUp / NeighborDown) of whatever membership protocol runs on
 * this node. When a period is configured, it also logs the current view every period.
 */
public class MembershipMonitor extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(MembershipMonitor.class);

    public static final short PROTOCOL_ID = 1676;
    public static final String PROTOCOL_NAME = "Membership-Monitor";
    public static final String PAR_MEMBERSHIP_CHECK_PERIOD = "Monitor.period";

    private final Set<Host> neighbors;

    public MembershipMonitor() throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        // Hosts are ordered and deduplicated by their string form, so two hosts with the same
        // string count as one, and the logged view is in string order.
        this.neighbors = new TreeSet<>((a, b) -> a.toString().compareTo(b.toString()));

        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
        registerTimerHandler(MembershipCheckTimer.TIMER_ID, this::uponMembershipCheckTimer);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // A missing, zero or negative period only disables the periodic view log.
        long period = Long.parseLong(props.getProperty(PAR_MEMBERSHIP_CHECK_PERIOD, "0"));
        // The period serves as both initial delay and interval, so with 5000 the first view log
        // comes one period after init. A non-numeric value makes Long.parseLong throw out of init.
        if (period > 0)
            setupPeriodicTimer(new MembershipCheckTimer(), period, period);
    }

    private void uponNeighborUp(NeighborUp n, short sourceProto) {
        // A repeated up for a host already in the view leaves the set and the logged size
        // unchanged.
        neighbors.add(n.getPeer());
        logger.info("Neighbor up: {} (view size {})", n.getPeer(), neighbors.size());
    }

    private void uponNeighborDown(NeighborDown n, short sourceProto) {
        // Removing a host that is not in the view changes nothing.
        neighbors.remove(n.getPeer());
        logger.info("Neighbor down: {} (view size {})", n.getPeer(), neighbors.size());
    }

    private void uponMembershipCheckTimer(MembershipCheckTimer t, long timerId) {
        logger.info("Membership: {} {}", neighbors.size(), neighbors);
    }
}
