// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.monitor.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AggregationTimer extends ProtoTimer {

    public static final short TIMER_ID = 11101;

    public AggregationTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
