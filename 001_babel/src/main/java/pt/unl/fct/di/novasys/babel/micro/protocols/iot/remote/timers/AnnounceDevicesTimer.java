/*
 * Carries no data beyond its id, so clone returns the instance itself and each firing delivers
 * that same object.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic re-announcement of the locally exported devices.
 */
public class AnnounceDevicesTimer extends ProtoTimer {

	public final static short TIMER_ID = 17002;

	public AnnounceDevicesTimer() {
		super(TIMER_ID);
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
