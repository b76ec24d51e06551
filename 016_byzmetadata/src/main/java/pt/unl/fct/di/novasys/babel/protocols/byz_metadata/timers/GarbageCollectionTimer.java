/*
 * Babel timer with the fixed id 551 and no fields, so clone hands back the same instance.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class GarbageCollectionTimer extends ProtoTimer {
    public static final short TIMER_ID = 551;

    public GarbageCollectionTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
