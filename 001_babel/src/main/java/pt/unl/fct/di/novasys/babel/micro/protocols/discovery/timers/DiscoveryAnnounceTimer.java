/*
 * A Babel timer, id 31001, that triggers periodic service announcements.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Supports: - Timer to spawn service announce messages
 */
public class DiscoveryAnnounceTimer extends ProtoTimer {

	public final static short TIMER_ID = 31001;

	public DiscoveryAnnounceTimer() {
		super(TIMER_ID);
	}

	/**
	 * The timer holds no state, so clone hands back the same instance.
	 */
	@Override
	public ProtoTimer clone() {
		return this;
	}
}
