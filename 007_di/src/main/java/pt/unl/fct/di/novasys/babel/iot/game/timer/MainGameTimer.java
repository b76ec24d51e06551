package pt.unl.fct.di.novasys.babel.iot.game.timer;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Returns the matrix to its default image; carries the time of the action that armed it.
 */
public class MainGameTimer extends ProtoTimer {

	public static final short TIMER_ID = 666;

	private final long timestamp;

	public MainGameTimer(long timestamp) {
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
