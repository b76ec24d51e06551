/*
 * Supplies one shared timer object for starting random tours periodically. getInstance creates it
 * lazily on the first call, without synchronization, and clone hands back that same instance.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/*
Timer used to periodically start a new random tour
 */
public class RandomTourTimer extends ProtoTimer {

    public static final short TimerCode = 2401;

    private static RandomTourTimer instance;

    private RandomTourTimer() {
        super(TimerCode);
    }

    public static RandomTourTimer getInstance() {
        if (instance == null) {
            instance = new RandomTourTimer();
        }
        return instance;
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
