/*
 * Defines the metadata anti-entropy timer type with the fixed ID 401; clone returns this same
 * instance.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AntiEntropyMetadataTimer extends ProtoTimer {
	
	public static final short TIMER_ID = 401;
	
	public AntiEntropyMetadataTimer() {
        super(TIMER_ID);
    }

	@Override
	public ProtoTimer clone() {
		return this;
	}

}
