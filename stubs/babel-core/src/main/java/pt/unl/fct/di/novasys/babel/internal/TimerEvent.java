// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class TimerEvent extends InternalEvent {

    private final ProtoTimer timer;
    private final long uuid;
    private final boolean periodic;

    public TimerEvent(ProtoTimer timer, long uuid, boolean periodic) {
        super(EventType.TIMER);
        this.timer = timer;
        this.uuid = uuid;
        this.periodic = periodic;
    }

    public ProtoTimer getTimer() {
        return timer;
    }

    public long getUuid() {
        return uuid;
    }

    public boolean isPeriodic() {
        return periodic;
    }
}
