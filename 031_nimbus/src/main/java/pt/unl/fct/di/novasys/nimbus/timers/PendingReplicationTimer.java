/*
 * Defines a Babel timer with code 626 tied to one NimbusID, with a retry count the handler can
 * read when the timer fires for a pending replication.
 */
package pt.unl.fct.di.novasys.nimbus.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class PendingReplicationTimer extends ProtoTimer {
    public static final short TIMER_CODE = 626;
    private NimbusID nimbusID;
    private int attempts;

    /**
     * The attempt count is left at the int default of 0 here; the second constructor sets it
     * explicitly, for example to a count incremented on rescheduling.
     */
    public PendingReplicationTimer(NimbusID nimbusID) {
        super(TIMER_CODE);
        this.nimbusID = nimbusID;
    }

    public PendingReplicationTimer(NimbusID nimbusID, int attempts) {
        super(TIMER_CODE);
        this.nimbusID = nimbusID;
        this.attempts = attempts;
    }

    @Override
    public ProtoTimer clone() {
        // Returns the same instance rather than a copy.
        return this;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public int getAttempts() {
        return attempts;
    }
}
