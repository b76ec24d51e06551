/*
 * Declares a stateless Babel timer, identified by code 4000.
 */
package pt.unl.fct.di.novasys.nimbus.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class PropagateMetadataTimer extends ProtoTimer {
    public static final short TIMER_CODE = 4000;

    public PropagateMetadataTimer(){
        super(TIMER_CODE);
    }


    @Override
    public ProtoTimer clone() {
        // With no instance fields, returning the same object instead of a copy loses nothing.
        return this;
    }
}
