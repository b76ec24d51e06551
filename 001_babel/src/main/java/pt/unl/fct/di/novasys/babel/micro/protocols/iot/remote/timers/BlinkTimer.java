package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Drives LED blinking: keeps the colour parameter and whether the LED is lit. The LED is lit when
 * blinking starts, so the first flip turns it off. The same instance is re-armed, so clone returns it.
 */
public class BlinkTimer extends ProtoTimer {

	public final static short TIMER_ID = 17001;

	private final short param;
	private boolean on;

	public BlinkTimer(short param) {
		super(TIMER_ID);
		this.param = param;
		this.on = true;
	}

	public short getParam() {
		return param;
	}

	/**
	 * Toggles the LED state and returns true if the LED must now be lit.
	 */
	public boolean flipAndGetTurnOn() {
		on = !on;
		return on;
	}

	@Override
	public ProtoTimer clone() {
		return this;
	}
}
