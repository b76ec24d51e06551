/*
 * A Babel timer carrying no data, only a fixed ID by which its handler is matched.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AntiEntropyMetadataTimer extends ProtoTimer {
	
	public static final short TIMER_ID = 630;
    public AntiEntropyMetadataTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // Sharing this instance is enough because the timer has no per-instance state.
        return this;
    }
}
