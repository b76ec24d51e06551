package pt.unl.fct.di.novasys.babel.iot.game.timer;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Returns the LCD to the status message; carries the time of the clean-up that armed it.
 */
public class CleanUpTimer extends ProtoTimer {

	public static final short TIMER_ID = 667;

	private final long timestamp;

	public CleanUpTimer(long timestamp) {
		super(TIMER_ID);
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
